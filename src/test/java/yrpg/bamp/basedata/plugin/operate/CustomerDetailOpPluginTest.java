/*
 * Runs the customer operation plug-in on four bd_customer records and reads yrpg_crm_hospital from
 * the saved output. Only the savenew operation fills the field.
 */
package yrpg.bamp.basedata.plugin.operate;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.CosmicHost;

class CustomerDetailOpPluginTest {

    /**
     * ids 80501 to 80504, in that order, under the given operation key.
     */
    static JSONObject run(String operation) throws Exception {
        return CosmicHost.run("examples/seed.json", JSONObject.parseObject("{\"class\": \"plugin.operate.CustomerDetailOpPlugin\", \"operation\": \""
                + operation + "\", \"entity\": \"bd_customer\", \"ids\": [80501, 80502, 80503, 80504]}"));
    }

    /**
     * Also asserts that saved index i is customer 80501+i, so the positions checked match the ids.
     */
    static String crm(JSONObject out, int i) {
        JSONArray saved = out.getJSONObject("saved").getJSONArray("bd_customer");
        assertEquals(80501 + i, saved.getJSONObject(i).getLongValue("id"));
        return saved.getJSONObject(i).getString("yrpg_crm_hospital");
    }

    // hospital code -> hospital -> terminal -> terminal customer; a missing hospital, terminal or customer keeps the field
    @Test
    void savenewFillsCrmHospital() throws Exception {
        JSONObject out = run("savenew");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"), out.toString());
        // Only 80501 resolves the whole chain, to 80801; the other three keep 80899.
        assertEquals("80801", crm(out, 0));
        assertEquals("80899", crm(out, 1));
        assertEquals("80899", crm(out, 2));
        assertEquals("80899", crm(out, 3));
    }

    // another operation key saves the records as they are
    @Test
    void otherOperationLeavesField() throws Exception {
        JSONObject out = run("save");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"), out.toString());
        // Under save, customer 80501's field stays empty, where savenew set it to 80801.
        assertEquals("", crm(out, 0));
    }
}
