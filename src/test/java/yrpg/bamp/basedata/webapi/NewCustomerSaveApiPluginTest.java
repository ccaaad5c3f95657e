/*
 * Exercises the terminal customer save plugin on yrpg_bd_endcustomer records. Single saves are
 * built by save with a chosen number and operation type. Batch saves are read from example files
 * or sent inline, and the common fault cases run through SaveApiCalls.customerFaults. Results are
 * read from the saved records and from the batch answer's per-record rows.
 */
package yrpg.bamp.basedata.webapi;

import static org.junit.jupiter.api.Assertions.*;
import static yrpg.bamp.basedata.webapi.SaveApiCalls.*;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class NewCustomerSaveApiPluginTest {

    /**
     * Every call sends the same name, customer class and enable value with no address list; only
     * the number and operationType vary.
     */
    static JSONObject save(String number, String op) throws Exception {
        return call("NewCustomerSaveApiPlugin", "saveCustomerInformation", "{'number':'" + number + "','name':'G4改名','customer_class':'医院','enable':'1','operationType':'" + op + "'}");
    }

    @Test // a new terminal customer with both addresses, the source system and the hospital classes
    void saveCustomerInformation() throws Exception {
        JSONObject c = rec(example("customer-save.json"), "yrpg_bd_endcustomer", "number", "G4C02");
        JSONArray ad = c.getJSONArray("yrpg_customer_address");
        // Addresses keep their order: the first one, with the given street, is the default, and
        // the second is not.
        assertEquals("南京市中山路1号 true false", ad.getJSONObject(0).get("yrpg_address") + " " + ad.getJSONObject(0).get("yrpg_default_address") + " " + ad.getJSONObject(1).get("yrpg_default_address"));
        assertEquals(40212L, id(c.getJSONArray("yrpg_customer_src_sys").getJSONObject(0), "yrpg_src_sys_code"));
        assertEquals(1203L, id(c, "yrpg_third_class"));
        assertEquals("0 1", c.get("yrpg_is_insurance") + " " + c.get("yrpg_is_branch"));
    }

    @Test // an update (addresses replaced, disabled), a new one, a duplicate number
    void batchSaveCustomerInformation() throws Exception {
        JSONObject out = example("customer-batch.json");
        assertEquals("2/1/3", counts(out));
        assertEquals("编码“G4C03”已存在，请重新输入", row(out, "G4C03", false).get("errors"));
        JSONObject c = rec(out, "yrpg_bd_endcustomer", "id", 40401);
        assertEquals("0", c.get("enable"));
        // One address remains, the one sent for this customer in the batch file.
        assertEquals(1, c.getJSONArray("yrpg_customer_address").size());
        assertEquals("上海市新路8号", c.getJSONArray("yrpg_customer_address").getJSONObject(0).get("yrpg_address"));
    }

    @Test // update, enable/disable, unknown customer, all saved, too many
    void paths() throws Exception {
        JSONObject c = rec(save("G4C01", "2"), "yrpg_bd_endcustomer", "id", 40401);
        // The update sends no addresses, so the record is renamed and left with an empty address
        // list.
        assertEquals("G4改名 0", c.get("name") + " " + c.getJSONArray("yrpg_customer_address").size());
        assertEquals("0", rec(save("G4C01", "4"), "yrpg_bd_endcustomer", "id", 40401).get("enable"));
        assertEquals("1", rec(save("G4C01", "3"), "yrpg_bd_endcustomer", "id", 40401).get("enable"));
        assertEquals("未查询到该客户,客户编码为:{G4X}", msg(save("G4X", "3")));
        // The list key is cuseomerList. A record with only number, name and enable saves on its
        // own.
        JSONObject out = call("NewCustomerSaveApiPlugin", "batchSaveCustomerInformation", "{'operationType':'1','cuseomerList':[{'number':'G4C08','name':'x','enable':'1'}]}");
        assertEquals("1/0/1", counts(out));
        // The success row's id is the id given to the newly saved record.
        assertEquals(rec(out, "yrpg_bd_endcustomer", "number", "G4C08").get("id"), row(out, "G4C08", true).get("id"));
        assertEquals("请一次性处理500条以下的数据", msg(call("NewCustomerSaveApiPlugin", "batchSaveCustomerInformation", "{'operationType':'1','cuseomerList':" + many(501) + "}")));
    }

    @Test // records without number (errors without colon), a status change on update, a hospital class added later
    void faults() throws Exception {
        // Passes this plugin's entity, the existing record 40401, the hospital type entity, and
        // the field that should take the first class.
        customerFaults("NewCustomerSaveApiPlugin", "yrpg_bd_endcustomer", 40401, "yrpg_mkt_hospital_type", "yrpg_first_class");
    }
}
