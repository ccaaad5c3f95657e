/*
 * Tests the single and batch entries of the relation save plugin on yrpg_mkt_sales_area_manag. ONE
 * is a complete single request, and ROW is the same record as a batch row, with operationType
 * swapped for masterTableNumber. one and batch send a copy with one piece of text replaced and
 * return only the answer's message. This lets each check in paths change exactly one field.
 */
package yrpg.bamp.basedata.webapi;

import static org.junit.jupiter.api.Assertions.*;
import static yrpg.bamp.basedata.webapi.SaveApiCalls.*;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class NewRelationSaveApiPluginTest {

    static final String ONE = "{'number':'G4R02','salesman':'G4U01','office':'G4-NJ','customer':'G4C01','goods':'G4G01','start_date':'2024-01-01','end_date':'2024-12-31','account_man':'G4S02','operationType':'1'}";
    /**
     * replace matches the literal operationType pair, so ONE must keep that exact text.
     */
    static final String ROW = ONE.replace("'operationType':'1'", "'masterTableNumber':'G4M1'");

    /**
     * The replacement is plain text over the whole request, so passing the quoted value, e.g.
     * "'G4U01'", changes only that field.
     */
    static String one(String from, String to) throws Exception {
        return msg(call("NewRelationSaveApiPlugin", "saveRelationInformation", ONE.replace(from, to)));
    }

    static String batch(String from, String to) throws Exception {
        return msg(call("NewRelationSaveApiPlugin", "batchSaveRelationInformation", "{'relationList':[" + ROW.replace(from, to) + "]}"));
    }

    @Test // a new relation with its references and a new office
    void saveRelationInformation() throws Exception {
        JSONObject out = example("relation-save.json");
        JSONObject r = rec(out, "yrpg_mkt_sales_area_manag", "yrpg_master_data_number", "G4R02");
        assertEquals(rec(out, "yrpg_mkt_office", "number", "G4-NJ").getLongValue("id"), id(r, "yrpg_office_id"));
        // The five references resolve to seed ids in order: org, salesman, account man, customer,
        // goods.
        assertEquals("40002 40111 40112 40401 40301", id(r, "yrpg_org") + " " + id(r, "yrpg_salesman_id") + " " + id(r, "yrpg_account_man_id")
                + " " + id(r, "yrpg_customer_id") + " " + id(r, "yrpg_goods_id"));
        // The end date is stored with a midnight time, and the bill status is C.
        assertEquals("2024-12-31 00:00:00 C", r.get("yrpg_end_date") + " " + r.get("billstatus"));
    }

    @Test // an existing relation's end date, two new ones (office reused / created), salesmen marked
    void batchSaveRelationInformation() throws Exception {
        JSONObject out = example("relation-batch.json");
        assertEquals("success", out.getJSONObject("result").get("data"));
        // The existing relation 40602 takes the end date from the batch file.
        assertEquals("2024-06-30 00:00:00", rec(out, "yrpg_mkt_sales_area_manag", "id", 40602).get("yrpg_end_date"));
        assertEquals(40501L, id(rec(out, "yrpg_mkt_sales_area_manag", "yrpg_master_data_number", "G4R03"), "yrpg_office_id"));
        // Only one office is saved although two relations are new, because one of them reuses
        // office 40501.
        assertEquals(1, saved(out, "yrpg_mkt_office").size());
        assertTrue(rec(out, "yrpg_mkt_user", "id", 40111).getBooleanValue("yrpg_is_sales_person"));
        assertTrue(rec(out, "yrpg_mkt_user", "id", 40112).getBooleanValue("yrpg_is_sales_person"));
    }

    @Test // existing relation, unknown references, empty fields, too many
    void paths() throws Exception {
        // Relation number G4R01 already exists, so record 40602 still gets its end date although
        // office G4-XX is unknown.
        JSONObject out = call("NewRelationSaveApiPlugin", "saveRelationInformation", ONE.replace("G4R02", "G4R01").replace("G4-NJ", "G4-XX"));
        assertEquals("2024-12-31 00:00:00", rec(out, "yrpg_mkt_sales_area_manag", "id", 40602).get("yrpg_end_date"));
        // Each pair holds the quoted value to replace with G4X and the middle of the expected
        // message, which is assembled as 未查询到 + middle + 编码:{G4X}.
        String[][] unknown = {{"'G4-NJ'", "区域编码对应的区域,区域"}, {"'G4U01'", "业务员编码对应的业务员,业务员"}, {"'G4S02'", "台账人编码对应的台账人,台账人"},
                {"'G4C01'", "客户编码对应的客户,客户"}, {"'G4G01'", "品种编码对应的品种,品种"}};
        for (String[] u : unknown) {
            assertEquals("未查询到" + u[1] + "编码:{G4X}", one(u[0], "'G4X'"));
        }
        // An empty account man number is reported as blank, not as unknown.
        assertEquals("台账人编码不能为空", one("'G4S02'", "''"));
        // Batch messages name the master table number once it is present, as in {G4M1} below.
        assertEquals("存在主表编码为空的数据", batch("G4M1", ""));
        assertEquals("存在客户编码为空的数据,主表编码为:{G4M1}", batch("G4C01", ""));
        assertEquals("未查询到客户编码对应的客户,客户编码:{G4X}", batch("G4C01", "G4X"));
        // This plugin's limit is 1000 records, twice the other plugins'; many(1001) is one over
        // it.
        assertEquals("请一次性处理1000条以下的数据", msg(call("NewRelationSaveApiPlugin", "batchSaveRelationInformation", "{'relationList':" + many(1001) + "}")));
    }
}
