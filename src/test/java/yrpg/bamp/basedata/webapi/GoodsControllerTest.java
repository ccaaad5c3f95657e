/*
 * Tests the material sync controller through the SyncCalls helpers. It checks per-record answers
 * keyed by yrpg_main_id, stored fields of bd_material looked up by number, and the assignments
 * made for saved materials.
 */
package yrpg.bamp.basedata.webapi;

import static org.junit.jupiter.api.Assertions.*;
import static yrpg.bamp.basedata.webapi.SyncCalls.*;

import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class GoodsControllerTest {

    @Test
    void syncsMaterialsAndAssigns() throws Exception {
        JSONObject out = file("goods-material-sync.json");
        assertEquals(Arrays.asList("I3MM01" + DONE, "I3MM05" + DONE, "I3MM02" + DONE, "I3MM03" + DONE, "I3MM06" + DONE,
                "I3MM07 false number不能为空"), mappings(out));
        assertEquals("I3新物料", fields(out, "bd_material", "I3MA01", "name"));
        assertEquals("0", fields(out, "bd_material", "I3MA02", "enable"));
        assertEquals("1 A", fields(out, "bd_material", "I3MA03", "enable", "status"));
        assertNotNull(saved(out, "bd_material", "I3MA05"));
        assertNull(saved(out, "bd_material", "I3MA06"));
        // Material 30501 is assigned to two organisations and 30503 to one.
        assertEquals(Arrays.asList("30501>100000 ", "30501>30001 ", "30503>30001 "), assigned(out));
    }

    @Test
    void repeatedNumberGetsItsOwnAnswer() throws Exception {
        // Both records share number I3MA09. The second gets its own false answer while the first
        // is saved.
        JSONObject out = call("GoodsController", "costCenterApiHandler", "[{'number':'I3MA09','yrpg_main_id':'I3MM09','enable':'1'},{'number':'I3MA09','yrpg_main_id':'I3MM10','enable':'1'}]");
        assertEquals(Arrays.asList("I3MM09" + DONE, "I3MM10 false I3MA09：编码“I3MA09”已存在，请重新输入"), mappings(out));
    }
}
