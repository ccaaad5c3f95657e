/*
 * Exposes a POST endpoint that takes a list of organization-relation records and creates or
 * updates yrpg_mkt_sales_area_manag rows for them. Each record is checked for blank fields and
 * matched to a bos_adminorg by number. It then either updates the existing relation found by its
 * master-data number or builds a new one, first creating a yrpg_mkt_office when the org has none.
 * Records rejected before saving are reported at once. The rest are saved in one batch, and the
 * response merges those early failures with the saved and failed rows and their counts.
 */
package yrpg.bamp.basedata.webapi;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.bamp.basedata.webapi.pojo.OrgRelationDTO;

@ApiMapping("/org")
@ApiController(value = "orgRelation", desc = "管理组织关联信息")
public class NewOrgRelationSaveApiPlugin implements IBillWebApiPlugin {

	@ApiPostMapping(value = "/batchSaveOrgRelationInformation", desc = "管理组织关联信息")
	public CustomApiResult<Object> batchSaveOrgRelationInformation(
			@ApiParam(value = "管理组织关联信息", required = true, message = "管理组织关联信息不能为空") List<OrgRelationDTO> orgRelationList) {
		//获取当前用户信息
		DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(),"bos_user");

		// map holds the counts and the per-record entries of the response; resultList gets one
		// entry per reported record, with the early failures added during the loop and the save
		// results added after it.
		Map<String,Object> map = new HashMap<>();
		List<Map<String,Object>> resultList = new ArrayList<Map<String,Object>>();

