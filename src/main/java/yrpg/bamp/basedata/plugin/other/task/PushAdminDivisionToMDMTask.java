/*
 * Pushes country records and administrative-division records from the platform's base data to an
 * external MDM endpoint as JSON, logging every call. execute first sends all countries from
 * bd_country in one request. It then sends all bd_admindivision rows in batches of 500, deriving
 * province, city and county names for each row from two lookup maps that are filled while the rows
 * are walked in level order. Each HTTP call builds a logMap that saveApiLog writes as a main log
 * row. On any failure path, saveDetailApiLog also writes a detail row under the same id.
 */
package yrpg.bamp.basedata.plugin.other.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

/**
 * 定时任务，推送地区主数据到MDM
 **/
public class PushAdminDivisionToMDMTask extends AbstractTask implements Plugin
{
    /**
     * 定时任務實現邏輯
     *
     * @param requestContext
     * @param map
     * @throws KDException
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The same endpoint URL, read from a JVM system property, is used for both the country
        // push and every division batch.
        String url =  System.getProperty("yrpg.fi.mdm.areainsert.url");
        // This single header map is shared by the country request and all division batch requests.
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        // An empty filter array selects every country, enabled or not; disabled countries are
        // still sent, marked 停用.
        QFilter[] countryfilters = new QFilter[0];
        DynamicObjectCollection countrys = QueryServiceHelper.query("bd_country", "id,number,name,description,simplespell,areacode,enable,timezone.number,timezone.name", countryfilters);
        // 如果查询得到国家和地区集合，则执行推送
        if(countrys.size() != 0) {
            // All countries go into one request body; unlike divisions, they are not split into
            // batches.
            JSONObject paramsLogin = new JSONObject();
            JSONArray masterData = new JSONArray();
            for (DynamicObject country : countrys) {
                JSONObject data = new JSONObject();
                long countryid = country.getLong("id");
                // The "C" prefix here is the same one applied later to the parent code of
                // divisions that have no parent, so those divisions point at these country codes.
                String number = "C"+country.getString("number");
                String name = country.getString("name");
                String fullspell = country.getString("description");
                String simplespell = country.getString("simplespell");
                // 级别
                String level = "0";
                // isleaf is fixed to false, so every country is sent with isleaf#name "不是".
                Boolean isleaf = false;
                String isleafname = null;
                // The area code feeds tel_code; countries have no separate area-code field in this
                // payload.
                String citynumber = country.getString("areacode");   //电话区号
                String countryname = country.getString("name");
                String longnumber = "C"+country.getString("number");
                String timezonenumber = country.getString("timezone.number");
                String timezonename = country.getString("timezone.name");
                String enable = country.getString("enable");
                // 地区类型
                String divtypecode = "GJ001";
                String divtype = "国家或地区";
                // Status "3" is kept for enabled rows; disabled rows get "4", and the check below
                // then leaves mdm_datastatus out of their JSON.
                String mdm_datastatus = "3";
                // Only the exact string "1" counts as enabled; any other value, null included,
                // becomes 停用.
                if ("1".equals(enable)) {
                    enable = "启用";
                } else {
                    enable = "停用";
                    mdm_datastatus = "4";
                }
                if(isleaf){
                    isleafname = "是";
                }else{
                    isleafname = "不是";
                }
                // fastjson drops null-valued keys when serializing by default, so these
                // replacements keep the time-zone keys present as empty strings.
                if (timezonenumber == null) {
                    timezonenumber = "";
                }
                if (timezonename == null) {
                    timezonename = "";
                }
                data.put("id", String.valueOf(countryid));
                data.put("code", number);
                data.put("name", name);
                data.put("name_en", fullspell);
                data.put("shortname_en", simplespell);
                data.put("div_level", level);
                data.put("isleaf#name", isleafname);
                data.put("tel_code", citynumber);
                data.put("country_name", countryname);
                data.put("long_code", longnumber);
                data.put("time_zone_code", timezonenumber);
                data.put("time_zone_name", timezonename);
                data.put("enablestate#name", enable);
                // For a disabled record the mdm_datastatus key is omitted entirely rather than
                // sent as "4".
                if (!"4".equals(mdm_datastatus)) {
                    data.put("mdm_datastatus", mdm_datastatus);
                }
                data.put("div_type_code", divtypecode);
                data.put("div_type", divtype);
                masterData.add(data);
            }
            paramsLogin.put("masterData", masterData);
            // The response stays empty if the POST throws, which the branches below rely on.
            String reponseStrLogin = "";
            // logMap carries everything saveApiLog and saveDetailApiLog store; status starts as
            // "true" and each failure path turns it to "false" before logging.
            Map<String, Object> logMap = new HashMap<>();
            logMap.put("opname", "定时任务推送国家和地区到MDM");
            logMap.put("thirdappname", "MDM");
            logMap.put("opdesc", url);
            logMap.put("request", paramsLogin.toString());
            logMap.put("status", "true");
            logMap.put("username", "sysuser");
            try {
                // The call blocks until MDM answers or fails; the two numeric arguments are the
                // timeouts passed to the client.
                reponseStrLogin = HttpClientUtils.postjson(url, header, paramsLogin.toString(), 20000, 40000);
            } catch (Exception e) {
                // The failure is logged here and execution continues with an empty response and
                // status "false", so the empty-response branch below is skipped and the failure is
                // not logged twice.
                logMap.put("response","调用MDM推送国家和地区接口失败！"+e.getMessage());
                logMap.put("status","false");
                long id = saveApiLog(logMap);
                saveDetailApiLog(logMap,id);
            }

            // From here the raw body becomes the logged response; success and error branches may
            // overwrite it with a message.
            logMap.put("response",reponseStrLogin);
            // 如果MDM有响应，则进行国家和地区响应逻辑
            if (!StringUtils.isEmpty(reponseStrLogin)) {
                // 解析MDM返回的值
                JSONObject responseJSON = null;
                try{
                    // If the body is not valid JSON, the raw text is logged with status "false"
                    // and responseJSON stays null, so the checks below do nothing more.
                    responseJSON = JSONObject.parseObject(reponseStrLogin);
                }catch(Exception e){
                    logMap.put("status", "false");
                    long id = saveApiLog(logMap);
                    saveDetailApiLog(logMap,id);
                }

                if (responseJSON == null) {
                    // 返回值无法解析，日志已记录
                } else if(responseJSON.get("success") == null){
                    // A reply without a success key counts as a failure, and the raw body stays as
                    // the logged response.
                    logMap.put("status", "false");
                    long id = saveApiLog(logMap);
                    saveDetailApiLog(logMap,id);
                } else if (Boolean.valueOf(responseJSON.get("success").toString())) {
                    logMap.put("response", "推送推送国家和地区至主数据成功！");
                    // A successful call writes only the main log row, with a fixed message in
                    // place of the raw body and no detail row.
                    saveApiLog(logMap);
                } else {
                    logMap.put("status", "false");
                    // The MDM message field is appended to the error text; if it is absent,
                    // getString yields null and that is appended as text.
                    logMap.put("response", "调用MDM推送推送国家和地区接口返回异常！错误信息是"+responseJSON.getString("message"));
                    long id = saveApiLog(logMap);
                    saveDetailApiLog(logMap,id);
                }
            } else if ("true".equals(logMap.get("status"))) { // 调用接口失败时已记录日志，不再记为返回值为空
                logMap.put("status", "false");
                logMap.put("response","接口返回值为空");
                long id = saveApiLog(logMap);
                saveDetailApiLog(logMap,id);
            }
        }

        // The division push runs whether or not any countries existed or their push succeeded.
        QFilter[] filters = new QFilter[0];
        //查询行政区划数据
        DynamicObjectCollection admindivisions = QueryServiceHelper.query("bd_admindivision", "id,number,name,areacode,fullspell,simplespell,level,isleaf,parent.number,parent.name,citynumber,enable,country.name,country.number,longnumber,timezone.number,timezone.name,basedatafield.number,basedatafield.name", filters,"level");
        // The main division query above is ordered by level, so every level-3 row is processed
        // before any level-4 row; the level-4 lookup in level3Map depends on that order.
        Map<String,String> level2Map = new HashMap<>();
        // level2Map maps each level-2 division number to its parent's name, the province. It is
        // filled before batching, so any level-3 row in any batch can look up its province.
        QFilter lev2 = new QFilter("level","=",2);
        QFilter[] lev2filters = new QFilter[]{lev2};
        DynamicObjectCollection admindivisionlev2s = QueryServiceHelper.query("bd_admindivision", "number,parent.name", lev2filters);
        // 判断该集合不为空，则将集合的code和省名存储到Map中
        if(admindivisionlev2s.size() != 0){
            for(DynamicObject admindivisionlev2 : admindivisionlev2s){
                level2Map.put(admindivisionlev2.getString("number"),admindivisionlev2.getString("parent.name"));
            }
        }
        // 县级存区级行政区划number&parent.name需要level3对应level2的父级
        Map<String,String> level3Map = new HashMap<>();
        // One request object is reused for every batch; its masterData key is replaced each time,
        // so each request carries only that batch.
        JSONObject paramsLogin = new JSONObject();
        // 如果查询得到行政区划集合，则按每批500条执行推送
        if(admindivisions.size() != 0){
            // 计算存放的集合个数
            int count = admindivisions.size();
            // Ceiling division by 500; for example 1203 rows give 1203/500 = 2 with remainder 203,
            // so num becomes 3, for batches 0–499, 500–999 and 1000–1202.
            int num = count/500;
            if(count%500 != 0){
                num++;
            }
            for(int i=0;i<num;i++){
                JSONArray masterData = new JSONArray();
                // Only the last batch runs to the end of the collection, since it may hold fewer
                // than 500 rows; both branches map rows into the same fields.
                if(i==num-1){
                    for(int j=500*i;j<admindivisions.size();j++){
                        DynamicObject admindivision = admindivisions.get(j);
                        JSONObject data = new JSONObject();
                        long admindivisionid = admindivision.getLong("id");
                        // 编码
                        String number = admindivision.getString("number");
                        String name = admindivision.getString("name");
                        String fullspell = admindivision.getString("fullspell");
                        String simplespell = admindivision.getString("simplespell");
                        // 级别
                        String level = admindivision.getString("level");
                        Boolean isleaf = admindivision.getBoolean("isleaf");
                        String isleafname = null;
                        String parentnumber =  admindivision.getString("parent.number");
                        // A division with no parent gets "C" plus its country's number as parent
                        // code, which matches the code sent for that country in the first push.
                        if(parentnumber == null || "".equals(parentnumber)){
                            parentnumber = "C" + admindivision.getString("country.number");
                        }
                        String citynumber = admindivision.getString("citynumber");   //电话区号
                        String countryname = admindivision.getString("country.name");
                        String areacode = admindivision.getString("areacode");
                        // fareacode falls back to the division's own number when areacode is null
                        // or empty.
                        if (StringUtils.isEmpty(areacode)) {
                            areacode = number;
                        }
                        String longnumber = admindivision.getString("longnumber");
                        String timezonenumber = admindivision.getString("timezone.number");
                        String timezonename = admindivision.getString("timezone.name");
                        String enable = admindivision.getString("enable");
                        // 地区类型
                        String divtypecode = admindivision.getString("basedatafield.number");
                        String divtype = admindivision.getString("basedatafield.name");
                        // 县级名称
                        String countyname = "";
                        // 市级名称
                        String cityname = "";
                        // 省级名称
                        String provincename = "";
                        // 如果当前level为1，省级名称就是自己
                        if("1".equals(level)){
                            provincename = name;
                        } else if("2".equals(level)){
                            //如果当前level为2，则市级名称就是自己，省级名称就是父级名称
                            cityname = name;
                            provincename = admindivision.getString("parent.name");
                        } else if("3".equals(level)){
                            // 如果当前level为3，则县级名称为自己，市级名称就是父级名称，省级名称就是level2map获取父级的值
                            countyname =  name;
                            cityname = admindivision.getString("parent.name");
                            // parentnumber of a level-3 row is a level-2 number, which is exactly
                            // how level2Map is keyed, so this yields the province name.
                            provincename =  level2Map.get(parentnumber).toString();
                            // 为了弥补level4的父级为区级的不足，需要存放当前level为县的父级信息，父级编码&父级名称
                            String numandnamelv2 =  parentnumber + "&"  + admindivision.getString("parent.name");
                            // Stored as "parentnumber&parentname", i.e. the level-2 code and the
                            // city name, keyed by this county-level number for its level-4
                            // children.
                            level3Map.put(number,numandnamelv2);
                        } else if("4".equals(level)){
                            // 如果当前level为4，则县级名称为父级，市级名称就是level3的父级名称，省级名称就是level3的父级编码对应的省名称
                            countyname = admindivision.getString("parent.name");
                            // A level-4 row's parent is a level-3 number, so this returns the
                            // "code&name" string saved above. Index 1 of the split is the city
                            // name, and index 0 is the level-2 code that level2Map turns into the
                            // province name.
                            String numandnamelv2 = level3Map.get(parentnumber).toString();
                            cityname = numandnamelv2.split("&")[1];
                            provincename = level2Map.get(numandnamelv2.split("&")[0]).toString();
                        }
                        // 将停用启用赋值给状态和数据状态码
                        String mdm_datastatus= "3";
                        if("1".equals(enable)){
                            enable = "启用";
                        }else {
                            enable = "停用";
                            mdm_datastatus= "4";
                        }
                        // isleaf is unboxed here, so the flag read from the row drives 是 or 不是.
                        if(isleaf){
                            isleafname = "是";
                        }else{
                            isleafname = "不是";
                        }
                        if(parentnumber == null){
                            parentnumber ="";
                        }

                        // Optional fields are turned into empty strings so their keys still appear
                        // in the serialized JSON.
                        if(countryname ==null){
                            countryname = "";
                        }
                        if(timezonenumber == null){
                            timezonenumber ="";
                        }
                        if(timezonename ==null){
                            timezonename = "";
                        }
                        if(divtypecode == null){
                            divtypecode = "";
                        }
                        if(divtype ==null){
                            divtype = "";
                        }
                        // The id is sent as a string, and code and parentcode#code let MDM link
                        // each division to its parent division or country.
                        data.put("id",String.valueOf(admindivisionid));
                        data.put("code",number);
                        data.put("name",name);
                        data.put("name_en",fullspell);
                        data.put("shortname_en",simplespell);
                        data.put("div_level",level);
                        data.put("isleaf#name",isleafname);
                        data.put("parentcode#code",parentnumber);
                        data.put("tel_code", citynumber);
                        data.put("country_name", countryname);
                        data.put("fareacode", areacode);
                        data.put("long_code",longnumber);
                        data.put("time_zone_code", timezonenumber);
                        data.put("time_zone_name", timezonename);
                        data.put("enablestate#name",enable);
                        // As for countries, mdm_datastatus is sent only for enabled rows.
                        if (!"4".equals(mdm_datastatus)) {
                            data.put("mdm_datastatus", mdm_datastatus);
                        }
                        data.put("div_type_code", divtypecode);
                        data.put("div_type", divtype);
                        // The three hierarchy names are derived from the level rules above, not
                        // read from any column.
                        data.put("province_name", provincename);
                        data.put("city_name",cityname);
                        data.put("county_name",countyname);
                        masterData.add(data);
                    }
                }else{
                    // A full batch covers exactly 500 rows, indices 500*i through 500*i+499, with
                    // the same per-row mapping as the last-batch branch.
                    for(int j=500*i;j<500*(i+1);j++){
                        DynamicObject admindivision = admindivisions.get(j);
                        JSONObject data = new JSONObject();
                        long admindivisionid = admindivision.getLong("id");
                        // 编码
                        String number = admindivision.getString("number");
                        String name = admindivision.getString("name");
                        String fullspell = admindivision.getString("fullspell");
                        String simplespell = admindivision.getString("simplespell");
                        // 级别
                        String level = admindivision.getString("level");
                        Boolean isleaf = admindivision.getBoolean("isleaf");
                        String isleafname = null;
                        // The country-code fallback for parentless divisions is the same as in the
                        // last-batch branch.
                        String parentnumber =  admindivision.getString("parent.number");
                        if(parentnumber == null || "".equals(parentnumber)){
                            parentnumber = "C" + admindivision.getString("country.number");
                        }
                        String citynumber = admindivision.getString("citynumber");   //电话区号
                        String countryname = admindivision.getString("country.name");
                        String areacode = admindivision.getString("areacode");
                        if (StringUtils.isEmpty(areacode)) {
                            areacode = number;
                        }
                        String longnumber = admindivision.getString("longnumber");
                        String timezonenumber = admindivision.getString("timezone.number");
                        String timezonename = admindivision.getString("timezone.name");
                        String enable = admindivision.getString("enable");
                        // 地区类型
                        String divtypecode = admindivision.getString("basedatafield.number");
                        String divtype = admindivision.getString("basedatafield.name");
                        // 县级名称
                        String countyname = "";
                        // 市级名称
                        String cityname = "";
                        // 省级名称
                        String provincename = "";
                        // 如果当前level为1，省级名称就是自己
                        if("1".equals(level)){
                            provincename = name;
                        } else if("2".equals(level)){
                            //如果当前level为2，则市级名称就是自己，省级名称就是父级名称
                            cityname = name;
                            provincename = admindivision.getString("parent.name");
                        } else if("3".equals(level)){
                            // 如果当前level为3，则县级名称为自己，市级名称就是父级名称，省级名称就是level2map获取父级的值
                            countyname =  name;
                            cityname = admindivision.getString("parent.name");
                            // Province lookup through level2Map, keyed by this level-3 row's
                            // level-2 parent number.
                            provincename =  level2Map.get(parentnumber).toString();
                            // 为了弥补level4的父级为区级的不足，需要存放当前level为县的父级信息，父级编码&父级名称
                            String numandnamelv2 =  parentnumber + "&"  + admindivision.getString("parent.name");
                            // Saved for level-4 rows, which may appear in this batch or a later
                            // one.
                            level3Map.put(number,numandnamelv2);
                        } else if("4".equals(level)){
                            // 如果当前level为4，则县级名称为父级，市级名称就是level3的父级名称，省级名称就是level3的父级编码对应的省名称
                            countyname = admindivision.getString("parent.name");
                            // Relies on the level ordering so the level-3 entry already exists
                            // when its child arrives.
                            String numandnamelv2 = level3Map.get(parentnumber).toString();
                            cityname = numandnamelv2.split("&")[1];
                            provincename = level2Map.get(numandnamelv2.split("&")[0]).toString();
                        }
                        // 将停用启用赋值给状态和数据状态码
                        String mdm_datastatus= "3";
                        if("1".equals(enable)){
                            enable = "启用";
                        }else {
                            enable = "停用";
                            mdm_datastatus= "4";
                        }
                        if(isleaf){
                            isleafname = "是";
                        }else{
                            isleafname = "不是";
                        }
                        if(parentnumber == null){
                            parentnumber ="";
                        }

                        if(countryname ==null){
                            countryname = "";
                        }
                        if(timezonenumber == null){
                            timezonenumber ="";
                        }
                        if(timezonename ==null){
                            timezonename = "";
                        }
                        if(divtypecode == null){
                            divtypecode = "";
                        }
                        if(divtype ==null){
                            divtype = "";
                        }
                        data.put("id",String.valueOf(admindivisionid));
                        data.put("code",number);
                        data.put("name",name);
                        data.put("name_en",fullspell);
                        data.put("shortname_en",simplespell);
                        data.put("div_level",level);
                        data.put("isleaf#name",isleafname);
                        data.put("parentcode#code",parentnumber);
                        data.put("tel_code", citynumber);
                        data.put("country_name", countryname);
                        data.put("fareacode", areacode);
                        data.put("long_code",longnumber);
                        data.put("time_zone_code", timezonenumber);
                        data.put("time_zone_name", timezonename);
                        data.put("enablestate#name",enable);
                        data.put("div_type_code", divtypecode);
                        data.put("div_type", divtype);
                        if (!"4".equals(mdm_datastatus)) {
                            data.put("mdm_datastatus", mdm_datastatus);
                        }
                        data.put("province_name", provincename);
                        data.put("city_name",cityname);
                        data.put("county_name",countyname);
                        masterData.add(data);
                    }
                }

                // Replacing the key each batch keeps earlier batches' rows out of later requests.
                paramsLogin.put("masterData",masterData);
                String reponseStrLogin = "";
                Map<String,Object> logMap = new HashMap<>();
                logMap.put("opname","定时任务推送行政区划到MDM");
                logMap.put("thirdappname","MDM");
                logMap.put("opdesc",url);
                // The logged request is this batch's JSON only, so each batch gets its own log
                // rows.
                logMap.put("request",paramsLogin.toString());
                logMap.put("status","true");
                logMap.put("username","sysuser");
                try{
                    // Each batch is a separate POST, so a failure affects only that batch's rows.
                    reponseStrLogin = HttpClientUtils.postjson(url, header,paramsLogin.toString(),20000,40000);
                }catch(Exception e){
                    logMap.put("response","调用MDM推送行政区划接口失败！"+e.getMessage());
                    logMap.put("status","false");
                    long id = saveApiLog(logMap);
                    saveDetailApiLog(logMap,id);
                    // On an exception the batch is logged once and the loop moves to the next
                    // batch; later batches are still attempted.
                    continue;
                }

                logMap.put("response",reponseStrLogin);
                // 如果MDM有响应，则进行行政区划响应逻辑
                if(!StringUtils.isEmpty(reponseStrLogin)){
                    // 解析MDM返回的值
                    JSONObject responseJSON = null;
                    try{
                        responseJSON = JSONObject.parseObject(reponseStrLogin);
                    }catch(Exception e){
                        logMap.put("status", "false");
                        long id = saveApiLog(logMap);
                        saveDetailApiLog(logMap,id);
                    }

                    if (responseJSON == null) {
                        // 返回值无法解析，日志已记录
                    } else if(responseJSON.get("success") == null){
                        logMap.put("status", "false");
                        long id = saveApiLog(logMap);
                        saveDetailApiLog(logMap,id);
                    } else if (Boolean.valueOf(responseJSON.get("success").toString())) {
                        logMap.put("response", "推送行政区划至主数据成功！");
                        saveApiLog(logMap);
                    } else {
                        logMap.put("status", "false");
                        logMap.put("response", "调用MDM推送行政区划接口返回异常！错误信息是" + responseJSON.getString("message"));
                        long id = saveApiLog(logMap);
                        saveDetailApiLog(logMap,id);
                    }
                }else {
                    // Reaching this branch always means MDM replied with an empty body, since the
                    // exception path already continued, so no status check is needed here, unlike
                    // in the country push.
                    logMap.put("status", "false");
                    logMap.put("response","接口返回值为空");
                    long id = saveApiLog(logMap);
                    saveDetailApiLog(logMap,id);
                }
            }

        }

    }

    /**
     * 保存请求响应日志
     *
     * @param logMap 待保存日志信息
     * @return 日志主表数据id
     */
    public static long saveApiLog(Map<String, Object> logMap) {
        // Creates a main log record in openapi_log_data from logMap and returns its id.
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        // The primary key is assigned before saving, so the id read at the end is defined and can
        // be passed to saveDetailApiLog as the link.
        ORM.create().setPrimaryKey(apiLog);
        apiLog.set("opname", logMap.get("opname"));
        apiLog.set("opdesc", logMap.get("opdesc"));
        if(logMap.get("request") != null){
            // Requests longer than 2000 characters are cut to their first 2000; for example, a
            // 3500-character batch body keeps characters 0–1999. Shorter ones are stored as they
            // are.
            apiLog.set("request", logMap.get("request").toString().length() > 2000 ? logMap.get("request").toString().substring(0, 2000) : logMap.get("request"));
        }else{
            apiLog.set("request", "");
        }
        if(logMap.get("response") != null){
            // The response uses the same 2000-character cut, and a missing response is stored as
            // an empty string.
            apiLog.set("response", logMap.get("response").toString().length() > 2000 ? logMap.get("response").toString().substring(0, 2000) : logMap.get("response"));
        }else{
            apiLog.set("response", "");
        }
        // The log time is taken when the log is written, not when the request was sent.
        apiLog.set("opdate", new Date());
        apiLog.set("username", logMap.get("username"));
        apiLog.set("thirdappname", logMap.get("thirdappname"));
        apiLog.set("status", logMap.get("status"));
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
        // The returned id identifies this main row for the matching detail row.
        return apiLog.getLong("id");
    }

    /**
     * 保存请求响应值日志
     *
     * @param logMap 待保存日志信息
     * @param id 日志请求响应主表数据id
     */
    public static void saveDetailApiLog(Map<String, Object> logMap,long id) {
        // The detail record keeps the full request and response text without the 2000-character
        // cut applied in the main log.
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_detail");
        apiLog.set("username", logMap.get("username"));
        apiLog.set("opdate", new Date());
        // Both request and response entries are read through toString, so callers set them in
        // logMap before calling; every caller in execute sets both first.
        apiLog.set("reqpara_tag", logMap.get("request").toString());
        apiLog.set("resppara_tag", logMap.get("response").toString());
        // The detail row takes the main row's id as its own id, pairing each detail with exactly
        // one main log row.
        apiLog.set("id", id);
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
    }
}
