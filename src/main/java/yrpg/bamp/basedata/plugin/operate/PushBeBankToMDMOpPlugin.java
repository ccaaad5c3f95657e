/*
 * After an operation, pushes bank branch records to MDM as one JSON request. Each entity becomes
 * one object in a masterData array, holding its id, name, region, province and city codes and
 * names, union number, cloud fields and enable state. The request is posted to the URL held in the
 * system property yrpg.fi.mdm.interbank.url. Every outcome is recorded through saveApiLog. A
 * failed call, an empty reply or a reply whose success is not true is logged first and then raises
 * a KDBizException.
 */
package yrpg.bamp.basedata.plugin.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

/**
 * 推送联行号至MDM
 */
public class PushBeBankToMDMOpPlugin extends AbstractOperationServicePlugIn implements Plugin {


	public PushBeBankToMDMOpPlugin() {
	}

	//指定要加载的字段
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {

		// Only listed fields are loaded onto the entities; the dotted keys load the number and
		// name of the referenced country, province and city.
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("name");
		e.getFieldKeys().add("country.number");	// 地区
		e.getFieldKeys().add("country.name");	// 地区名称
		e.getFieldKeys().add("province.number"); // 省份
		e.getFieldKeys().add("province.name"); // 省份
		e.getFieldKeys().add("city.number"); // 城市
		e.getFieldKeys().add("city.name"); // 城市
		
		e.getFieldKeys().add("union_number");  // 联行号
        e.getFieldKeys().add("isoverdue"); // 是否过期
        
        e.getFieldKeys().add("isfromcloud"); // 是否来至云
        e.getFieldKeys().add("provincecloud"); // 省份云
        e.getFieldKeys().add("citycloud"); // 城市云
        e.getFieldKeys().add("enable"); // 启用状态
	}