		// failedList counts records rejected before the batch save. list holds the objects to
		// save, and save error indexes point back to positions in it.
		List<OrgRelationDTO> failedList = new ArrayList<OrgRelationDTO>();
		List<DynamicObject> list = new ArrayList<>();
		//遍历接口传入的值获取组织信息
		for (OrgRelationDTO orgRelationDTO : orgRelationList) {
			// A record with a blank field is reported with an empty id and its master-data number,
			// and then skipped.
			if (checkRequiredFields(orgRelationDTO)) {
				Map<String, Object> orgMap = new HashMap<>();
				orgMap.put("id", "");
				orgMap.put("number", orgRelationDTO.getMdm_code());
				orgMap.put("billStatus", Boolean.FALSE);
				orgMap.put("errors", "存在必录字段未填写");
				resultList.add(orgMap);
				failedList.add(orgRelationDTO);
				continue;
			}
			//通过组织编码找组织信息
			DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_adminorg", QFilter.of("number = ?", orgRelationDTO.getNumber()).toArray());
			//未查询到该机构
			if (org == null) {
				Map<String, Object> orgMap = new HashMap<>();
				orgMap.put("id", "");
				orgMap.put("number", orgRelationDTO.getMdm_code());
				orgMap.put("billStatus", Boolean.FALSE);
				orgMap.put("errors", "未查询到该组织");
				resultList.add(orgMap);
				failedList.add(orgRelationDTO);
				continue;
			}
			//判断该组织是否已存在关联信息
			DynamicObject relation = BusinessDataServiceHelper.loadSingle("yrpg_mkt_sales_area_manag", QFilter.of("yrpg_master_data_number = ?", orgRelationDTO.getMdm_code()).toArray());
			// An existing relation is only updated when its province and city match the request; a
			// null city in the request is compared as an empty string.
			if(relation != null){
				if(relation.get("yrpg_province").equals(orgRelationDTO.getProvince()) && relation.get("yrpg_city").equals(orgRelationDTO.getCity() == null ? "" : orgRelationDTO.getCity())){
					// An enable value of "0" sets the end date to now; any other value leaves the
					// stored end date unchanged.
					if(orgRelationDTO.getEnable().equals("0")){
						relation.set("yrpg_end_date", new Date());
					}
					// Customer class is "2" when the management dimension equals 零售, and "3"
					// otherwise, including when it is null.
					relation.set("yrpg_customer_class","零售".equals(orgRelationDTO.getManagement_dimension())?"2":"3");
					list.add(relation);
				}else {
					// Province or city differs from the stored relation, so the record is reported
					// as failed and nothing is saved for it.
					Map<String, Object> orgMap = new HashMap<>();
					orgMap.put("id", "");
					orgMap.put("number", orgRelationDTO.getMdm_code());
					orgMap.put("billStatus", Boolean.FALSE);
					orgMap.put("errors", "省市信息不能在原数据中进行更改,同步失败");
					resultList.add(orgMap);
					failedList.add(orgRelationDTO);
				}
			}else {
				// The office is looked up by the org's yrpg_mainid, which is the same value
				// createOfficeInfo uses as the number of a new office.
				DynamicObject mktOffice = BusinessDataServiceHelper.loadSingle("yrpg_mkt_office", QFilter.of("number = ?", org.getString("yrpg_mainid")).toArray());

				// Looks for any relation of this org whose end date is not exactly the 2099-12-31
				// value from getDate; the result decides the new start date below.
				DynamicObject obj = QueryServiceHelper.queryOne("yrpg_mkt_sales_area_manag","id", new QFilter[]{
					QFilter.of("yrpg_org=?",org.get("id")).and("yrpg_end_date","!=",getDate(2099,12,31))
				});
				//没找到该机构的mkt组织,则新建
				if(mktOffice == null){
					// A failed office save throws KDBizException; its message becomes this
					// record's error and the record is skipped.
					try {
						mktOffice = createOfficeInfo(org,user);
					} catch (KDBizException e) {
						//mkt组织保存失败,该条关联信息同步失败
						Map<String, Object> orgMap = new HashMap<>();
						orgMap.put("id", "");
						orgMap.put("number", orgRelationDTO.getMdm_code());
						orgMap.put("billStatus", Boolean.FALSE);
						orgMap.put("errors", e.getMessage());
						resultList.add(orgMap);
						failedList.add(orgRelationDTO);
						continue;
					}
				}
				relation = BusinessDataServiceHelper.newDynamicObject("yrpg_mkt_sales_area_manag");
				relation.set("yrpg_master_data_number",orgRelationDTO.getMdm_code());
				relation.set("yrpg_customer_dimension",  "2");
				relation.set("yrpg_goods_dimension", "1");
				relation.set("yrpg_org", org);
				relation.set("yrpg_office_id", mktOffice);
				// The start date is today when such a relation exists, and the fixed 2020-01-01
				// otherwise.
				relation.set("yrpg_start_date", obj != null ? new Date() : getDate(2020,1,1));
				relation.set("yrpg_end_date", getDate(2099,12,31));
				relation.set("creator", user);
				relation.set("auditor", user);
				relation.set("auditdate", new Date());
				relation.set("billstatus","C");
				relation.set("yrpg_province",orgRelationDTO.getProvince());
				relation.set("yrpg_city",orgRelationDTO.getCity());
				relation.set("yrpg_customer_class","零售".equals(orgRelationDTO.getManagement_dimension())?"2":"3");
				list.add(relation);
			}
		}
		//保存关联信息
		OperationResult result = SaveServiceHelper.saveOperate("yrpg_mkt_sales_area_manag", list.toArray(new DynamicObject[0]), OperateOption.create());
		if(result.isSuccess()){
			// Saved rows are read back by success id to report their id, bill number and
			// master-data number.
			DynamicObjectCollection successList = QueryServiceHelper.query("yrpg_mkt_sales_area_manag","id,billno,yrpg_master_data_number,yrpg_office_id.number",new QFilter("id","in",result.getSuccessPkIds()).toArray());

			for (DynamicObject org: successList) {
				Map<String, Object> orgMap = new HashMap<>();
				orgMap.put("id", org.get("id"));
				orgMap.put("number", org.get("yrpg_master_data_number"));
				orgMap.put("billStatus", Boolean.TRUE);
				orgMap.put("billno",org.get("billno"));
				orgMap.put("errors", "");
				resultList.add(orgMap);
			}

			map.put("successCount",String.valueOf(result.getSuccessPkIds().size()));
			map.put("failCount",String.valueOf(failedList.size()));
			// totalCount adds the saved records to the early failures; on this path no save errors
			// are counted.
			map.put("totalCount",String.valueOf(result.getSuccessPkIds().size() + failedList.size()));
			map.put("result",resultList);
			return CustomApiResult.success(map);
		}
		//保存未成功
		DynamicObjectCollection successList = QueryServiceHelper.query("yrpg_mkt_sales_area_manag","id,yrpg_master_data_number,yrpg_office_id.number",new QFilter("id","in",result.getSuccessPkIds()).toArray());

