/*
 * Tests the supplier sync controller through SyncCalls with one example file, a request with
 * freeze flags, and the 500-record limit. Answers are read as the summary message, the per-record
 * mdMappings, the saved bd_supplier records and the saved bd_assign records.
 */
package yrpg.bamp.basedata.webapi;

import static org.junit.jupiter.api.Assertions.*;
import static yrpg.bamp.basedata.webapi.SyncCalls.*;

import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class SupplierApiControllerTest {
    static final String E = "bd_supplier";

    @Test
    void syncsByMainIdAndAssigns() throws Exception {
        JSONObject out = file("supplier-sync.json");
        // Five of six records load; the failure is I3SM06, whose number I3SUP04 already exists.
        assertEquals("本次主表装载成功5 条,失败 1 条", data(out).getString("message"));
        assertEquals(Arrays.asList("I3SM02" + OK, "I3SM03" + OK, "I3SM01" + OK, "I3SM04" + OK,
                "I3SM06 false I3SUP04：编码“I3SUP04”已存在，请重新输入", "I3SM05" + OK), mappings(out));
        assertEquals("0", fields(out, E, "I3SUP02", "enable"));
        assertEquals("1 I3启用", fields(out, E, "I3SUP03", "enable", "name"));
        assertEquals("I3新供应商", fields(out, E, "I3SUP01", "name"));
        assertEquals("I3SM04", fields(out, E, "I3SUP04", "yrpg_mainid"));
        assertNull(saved(out, E, "I3SUP05"));
        // Two assignments of data 30201, to orgs 100000 and 30001, both with source INTERFACE_OP.
        assertEquals(Arrays.asList("30201>100000 INTERFACE_OP", "30201>30001 INTERFACE_OP"), assigned(out));
    }

    @Test
    void disabledSentFrozenAndNewWithoutOrgs() throws Exception {
        // I3SUP03 is sent with isfreeze true: its mapping reports success, but no record for it is
        // saved.
        JSONObject out = call("SupplierApiController", "supplierApiHandler", "[{'number':'I3SUP03','yrpg_mainid':'I3SM03','isfreeze':true},{'number':'I3SUP09','yrpg_mainid':'I3SM09','isfreeze':false}]");
        assertEquals("本次主表装载成功2 条,失败 0 条", data(out).getString("message"));
        assertEquals(Arrays.asList("I3SM09" + OK, "I3SM03" + OK), mappings(out));
        assertNull(saved(out, E, "I3SUP03"));
    }

    @Test
    void atMost500() throws Exception {
        // Builds exactly 500 records: the first one here plus 499 from the loop.
        StringBuilder b = new StringBuilder("[{'yrpg_mainid':'I3X','isfreeze':true}");
        for (int i = 1; i < 500; i++) {
            b.append(",{'yrpg_mainid':'I3X").append(i).append("','isfreeze':true}");
        }
        assertTrue(call("SupplierApiController", "supplierApiHandler", b + "]").getJSONObject("result").getBooleanValue("status"));
        // Appending {} makes 501 records, which returns status false, errorCode -1 and the limit
        // message.
        JSONObject r = call("SupplierApiController", "supplierApiHandler", b + ",{}]").getJSONObject("result");
        assertEquals("false -1 单次同步的供应商数据超过500条！", r.get("status") + " " + r.get("errorCode") + " " + r.get("message"));
    }
}
