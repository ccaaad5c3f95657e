/*
 * Tests the task that reads development projects from the CMS database and saves them as
 * bos_assistantdata_detail rows, run through CosmicHost on examples/seed.json and the shared H2
 * database. run builds a task request from a class name, an isfullget value and a selectdate
 * string. saved checks that the run finished and indexes saved rows by number, and stored counts
 * persisted records. runWithRow adds one CMS row around a single run. GetCMSDevJobTaskTest imports
 * these static helpers and reuses them.
 */
package yrpg.bamp.basedata.plugin.other.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.CosmicHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class GetCMSDevItemTaskTest {
    @BeforeAll
    static void db() throws Exception {
        // Must run before any task, so the CMS and IFS properties point at the H2 server.
        CmsDb.start();
    }

    /**
     * isfullget is spliced in unquoted, so callers pass 1 for a JSON number or "\"0\"" for a JSON
     * string. selectdate is always quoted. Example: run("X", 1, "") sends params
     * {"isfullget":1,"selectdate":""}.
     */
    static JSONObject run(String cls, Object isfullget, String selectdate) throws Exception {
        return CosmicHost.run("examples/seed.json", JSONObject.parseObject("{\"class\":\"plugin.other.task." + cls
                + "\",\"params\":{\"isfullget\":" + isfullget + ",\"selectdate\":\"" + selectdate + "\"}}"));
    }

    static Map<String, JSONObject> saved(JSONObject out) {
        // The task's error is used as the assertion message, so a failed run shows why it failed.
        assertEquals("done", out.get("result"), String.valueOf(out.get("error")));
        // A TreeMap sorts the rows by number, so keySet prints in a fixed order such as [P6001,
        // P6002]. If no rows were saved, the map is empty.
        Map<String, JSONObject> m = new TreeMap<>();
        JSONArray rows = out.getJSONObject("saved").getJSONArray("bos_assistantdata_detail");
        for (int i = 0; rows != null && i < rows.size(); i++) {
            m.put(rows.getJSONObject(i).getString("number"), rows.getJSONObject(i));
        }
        return m;
    }

    static int stored(String number) {
        // A result of 1 means exactly one stored record has that number, so an update did not
        // create a duplicate.
        return BusinessDataServiceHelper.load("bos_assistantdata_detail", "id", new QFilter[]{new QFilter("number", "=", number)}).length;
    }

    @Test
    void yesterdaysProjectsCreatedOrUpdated() throws Exception {
        // The request is read from examples/cms-devitem.json instead of being built by run.
        Map<String, JSONObject> s = saved(CosmicHost.run("examples/seed.json", JSONObject.parseObject(
                new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("examples/cms-devitem.json")), "UTF-8"))));
        assertEquals("[P6001, P6002]", s.keySet().toString());
        JSONObject p1 = s.get("P6001");
        assertEquals("P6001(YZJ-A01)", p1.getString("name"));
        assertEquals(1, p1.getIntValue("level"));
        assertEquals("YFXM", p1.getJSONObject("group").getString("number"));
        assertEquals(100000L, p1.getJSONObject("createorg").getLongValue("id"));
        assertEquals("6|C|1|ACTIVE|IO6001", p1.getString("ctrlstrategy") + "|" + p1.getString("status") + "|" + p1.getString("enable")
                + "|" + p1.getString("yrpg_proortaskstatus") + "|" + p1.getString("yrpg_internal_order"));
        JSONObject p2 = s.get("P6002");
        // P6002 keeps the existing id 60011, so it was updated rather than created.
        assertEquals(60011L, p2.getLongValue("id"));
        assertEquals("P6002|CLOSED|IO6002", p2.getString("name") + "|" + p2.getString("yrpg_proortaskstatus") + "|" + p2.getString("yrpg_internal_order"));
        assertEquals(1, stored("P6002"));
    }

    @Test
    void selectionByFullDateAndBadDate() throws Exception {
        // A full get with an empty date returns all four projects. With isfullget as the string
        // "0" and a date, only P6003 is picked.
        assertEquals("[P6001, P6002, P6003, P6004]", saved(run("GetCMSDevItemTask", 1, "")).keySet().toString());
        Map<String, JSONObject> d = saved(run("GetCMSDevItemTask", "\"0\"", "2024-03-15"));
        assertEquals("[P6003]", d.keySet().toString());
        assertEquals("P6003(YZJ-C03)", d.get("P6003").getString("name"));
        // A date not written as yyyy-MM-dd ends the run with the parse error, and nothing is saved
        // for the entity.
        JSONObject bad = run("GetCMSDevItemTask", 0, "15.03.2024");
        assertTrue(bad.getString("error").contains("Unparseable date: \"15.03.2024\""), bad.getString("error"));
        assertNull(bad.getJSONObject("saved").get("bos_assistantdata_detail"));
    }

    /** Runs cls on yesterday's changes with one more CMS row (values), taken out again after. */
    static JSONObject runWithRow(String cls, String values) throws Exception {
        // values must begin with the row's ID followed by a comma, because the delete takes the
        // text before the first comma as the ID. Example: "91, NULL, ..." deletes ID = 91.
        CmsDb.sql("INSERT INTO AGILE.ACTIVITY_P2P3 VALUES (" + values + ")");
        try {
            return run(cls, 0, "");
        } finally {
            CmsDb.sql("DELETE FROM AGILE.ACTIVITY_P2P3 WHERE ID = " + values.substring(0, values.indexOf(',')));
        }
    }

    // a project whose save fails (no number) fails the task; the others are still saved
    @Test
    void failedSaveFailsTheTask() throws Exception {
        // SYSDATE - 1 dates the row so that the run without a date picks it up.
        JSONObject out = runWithRow("GetCMSDevItemTask", "91, NULL, 18022, 2000008831, 0, 91, 'ACTIVE', 'IO6091', NULL, SYSDATE - 1");
        assertTrue(String.valueOf(out.get("error")).startsWith("KDBizException: 研发项目保存失败"), String.valueOf(out.get("error")));
        // The two other projects are still saved next to the failing one.
        assertEquals(2, out.getJSONObject("saved").getJSONArray("bos_assistantdata_detail").size());
    }
}
