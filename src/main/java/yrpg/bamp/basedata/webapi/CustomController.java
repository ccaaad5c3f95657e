/*
 * Receives a batch of master-data records as a JSON array and compares each record's requested
 * enable flag with the flag already stored for the same number. It then routes each record to
 * save, enable, disable or no-op handling, and calls the platform OpenAPI endpoints for each
 * non-empty group. One endpoint handles customers (bd_customer) and also assigns saved customers
 * to organisations resolved from each record's custom_org codes. The other handles terminal
 * customers (yrpg_bd_endcustomer). The private group helpers turn each OpenAPI result into
 * mdMappings entries, using number-keyed maps that the endpoint fills in its first loop, and both
 * endpoints wrap the list in an overall success response.
 */
package yrpg.bamp.basedata.webapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.Valid;

import kd.bos.bd.service.AssignService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;
import kd.bos.openapi.api.result.BaseFilterItemData;
import kd.bos.openapi.api.result.BaseFilterResult;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import yrpg.bamp.basedata.common.ApiReqModel;

/**
 * Holds no fields, so every request builds its own lookup maps and nothing is shared between
 * calls.
 */
@ApiController(value = "CustomBill", desc = "统一url入口")
public class CustomController{



	/**
	 * Customer sync: classifies each record by comparing its requested enable status with the
	 * stored status, calls save, disable and enable/unaudit/save in that order, and adds
	 * per-record mappings for no-op and number-less records; the response's top-level success is
	 * true even when individual records fail.
	 */
	@ApiPostMapping("batchSyncCustom")
	public CustomApiResult<@ApiResponseBody("Body") Map<String, Object>>
	costCenterApiHandler(@Valid @ApiParam("入口参数") ApiReqModel reqModel){
		
		String reqData = reqModel.getData();
		// Each element is expected to carry number, entityCode, yrpg_main_id, enable and an
		// optional custom_org array of objects with a code.
		JSONArray reqList = JSONObject.parseArray(reqData);
		// All four maps are keyed by record number; if a batch repeats a number, HashMap.put keeps
		// only the values from the later record.
		Map<String, String> sysEnableStatusMap = new HashMap<>();
		Map<String, String> entityCodeMap = new HashMap<>();
		Map<String, String> mainIdMap = new HashMap<>();
		Map<String, Set<Long>> customAssignIds = new HashMap<>();
	
		// Reads every stored customer's number and enable flag with no filter, so the per-record
		// status check below is an in-memory map lookup.
		DynamicObjectCollection systemCustomList = QueryServiceHelper.query("bd_customer",
				"number,enable",
				new QFilter[]{});
		for(DynamicObject sysCustomData : systemCustomList){
			sysEnableStatusMap.put(sysCustomData.getString("number"), sysCustomData.getString("enable"));
		}
		
		JSONArray saveList = new JSONArray();  //需要全量更新数据
		JSONArray enableList = new JSONArray();  //需要启用数据
		JSONArray disableList = new JSONArray();  //需要禁用数据
		JSONArray doneList = new JSONArray();   //不需要数据
		JSONArray noNumberList = new JSONArray();   //无number数据
		
		// Number lists sent to the enable and disable APIs; they are filled in the same order as
		// enableList and disableList.
		List<String> disableIds = new ArrayList<>();
		List<String> enableIds = new ArrayList<>();
		for(int i = 0;i < reqList.size();i++){
			JSONObject reqJson = reqList.getJSONObject(i);
			String number = reqJson.getString("number");
			// These entries are recorded before the blank-number check, so a record without a
			// number is stored under a null or blank key.
			entityCodeMap.put(number,reqJson.getString("entityCode"));
			mainIdMap.put(number,reqJson.getString("yrpg_main_id"));
			
			String enableStatus = reqJson.getString("enable");
			 //分配组织
	        JSONArray customOrgArray = reqJson.getJSONArray("custom_org");
	        // When custom_org is missing or empty, codes stays empty and the org query below runs
	        // with an empty "in" list.
	        List<String> codes = new ArrayList<>();
	        Set<Long> orgIds = new HashSet<>();
	        if(customOrgArray != null && customOrgArray.size() > 0) {
	        	 for(int n = 0;n < customOrgArray.size();n++) {
	               	JSONObject customOrgObject = customOrgArray.getJSONObject(n);
	               	codes.add(customOrgObject.getString("code"));
	            }
	        }
	        // Looks up organisations whose yrpg_companynum matches the given codes; this load runs
	        // once per request record.
	        QFilter filtersup = new QFilter("yrpg_companynum", "in", codes);
	        QFilter[] supfilters = {filtersup};
	        DynamicObject[] orgbills = BusinessDataServiceHelper.load("bos_org", "id", supfilters);

	        for(DynamicObject org : orgbills) {
	        	// The org id is read as a string and parsed, so orgIds holds Long values ready for
	        	// AssignService.
	        	orgIds.add(Long.parseLong(org.getString("id")));
	        }
			// Stored before the number check, so every record gets an org set, including ones that
			// are then reported as missing a number.
			customAssignIds.put(number, orgIds);
			
			// isBlank already covers the empty string, so any null, empty or whitespace number
			// routes the record to noNumberList and skips classification.
			if(StringUtils.isBlank(number) || StringUtils.isEmpty(number)) {
				noNumberList.add(reqJson);
				continue;
			}
			
			// Worked cases: request "0" with no stored record goes to doneList; request "1" or any
			// other value (null included) with no stored record goes to saveList. For a stored
			// record, request "1" against stored "0" goes to enableList, and any pair not matched
			// below (such as request null) ends in doneList.
			if(sysEnableStatusMap.get(number) == null){ 	//系统不存在
				if("0".equals(enableStatus)){   //无需处理
					doneList.add(reqJson);
				}else{
					saveList.add(reqJson);		 	//更新
				}
			}else{	//系统存在
				if("1".equals(enableStatus) && "1".equals(sysEnableStatusMap.get(number))){ //都是启用状态
					saveList.add(reqJson);		 	//更新
				}else if("1".equals(enableStatus) && "0".equals(sysEnableStatusMap.get(number))){ //系统禁用，集成需要启用
					enableList.add(reqJson);
					enableIds.add(number);
				}else if("0".equals(enableStatus) && "0".equals(sysEnableStatusMap.get(number))){ //都是禁用
					doneList.add(reqJson);
				}else if("0".equals(enableStatus) && "1".equals(sysEnableStatusMap.get(number))){ //系统启用，集成需要禁用
					disableList.add(reqJson);
					disableIds.add(number);
				}else{
					doneList.add(reqJson);
				}
			}
		}
		//调用各情况接口
		
		List<JSONObject> mdMappingsList = new ArrayList<>();
		// Sends full record objects; groupListNew pairs each result item with its request record
		// by number and then runs organisation assignment.
		if(saveList.size() > 0) {
			JSONObject saveJson = new JSONObject();
			saveJson.put("data", saveList);
			OpenApiResult saveReult = OpenApiSdkUtil.invoke("/v2/yrpg/basedata/bd_customer/saveCostomer", saveJson, new HashMap<>());
			groupListNew(mdMappingsList, saveReult, entityCodeMap, mainIdMap,customAssignIds, "save",saveList);

		}
		
		// The disable API receives only numbers, shaped as {"data":{"number":[...]}}.
		if(disableList.size() > 0) {
			JSONObject disableJson = new JSONObject();
			JSONObject ids = new JSONObject();
			ids.put("number", disableIds);
			disableJson.put("data", ids);
			OpenApiResult disableReult = OpenApiSdkUtil.invoke("/v2/yrpg/basedata/bd_customer/bd_customer_disable", disableJson, new HashMap<>());
			groupList(mdMappingsList, disableReult, entityCodeMap, mainIdMap,customAssignIds, "disable");
		}
		
		// Enable flow: call enable, then unaudit, on the same number list; drop every number that
		// failed either call from enableList; save the remaining full records.
		if(enableList.size() > 0) {
			JSONObject enableJson = new JSONObject();
			JSONObject ids = new JSONObject();
			ids.put("number", enableIds);
			enableJson.put("data", ids);
			//调用启用接口
			OpenApiResult enableReult = OpenApiSdkUtil.invoke("/v2/yrpg/basedata/bd_customer/bd_customer_enable", enableJson, new HashMap<>());
			OpenApiResult unauditReult = OpenApiSdkUtil.invoke("/v2/yrpg/basedata/bd_customer/bd_customer_unaudit", enableJson, new HashMap<>());//调用反审核接口
			//启用或反审核失败的按失败返回，不再保存
			BaseFilterResult failData = (BaseFilterResult)enableReult.getData();
			failData.getResult().addAll(((BaseFilterResult)unauditReult.getData()).getResult());
			// Keeps only failed items, so failData is exactly the set of numbers that must not be
			// saved.
			failData.getResult().removeIf(BaseFilterItemData::isBillStatus);
			groupList(mdMappingsList, enableReult, entityCodeMap, mainIdMap,customAssignIds, "enable");
			// Example: enableIds [A, B] where unaudit fails for B leaves only record A in
			// enableList for the save call.
			for(BaseFilterItemData item : failData.getResult()) {
				enableList.removeIf(o -> StringUtils.equals(item.getNumber(), ((JSONObject)o).getString("number")));
			}

			//调用启用后更新接口
			enableJson.put("data", enableList);
			OpenApiResult saveReult = OpenApiSdkUtil.invoke("/v2/yrpg/basedata/bd_customer/saveCostomer", enableJson, new HashMap<>());
			// Uses groupList rather than groupListNew, so the save items are mapped back to
			// records through the number-keyed maps.
			groupList(mdMappingsList, saveReult, entityCodeMap, mainIdMap,customAssignIds, "save");
		}
		
		// Records needing no change are reported as successful with an empty busiDataId, without
		// any API call.
		if(doneList.size() > 0) {
			for(int i = 0;i < doneList.size();i++){
				JSONObject reqJson = doneList.getJSONObject(i);
				JSONObject json = new JSONObject();
				json.put("mdmCode",reqJson.getString("yrpg_main_id")); 
				json.put("entityCode", reqJson.getString("entityCode"));
				json.put("busiDataId", "");
				json.put("message", "该条主数据消费成功！");
				json.put("success", true);
				mdMappingsList.add(json);
			}
		}
		
		// Number-less records are reported as failed with a fixed message, again without any API
		// call.
		if(noNumberList.size() > 0) {
			for(int i = 0;i < noNumberList.size();i++){
				JSONObject reqJson = noNumberList.getJSONObject(i);
				JSONObject json = new JSONObject();
				json.put("mdmCode",reqJson.getString("yrpg_main_id")); 
				json.put("entityCode", reqJson.getString("entityCode"));
				json.put("busiDataId", "");
				json.put("message", "number不能为空");
				json.put("success", false);
				mdMappingsList.add(json);
			}
		}

		//封装结果集
		Map<String, Object> result = new HashMap<>();
		// Top-level success and message are fixed; per-record outcomes are only in mdMappings.
		result.put("success", true);
		result.put("message", "消费系统消费这批数据成功！");
		result.put("mdMappings", mdMappingsList);
		return CustomApiResult.success(result);
	}
	
