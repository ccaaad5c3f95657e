/*
 * Tests the cost-center sync controller through SyncCalls. file sends a request stored in a JSON
 * file, and call invokes a named controller method with a JSON array. data reads the overall
 * reply, mappings lists one answer per record as key plus result, and fields and saved read what
 * was stored for an entity and number.
 */
package yrpg.bamp.basedata.webapi;

import static org.junit.jupiter.api.Assertions.*;
import static yrpg.bamp.basedata.webapi.SyncCalls.*;

import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class CostCenterApiControllerTest {
    static final String E = "bos_costcenter";

    @Test
    void savesFreezesUnfreezesAndAnswers() throws Exception {
        JSONObject out = file("costcenter-sync.json");
        // 5 successes and 2 failures make up the seven mapping entries below.
        assertEquals("本次主表装载成功5 条,失败 2 条", data(out).getString("message"));
        // I3CC04 appears twice: the first is saved and the second is rejected because its number
        // already exists.
        assertEquals(Arrays.asList("I3CC02" + OK, "I3CC03" + OK, "I3CC01" + OK, "I3CC04" + OK,
                "I3CC04 false [I3CC04：编码“I3CC04”已存在，请重新输入]", "I3CC05" + OK, "I3CC06 false 核算组织编码不存在"), mappings(out));
        assertEquals("0", fields(out, E, "I3CC02", "enable"));
        assertEquals("1 I3已反冻结", fields(out, E, "I3CC03", "enable", "name"));
        // substring(0, 31) compares only the name and the start of the first entry row.
        assertEquals("I3新名 [{\"seq\":1,\"yrpg_line\":\"L1\"", fields(out, E, "I3CC01", "name", "entryentity").substring(0, 31));
        assertEquals("I3新增", fields(out, E, "I3CC04", "name"));
        // I3CC05 is answered OK but nothing is saved under its number.
        assertNull(saved(out, E, "I3CC05"));
        assertNull(saved(out, E, "I3CC06"));
    }

    @Test
    void disabledSentFrozenAndFailedEnable() throws Exception {
        JSONObject out = call("CostCenterApiController", "costCenterApiHandler", "[{'number':'I3CC03','yrpg_mainid':'I3CC03','isfreeze':true,'accountorg_number':'1000'},"
                + "{'number':'I3CC07','yrpg_mainid':'I3CC07','name':'I3新名','isfreeze':false,'accountorg_number':'1000'}]");
        assertEquals("本次主表装载成功1 条,失败 1 条", data(out).getString("message"));
        // The failed unfreeze of I3CC07, which has no record with that yrpg_mainid, is listed
        // before the freeze of I3CC03.
        assertEquals(Arrays.asList("I3CC07 false 数据不存在：yrpg_mainids = I3CC07", "I3CC03" + OK), mappings(out));
        assertNull(saved(out, E, "I3CC07"));
    }

}