	/**
	 * 操作完成后，调用MDM接口，推送联行号的更改。
	 * */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);	
		/*获取每个更新选中的联行号的值及id*/
		DynamicObject[] bills = e.getDataEntities();
		// The target URL comes from a JVM system property rather than from form data.
		String url = System.getProperty("yrpg.fi.mdm.interbank.url");
		// 配置headers
		Map<String, String> header = new HashMap<String, String>();
		header.put("Content-Type", "application/json;charset=utf-8");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

		// 参数
		JSONObject paramsLogin = new JSONObject();
		JSONArray masterData = new JSONArray();
		for(DynamicObject bill : bills){
			JSONObject data = new JSONObject();
			//id
			long bankid = bill.getLong("id");
			String name = bill.getString("name");
			// 地区--编码和名称
			String countrynumber = "";
			String countryname = "";
			// 省份--编码和名称
			String provincenumber = "";
			String provincename = "";
			// 城市--编码和名称
			String citynumber = "";
			String cityname = "";
			DynamicObject country = bill.getDynamicObject("country");
			if(country != null){
				countrynumber = country.getString("number");
				countryname = country.getString("name");	
			}
			DynamicObject province = bill.getDynamicObject("province");
			if(province != null){
				provincenumber = province.getString("number");
				provincename = province.getString("name");
			}
			DynamicObject city = bill.getDynamicObject("city");
			if(city != null){
				citynumber = city.getString("number");
				cityname = city.getString("name");
			}
			
			// 联行号
			String unionnumber = bill.getString("union_number");
			// 是否过期
			String isoverdue = bill.getString("isoverdue");
			// 是否来至云
			Boolean isfromcloud = bill.getBoolean("isfromcloud");
			// 省份云
			String provincecloud = bill.getString("provincecloud");
			// 城市云
			String citycloud = bill.getString("citycloud");
			// 启用状态
			String enable = bill.getString("enable");
			
			// Only the value "1" maps to 启用; any other value, including null, becomes 停用.
			if ("1".equals(enable)) {
				enable = "启用";
			} else {
				enable = "停用";
			}
			
			// The id is sent as a string.
			data.put("id",String.valueOf(bankid));
			data.put("bank_name", name);
			data.put("region_code",countrynumber);
			data.put("region_name",countryname);		
			data.put("province_code", provincenumber);
			data.put("province_name", provincename);
			// The UnionPay province and city fields reuse the same names as province_name and
			// city_name.
			data.put("province_UnionPay", provincename);
			data.put("city_code", citynumber);
			data.put("city_name", cityname);
			data.put("Interbank_number",unionnumber);
			data.put("city_UnionPay",cityname);
			data.put("Suspected_expiration",isoverdue);
			
			// String.valueOf turns the Boolean into "true", "false" or "null".
			data.put("cloud_data",String.valueOf(isfromcloud));
			data.put("province_cloud",provincecloud);
			data.put("city_cloud",citycloud);
			data.put("enablestate#name", enable);
			masterData.add(data);
		}
		// All selected records go out in one request, so a single failure rejects the whole batch.
		paramsLogin.put("masterData", masterData);

		// 接口返回
		String reponseStrLogin = "";
		
		// 日志
		Long api_log_id =  DBServiceHelper.genGlobalLongId();
		Map<String, Object> logMap = new HashMap<String, Object>();
		logMap.put("opname", "推送联行号到MDM");
		logMap.put("thirdappname", "MDM");
		logMap.put("opdesc", url);
		logMap.put("request", paramsLogin.toString());
		// The status starts as true and is set to false on each failure path before the log is
		// saved.
		logMap.put("status","true");
		try {
			reponseStrLogin = HttpClientUtils.postjson(url,header,paramsLogin.toString());
		} catch (Exception exc) {
			logMap.put("response", "调用MDM推送联行号接口失败！" + exc.getMessage());
			logMap.put("status", "false");
			saveApiLog(logMap);
			// The log is saved before the exception, so the failed request is recorded even though
			// the operation reports an error.
			throw new KDBizException("推送联行号至主数据异常！异常信息为" + exc.getMessage());
		}
		/*字符串进行判断*/
		if(!StringUtils.isEmpty(reponseStrLogin)){
			JSONObject responseJSON = JSONObject.parseObject(reponseStrLogin);
			// 接口返回success变量为true
			if(Boolean.valueOf(responseJSON.get("success").toString())){
				logMap.put("response", "推送联行号至主数据成功！");
				saveApiLog(logMap);
			}else{
				logMap.put("status", "false");
				logMap.put("response", "调用MDM推送联行号接口返回异常！" + "错误信息是" + responseJSON.get("message").toString());
				saveApiLog(logMap);
				// The exception carries the message field from the reply.
				throw new KDBizException("调用EAS录接口返回异常，错误信息是" + responseJSON.get("message").toString());
			}
		}else{
			logMap.put("status", "false");
			logMap.put("response", "接口返回值为空"); 
			saveApiLog(logMap);
			throw new KDBizException("调用MDM推送联行号接口返回值为空");
		}
		// 返回
		return;
	}
	
	/**
	 * Writes one openapi_log_data record from the map, cutting request and response to their first
	 * 2000 characters. For example, a 2500-character request is stored as its first 2000
	 * characters.
	 */
	public static void saveApiLog(Map<String, Object> logMap) {
		DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data"); // 日志表标识
		apiLog.set("opname", logMap.get("opname"));
		apiLog.set("opdesc", logMap.get("opdesc"));
		// A missing request is stored as an empty string rather than null.
		if (logMap.get("request") != null) {
			apiLog.set("request", logMap.get("request").toString().length() > 2000
					? logMap.get("request").toString().substring(0, 2000) : logMap.get("request")); // 请求参数
		} else {
			apiLog.set("request", "");
		}
		if (logMap.get("response") != null) {
			apiLog.set("response",
					logMap.get("response").toString().length() > 2000
							? logMap.get("response").toString().substring(0, 2000) : logMap.get("response")); // 响应体
		} else {
			apiLog.set("response", "");
		}
		apiLog.set("opdate", new Date()); // 操作日期
		// The push method never puts a username into the map, so this field gets whatever get
		// returns for the missing key.
		apiLog.set("username", logMap.get("username")); // 用户名称
		apiLog.set("thirdappname", logMap.get("thirdappname")); // 对方系统
		apiLog.set("status", logMap.get("status")); // 是否成功
		// Each log entry is saved on its own, separate from the pushed entities.
		SaveServiceHelper.save(new DynamicObject[] { apiLog });
	}
}