	/**
	 * Terminal-customer sync: same classification and call order as the customer endpoint, but
	 * there is no organisation assignment and no blank-number check, so number-less records are
	 * classified like any other.
	 */
	@ApiPostMapping("batchSyncTerminalCustom")
	public CustomApiResult<@ApiResponseBody("Body") Map<String, Object>>
	batchSyncTerminalCustom(@Valid @ApiParam("入口参数") ApiReqModel reqModel){
		
		String reqData = reqModel.getData();
		JSONArray reqList = JSONObject.parseArray(reqData);
		Map<String, String> sysEnableStatusMap = new HashMap<>();
		Map<String, String> entityCodeMap = new HashMap<>();
		Map<String, String> mainIdMap = new HashMap<>();
		
		// Reads all stored terminal customers' numbers and enable flags for the in-memory status
		// check.
		DynamicObjectCollection systemCustomList = QueryServiceHelper.query("yrpg_bd_endcustomer",
				"number,enable",
				new QFilter[]{});
		for(DynamicObject sysCustomData : systemCustomList){
			sysEnableStatusMap.put(sysCustomData.getString("number"), sysCustomData.getString("enable"));
		}
		
		JSONArray saveList = new JSONArray();  //需要全量更新数据
		JSONArray enableList = new JSONArray();  //需要启用数据
		JSONArray disableList = new JSONArray();  //需要禁用数据
		JSONArray doneList = new JSONArray();   //不需要数据
		
		List<String> disableIds = new ArrayList<>();
		List<String> enableIds = new ArrayList<>();
		for(int i = 0;i < reqList.size();i++){
			JSONObject reqJson = reqList.getJSONObject(i);
			String number = reqJson.getString("number");
			entityCodeMap.put(number,reqJson.getString("entityCode"));
			mainIdMap.put(number,reqJson.getString("yrpg_main_id"));
			
			String enableStatus = reqJson.getString("enable");
			// Same decision table as the customer endpoint: a record's target list depends only on
			// its requested enable flag and the stored flag for its number.
			if(sysEnableStatusMap.get(number) == null){ 	//系统不存在
				if("0".equals(enableStatus)){   //无需处理
					doneList.add(reqJson);
				}else{
					saveList.add(reqJson);		 	//更新
				}
			}else{	//系统存在
				if("1".equals(enableStatus) && "1".equals(sysEnableStatusMap.get(number))){ //都是启用状态
					saveList.add(reqJson);		 	//更新
				}else if("1".equals(enableStatus) && "0".equals(sysEnableStatusMap.get(number))){ //系统禁用，集成需要启用
					enableList.add(reqJson);
					enableIds.add(number);
				}else if("0".equals(enableStatus) && "0".equals(sysEnableStatusMap.get(number))){ //都是禁用
					doneList.add(reqJson);
				}else if("0".equals(enableStatus) && "1".equals(sysEnableStatusMap.get(number))){ //系统启用，集成需要禁用
					disableList.add(reqJson);
					disableIds.add(number);
				}else{
					doneList.add(reqJson);
				}
			}
		}
		//调用各情况接口
		
		List<JSONObject> mdMappingsList = new ArrayList<>();
		if(saveList.size() > 0) {
			JSONObject saveJson = new JSONObject();
			saveJson.put("data", saveList);
			OpenApiResult saveReult = OpenApiSdkUtil.invoke("/v2/yrpg/basedata/yrpg_bd_endcustomer/endcustomer_save", saveJson, new HashMap<>());
			groupTerminalList(mdMappingsList, saveReult, entityCodeMap, mainIdMap, "save");

		}
		
		if(disableList.size() > 0) {
			JSONObject disableJson = new JSONObject();
			JSONObject ids = new JSONObject();
			ids.put("number", disableIds);
			disableJson.put("data", ids);
			OpenApiResult disableReult = OpenApiSdkUtil.invoke("/v2/yrpg/basedata/yrpg_bd_endcustomer/endcustomer_disable", disableJson, new HashMap<>());
			groupTerminalList(mdMappingsList, disableReult, entityCodeMap, mainIdMap,"disable");
		}
		
		if(enableList.size() > 0) {
			JSONObject enableJson = new JSONObject();
			JSONObject ids = new JSONObject();
			ids.put("number", enableIds);
			enableJson.put("data", ids);
			//调用启用接口
			OpenApiResult enableReult = OpenApiSdkUtil.invoke("/v2/yrpg/basedata/yrpg_bd_endcustomer/endcustomer_enable", enableJson, new HashMap<>());
			// Unaudit is called with the same number payload as enable, and both results feed the
			// failure filter below.
			OpenApiResult unauditReult = OpenApiSdkUtil.invoke("/v2/yrpg/basedata/yrpg_bd_endcustomer/endcustomer_unaudit", enableJson, new HashMap<>());//调用反审核接口
			//启用或反审核失败的按失败返回，不再保存
			BaseFilterResult failData = (BaseFilterResult)enableReult.getData();
			failData.getResult().addAll(((BaseFilterResult)unauditReult.getData()).getResult());
			// After this, only failed enable or unaudit items remain, and their numbers are
			// removed from enableList before the save.
			failData.getResult().removeIf(BaseFilterItemData::isBillStatus);
			groupTerminalList(mdMappingsList, enableReult, entityCodeMap, mainIdMap, "enable");
			for(BaseFilterItemData item : failData.getResult()) {
				enableList.removeIf(o -> StringUtils.equals(item.getNumber(), ((JSONObject)o).getString("number")));
			}

			//调用启用后更新接口
			enableJson.put("data", enableList);
			// Only records whose enable and unaudit both succeeded reach this save.
			OpenApiResult saveReult = OpenApiSdkUtil.invoke("/v2/yrpg/basedata/yrpg_bd_endcustomer/endcustomer_save", enableJson, new HashMap<>());
			groupTerminalList(mdMappingsList, saveReult, entityCodeMap, mainIdMap, "save");
		}
		
		if(doneList.size() > 0) {
			for(int i = 0;i < doneList.size();i++){
				JSONObject reqJson = doneList.getJSONObject(i);
				JSONObject json = new JSONObject();
				json.put("mdmCode",reqJson.getString("yrpg_main_id")); 
				json.put("entityCode", reqJson.getString("entityCode"));
				json.put("busiDataId", "");
				json.put("message", "该条主数据消费成功！");
				json.put("success", true);
				mdMappingsList.add(json);
			}
		}

		//封装结果集
		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("message", "消费系统消费这批数据成功！");
		result.put("mdMappings", mdMappingsList);
		return CustomApiResult.success(result);
	}
	
