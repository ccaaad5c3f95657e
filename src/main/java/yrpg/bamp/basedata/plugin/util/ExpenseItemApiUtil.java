/*
 * Helpers for sending a JSON body to an HTTP endpoint and for writing one API log record. getHttp
 * sends a POST and returns the response body as a UTF-8 string, or null when an IOException
 * occurs. saveApiLog stores a single openapi_log_data row; unlike the scheduled task's version, it
 * sets no primary key itself and returns nothing.
 */
package yrpg.bamp.basedata.plugin.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpenseItemApiUtil {
    private static Logger logger= LoggerFactory.getLogger(ExpenseItemApiUtil.class);

    public static String getHttp(String param, String url) {
        // A new client is created on every call and closed in the finally block together with the
        // response, so no connection is reused across calls.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Content-type","application/json;charset=utf-8");
        StringEntity entity = new StringEntity(param, Charset.forName("UTF-8"));
        entity.setContentEncoding("UTF-8");
        entity.setContentType("application/json");
        httpPost.setEntity(entity);
        CloseableHttpResponse httpResponse = null;
        String result=null;
        try {
            httpResponse = httpClient.execute(httpPost);
            // Only IOException is caught. It is printed, result stays null, and null is returned.
            result= EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // closeQuietly accepts null, so this also runs when execute threw before any response
            // existed.
            HttpClientUtils.closeQuietly(httpResponse);
            HttpClientUtils.closeQuietly(httpClient);
        }
        return result;
    }

    /***
     * 写入接口日志
     * @param logMap
     */
    public static void saveApiLog(Map<String, Object> logMap) {
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        apiLog.set("opname", logMap.get("opname"));
        apiLog.set("opdesc", logMap.get("opdesc"));
        // The truncation limit here is 1500 characters, lower than the 2000 used by the scheduled
        // task's logger.
        if (logMap.get("request") != null){
            //对超长字符串进行截取，防止存不进去数据库
            apiLog.set("request", logMap.get("request").toString().length()>1500?logMap.get("request").toString().substring(0, 1500):logMap.get("request"));
        }else {
            apiLog.set("request", "");
        }
        if (logMap.get("response") != null){
            //对超长字符串进行截取，防止存不进去数据库
            apiLog.set("response", logMap.get("response").toString().length()>1500?logMap.get("response").toString().substring(0, 1500):logMap.get("response"));
        }else {
            apiLog.set("response", "");
        }
        apiLog.set("opdate", new Date());
        apiLog.set("username", logMap.get("username"));
        apiLog.set("thirdappname", logMap.get("thirdappname"));
        apiLog.set("status", logMap.get("status"));
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
    }
}
