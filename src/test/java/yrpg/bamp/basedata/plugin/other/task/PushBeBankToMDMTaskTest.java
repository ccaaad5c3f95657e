/*
 * Tests the task that pushes bd_bebank branches to MDM. push chooses the seed file, the stub URL
 * set as yrpg.fi.mdm.interbank.url, and isfullget. With 0 only branches created or modified since
 * yesterday are sent, and with 1 all of them. Tests that need other data copy examples/seed.json,
 * change its bd_bebank array and write a temp file, so the shared seed stays unchanged. Sent
 * arrays are read back with batches and logs with saved, and stopAll closes the stubs afterwards.
 */
package yrpg.bamp.basedata.plugin.other.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static yrpg.bamp.basedata.plugin.operate.MdmCalls.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class PushBeBankToMDMTaskTest {

    static JSONObject push(String seed, String url, int isfullget) throws Exception {
        return run(seed, "yrpg.fi.mdm.interbank.url", url,
                "{'class':'plugin.other.task.PushBeBankToMDMTask','params':{'isfullget':" + isfullget + "}}");
    }

    @AfterAll
    static void stop() {
        stopAll();
    }

    @Test
    void pushesBranchesCreatedSinceYesterday() throws Exception {
        String url = mdm("/bebank");
        // An incremental run on the unchanged seed sends only branch 50001.
        JSONObject out = push("examples/seed.json", url, 0);
        assertEquals("done", out.getString("result"));
        JSONArray sent = batches(url).getJSONArray(0);
        assertEquals(1, sent.size());
        JSONObject a = sent.getJSONObject(0);
        // The fields are joined with '|' so one assertion checks id, region, province, city code,
        // city name, interbank number, cloud flag and enable state.
        assertEquals("50001|CN|江苏省|3212|泰州市|104312800015|true|启用", String.join("|", a.getString("id"), a.getString("region_code"),
                a.getString("province_name"), a.getString("city_code"), a.getString("city_UnionPay"), a.getString("Interbank_number"),
                a.getString("cloud_data"), a.getString("enablestate#name")));
        JSONObject log = saved(out, "openapi_log_data").getJSONObject(0);
        assertEquals("true|推送联行号至主数据成功！|yy", log.getString("status") + "|" + log.getString("response") + "|" + log.getString("username"));
        // A successful push writes a log but no detail rows.
        assertEquals(0, saved(out, "openapi_log_detail").size());
    }

    // a branch modified (here disabled) since yesterday is pushed too, not only new ones
    @Test
    void pushesBranchesModifiedSinceYesterday() throws Exception {
        JSONObject seed = JSONObject.parseObject(new String(Files.readAllBytes(Paths.get("examples/seed.json")), StandardCharsets.UTF_8));
        // Setting modifytime far ahead puts the second branch inside the since-yesterday window,
        // although it is not new.
        seed.getJSONArray("bd_bebank").getJSONObject(1).put("modifytime", "2099-01-01");
        Path file = Files.createTempFile("bebank-seed", ".json");
        Files.write(file, seed.toJSONString().getBytes(StandardCharsets.UTF_8));
        String url = mdm("/bebank");
        push(file.toString(), url, 0);
        JSONArray sent = batches(url).getJSONArray(0);
        // The modified branch is sent after 50001 with its disabled state, 停用.
        assertEquals("50001|50002|停用", sent.getJSONObject(0).getString("id") + "|" + sent.getJSONObject(1).getString("id") + "|"
                + sent.getJSONObject(1).getString("enablestate#name"));
    }

    // a full push goes in batches of 500, each with its own log
    @Test
    void fullPushInBatchesOf500() throws Exception {
        JSONObject seed = JSONObject.parseObject(new String(Files.readAllBytes(Paths.get("examples/seed.json")), StandardCharsets.UTF_8));
        // Adds 501 branches to the two in the seed, 503 in all, so the push needs a second batch.
        for (int i = 1; i <= 501; i++) {
            seed.getJSONArray("bd_bebank").add(JSONObject.parseObject("{'id':" + (55000 + i) + ",'name':'B" + i + "','enable':'1'}"));
        }
        Path file = Files.createTempFile("bebank-seed", ".json");
        Files.write(file, seed.toJSONString().getBytes(StandardCharsets.UTF_8));
        String url = mdm("/bebank");
        JSONObject out = push(file.toString(), url, 1);
        JSONArray sent = batches(url);
        assertEquals(2, sent.size());
        assertEquals(500, sent.getJSONArray(0).size());
        assertEquals(3, sent.getJSONArray(1).size());
        // The first batch holds the 2 seed branches and 55001 to 55498. The second holds 55499,
        // 55500 and 55501, so 55501 is at index 2.
        assertEquals("55501", sent.getJSONArray(1).getJSONObject(2).getString("id"));
        JSONArray logs = saved(out, "openapi_log_data");
        // One log per batch, and the second batch is logged true as well.
        assertEquals(2, logs.size());
        assertEquals("true", logs.getJSONObject(1).getString("status"));
    }

    // MDM answering false (with or without message), an unreadable or empty answer, MDM not reachable: one false log with its detail
    @Test
    void mdmFailuresWriteFalseLogWithDetail() throws Exception {
        // Each case holds the stub URL and the expected start of the response. An unreadable body
        // or one without success is logged as it came.
        String[][] cases = {
                {answering("{\"success\":false,\"message\":\"bad bank\"}"), "调用MDM推送联行号接口返回异常！错误信息是bad bank"},
                {answering("{\"success\":false}"), "调用MDM推送联行号接口返回异常！错误信息是null"},
                {answering("<html>"), "<html>"}, {answering("{\"code\":500}"), "{\"code\":500}"},
                {answering(""), "接口返回值为空"}, {unreachable(), "调用MDM推送联行号接口失败！"}};
        for (String[] c : cases) {
            // A full push sends the seed's branches whatever their dates, so the stub is always
            // called.
            JSONObject out = push("examples/seed.json", c[0], 1);
            JSONArray logs = saved(out, "openapi_log_data");
            assertEquals(1, logs.size(), logs.toString());
            // There is only one log, so first and last are the same row.
            JSONObject first = logs.getJSONObject(0), last = logs.getJSONObject(logs.size() - 1);
            assertEquals("false", first.getString("status"));
            assertEquals(true, first.getString("response").startsWith(c[1]), logs.toString());
            JSONObject detail = saved(out, "openapi_log_detail").getJSONObject(0);
            // The detail row shares the log's id and copies its request and response.
            assertEquals(last.getLong("id"), detail.getLong("id"));
            assertEquals(last.getString("request"), detail.getString("reqpara_tag"));
            assertEquals(last.getString("response"), detail.getString("resppara_tag"));
        }
    }
}