	/**
	 * For save results, walks the request records in order and finds the matching result item for
	 * each by number, so mdmCode and entityCode come from that record and not from the
	 * number-keyed maps. A record with no matching item adds no mapping. Other operation types are
	 * converted exactly as in groupList.
	 */
	private void groupListNew(List<JSONObject> mdMappingsList, OpenApiResult result, Map<String, String> entityCodeMap, Map<String, String> mainIdMap,Map<String, Set<Long>> customAssignIds,String operateType,JSONArray saveList) {
		String entity = "bd_customer";
		String tempId = "100000";
		String appId = "basedata";
		// useOrgId is parsed from the fixed string and passed as the assigning organisation in
		// every assign call.
		Long useOrgId = Long.parseLong(tempId);
		// Built once per call and reused for each successful save item.
		AssignService assignService = new AssignService(entity, false);
		if("save".equals(operateType)) {
			
			for (int i = 0; i < saveList.size(); i++) {
					JSONObject reqJson = saveList.getJSONObject(i);
				// The same result list is re-read on each outer pass; matched items are removed
				// from it below.
				ApiSaveResult data = (ApiSaveResult)result.getData();
				List<ApiSaveItemData> saveItemList = data.getResult();
				for(ApiSaveItemData item : saveItemList) {

					String mdmCode = (String)item.getKeys().get("number");

					// Skips items with no number or with another record's number, so only the
					// matching item is handled for this record.
					if(StringUtils.isEmpty(mdmCode) || !StringUtils.equals(mdmCode, reqJson.getString("number"))) {

						continue;

					}

					JSONObject jsonNew = new JSONObject();
					jsonNew.put("mdmCode", reqJson.getString("yrpg_main_id"));
					jsonNew.put("entityCode", reqJson.getString("entityCode"));
					jsonNew.put("success", item.isBillStatus());
					if(item.isBillStatus()) {
					Set<Long> dataIds = new HashSet<>();
					// The saved record's id arrives as a string and is parsed to the Long form
					// assign expects.
					dataIds.add(Long.parseLong(item.getId()));
					// 分配到请求中的组织
					BaseDataResponse response = assignService.assign(useOrgId, appId, dataIds, customAssignIds.get(mdmCode), false);
					jsonNew.put("busiDataId", item.getId());
					if(!response.isSuccess()) {
						jsonNew.put("message", response.getErrorMsg());
						jsonNew.put("success", false);
					}else {
					jsonNew.put("message", "该条主数据消费成功！");
					}
					mdMappingsList.add(jsonNew);
					}
					else {
						// All row messages from all error rows are concatenated with no separator.
						StringBuffer errmsg = new StringBuffer();
						for (ApiSaveRowErrorData errer : item.getErrors()) {
							Set<String> rowMsg = errer.getRowMsg();
							for (String err : rowMsg) {
								errmsg.append(err);
							}
						}
						jsonNew.put("busiDataId", null);
						jsonNew.put("message", errmsg.toString());
						mdMappingsList.add(jsonNew);

					}

					// Removing the matched item lets a later record with the same number match the
					// next item; the break right after it keeps the for-each from continuing over
					// the changed list.
					saveItemList.remove(item);
					break;
				}
		}
		}else {
		
			// Enable and disable results carry only a number per item, so the request's main id
			// and entity code come from the maps built by the endpoint.
			BaseFilterResult data = (BaseFilterResult)result.getData();
			List<BaseFilterItemData> itemList =  data.getResult();
			for(BaseFilterItemData item : itemList) {
				JSONObject json = new JSONObject();
				String mdmCode = item.getNumber();
				json.put("mdmCode",mainIdMap.get(mdmCode)); 
				json.put("entityCode", entityCodeMap.get(mdmCode));
				json.put("busiDataId", item.getId());
				json.put("success", item.isBillStatus());
				if(item.isBillStatus()) {
					json.put("message", "该条主数据消费成功！");
				}else {
					StringBuffer errmsg = new StringBuffer();
					List<String> errors = item.getErrors();
					for (String err : errors) {
							errmsg.append(err);
					}
						json.put("message", errmsg.toString());
				}
				 
				mdMappingsList.add(json);
			}
		}

		
	}
	
