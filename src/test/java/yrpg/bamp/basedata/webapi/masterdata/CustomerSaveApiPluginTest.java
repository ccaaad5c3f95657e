/*
 * Tests the CRM customer save plugin under webapi.masterdata, which writes rm_mkt_custom records
 * with field names that have no yrpg_ prefix. save sends a fixed hospital customer with third
 * class 010101 and the given number and operation type. The shared customerFaults run uses this
 * plugin's entity, record 40411 and rm_mkt_hospital_type.
 */
package yrpg.bamp.basedata.webapi.masterdata;

import static org.junit.jupiter.api.Assertions.*;
import static yrpg.bamp.basedata.webapi.SaveApiCalls.*;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class CustomerSaveApiPluginTest {

    static JSONObject save(String number, String op) throws Exception {
        return call("masterdata.CustomerSaveApiPlugin", "saveCustomerInformation", "{'number':'" + number + "','name':'G4新','customer_class':'医院','third_class':'010101','enable':'1','operationType':'" + op + "'}");
    }

    @Test // the CRM customer G4C01 updated
    void saveCustomerInformation() throws Exception {
        JSONObject c = rec(example("crmcustomer-save.json"), "rm_mkt_custom", "id", 40411);
        assertEquals("G4人民医院(CRM)", c.get("name"));
        // The class sent in the example file resolves to second class 1302.
        assertEquals(1302L, id(c, "second_class"));
        assertEquals("上海市新路8号", c.getJSONArray("customer_address").getJSONObject(0).get("address"));
    }

    @Test // update, new, the same number failing twice answered as one merged row
    void batchSaveCustomerInformation() throws Exception {
        JSONObject out = example("crmcustomer-batch.json");
        assertEquals("2/2/4", counts(out));
        // Two failures for G4C04 come back as one failed row with both messages joined, next to
        // its successful row.
        assertEquals("编码“G4C04”已存在，请重新输入编码“G4C04”已存在，请重新输入", row(out, "G4C04", false).get("errors"));
        JSONObject c = rec(out, "rm_mkt_custom", "number", "G4C04");
        assertEquals(c.get("id"), row(out, "G4C04", true).get("id"));
        // The saved G4C04 gets source system 40221 and first class 1301.
        assertEquals(40221L, id(c.getJSONArray("customer_src_sys").getJSONObject(0), "src_sys_code"));
        assertEquals(1301L, id(c, "first_class"));
        // Both addresses sent for G4C04 are kept.
        assertEquals(2, c.getJSONArray("customer_address").size());
    }

    @Test // a new CRM customer
    void paths() throws Exception {
        JSONObject c = rec(save("G4C05", "1"), "rm_mkt_custom", "number", "G4C05");
        // Third class 010101 resolves to 1303, and source system 40221 is set even though the
        // request names none.
        assertEquals(1303L, id(c, "third_class"));
        assertEquals(40221L, id(c.getJSONArray("customer_src_sys").getJSONObject(0), "src_sys_code"));
    }

    @Test // records without number (errors without colon), a status change on update, a hospital class added later
    void faults() throws Exception {
        customerFaults("masterdata.CustomerSaveApiPlugin", "rm_mkt_custom", 40411, "rm_mkt_hospital_type", "first_class");
    }
}
