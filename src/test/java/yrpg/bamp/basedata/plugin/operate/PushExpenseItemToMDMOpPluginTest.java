package yrpg.bamp.basedata.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static yrpg.bamp.basedata.plugin.operate.MdmCalls.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class PushExpenseItemToMDMOpPluginTest {

    static JSONObject push(String url) throws Exception {
        return run("examples/seed.json", "yrpg.bamp.basedata.expenseitem.url", url,
                "{'class':'plugin.operate.PushExpenseItemToMDMOpPlugin','operation':'save','entity':'er_expenseitemedit','ids':[50101]}");
    }

    @AfterAll
    static void stop() {
        stopAll();
    }

    @Test
    void pushesItemWithParentToMdm() throws Exception {
        String url = mdm("/expenseitem");
        JSONObject out = push(url);
        assertEquals(true, out.getJSONObject("result").getBoolean("success"));
        JSONArray sent = batches(url).getJSONArray(0);
        assertEquals(1, sent.size());
        JSONObject i = sent.getJSONObject(0);
        String[] keys = {"id", "code", "name", "level1", "isleaf#code", "offset1#code", "noinvoice#code", "taxrate", "creator_number",
                "modifier_name", "createorg_name#code", "org_name#code", "useorg_name#code", "parent_number#code", "parent_status",
                "parent_enable", "parent_createtime", "parent_modifytime", "parent_level", "parent_ctrlstrategy#code", "parent_isleaf#code",
                "enablestate#name"};
        StringBuilder got = new StringBuilder();
        for (String k : keys) {
            got.append(i.getString(k)).append('|');
        }
        assertEquals("50101|FY5-0101|市内交通费|2|Y|Y|N|6.00|admin|管理员|1000|1000||FY5-01|已审核|可用|2023-03-01 08:00:00|"
                + "2023-04-02 09:30:00|1|2|N|启用|", got.toString());
        JSONObject log = saved(out, "openapi_log_data").getJSONObject(0);
        assertEquals("ExpenseItem|{\"success\":true,\"message\":\"received 1\"}", log.getString("opname") + "|" + log.getString("response"));
        assertEquals(sent, JSONObject.parseObject(log.getString("request")).getJSONArray("masterData"));
    }

    // the plug-in does not check MDM's answer: the operation succeeds and the log keeps what came back
    @Test
    void mdmFailuresAreOnlyLogged() throws Exception {
        String[][] cases = {{answering("{\"success\":false,\"message\":\"no\"}"), "{\"success\":false,\"message\":\"no\"}"}, {unreachable(), ""}};
        for (String[] c : cases) {
            JSONObject out = push(c[0]);
            assertEquals(true, out.getJSONObject("result").getBoolean("success"));
            assertEquals(c[1], saved(out, "openapi_log_data").getJSONObject(0).getString("response"));
        }
    }
}