	/**
	 * Converts one OpenAPI result into mdMappings entries, with one entry per result item looked
	 * up by number. For save results, each successful item is also assigned to its number's org
	 * set, and a failed assign marks the entry as failed.
	 */
	private void groupList(List<JSONObject> mdMappingsList, OpenApiResult result, Map<String, String> entityCodeMap, Map<String, String> mainIdMap,Map<String, Set<Long>> customAssignIds,String operateType) {
		String entity = "bd_customer";
		String tempId = "100000";
		String appId = "basedata";
		Long useOrgId = Long.parseLong(tempId);
		AssignService assignService = new AssignService(entity, false);
		if("save".equals(operateType)) {
				ApiSaveResult data = (ApiSaveResult)result.getData();
				List<ApiSaveItemData> saveItemList = data.getResult();
				for(ApiSaveItemData item : saveItemList) {
					JSONObject json = new JSONObject();
					String mdmCode = (String)item.getKeys().get("number");
					json.put("mdmCode",mainIdMap.get(mdmCode)); 
					json.put("entityCode", entityCodeMap.get(mdmCode));
					// busiDataId is set from the item on both success and failure, unlike
					// groupListNew, which sets it to null on failure.
					json.put("busiDataId", item.getId());
					json.put("success", item.isBillStatus());
					if(item.isBillStatus()) {
					Set<Long> dataIds = new HashSet<>();
					dataIds.add(Long.parseLong(item.getId()));
					// 分配到请求中的组织
					BaseDataResponse response = assignService.assign(useOrgId, appId, dataIds, customAssignIds.get(mdmCode), false);
					if(!response.isSuccess()) {
						json.put("message", response.getErrorMsg());
						json.put("success", false);
					}else {
					json.put("message", "该条主数据消费成功！");
					}
					}
					else {
						// Failure message is every row message of every error row, joined with no
						// separator.
						StringBuffer errmsg = new StringBuffer();
						for (ApiSaveRowErrorData errer : item.getErrors()) {
							Set<String> rowMsg = errer.getRowMsg();
							for (String err : rowMsg) {
								errmsg.append(err);
							}
						}
							json.put("message", errmsg.toString());

						}
					mdMappingsList.add(json);
				}
		}else {
		
			// Filter-style results from enable and disable calls; success items get the fixed
			// success message and failures get their error strings concatenated.
			BaseFilterResult data = (BaseFilterResult)result.getData();
			List<BaseFilterItemData> itemList =  data.getResult();
			for(BaseFilterItemData item : itemList) {
				JSONObject json = new JSONObject();
				String mdmCode = item.getNumber();
				json.put("mdmCode",mainIdMap.get(mdmCode)); 
				json.put("entityCode", entityCodeMap.get(mdmCode));
				json.put("busiDataId", item.getId());
				json.put("success", item.isBillStatus());
				if(item.isBillStatus()) {
					json.put("message", "该条主数据消费成功！");
				}else {
					StringBuffer errmsg = new StringBuffer();
					List<String> errors = item.getErrors();
					for (String err : errors) {
							errmsg.append(err);
					}
						json.put("message", errmsg.toString());
				}
				 
				mdMappingsList.add(json);
			}
		}

		
	}
	
