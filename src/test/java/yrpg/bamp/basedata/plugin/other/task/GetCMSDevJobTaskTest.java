/*
 * Tests the task that loads development tasks from the CMS database. It follows the project test
 * and reuses run, saved, stored and runWithRow from GetCMSDevItemTaskTest through the static
 * import, so both tests work on the same H2 database and seed. Each saved task is checked for
 * level, parent project number, internal order and status.
 */
package yrpg.bamp.basedata.plugin.other.task;

import static org.junit.jupiter.api.Assertions.*;
import static yrpg.bamp.basedata.plugin.other.task.GetCMSDevItemTaskTest.*;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.CosmicHost;

class GetCMSDevJobTaskTest {
    @BeforeAll
    static void db() throws Exception {
        CmsDb.start();
    }

    /**
     * Joins level, project number, internal order and status with '|' so one assertion covers all
     * four. A missing field prints as "null".
     */
    static String row(JSONObject t) {
        return t.getIntValue("level") + "|" + t.getString("yrpg_projectnum") + "|" + t.getString("yrpg_internal_order") + "|" + t.getString("yrpg_proortaskstatus");
    }

    @Test
    void yesterdaysTasksCreatedOrUpdated() throws Exception {
        Map<String, JSONObject> s = saved(CosmicHost.run("examples/seed.json", JSONObject.parseObject(
                new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("examples/cms-devjob.json")), "UTF-8"))));
        assertEquals("[T1-6001-01, T1-6002-01, T2-6001-02]", s.keySet().toString());
        JSONObject t1 = s.get("T1-6001-01");
        assertEquals("1|P6001|IO6001|RUNNING", row(t1));
        assertEquals("T1-6001-01|YFRW|100000|6|C|1", t1.getString("name") + "|" + t1.getJSONObject("group").getString("number") + "|"
                + t1.getJSONObject("createorg").getLongValue("id") + "|" + t1.getString("ctrlstrategy") + "|" + t1.getString("status") + "|" + t1.getString("enable"));
        assertEquals("2|P6001|IO6001|WAITING", row(s.get("T2-6001-02")));
        // The existing id 60012 is kept, and stored below confirms that only one record has that
        // number.
        assertEquals(60012L, s.get("T1-6002-01").getLongValue("id"));
        assertEquals("1|P6002|IO6002|DONE", row(s.get("T1-6002-01")));
        assertEquals(1, stored("T1-6002-01"));
    }

    @Test
    void selectionByFullDateAndBadDate() throws Exception {
        // Here isfullget is passed as the string "1". The project test passes the number 1, and
        // both give a full get.
        assertEquals("[M-6003-02, T1-6001-01, T1-6002-01, T1-6003-01, T1-6004-01, T2-6001-02]",
                saved(run("GetCMSDevJobTask", "\"1\"", "")).keySet().toString());
        // A dated run picks only the two tasks of project P6003. One of them is on level 2.
        Map<String, JSONObject> d = saved(run("GetCMSDevJobTask", 0, "2024-03-15"));
        assertEquals("[M-6003-02, T1-6003-01]", d.keySet().toString());
        assertEquals("2|P6003|IO6003|WAITING", row(d.get("M-6003-02")));
        assertEquals("1|P6003|IO6003|RUNNING", row(d.get("T1-6003-01")));
        // Non-date text is rejected with the parse error.
        JSONObject bad = run("GetCMSDevJobTask", 0, "yesterday");
        assertTrue(bad.getString("error").contains("Unparseable date: \"yesterday\""), bad.getString("error"));
    }

    // a task whose save fails (no number) fails the task; the others are still saved
    @Test
    void failedSaveFailsTheTask() throws Exception {
        // ID 91 is also used by the project test. runWithRow deletes the row after each run, so
        // the two inserts do not collide.
        JSONObject out = runWithRow("GetCMSDevJobTask", "91, NULL, 18023, 2471902, 0, 1, 'RUNNING', NULL, NULL, SYSDATE - 1");
        assertTrue(String.valueOf(out.get("error")).startsWith("KDBizException: 研发任务保存失败"), String.valueOf(out.get("error")));
        // The three other tasks are still saved next to the failing one.
        assertEquals(3, out.getJSONObject("saved").getJSONArray("bos_assistantdata_detail").size());
    }
}
