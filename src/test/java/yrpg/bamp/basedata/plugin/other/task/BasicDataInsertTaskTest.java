/*
 * Runs the basic data insert task on the seed for each key: doctor, hospital, terminal,
 * jurisdiction, custom and mktUser. It checks the records saved to each target entity. Each saved
 * call runs the task again, and stored queries the store after that run. Tests check copied source
 * fields, status C, source ids and audit fields. The last test checks updates of existing targets,
 * skipped records and the error for an unknown key.
 */
package yrpg.bamp.basedata.plugin.other.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.CosmicHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class BasicDataInsertTaskTest {

    /**
     * key goes into params.key, and a result of done means the task finished.
     */
    static JSONObject run(String key) throws Exception {
        return CosmicHost.run("examples/seed.json", JSONObject.parseObject(
                "{\"class\":\"plugin.other.task.BasicDataInsertTask\",\"params\":{\"key\":\"" + key + "\"}}"));
    }

    /** The saved records of the entity, by number (or billno). */
    static Map<String, JSONObject> saved(String key, String entity) throws Exception {
        JSONObject out = run(key);
        // The result must be done; the host's error text becomes the assert message.
        assertEquals("done", out.get("result"), String.valueOf(out.get("error")));
        Map<String, JSONObject> m = new HashMap<>();
        JSONArray rows = out.getJSONObject("saved").getJSONArray(entity);
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject r = rows.getJSONObject(i);
            // Bills are keyed by billno and other entities by number; a later row with the same
            // key replaces an earlier one.
            m.put(r.containsKey("billno") ? r.getString("billno") : r.getString("number"), r);
        }
        return m;
    }

    /**
     * Counts records of entity whose field equals value in the store as it stands.
     */
    static int stored(String entity, String field, String value) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter(field, "=", value).toArray()).length;
    }

    /**
     * Each row's field is followed by ;, so an empty entry gives an empty string.
     */
    static String rows(JSONObject r, String entry, String field) {
        StringBuilder sb = new StringBuilder();
        for (Object row : r.getJSONArray(entry)) {
            sb.append(((JSONObject) row).getString(field)).append(';');
        }
        return sb.toString();
    }

    @Test
    void doctor() throws Exception {
        // Doctor B7DR01 keeps source id 70101, datasource B, creator 1001 and the source times,
        // and no auditor key is set.
        JSONObject d = saved("doctor", "yrpg_doctor").get("B7DR01");
        assertEquals("B7卫健委", d.get("yrpg_government_organizat"));
        assertEquals("B7人民医院(全称)", d.get("yrpg_primary_practice_hos_tag"));
        assertEquals("C", d.get("status"));
        assertEquals("B", d.get("yrpg_datasource"));
        assertEquals("70101", d.get("yrpg_sourcebillid"));
        assertEquals(1001L, d.getJSONObject("creator").getLongValue("id"));
        assertEquals("2024-01-02 08:00:00", d.get("createtime"));
        assertEquals("2024-03-04 09:00:00", d.get("yrpg_soumodifytime"));
        assertFalse(d.containsKey("auditor"));
    }

    @Test
    void hospital() throws Exception {
        // Hospital capital, former name and the first branch row's fields come from the source,
        // with the row marked active.
        JSONObject h = saved("hospital", "yrpg_hospital").get("B7H01");
        assertEquals("1000万", h.get("yrpg_organization_real_ca"));
        assertEquals("B7旧名全称", h.get("yrpg_previous_names_tag"));
        assertEquals("C", h.get("status"));
        JSONObject row = h.getJSONArray("yrpg_rm_med_trd_hospital").getJSONObject(0);
        assertEquals("B7东院", row.get("yrpg_district_address"));
        assertEquals("B7东院全址", row.get("yrpg_district_address_tag"));
        assertEquals(true, row.get("yrpg_is_active"));
    }

    @Test
    void terminal() throws Exception {
        // The terminal's key departments arrive joined with ; as one text.
        JSONObject t = saved("terminal", "yrpg_base_med_terminal").get("B7T01");
        assertEquals("B7连锁", t.get("yrpg_storeheadquartersnam"));
        assertEquals("心内;神内", t.get("yrpg_key_departments_tag"));
        assertEquals("C", t.get("status"));
        assertEquals("70301", t.get("yrpg_sourcebillid"));
    }

    @Test
    void jurisdiction() throws Exception {
        // The jurisdiction is a bill: its status sits in billstatus, it is audited by 1001 with a
        // non-empty date, and it has no modifierfield.
        JSONObject j = saved("jurisdiction", "yrpg_mkt_sales_area_manag").get("B7J01");
        assertEquals("B7M01", j.get("yrpg_master_data_number"));
        assertEquals("C", j.get("billstatus"));
        assertEquals(1001L, j.getLongValue("auditor"));
        assertNotEquals("", j.getString("auditdate"));
        assertFalse(j.containsKey("modifierfield"));
    }

    @Test
    void custom() throws Exception {
        // The end customer gets one row in each of its three entries.
        JSONObject c = saved("custom", "yrpg_bd_endcustomer").get("B7C01");
        assertEquals(true, c.get("yrpg_is_private_medicalgr"));
        assertEquals("C", c.get("status"));
        assertEquals(1001L, c.getLongValue("yrpg_auditor"));
        assertEquals("CRM;", rows(c, "yrpg_customer_src_sys", "yrpg_src_sys_code"));
        assertEquals("B7路1号;", rows(c, "yrpg_customer_address", "yrpg_address"));
        assertEquals("139;", rows(c, "yrpg_contact_manner", "yrpg_contact_phone"));
    }

    @Test
    void mktUser() throws Exception {
        // The mktUser keeps source id 70601 as both id and yrpg_sourcefid, and it is stored once.
        JSONObject u = saved("mktUser", "yrpg_mkt_user").get("B7U01");
        assertEquals(70601L, u.getLongValue("id"));
        assertEquals(70601L, u.getLongValue("yrpg_sourcefid"));
        assertEquals("B7一部", u.get("yrpg_firstsalesteam1"));
        assertEquals(1001L, u.getLongValue("yrpg_auditor"));
        assertEquals(1, stored("yrpg_mkt_user", "number", "B7U01"));
    }

    // a second run updates the matched target record instead of adding one; duplicates and unaudited doctors are skipped
    @Test
    void updatesAndSkips() throws Exception {
        // B7DR03 updates the existing record 70111 instead of adding one.
        JSONObject d = saved("doctor", "yrpg_doctor").get("B7DR03");
        assertEquals(70111L, d.getLongValue("id"));
        assertEquals("B7院A;B7院B", d.get("yrpg_multiple_sites_tag"));
        assertEquals("B", d.get("yrpg_datasource"));
        // No doctor with code B7D02 is ever stored, so it is skipped.
        assertEquals(0, stored("yrpg_doctor", "yrpg_doctor_code", "B7D02"));
        JSONObject h = saved("hospital", "yrpg_hospital").get("B7H02");
        assertEquals(70211L, h.getLongValue("id"));
        // Row 0 keeps its id 70212 while its address takes the new value, and the rows come out in
        // the order shown.
        assertEquals("B7BR2;B7BR9;B7BR3;", rows(h, "yrpg_rm_med_trd_hospital", "yrpg_branchesid"));
        assertEquals("B7北院(新);B7西院;B7南院;", rows(h, "yrpg_rm_med_trd_hospital", "yrpg_district_address"));
        assertEquals(70212L, h.getJSONArray("yrpg_rm_med_trd_hospital").getJSONObject(0).getLongValue("id"));
        // Terminal B7T02 is not saved by the terminal run.
        assertFalse(saved("terminal", "yrpg_base_med_terminal").containsKey("B7T02"));
        JSONObject j = saved("jurisdiction", "yrpg_mkt_sales_area_manag").get("B7J02");
        assertEquals("C", j.get("billstatus"));
        assertEquals("浙江", j.get("yrpg_province"));
        // Jurisdiction B7J02 is updated in place, so one stored bill remains.
        assertEquals(1, stored("yrpg_mkt_sales_area_manag", "billno", "B7J02"));
        JSONObject c = saved("custom", "yrpg_bd_endcustomer").get("B7C02");
        assertEquals(70511L, c.getLongValue("id"));
        // Customer 70511's address entry becomes the one new row, and its source system entry ends
        // empty.
        assertEquals("B7新址;", rows(c, "yrpg_customer_address", "yrpg_address"));
        assertEquals("", rows(c, "yrpg_customer_src_sys", "yrpg_src_sys_code"));
        JSONObject u = saved("mktUser", "yrpg_mkt_user").get("B7U02");
        // B7U02 updates 70602 with the new name and team, and stays one stored record.
        assertEquals(70602L, u.getLongValue("id"));
        assertEquals("B7钱", u.get("name"));
        assertEquals("B7二组", u.get("yrpg_secondsalesteam1"));
        assertEquals(1, stored("yrpg_mkt_user", "number", "B7U02"));
        // An unknown key ends in a RuntimeException whose text the host reports under error.
        assertEquals("RuntimeException: 未知需更新表数据处理失败：未获取到正确的结果表标识。", run("other").get("error"));
    }
}
