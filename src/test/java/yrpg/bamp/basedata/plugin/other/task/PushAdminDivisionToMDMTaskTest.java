/*
 * Tests the task that pushes countries and administrative divisions to MDM, using the MdmCalls
 * helpers. A stub URL from mdm, answering or unreachable is set as yrpg.fi.mdm.areainsert.url.
 * batches returns the arrays posted to an mdm URL, and saved returns the rows stored per entity.
 * As the assertions show, each run sends two requests, countries first and then divisions, and
 * writes one log per request. stopAll runs after all tests.
 */
package yrpg.bamp.basedata.plugin.other.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static yrpg.bamp.basedata.plugin.operate.MdmCalls.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class PushAdminDivisionToMDMTaskTest {

    static JSONObject push(String url) throws Exception {
        // The request JSON uses single quotes, which fastjson accepts. The task takes no params.
        return run("examples/seed.json", "yrpg.fi.mdm.areainsert.url", url, "{'class':'plugin.other.task.PushAdminDivisionToMDMTask','params':{}}");
    }

    /**
     * Every value is followed by '|', a null prints as "null" and an empty string as nothing.
     * Example: the second country gives "50202|CHK|0|852||停用|null|GJ001|".
     */
    static String row(JSONObject o, String... keys) {
        StringBuilder s = new StringBuilder();
        for (String k : keys) {
            s.append(o.getString(k)).append('|');
        }
        return s.toString();
    }

    @AfterAll
    static void stop() {
        stopAll();
    }

    @Test
    void pushesCountriesThenDivisionsWithNamesByLevel() throws Exception {
        String url = mdm("/area");
        JSONObject out = push(url);
        JSONArray sent = batches(url);
        // Two batches: index 0 holds the countries and index 1 the divisions.
        assertEquals(2, sent.size());
        JSONArray countries = sent.getJSONArray(0), divisions = sent.getJSONArray(1);
        String[] ck = {"id", "code", "div_level", "tel_code", "time_zone_code", "enablestate#name", "mdm_datastatus", "div_type_code"};
        assertEquals("50201|CCN|0|86|UTC+8|启用|3|GJ001|", row(countries.getJSONObject(0), ck));
        // A disabled country is sent with an empty time zone and a null mdm_datastatus.
        assertEquals("50202|CHK|0|852||停用|null|GJ001|", row(countries.getJSONObject(1), ck));
        String[] dk = {"code", "div_level", "parentcode#code", "fareacode", "province_name", "city_name", "county_name", "enablestate#name",
                "mdm_datastatus", "isleaf#name"};
        assertEquals("32|1|CCN|32|江苏省|||启用|3|不是|", row(divisions.getJSONObject(0), dk));
        // Each division's parentcode is the code one level up: 32 under CCN, 3212 under 32, 321203
        // under 3212. The name columns repeat the ancestors' names. fareacode is 225300 here, not
        // the division's own code.
        assertEquals("3212|2|32|225300|江苏省|泰州市||启用|3|不是|", row(divisions.getJSONObject(1), dk));
        assertEquals("321203|3|3212|321203|江苏省|泰州市|高港区|启用|3|不是|", row(divisions.getJSONObject(2), dk));
        // Only the level-4 division is a leaf, and it is disabled, so its mdm_datastatus is null.
        assertEquals("321203001|4|321203|321203001|江苏省|泰州市|高港区|停用|null|是|", row(divisions.getJSONObject(3), dk));
        JSONArray logs = saved(out, "openapi_log_data");
        // The two logs are checked in the same order as the batches: countries, then divisions.
        assertEquals("推送推送国家和地区至主数据成功！|true|推送行政区划至主数据成功！|true|",
                row(logs.getJSONObject(0), "response", "status") + row(logs.getJSONObject(1), "response", "status"));
    }

    // MDM answering false, empty, not reachable: one false log each for countries and divisions, with details
    @Test
    void mdmFailuresWriteFalseLogsWithDetails() throws Exception {
        // Each case holds the stub URL, the text expected in the country log and the text expected
        // in the division log.
        String[][] cases = {
                {answering("{\"success\":false,\"message\":\"bad area\"}"), "调用MDM推送推送国家和地区接口返回异常！错误信息是bad area",
                        "调用MDM推送行政区划接口返回异常！错误信息是bad area"},
                {answering(""), "接口返回值为空", "接口返回值为空"},
                {unreachable(), "调用MDM推送国家和地区接口失败！", "调用MDM推送行政区划接口失败！"}};
        for (String[] c : cases) {
            JSONObject out = push(c[0]);
            JSONArray logs = saved(out, "openapi_log_data");
            String all = logs.toString();
            assertEquals(2, logs.size(), all);
            for (int i = 0; i < logs.size(); i++) {
                assertEquals("false", logs.getJSONObject(i).getString("status"), all);
            }
            // Both texts may appear anywhere in the serialized logs, not at a set position.
            assertEquals(true, all.contains(c[1]) && all.contains(c[2]), all);
            // At least two detail rows are expected, at least one per failed request.
            assertEquals(true, saved(out, "openapi_log_detail").size() >= 2);
        }
    }

    // an answer without message or without success: the task goes on to the divisions and logs false
    @Test
    void answersLackingMessageOrSuccessAreLoggedFalse() throws Exception {
        String ok = "推送推送国家和地区至主数据成功！", bad = "{\"success\":false}", odd = "{\"code\":500}";
        // Each case holds the body for the country push, the body for the division push, and the
        // expected status|response of both logs. A body without success is logged false with the
        // raw body as its response. success false without a message gives "null" as the message.
        String[][] cases = {{bad, bad, "false|调用MDM推送推送国家和地区接口返回异常！错误信息是null|false|调用MDM推送行政区划接口返回异常！错误信息是null|"},
                {odd, odd, "false|" + odd + "|false|" + odd + "|"}, {"{\"success\":true}", bad, "true|" + ok + "|false|调用MDM推送行政区划接口返回异常！错误信息是null|"},
                {"{\"success\":true}", odd, "true|" + ok + "|false|" + odd + "|"}};
        for (String[] c : cases) {
            // answering with two bodies serves the first to the country push and the second to the
            // division push, as the expected strings show.
            JSONArray logs = saved(push(answering(c[0], c[1])), "openapi_log_data");
            assertEquals(2, logs.size(), logs.toString());
            assertEquals(c[2], row(logs.getJSONObject(0), "status", "response") + row(logs.getJSONObject(1), "status", "response"));
        }
    }
}
