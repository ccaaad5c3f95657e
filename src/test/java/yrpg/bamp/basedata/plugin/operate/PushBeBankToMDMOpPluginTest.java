/*
 * Tests the push of saved bd_bebank records to MDM. The URL is read from system property
 * yrpg.fi.mdm.interbank.url, which MdmCalls.run sets before each host run. A recording MDM server
 * covers success, while fixed-answer and unreachable servers drive the failures. Each run is
 * judged by the operation result and by the openapi_log_data record it saves.
 */
package yrpg.bamp.basedata.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static yrpg.bamp.basedata.plugin.operate.MdmCalls.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class PushBeBankToMDMOpPluginTest {

    static final String CALL = "{'class':'plugin.operate.PushBeBankToMDMOpPlugin','operation':'save','entity':'bd_bebank','ids':[50001,50002]}";

    static JSONObject push(String url) throws Exception {
        return run("examples/seed.json", "yrpg.fi.mdm.interbank.url", url, CALL);
    }

    /**
     * Stops every server the tests started, once after all tests in the class.
     */
    @AfterAll
    static void stop() {
        stopAll();
    }

    @Test
    void pushesSavedBranchesToMdm() throws Exception {
        String url = mdm("/bebank");
        JSONObject out = push(url);
        assertEquals(true, out.getJSONObject("result").getBoolean("success"));
        // Both branches arrive in a single POST, the first batch.
        JSONArray sent = batches(url).getJSONArray(0);
        assertEquals(2, sent.size());
        JSONObject a = sent.getJSONObject(0), b = sent.getJSONObject(1);
        // Sixteen fields joined with |, so one assert covers id, name, region, province, city,
        // interbank number, flags, cloud names and the enable state name.
        assertEquals("50001|中国银行泰州分行|CN|中国|32|江苏省|江苏省|3212|泰州市|泰州市|104312800015|0|true|江苏|泰州|启用",
                String.join("|", a.getString("id"), a.getString("bank_name"), a.getString("region_code"), a.getString("region_name"),
                        a.getString("province_code"), a.getString("province_name"), a.getString("province_UnionPay"), a.getString("city_code"),
                        a.getString("city_name"), a.getString("city_UnionPay"), a.getString("Interbank_number"), a.getString("Suspected_expiration"),
                        a.getString("cloud_data"), a.getString("province_cloud"), a.getString("city_cloud"), a.getString("enablestate#name")));
        // Branch 50002 has empty region and location fields, cloud_data false and the other enable
        // state.
        assertEquals("50002||||false|停用", String.join("|", b.getString("id"), b.getString("region_code"), b.getString("province_name"),
                b.getString("city_code"), b.getString("cloud_data"), b.getString("enablestate#name")));
        JSONObject log = saved(out, "openapi_log_data").getJSONObject(0);
        // The success log keeps status true, a fixed response message and the target URL in
        // opdesc.
        assertEquals("true|推送联行号至主数据成功！|" + url, log.getString("status") + "|" + log.getString("response") + "|" + log.getString("opdesc"));
        // The logged request's masterData equals exactly what MDM received.
        assertEquals(sent, JSONObject.parseObject(log.getString("request")).getJSONArray("masterData"));
    }

    // MDM answering false, not reachable or empty: the operation fails and a false log is kept
    @Test
    void mdmFailuresFailTheOperation() throws Exception {
        // Each case holds the URL, the expected start of the operation message and the expected
        // start of the logged response.
        String[][] cases = {
                {answering("{\"success\":false,\"message\":\"bad bank\"}"), "KDBizException: 调用EAS录接口返回异常，错误信息是bad bank",
                        "调用MDM推送联行号接口返回异常！错误信息是bad bank"},
                {unreachable(), "KDBizException: 推送联行号至主数据异常！异常信息为", "调用MDM推送联行号接口失败！"},
                {answering(""), "KDBizException: 调用MDM推送联行号接口返回值为空", "接口返回值为空"}};
        for (String[] c : cases) {
            JSONObject out = push(c[0]);
            JSONObject result = out.getJSONObject("result");
            assertEquals(false, result.getBoolean("success"));
            // Only the start is compared, since a message may continue with further text.
            assertEquals(true, result.getString("message").startsWith(c[1]), result.getString("message"));
            JSONArray logs = saved(out, "openapi_log_data");
            // Exactly one log record per failed run, with status false.
            assertEquals(1, logs.size());
            assertEquals("false", logs.getJSONObject(0).getString("status"));
            assertEquals(true, logs.getJSONObject(0).getString("response").startsWith(c[2]), logs.toString());
        }
    }
}