		for (DynamicObject org: successList) {
			Map<String, Object> orgMap = new HashMap<>();
			orgMap.put("id", org.get("id"));
			orgMap.put("number", org.get("yrpg_master_data_number"));
			orgMap.put("billStatus", Boolean.TRUE);
			orgMap.put("errors", "");
			resultList.add(orgMap);
		}
		//保存失败的关联信息
		for (ValidateResult validateResult : result.getValidateResult().getValidateErrors()) {
			for (OperateErrorInfo operateErrorInfo : validateResult.getAllErrorInfo()) {
				Map<String, Object> orgMap = new HashMap<>();
				orgMap.put("id", "");
				// getDataEntityIndex is a position in list, so it recovers the failing record's
				// master-data number.
				orgMap.put("number", list.get(operateErrorInfo.getDataEntityIndex()).get("yrpg_master_data_number"));
				orgMap.put("billStatus", Boolean.FALSE);
				orgMap.put("errors", operateErrorInfo.getMessage());
				resultList.add(orgMap);
			}
		}

		map.put("successCount",String.valueOf(result.getSuccessPkIds().size()));
		// failCount adds the rows that failed validation to the early failures, and totalCount
		// sums all three groups.
		map.put("failCount",String.valueOf(result.getValidateResult().getErrorDataIndexs().size() + failedList.size()));
		map.put("totalCount",String.valueOf(result.getSuccessPkIds().size() + result.getValidateResult().getErrorDataIndexs().size() + failedList.size()));
		map.put("result",resultList);
		return CustomApiResult.success(map);
	}
	/**
	 * Returns true, marking the record as failed, when the DTO's toString text contains "null" or
	 * two single quotes anywhere in it.
	 */
	private static Boolean checkRequiredFields(OrgRelationDTO orgRelationDTO) {
		return orgRelationDTO.toString().contains("null") || orgRelationDTO.toString().contains("''");
	}

	/**
	 * 根据组织信息新建office
	 * @param  org
	 * @param  user
	 * @return Office信息
	 */
	public static DynamicObject createOfficeInfo(DynamicObject org,DynamicObject user) {

		// The bos_org with id 100000 is set as the create, use and owning org of each office built
		// here.
		DynamicObject yzj = BusinessDataServiceHelper.loadSingle(100000L,"bos_org");

		DynamicObject mktOffice = BusinessDataServiceHelper.newDynamicObject("yrpg_mkt_office");
		mktOffice.set("number",org.getString("yrpg_mainid"));
		mktOffice.set("name", org.getString("name"));
		mktOffice.set("yrpg_office", org);
		mktOffice.set("yrpg_is_self","0");
		mktOffice.set("yrpg_office_type","1");

		mktOffice.set("createorg", yzj);
		mktOffice.set("useorg", yzj);
		mktOffice.set("org", yzj);

		mktOffice.set("creator", user);

		mktOffice.set("enable", "1");
		mktOffice.set("status", "C");
		// When the save fails, its result message is thrown as KDBizException for the caller to
		// report against the record.
		OperationResult result = SaveServiceHelper.saveOperate("yrpg_mkt_office", new DynamicObject[]{mktOffice}, OperateOption.create());
		if (!result.isSuccess()) {
			throw new KDBizException(result.getMessage());
		}
		// The saved office is reloaded by its first success id, so the caller gets the stored
		// object.
		return BusinessDataServiceHelper.loadSingle(result.getSuccessPkIds().get(0),"yrpg_mkt_office");
	}

	/**
	 * Returns midnight of the given date in the default time zone. clear() zeroes the time fields,
	 * and the month is reduced by one because Calendar months start at zero. For example,
	 * getDate(2099,12,31) sets MONTH to 11, which gives 31 December 2099. The end-date filter in
	 * the batch method depends on getting exactly this value.
	 */
	public static Date getDate(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month -1);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		return calendar.getTime();
	}
}
