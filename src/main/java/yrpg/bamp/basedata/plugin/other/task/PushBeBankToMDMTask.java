/*
 * Scheduled task that reads bank records from bd_bebank and posts them as JSON to a master-data
 * endpoint in batches of 500, writing an API log for each batch. execute uses the isfullget task
 * parameter to choose between all rows and rows modified since the same time yesterday. It maps
 * each row to a flat JSON object and sends each batch under the key masterData. saveApiLog assigns
 * a primary key before saving, so saveDetailApiLog, which runs only on failures, can store its
 * detail row under the same id. A failing batch is logged and skipped, and later batches still
 * run.
 */
package yrpg.bamp.basedata.plugin.other.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

/***
 * 定时任务推送联行号
 *
 *
 */
public class PushBeBankToMDMTask extends AbstractTask implements Plugin {

    public static final Log log = LogFactory.getLog(PushBeBankToMDMTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The endpoint comes from a JVM system property, and it is also written into every log
        // record as opdesc.
        String url = System.getProperty("yrpg.fi.mdm.interbank.url");
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        // isfullget must be present in the task parameters and its string form must parse as an
        // int. 1 means a full push; any other value means an incremental push.
        int isfullget = Integer.valueOf(map.get("isfullget").toString());;
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Subtracting one calendar day keeps the current time of day, so a run at 02:00 picks rows
        // modified since 02:00 on the previous day.
        calendar.add(Calendar.DATE,-1);
        Date yesterday = calendar.getTime();
        // An empty filter array makes the query return every row.
        QFilter[] filters = new QFilter[0];;
        if(isfullget!=1){
            QFilter modifytimefi = new QFilter("modifytime", ">=", yesterday);
            filters = new QFilter[]{modifytimefi};
        }
        // Every field listed here is read below by the same dotted name. An empty result skips the
        // push entirely and writes no log.
        DynamicObjectCollection bebanks = QueryServiceHelper.query("bd_bebank", "id,name,country.number,country.name,province.number,province.name,city.number,city.name,union_number,isoverdue,isfromcloud,provincecloud,citycloud,enable", filters);
        // One request object is shared by all batches, and its masterData key is overwritten on
        // each iteration.
        JSONObject paramsLogin = new JSONObject();
        if(bebanks.size()!=0){
            int count = bebanks.size();
            // Batch count is the ceiling of count/500. For example, 1234 rows gives 2 plus 1 for
            // the remainder, so 3 batches; 1000 rows gives exactly 2.
            int num = count/500;
            //判断集合中的数据是否是500的倍数，如果不是则再添加一次集合
            if (count % 500 != 0) {
                //添加最终集合
                num = num + 1;
            }
            // 循环添加集合数据
            for (int i = 0; i < num; i++) {
                JSONArray masterData = new JSONArray();
                // The last batch runs to the end of the collection, so with 1234 rows it covers
                // indices 1000 to 1233. With 1000 rows it is a full batch covering 500 to 999.
                if (i == num-1){
                    for(int j = 500*i; j< bebanks.size(); j++){
                        DynamicObject bebank = bebanks.get(j);
                        JSONObject data = new JSONObject();
                        long bankid = bebank.getLong("id");
                        String name = bebank.getString("name");
                        String countrynumber = bebank.getString("country.number");
                        String countryname = bebank.getString("country.name");
                        String provincenumber = bebank.getString("province.number");
                        String provincename = bebank.getString("province.name");
                        String citynumber = bebank.getString("city.number");
                        String cityname = bebank.getString("city.name");
                        String unionnumber = bebank.getString("union_number");
                        String isoverdue = bebank.getString("isoverdue");
                        Boolean isfromcloud = bebank.getBoolean("isfromcloud");
                        String provincecloud = bebank.getString("provincecloud");
                        String citycloud = bebank.getString("citycloud");
                        String enable = bebank.getString("enable");
                        // Only an enable value of "1" maps to the enabled label. Any other value,
                        // including null, maps to the disabled label.
                        if("1".equals(enable)){
                            enable = "启用";
                        }else{
                            enable = "停用";
                        }
                        // Only the six region fields are replaced with an empty string when null.
                        // Name, union number and the remaining fields are sent exactly as read.
                        if(countrynumber == null){
                            countrynumber = "";
                        }
                        if(countryname == null){
                            countryname = "";
                        }
                        if(provincenumber == null){
                            provincenumber = "";
                        }
                        if(provincename == null){
                            provincename = "";
                        }
                        if(citynumber == null){
                            citynumber = "";
                        }
                        if(cityname == null){
                            cityname = "";
                        }
                        data.put("id",String.valueOf(bankid));
                        data.put("bank_name",name);
                        data.put("region_code",countrynumber);
                        data.put("region_name",countryname);
                        data.put("province_code",provincenumber);
                        data.put("province_name",provincename);
                        data.put("city_code",citynumber);
                        data.put("city_name",cityname);
                        data.put("Interbank_number",unionnumber);
                        // The UnionPay province and city fields reuse the same values as
                        // province_name and city_name.
                        data.put("province_UnionPay",provincename);
                        data.put("city_UnionPay",cityname);
                        data.put("Suspected_expiration",isoverdue);
                        // String.valueOf gives "true" or "false", or "null" when the flag is
                        // unset.
                        data.put("cloud_data",String.valueOf(isfromcloud));
                        data.put("province_cloud",provincecloud);
                        data.put("city_cloud",citycloud);
                        data.put("enablestate#name",enable);
                        masterData.add(data);
                    }
                }else{
                    // Full batches cover indices 500*i through 500*i+499. With 1234 rows, batch 1
                    // covers 500 to 999.
                    for(int j = 500*i; j< 500*(i+1); j++){
                        DynamicObject bebank = bebanks.get(j);
                        JSONObject data = new JSONObject();
                        long bankid = bebank.getLong("id");
                        String name = bebank.getString("name");
                        String countrynumber = bebank.getString("country.number");
                        String countryname = bebank.getString("country.name");
                        String provincenumber = bebank.getString("province.number");
                        String provincename = bebank.getString("province.name");
                        String citynumber = bebank.getString("city.number");
                        String cityname = bebank.getString("city.name");
                        String unionnumber = bebank.getString("union_number");
                        String isoverdue = bebank.getString("isoverdue");
                        Boolean isfromcloud = bebank.getBoolean("isfromcloud");
                        String provincecloud = bebank.getString("provincecloud");
                        String citycloud = bebank.getString("citycloud");
                        String enable = bebank.getString("enable");
                        // This is the same field mapping as the last-batch branch above, so a
                        // change to one must be mirrored in the other.
                        if("1".equals(enable)){
                            enable = "启用";
                        }else{
                            enable = "停用";
                        }
                        if(countrynumber == null){
                            countrynumber = "";
                        }
                        if(countryname == null){
                            countryname = "";
                        }
                        if(provincenumber == null){
                            provincenumber = "";
                        }
                        if(provincename == null){
                            provincename = "";
                        }
                        if(citynumber == null){
                            citynumber = "";
                        }
                        if(cityname == null){
                            cityname = "";
                        }
                        data.put("id",String.valueOf(bankid));
                        data.put("bank_name",name);
                        data.put("region_code",countrynumber);
                        data.put("region_name",countryname);
                        data.put("province_code",provincenumber);
                        data.put("province_name",provincename);
                        data.put("city_code",citynumber);
                        data.put("city_name",cityname);
                        data.put("Interbank_number",unionnumber);
                        data.put("province_UnionPay",provincename);
                        data.put("city_UnionPay",cityname);
                        data.put("Suspected_expiration",isoverdue);
                        data.put("cloud_data",String.valueOf(isfromcloud));
                        data.put("province_cloud",provincecloud);
                        data.put("city_cloud",citycloud);
                        data.put("enablestate#name",enable);
                        masterData.add(data);
                    }
                }
                paramsLogin.put("masterData",masterData);
                String reponseStrLogin = "";
                DBServiceHelper.genGlobalLongId();
                Map<String, Object> logMap = new HashMap<>();

                // The log map starts with status "true", and every failure branch below sets it to
                // "false" before saving.
                logMap.put("opname", "定时任务推送联行号到MDM");
                logMap.put("thirdappname", "MDM");
                logMap.put("opdesc",url);
                logMap.put("request", paramsLogin.toString());
                logMap.put("status", "true");
                logMap.put("username", "yy");
                try {
                    // Any exception from the call lands in the catch. The catch writes both the
                    // master and the detail log, then moves on to the next batch via continue.
                    reponseStrLogin = HttpClientUtils.postjson(url, header, paramsLogin.toString(), 20000, 40000);
                } catch (Exception e) {
                    logMap.put("response", "调用MDM推送联行号接口失败！" + e.getMessage());
                    logMap.put("status", "false");
                    long apilogid = saveApiLog(logMap);
                    saveDetailApiLog(logMap,apilogid);
                    continue;
                }
                // The raw response is recorded first, so a body that fails to parse is still
                // logged with its original text.
                logMap.put("response", reponseStrLogin);
                if (!StringUtils.isEmpty(reponseStrLogin)) {
                    JSONObject responseJSON = null;
                    try {
                        // A body that is not a JSON object throws here. It is logged as failed
                        // with the raw text, and the loop continues.
                        responseJSON = JSONObject.parseObject(reponseStrLogin);
                    }catch (Exception e){
                        logMap.put("status", "false");
                        long apilogid = saveApiLog(logMap);
                        saveDetailApiLog(logMap,apilogid);
                        continue;
                    }
                    // A response without a success key is treated as a failure.
                    if(responseJSON.get("success") == null){
                        logMap.put("status", "false");
                        long apilogid = saveApiLog(logMap);
                        saveDetailApiLog(logMap,apilogid);
                        continue;
                    }
                    // Boolean.valueOf is true only for the text "true" (ignoring case), so a value
                    // such as "1" counts as a failure.
                    Boolean flag = Boolean.valueOf(responseJSON.get("success").toString());
                    if (flag) {
                        logMap.put("response", "推送联行号至主数据成功！");
                        // A successful batch writes only the master log and no detail row.
                        saveApiLog(logMap);
                    } else {
                        logMap.put("status", "false");
                        logMap.put("response", "调用MDM推送联行号接口返回异常！错误信息是" + responseJSON.getString("message"));
                        long apilogid = saveApiLog(logMap);
                        saveDetailApiLog(logMap,apilogid);
                    }
                } else {
                    // An empty body is logged as a failure with a fixed message in place of the
                    // response.
                    logMap.put("status", "false");
                    logMap.put("response", "接口返回值为空");
                    long apilogid = saveApiLog(logMap);
                    saveDetailApiLog(logMap,apilogid);
                }
            }

        }

    }