	/**
	 * Same conversion as groupList, but save successes get the fixed success message directly,
	 * with no organisation assignment step.
	 */
	private void groupTerminalList(List<JSONObject> mdMappingsList, OpenApiResult result, Map<String, String> entityCodeMap, Map<String, String> mainIdMap, String operateType) {
		String entity = "bd_customer";
		String tempId = "100000";
		String appId = "basedata";
		Long useOrgId = Long.parseLong(tempId);
		AssignService assignService = new AssignService(entity, false);
		if("save".equals(operateType)) {
				ApiSaveResult data = (ApiSaveResult)result.getData();
				List<ApiSaveItemData> saveItemList = data.getResult();
				for(ApiSaveItemData item : saveItemList) {
					JSONObject json = new JSONObject();
					String mdmCode = (String)item.getKeys().get("number");
					json.put("mdmCode",mainIdMap.get(mdmCode)); 
					json.put("entityCode", entityCodeMap.get(mdmCode));
					json.put("busiDataId", item.getId());
					json.put("success", item.isBillStatus());
					if(item.isBillStatus()) {
					// A successful terminal save is final here; no follow-up call depends on it.
					json.put("message", "该条主数据消费成功！");
					}else {
						StringBuffer errmsg = new StringBuffer();
						for (ApiSaveRowErrorData errer : item.getErrors()) {
							Set<String> rowMsg = errer.getRowMsg();
							for (String err : rowMsg) {
								errmsg.append(err);
							}
						}
							json.put("message", errmsg.toString());

						}
					mdMappingsList.add(json);
				}
		}else {
		
			// Enable and disable results are mapped back to the request's main id and entity code
			// through the number-keyed maps.
			BaseFilterResult data = (BaseFilterResult)result.getData();
			List<BaseFilterItemData> itemList =  data.getResult();
			for(BaseFilterItemData item : itemList) {
				JSONObject json = new JSONObject();
				String mdmCode = item.getNumber();
				json.put("mdmCode",mainIdMap.get(mdmCode)); 
				json.put("entityCode", entityCodeMap.get(mdmCode));
				json.put("busiDataId", item.getId());
				json.put("success", item.isBillStatus());
				if(item.isBillStatus()) {
					json.put("message", "该条主数据消费成功！");
				}else {
					StringBuffer errmsg = new StringBuffer();
					List<String> errors = item.getErrors();
					for (String err : errors) {
							errmsg.append(err);
					}
						json.put("message", errmsg.toString());
				}
				 
				mdMappingsList.add(json);
			}
		}

		
	}

}
