/*
 * Checks the batch org relation save, which writes yrpg_mkt_sales_area_manag records and, where
 * needed, yrpg_mkt_office records. The example file covers ending an existing relation, adding new
 * ones, and three refusals. The inline test covers how an org's office is found through its
 * yrpg_mainid, and how a new relation's start date depends on the org's other relations.
 */
package yrpg.bamp.basedata.webapi;

import static org.junit.jupiter.api.Assertions.*;
import static yrpg.bamp.basedata.webapi.SaveApiCalls.*;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class NewOrgRelationSaveApiPluginTest {

    @Test // end an existing relation, add two (one with a new office), three refused; ids are the relations'
    void batchSaveOrgRelationInformation() throws Exception {
        JSONObject out = example("orgrelation-batch.json");
        assertEquals("3/3/6", counts(out));
        // Each of the three refusals has its own message, found by the number its row answers
        // with; together with three successes they give 3/3/6.
        assertEquals("省市信息不能在原数据中进行更改,同步失败", row(out, "G4R01", false).get("errors"));
        assertEquals("未查询到该组织", row(out, "G4OR04", false).get("errors"));
        assertEquals("存在必录字段未填写", row(out, "G4OR05", false).get("errors"));
        JSONObject old = rec(out, "yrpg_mkt_sales_area_manag", "id", 40601);
        // The existing relation 40601 now has customer class 2 and an end date outside 2099, so it
        // was ended rather than left open.
        assertEquals("2 false", old.get("yrpg_customer_class") + " " + old.getString("yrpg_end_date").startsWith("2099"));
        // The successful G4OR01 row carries the existing relation id 40601.
        assertEquals(40601L, row(out, "G4OR01", true).getLongValue("id"));
        for (String n : new String[]{"G4OR02", "G4OR03"}) {
            JSONObject r = rec(out, "yrpg_mkt_sales_area_manag", "yrpg_master_data_number", n);
            assertEquals(r.get("id"), row(out, n, true).get("id"));
            assertEquals(r.get("billno"), row(out, n, true).get("billno"));
            // New relations get a generated bill number that starts with the entity name in
            // capitals and a dash, and the answer row echoes both id and billno.
            assertTrue(r.getString("billno").startsWith("YRPG_MKT_SALES_AREA_MANAG-"));
        }
        JSONObject sz = rec(out, "yrpg_mkt_sales_area_manag", "yrpg_master_data_number", "G4OR02");
        assertEquals(40501L, id(sz, "yrpg_office_id"));
        assertEquals("3", sz.get("yrpg_customer_class"));
        assertTrue(sz.getString("yrpg_start_date").startsWith("2020-01-01 00:00:00")); // the org's only other relation is open (ends 2099-12-31)
        JSONObject nj = rec(out, "yrpg_mkt_sales_area_manag", "yrpg_master_data_number", "G4OR03");
        // G4OR03 gets the same 2020-01-01 start and an open end of 2099-12-31.
        assertTrue(nj.getString("yrpg_start_date").startsWith("2020-01-01") && nj.getString("yrpg_end_date").startsWith("2099-12-31"));
        JSONObject office = rec(out, "yrpg_mkt_office", "number", "G4-NJ");
        // Office G4-NJ is saved in this run, and the relation refers to its new id.
        assertEquals(office.getLongValue("id"), id(nj, "yrpg_office_id"));
    }

    @Test // an org whose number is not its yrpg_mainid: the second relation finds the office the first created; the org has an ended
          // relation, so they start today; an org without yrpg_mainid gets no office and its relation is refused
    void officeByMainId() throws Exception {
        // Both records use org G4-C2TJ with different provinces; the office is saved under the
        // number G4-MDTJ.
        JSONObject out = call("NewOrgRelationSaveApiPlugin", "batchSaveOrgRelationInformation", "{'orgRelationList':["
                + "{'number':'G4-C2TJ','province':'天津','mdm_code':'G4OR06','enable':'1'},{'number':'G4-C2TJ','province':'河北','mdm_code':'G4OR07','enable':'1'}]}");
        assertEquals("2/0/2", counts(out));
        long office = rec(out, "yrpg_mkt_office", "number", "G4-MDTJ").getLongValue("id");
        assertEquals(office, id(rec(out, "yrpg_mkt_sales_area_manag", "yrpg_master_data_number", "G4OR06"), "yrpg_office_id"));
        // The second relation carries the same office id as the first.
        assertEquals(office, id(rec(out, "yrpg_mkt_sales_area_manag", "yrpg_master_data_number", "G4OR07"), "yrpg_office_id"));
        assertFalse(rec(out, "yrpg_mkt_sales_area_manag", "yrpg_master_data_number", "G4OR06").getString("yrpg_start_date").startsWith("2020-01-01"));
        out = call("NewOrgRelationSaveApiPlugin", "batchSaveOrgRelationInformation", "{'orgRelationList':[{'number':'I8-D31','province':'江苏','mdm_code':'G4OR09','enable':'1'}]}");
        assertEquals("0/1/1", counts(out));
        // This message ends with a semicolon, unlike the same message from the customer plugins.
        assertEquals("编码不能为空;", row(out, "G4OR09", false).get("errors"));
    }
}