    /***
     * 写入接口日志
     * @param logMap
     * @return
     */
    public static long saveApiLog(Map<String, Object> logMap) {

        // Reads opname, opdesc, request, response, username, thirdappname and status from the map.
        // Missing keys are stored as null, except request and response, which default to an empty
        // string.
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        //调用底层，设置id
        ORM.create().setPrimaryKey(apiLog);
        apiLog.set("opname", logMap.get("opname"));
        apiLog.set("opdesc", logMap.get("opdesc"));
        // Request and response are cut to their first 2000 characters; shorter values are stored
        // unchanged.
        if (logMap.get("request") != null) {
            //对超长字符串进行截取，防止存不进去数据库
            apiLog.set("request", logMap.get("request").toString().length() > 2000 ? logMap.get("request").toString().substring(0, 2000) : logMap.get("request"));
        } else {
            apiLog.set("request", "");
        }
        if (logMap.get("response") != null) {
            //对超长字符串进行截取，防止存不进去数据库
            apiLog.set("response", logMap.get("response").toString().length() > 2000 ? logMap.get("response").toString().substring(0, 2000) : logMap.get("response"));
        } else {
            apiLog.set("response", "");
        }
        apiLog.set("opdate", new Date());
        apiLog.set("username", logMap.get("username"));
        apiLog.set("thirdappname", logMap.get("thirdappname"));
        apiLog.set("status", logMap.get("status"));
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
        // The id assigned by setPrimaryKey before the save is returned, so the caller can link a
        // detail row to it.
        long id = apiLog.getLong("id");
        return id;
    }



    /***
     * 明细日志
     * @param logMap
     * @param id
     */
    public static void saveDetailApiLog(Map<String, Object> logMap,long id) {
        // Unlike saveApiLog, this stores request and response in full. It also calls toString on
        // both, so both keys must be present in the map.
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_detail");
        apiLog.set("username", logMap.get("username"));
        apiLog.set("opdate", new Date());
        apiLog.set("reqpara_tag", logMap.get("request").toString());
        apiLog.set("resppara_tag",logMap.get("response").toString());
        apiLog.set("id", id);//与数据表的uniqueid设置为同一条字段
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
    }
}
