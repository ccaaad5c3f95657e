/*
 * Covers the user save plugin, which writes bos_user, yrpg_mkt_user and er_payeer records. save
 * sends one fixed person with a chosen number, department and operation type. The batch tests use
 * example files, one of them run on a second seed, plus inline lists that mix successes with
 * field, duplicate and bank failures. Assertions read the saved records and the per-record rows of
 * the batch answer.
 */
package yrpg.bamp.basedata.webapi;

import static org.junit.jupiter.api.Assertions.*;
import static yrpg.bamp.basedata.webapi.SaveApiCalls.*;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class NewUserSaveApiPluginTest {

    /**
     * Phone, position, enable and masterUserid are fixed; no idcard, rank or payee is sent.
     */
    static JSONObject save(String number, String dept, String op) throws Exception {
        return call("NewUserSaveApiPlugin", "saveUserInformation", "{'number':'" + number + "','name':'周九','phone':'137','department':'" + dept
                + "','position':'代表','enable':'1','masterUserid':'M4','operationType':'" + op + "'}");
    }

    @Test // G4U01 renamed to the name G4U02 has: numbered user name, pinyin, department row, sales user
    void saveUserInformation() throws Exception {
        JSONObject out = example("user-save.json");
        JSONObject u = rec(out, "bos_user", "id", 40101);
        // The user name is zhangsan1 rather than zhangsan because G4U02 already has that name;
        // both pinyin forms stay plain.
        assertEquals("zhangsan1 zhangsan zs", u.get("username") + " " + u.get("fullpinyin") + " " + u.get("simplepinyin"));
        JSONObject m = rec(out, "yrpg_mkt_user", "id", 40111);
        // The sales user takes the short pinyin as yrpg_short_name and the full pinyin as
        // yrpg_long_name.
        assertEquals("张三 zs zhangsan G4销售一部", m.get("name") + " " + m.get("yrpg_short_name") + " " + m.get("yrpg_long_name") + " " + m.get("yrpg_dep"));
    }

    @Test // part-time row, payees of an existing and a new user, unknown bank, missing field, duplicate; the HR account's prefix
    void batchSaveUserInformation() throws Exception {
        JSONObject out = example("user-batch.json");
        assertEquals("2/3/5", counts(out));
        assertEquals("存在人员必录字段未填写", row(out, "M4U04", false).get("errors"));
        assertEquals("编码“G4U05”已存在，请重新输入", row(out, "G4U05", false).get("errors"));
        JSONObject u3 = rec(out, "bos_user", "number", "G4U03");
        // G4U03's row fails on the bank number, yet its user is saved: the failed row carries the
        // saved user's id.
        assertEquals("联行号G4999999不存在！", row(out, "G4U03", false).get("errors"));
        assertEquals(u3.get("id"), row(out, "G4U03", false).get("id"));
        // The new user has a single department row whose position is 无.
        assertEquals("无 1", u3.getJSONArray("entryentity").getJSONObject(0).get("position") + " " + u3.getJSONArray("entryentity").size());
        JSONArray rows = rec(out, "bos_user", "id", 40101).getJSONArray("entryentity");
        // The second department row of user 40101 is part-time, in department 40001.
        assertEquals("正式员工 true 40001", rows.getJSONObject(1).get("position") + " " + rows.getJSONObject(1).get("ispartjob") + " " + id(rows.getJSONObject(1), "dpt"));
        assertEquals("wxm", rec(out, "yrpg_mkt_user", "number", "G4U03").get("yrpg_short_name"));
        JSONObject p = rec(out, "er_payeer", "number", "G4U01");
        // Two payees are saved. G4U01's payee has the given account, bank 50001, and user 40101 as
        // payer.
        assertEquals("2 6222000011112222 50001 40101", saved(out, "er_payeer").size() + " " + p.get("payeraccount") + " " + id(p, "payerbank") + " " + id(p, "payer"));
        assertEquals(u3.getLongValue("id"), id(rec(out, "er_payeer", "number", "G4U03"), "payer"));
        // This run uses a second seed file; HRG4H01 answers with both a successful and a failed
        // row.
        out = example("examples/user-batch-hr-seed.json", "user-batch-hr.json");
        assertTrue(row(out, "HRG4H01", true) != null && row(out, "HRG4H01", false) != null);
    }

    @Test // a failed duplicate does not overwrite the sales user of the saved one; an empty bank number is reported as such
    void failedRecordsAndPayCheck() throws Exception {
        // Fields shared by the three records; idcard and rank are present here, unlike in save.
        String u = "'department':'G4-D1','enable':'1','masterUserid':'M5','idcard':'MzIw','rank':'P1'";
        // The first two records share G4S02. The third sends payerbank as a JSON string whose bank
        // number is empty.
        JSONObject out = call("NewUserSaveApiPlugin", "batchSaveUserInformation", "{'operationType':'1','userList':[{'number':'G4S02','name':'王五'," + u
                + "},{'number':'G4S02','name':'王六'," + u + "},{'number':'G4U09','name':'郑九','payerbank':'[{\"payerbankNumber\":\"\",\"payerbank\":\"62228\"}]'," + u + "}]}");
        assertEquals("1/2/3", counts(out));
        // Sales user 40112 keeps the first record's name, so the failed duplicate wrote nothing to
        // it.
        assertEquals("王五", rec(out, "yrpg_mkt_user", "id", 40112).get("name"));
        assertEquals("联行号为空！", row(out, "G4U09", false).get("errors"));
    }

    @Test // new user, disable, unknown department, all saved with a payee, too many
    void paths() throws Exception {
        JSONObject out = save("G4U07", "G4-D1", "1");
        JSONObject u = rec(out, "bos_user", "number", "G4U07");
        // The new user gets user type 40801 and department G4-D1, whose id is 40003.
        assertEquals(40801L, id(u.getJSONArray("usertypes").getJSONObject(0), "fbasedataid"));
        assertEquals(40003L, id(u.getJSONArray("entryentity").getJSONObject(0), "dpt"));
        assertEquals("zj", rec(out, "yrpg_mkt_user", "number", "G4U07").get("yrpg_short_name"));
        assertEquals("0", rec(save("G4U01", "G4-D1", "4"), "bos_user", "id", 40101).get("enable"));
        // An unknown department fails the single save, with the department number in braces.
        assertEquals("未查询到该部门,部门编码为:{G4-XX}", msg(save("G4U01", "G4-XX", "1")));
        out = call("NewUserSaveApiPlugin", "batchSaveUserInformation", "{'operationType':'1','userList':[{'number':'G4U08','name':'吴十','department':'G4-D1','enable':'1',"
                + "'masterUserid':'M8','idcard':'MzIw','rank':'P1','payerbank':'[{\"payerbankNumber\":\"104312800015\",\"payerbank\":\"62228\"}]'}]}");
        assertEquals("1/0/1", counts(out));
        // A complete bank number lets the payee save, tied to the new user's id.
        assertEquals(rec(out, "bos_user", "number", "G4U08").getLongValue("id"), id(rec(out, "er_payeer", "number", "G4U08"), "payer"));
        assertEquals("请一次性处理500条以下的数据", msg(call("NewUserSaveApiPlugin", "batchSaveUserInformation", "{'operationType':'1','userList':" + many(501) + "}")));
    }
}
