/*
 * Tests the goods-collection sync controller, where records are matched by yrpg_mdm_code, through
 * the SyncCalls helpers. overall joins the reply's success flag and message. The tests show that
 * success is true only when every record works, and that the message tells all, part or none.
 */
package yrpg.bamp.basedata.webapi;

import static org.junit.jupiter.api.Assertions.*;
import static yrpg.bamp.basedata.webapi.SyncCalls.*;

import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class GoodsCollectionApiControllerTest {
    static final String E = "yrpg_goods_collection";

    /**
     * Gives e.g. "false 消费系统消费这批数据部分成功！".
     */
    static String overall(JSONObject out) {
        return data(out).getBoolean("success") + " " + data(out).getString("message");
    }

    @Test
    void syncsByMdmCode() throws Exception {
        JSONObject out = file("goods-collection-sync.json");
        assertEquals("false 消费系统消费这批数据部分成功！", overall(out));
        assertEquals(Arrays.asList("I3GCM01" + DONE, "I3GCM05" + DONE, "I3GCM06 false I3GC05：编码“I3GC05”已存在，请重新输入",
                "I3GCM02" + DONE, "I3GCM03" + DONE, "I3GCM07" + DONE, "null false yrpg_mdm_code不能为空"), mappings(out));
        assertEquals("I3新归集码", fields(out, E, "I3GC01", "name"));
        assertEquals("0", fields(out, E, "I3GC02", "enable"));
        assertEquals("1 I3启用", fields(out, E, "I3GC03", "enable", "name"));
        // I3GC05 is stored with the code from its first, successful record.
        assertEquals("I3GCM05", fields(out, E, "I3GC05", "yrpg_mdm_code"));
        assertNull(saved(out, E, "I3GC07"));
        assertNull(saved(out, E, "I3GC08"));
    }

    @Test
    void overallAllOrNone() throws Exception {
        String m = "goodsCollApiHandler", c = "GoodsCollectionApiController";
        assertEquals("true 消费系统消费这批数据成功！", overall(call(c, m, "[{'number':'I3GC09','yrpg_mdm_code':'I3GCM09','enable':'0'},{'number':'I3GC01','yrpg_mdm_code':'I3GCM01','enable':'1'}]")));
        // The only record has no yrpg_mdm_code, so every record fails and success is false.
        assertEquals("false 消费系统消费这批数据全部失败！", overall(call(c, m, "[{'number':'I3GC08','enable':'1'}]")));
    }
}
