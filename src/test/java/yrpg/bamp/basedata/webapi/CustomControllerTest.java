/*
 * Tests the customer sync controller through the SyncCalls helpers, for ordinary customers and for
 * terminal customers. Answers are keyed by yrpg_main_id, while stored records are looked up by
 * number. assigned lists the assignment entries made by a run, and for ordinary customers they are
 * checked against fixed ids.
 */
package yrpg.bamp.basedata.webapi;

import static org.junit.jupiter.api.Assertions.*;
import static yrpg.bamp.basedata.webapi.SyncCalls.*;

import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class CustomControllerTest {

    @Test
    void syncsCustomersAndAssigns() throws Exception {
        JSONObject out = file("customer-sync.json");
        assertEquals("消费系统消费这批数据成功！", data(out).getString("message"));
        // The record without a number is answered false with a reason, and the others get DONE.
        assertEquals(Arrays.asList("I3CM01" + DONE, "I3CM05" + DONE, "I3CM02" + DONE, "I3CM03" + DONE, "I3CM06" + DONE,
                "I3CM07 false number不能为空"), mappings(out));
        assertEquals("1 C I3新客户", fields(out, "bd_customer", "I3CU01", "enable", "status", "name"));
        assertEquals("0 C", fields(out, "bd_customer", "I3CU02", "enable", "status"));
        assertEquals("1 A I3启用", fields(out, "bd_customer", "I3CU03", "enable", "status", "name"));
        assertNotNull(saved(out, "bd_customer", "I3CU05"));
        assertNull(saved(out, "bd_customer", "I3CU06"));
        // Assignments are listed for ordinary customers only, 30301 and 30303, each to one
        // organisation id.
        assertEquals(Arrays.asList("30301>30001 ", "30303>100000 "), assigned(out));
    }

    @Test
    void repeatedNumberGetsItsOwnAnswer() throws Exception {
        // Both records share number I3CU09. The first is saved, and the second gets its own false
        // answer because the number already exists.
        JSONObject out = call("CustomController", "costCenterApiHandler", "[{'number':'I3CU09','yrpg_main_id':'I3CM09','enable':'1'},{'number':'I3CU09','yrpg_main_id':'I3CM10','enable':'1'}]");
        assertEquals(Arrays.asList("I3CM09" + DONE, "I3CM10 false I3CU09：编码“I3CU09”已存在，请重新输入"), mappings(out));
    }

    @Test
    void syncsTerminalCustomersWithoutAssigning() throws Exception {
        JSONObject out = file("customer-terminal-sync.json");
        // The main id I3EM05 appears twice: one DONE and one false for a number that already
        // exists.
        assertEquals(Arrays.asList("I3EM01" + DONE, "I3EM05" + DONE, "I3EM05 false I3EC05：编码“I3EC05”已存在，请重新输入",
                "I3EM02" + DONE, "I3EM03" + DONE, "I3EM06" + DONE), mappings(out));
        String e = "yrpg_bd_endcustomer";
        assertEquals("1 C I3新终端", fields(out, e, "I3EC01", "enable", "status", "name"));
        assertEquals("0 C", fields(out, e, "I3EC02", "enable", "status"));
        assertEquals("1 A I3启用", fields(out, e, "I3EC03", "enable", "status", "name"));
        assertNull(saved(out, e, "I3EC06"));
        // Terminal customers are saved without any assignment.
        assertTrue(assigned(out).isEmpty());
    }
}
