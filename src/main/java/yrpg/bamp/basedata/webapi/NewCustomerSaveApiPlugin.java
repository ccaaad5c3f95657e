/*
 * Exposes two HTTP POST endpoints that write end-customer master records of the entity
 * yrpg_bd_endcustomer: one takes a single customer as flat parameters, the other takes a list of
 * CustomerDTO objects. Both look each customer up by number, then either overwrite the fields of
 * the existing record or build a new one, rebuild its address rows, and save through
 * SaveServiceHelper. New records are stamped with the organisation held in the static field yzj,
 * the calling user, the current time and a source-system row, while updates keep those values. The
 * single endpoint can instead run the enable or disable operation, and the batch endpoint reports
 * a per-record outcome built from the save result's success ids and validation errors.
 */
package yrpg.bamp.basedata.webapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.bamp.basedata.webapi.pojo.CustomerDTO;

/**
 * @Depict:主数据客户信息保存
 */
@ApiController(value = "customer", desc = "客户")
@ApiMapping(value = "/customer")
public class NewCustomerSaveApiPlugin implements IBillWebApiPlugin {

	/**
	 * Loaded once when the class is initialised and shared by every request of both endpoints; it
	 * fills createorg, useorg and org only on newly created customers, never on updates.
	 */
	private final static DynamicObject yzj = BusinessDataServiceHelper.loadSingle(100000L, "bos_org");

	/**
	 * Handles one customer. operationType "3" or "4" switches the existing record on or off and
	 * returns; every other value saves the record, updating it when the number already exists and
	 * creating it otherwise. On a failed save the reply carries either the joined validation
	 * messages or the operation's general message.
	 */
	@ApiPostMapping(value = "/saveCustomerInformation", desc = "主数据客户信息")
	public CustomApiResult<Object> saveCustomerInformation(@ApiParam(value = "编码", required = true, message = "客户编码不能为空") String number,
														   @ApiParam(value = "名称", required = true, message = "客户名称不能为空") String name,
														   @ApiParam(value = "客户类型", required = true, message = "客户类型不能为空") String customer_class,
														   @ApiParam(value = "省份名称") String province,
														   @ApiParam(value = "城市名称") String city,
														   @ApiParam(value = "区县名称") String district,
														   @ApiParam(value = "曾用名") String previous_name,
														   @ApiParam(value = "经度") String longitude,
														   @ApiParam(value = "纬度") String latitude,
														   @ApiParam(value = "统一社会信用代码") String uscc,
														   @ApiParam(value = "经营许可证登记号") String business_reg_number,
														   @ApiParam(value = "经营范围") String business_scope,
														   @ApiParam(value = "营业期限") String business_term,
														   @ApiParam(value = "法定代表人") String artificial_person,
														   @ApiParam(value = "工商登记状态") String register_status,
														   @ApiParam(value = "电话") String phone,
														   @ApiParam(value = "是否医保医院(门店)") String is_insurance,
														   @ApiParam(value = "是否分院") String is_branch,
														   @ApiParam(value = "医院组合名称") String hospital_coname,
														   @ApiParam(value = "客户等级") String customer_level,
														   @ApiParam(value = "客户等别") String customer_grade,
														   @ApiParam(value = "医保编码") String medicare_code,
														   @ApiParam(value = "医院类型") String hospital_type,
														   @ApiParam(value = "盈利类型") String profit_type,
														   @ApiParam(value = "是否医联体") String is_medical_joined,
														   @ApiParam(value = "是否民营医疗集团") String is_private_medicalgroup,
														   @ApiParam(value = "经营方式") String operate_mode,
														   @ApiParam(value = "药店属性") String pharmacy_attribute,
														   @ApiParam(value = "商圈类型") String business_distinct_type,
														   @ApiParam(value = "地域属性") String region_attribute,
														   @ApiParam(value = "是否为o2o店") String is_o2o_store,
														   @ApiParam(value = "是否医保双通道") String is_double_insurance,
														   @ApiParam(value = "是否DTP药房") String is_dtp_store,
														   @ApiParam(value = "全品类门店潜力等级") String store_potential,
														   @ApiParam(value = "一级分类") String first_class,
														   @ApiParam(value = "二级分类") String second_class,
														   @ApiParam(value = "三级分类") String third_class,
														   @ApiParam(value = "注册地址") String registered_address,
														   @ApiParam(value = "收货地址组合名称") String shipping_address,
														   @ApiParam(value = "总院行业库id") String general_hospital_id,
														   @ApiParam(value = "总院主数据编码") String general_hospital_number,
														   @ApiParam(value = "总院名称") String general_hospital_name,
														   @ApiParam(value = "行业库id") String industry_id,
														   @ApiParam(value = "上级行业库id") String higher_industry_id,
														   @ApiParam(value = "上级主数据编码") String master_head_customer_id,
														   @ApiParam(value = "上级名称") String higher_name,
														   @ApiParam(value = "使用状态", required = true, message = "客户使用状态不能为空") String enable,
														   @ApiParam(value = "操作类型", required = true, message = "操作类型不能为空") String operationType) {
		//判断是否存在主数据
		DynamicObject customer = BusinessDataServiceHelper.loadSingle("yrpg_bd_endcustomer", QFilter.of("number = ?", number).toArray());
		// operationType is dereferenced here, so it must be non-null. The enable and disable
		// branch never reads the other parameters, so name, classes and addresses are ignored for
		// these two values.
		if (operationType.equals("3") || operationType.equals("4")) {
			if (customer != null) {
				//3启用  4禁用
				String ableStatus = operationType.equals("3") ? "enable" : "disable";
				//启用禁用
				OperationResult result = OperationServiceHelper.executeOperate(ableStatus, "yrpg_bd_endcustomer",
						new DynamicObject[]{customer}, OperateOption.create());
				// A failed enable or disable returns the operation's own message with an empty
				// code, and nothing else is attempted.
				if (!result.isSuccess()) return CustomApiResult.fail("", result.getMessage());
				return CustomApiResult.success("success");
			} else {
				// Enable and disable never create a record: an unknown number is reported back
				// with the number embedded in braces.
				return CustomApiResult.fail("", "未查询到该客户,客户编码为:{" + number + "}");
			}
		}
		// The current user is loaded for both branches but is only written on the create path, as
		// creator and auditor.
		DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
		// Each class number is resolved to a yrpg_mkt_hospital_type record with only id and number
		// loaded, one query per level. These records, not the raw strings, are stored in
		// yrpg_first_class, yrpg_second_class and yrpg_third_class on both paths.
		DynamicObject firstClass = BusinessDataServiceHelper.loadSingle("yrpg_mkt_hospital_type", "id,number", QFilter.of("number=?", first_class).toArray());
		DynamicObject secondClass = BusinessDataServiceHelper.loadSingle("yrpg_mkt_hospital_type", "id,number", QFilter.of("number=?", second_class).toArray());
		DynamicObject thirdClass = BusinessDataServiceHelper.loadSingle("yrpg_mkt_hospital_type", "id,number", QFilter.of("number=?", third_class).toArray());
		// The update path rewrites every mapped field from the request, so an optional parameter
		// that was not passed overwrites the stored value with null. number,
		// yrpg_master_customer_id, organisations, creator, auditor, status and source-system rows
		// are left untouched.
		if (customer != null) {//更新
			customer.set("name", name);
			customer.set("yrpg_customer_class", customer_class);
			customer.set("yrpg_province", province);
			customer.set("yrpg_city", city);
			customer.set("yrpg_district", district);
			customer.set("yrpg_previous_name", previous_name);
			customer.set("yrpg_longitude", longitude);
			customer.set("yrpg_latitude", latitude);
			customer.set("yrpg_uscc", uscc);
			customer.set("yrpg_business_reg_number", business_reg_number);
			customer.set("yrpg_business_scope", business_scope);
			customer.set("yrpg_business_term", business_term);
			customer.set("yrpg_artificial_person", artificial_person);
			customer.set("yrpg_register_status", register_status);
			customer.set("yrpg_phone", phone);
			// Flag fields go through handleBooleanFields so that a null or empty flag is stored as
			// "0" rather than null; the other strings are stored as given.
			customer.set("yrpg_is_insurance", handleBooleanFields(is_insurance));
			customer.set("yrpg_is_branch", handleBooleanFields(is_branch));
			customer.set("yrpg_hospital_coname", hospital_coname);
			customer.set("yrpg_customer_level", customer_level);
			customer.set("yrpg_customer_grade", customer_grade);
			customer.set("yrpg_medicare_code", medicare_code);
			customer.set("yrpg_hospital_type", hospital_type);
			customer.set("yrpg_profit_type", profit_type);
			customer.set("yrpg_is_medical_joined", handleBooleanFields(is_medical_joined));
			customer.set("yrpg_is_private_medicalgr", handleBooleanFields(is_private_medicalgroup));
			customer.set("yrpg_operate_mode", operate_mode);
			customer.set("yrpg_pharmacy_attribute", pharmacy_attribute);
			customer.set("yrpg_business_distinct_ty", business_distinct_type);
			customer.set("yrpg_region_attribute", region_attribute);
			customer.set("yrpg_is_o2o_store", handleBooleanFields(is_o2o_store));
			customer.set("yrpg_is_double_insurance", handleBooleanFields(is_double_insurance));
			customer.set("yrpg_is_dtp_store", handleBooleanFields(is_dtp_store));
			customer.set("yrpg_store_potential", store_potential);
			customer.set("yrpg_first_class", firstClass);
			customer.set("yrpg_second_class", secondClass);
			customer.set("yrpg_third_class", thirdClass);
			customer.set("yrpg_general_hospital_id", general_hospital_id);
			customer.set("yrpg_general_hospital_num", general_hospital_number);
			customer.set("yrpg_general_hospital_nam", general_hospital_name);
			customer.set("yrpg_industry_id", industry_id);
			customer.set("yrpg_higher_industry_id", higher_industry_id);
			customer.set("yrpg_master_head_customer", master_head_customer_id);
			customer.set("yrpg_higher_name", higher_name);
			// enable is copied as the caller's raw string. Unlike operation types 3 and 4, this
			// path sets the field without running the enable or disable operation.
			customer.set("enable", enable);

			// Addresses are replaced, not merged: the entry rows are cleared first so repeated
			// saves do not pile up duplicate rows. Afterwards the collection holds zero, one or
			// two rows, in the order shipping then registered.
			DynamicObjectCollection customerAddress = customer.getDynamicObjectCollection("yrpg_customer_address");
			customerAddress.clear();
			// The shipping address becomes the default row. For example, shipping "A" and
			// registered "B" give rows [A default=true, B default=false], while registered "B"
			// alone gives a single non-default row.
			if (shipping_address != null && !shipping_address.isEmpty()) {
				DynamicObject ad = customerAddress.addNew();
				ad.set("yrpg_address", shipping_address);
				ad.set("yrpg_default_address", true);
			}
			if (registered_address != null && !registered_address.isEmpty()) {
				DynamicObject ad = customerAddress.addNew();
				ad.set("yrpg_address", registered_address);
				ad.set("yrpg_default_address", false);
			}
		} else {
			// Creation path: a fresh object of the same entity, whose number is also written to
			// yrpg_master_customer_id.
			customer = BusinessDataServiceHelper.newDynamicObject("yrpg_bd_endcustomer");
			customer.set("number", number);
			customer.set("yrpg_master_customer_id", number);
			customer.set("name", name);
			customer.set("yrpg_customer_class", customer_class);
			customer.set("yrpg_province", province);
			customer.set("yrpg_city", city);
			customer.set("yrpg_district", district);
			customer.set("yrpg_previous_name", previous_name);
			customer.set("yrpg_longitude", longitude);
			customer.set("yrpg_latitude", latitude);
			customer.set("yrpg_uscc", uscc);
			customer.set("yrpg_business_reg_number", business_reg_number);
			customer.set("yrpg_business_scope", business_scope);
			customer.set("yrpg_business_term", business_term);
			customer.set("yrpg_artificial_person", artificial_person);
			customer.set("yrpg_register_status", register_status);
			customer.set("yrpg_phone", phone);
			customer.set("yrpg_is_insurance", handleBooleanFields(is_insurance));
			customer.set("yrpg_is_branch", handleBooleanFields(is_branch));
			customer.set("yrpg_hospital_coname", hospital_coname);
			customer.set("yrpg_customer_level", customer_level);
			customer.set("yrpg_customer_grade", customer_grade);
			customer.set("yrpg_medicare_code", medicare_code);
			customer.set("yrpg_hospital_type", hospital_type);
			customer.set("yrpg_profit_type", profit_type);
			customer.set("yrpg_is_medical_joined", handleBooleanFields(is_medical_joined));
			customer.set("yrpg_is_private_medicalgr", handleBooleanFields(is_private_medicalgroup));
			customer.set("yrpg_operate_mode", operate_mode);
			customer.set("yrpg_pharmacy_attribute", pharmacy_attribute);
			customer.set("yrpg_business_distinct_ty", business_distinct_type);
			customer.set("yrpg_region_attribute", region_attribute);
			customer.set("yrpg_is_o2o_store", handleBooleanFields(is_o2o_store));
			customer.set("yrpg_is_double_insurance", handleBooleanFields(is_double_insurance));
			customer.set("yrpg_is_dtp_store", handleBooleanFields(is_dtp_store));
			customer.set("yrpg_store_potential", store_potential);
			customer.set("yrpg_first_class", firstClass);
			customer.set("yrpg_second_class", secondClass);
			customer.set("yrpg_third_class", thirdClass);
			customer.set("yrpg_general_hospital_id", general_hospital_id);
			customer.set("yrpg_general_hospital_num", general_hospital_number);
			customer.set("yrpg_general_hospital_nam", general_hospital_name);
			customer.set("yrpg_industry_id", industry_id);
			customer.set("yrpg_higher_industry_id", higher_industry_id);
			customer.set("yrpg_master_head_customer", master_head_customer_id);
			customer.set("yrpg_higher_name", higher_name);

			// Only new records get the organisation from yzj, the current user as creator and
			// auditor, the current time as audit date, and status "C".
			customer.set("createorg", yzj);
			customer.set("useorg", yzj);
			customer.set("org", yzj);
			customer.set("creator", user);
			customer.set("yrpg_auditor", user);
			customer.set("yrpg_auditdate", new Date());
			customer.set("enable", enable);
			customer.set("status", "C");

			// No clear is done here because the object was just created. Row order and the default
			// flag follow the same rule as on the update path.
			DynamicObjectCollection customerAddress = customer.getDynamicObjectCollection("yrpg_customer_address");
			if (shipping_address != null && !shipping_address.isEmpty()) {
				DynamicObject ad = customerAddress.addNew();
				ad.set("yrpg_address", shipping_address);
				ad.set("yrpg_default_address", true);
			}

			if (registered_address != null && !registered_address.isEmpty()) {
				DynamicObject ad = customerAddress.addNew();
				ad.set("yrpg_address", registered_address);
				ad.set("yrpg_default_address", false);
			}

			// One source-system row is added to every new customer, pointing at the
			// yrpg_sys_assinfo record found by group number and number. The batch endpoint loads
			// the same record once for all rows.
			DynamicObject sysInfo = BusinessDataServiceHelper.loadSingle("yrpg_sys_assinfo",
					QFilter.of("group.number=? and number=?", "000003", "001").toArray());
			DynamicObjectCollection customerSrcSys = customer.getDynamicObjectCollection("yrpg_customer_src_sys");
			DynamicObject sys = customerSrcSys.addNew();
			sys.set("yrpg_src_sys_code", sysInfo);
		}
		// Both paths reach this one save call. The one-element array means the result concerns
		// only this customer.
		OperationResult result = SaveServiceHelper.saveOperate("yrpg_bd_endcustomer",
				new DynamicObject[]{customer}, OperateOption.create());
		if (result.isSuccess()) return CustomApiResult.success("success");

		// When the save fails without validation errors, the general message is the only detail
		// available, so it is returned as is.
		List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
		if (validateErrors.isEmpty()) return CustomApiResult.fail("", result.getMessage());

		// Every error info of every validation result is flattened into one list, and the messages
		// are concatenated with no separator: messages "a" and "b" become "ab".
		List<OperateErrorInfo> allErrorInfo = validateErrors.stream().flatMap(v -> v.getAllErrorInfo().stream()).collect(Collectors.toList());
		if (!allErrorInfo.isEmpty()) {
			StringBuilder message = new StringBuilder();
			for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
				message.append(operateErrorInfo.getMessage());
			}
			return CustomApiResult.fail("", message.toString());
		}
		// Reached when validation results exist but none carries error info.
		return CustomApiResult.fail("", result.getMessage());
	}

	/**
	 * 处理boolean字段  如果是空的默认"0"
	 */
	public static Object handleBooleanFields(Object fields) {
		// Any object whose string form is empty counts as missing. null gives "0" and "" gives
		// "0", while "1" or "true" is returned unchanged, so the stored flag is never null.
		if (fields == null || fields.toString().isEmpty()) {
			return "0";
		}
		return fields;
	}


	/**
	 * Batch variant of the save. It has no enable or disable branch, and operationType is accepted
	 * but never read. All records go to one save call, and the reply is a success wrapper whose
	 * map holds counts and per-row outcomes even when some rows fail; only a failure with no error
	 * info at all returns a fail result.
	 */
	@ApiPostMapping(value = "/batchSaveCustomerInformation", desc = "主数据客户信息")
	public CustomApiResult<Object> batchSaveCustomerInformation(@ApiParam(value = "客户数据", required = true, message = "客户数据不能为空") List<CustomerDTO> cuseomerList,
																@ApiParam(value = "操作类型", required = true, message = "操作类型不能为空") String operationType) {

		// The list must hold at most 500 entries: 500 passes, and 501 is rejected before any query
		// runs.
		if (cuseomerList.size() > 500) {
			return CustomApiResult.fail("", "请一次性处理500条以下的数据");
		}
		// The user and the source-system record are loaded once and reused for every new customer
		// in the batch.
		DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
		DynamicObject sysInfo = BusinessDataServiceHelper.loadSingle("yrpg_sys_assinfo",
				QFilter.of("group.number=? and number=?", "000003", "001").toArray());
		// All yrpg_mkt_hospital_type records are loaded once and keyed by number, replacing the
		// single endpoint's three queries per customer. When two records share a number the first
		// one kept wins, and a class number missing from the map gives null.
		Map<String, DynamicObject> hospClass = Arrays.stream(BusinessDataServiceHelper.load("yrpg_mkt_hospital_type", "id,number", null))
				.collect(Collectors.toMap(o -> o.getString("number"), o -> o, (entity1, entity2) -> entity1));
		// map is the reply body, resultList collects one map per saved or failed customer, and
		// list holds the objects to save in input order.
		Map<String, Object> map = new HashMap<>();
		ArrayList<Map<String, Object>> resultList = new ArrayList<>();
		ArrayList<DynamicObject> list = new ArrayList<>();
		// Each DTO still costs one query to find its existing record by number. The field mapping
		// matches the single endpoint, except that classes come from hospClass.
		for (CustomerDTO customerDTO : cuseomerList) {
			//判断是否存在主数据
			DynamicObject customer = BusinessDataServiceHelper.loadSingle("yrpg_bd_endcustomer", QFilter.of("number = ?", customerDTO.getNumber()).toArray());
			if (customer != null) { //更新
				customer.set("name", customerDTO.getName());
				customer.set("yrpg_customer_class", customerDTO.getCustomer_class());
				customer.set("yrpg_province", customerDTO.getProvince());
				customer.set("yrpg_city", customerDTO.getCity());
				customer.set("yrpg_district", customerDTO.getDistrict());
				customer.set("yrpg_previous_name", customerDTO.getPrevious_name());
				customer.set("yrpg_longitude", customerDTO.getLongitude());
				customer.set("yrpg_latitude", customerDTO.getLatitude());
				customer.set("yrpg_uscc", customerDTO.getUscc());
				customer.set("yrpg_business_reg_number", customerDTO.getBusiness_reg_number());
				customer.set("yrpg_business_scope", customerDTO.getBusiness_scope());
				customer.set("yrpg_business_term", customerDTO.getBusiness_term());
				customer.set("yrpg_artificial_person", customerDTO.getArtificial_person());
				customer.set("yrpg_register_status", customerDTO.getRegister_status());
				customer.set("yrpg_phone", customerDTO.getPhone());
				customer.set("yrpg_is_insurance", handleBooleanFields(customerDTO.getIs_insurance()));
				customer.set("yrpg_is_branch", handleBooleanFields(customerDTO.getIs_branch()));
				customer.set("yrpg_hospital_coname", customerDTO.getHospital_coname());
				customer.set("yrpg_customer_level", customerDTO.getCustomer_level());
				customer.set("yrpg_customer_grade", customerDTO.getCustomer_grade());
				customer.set("yrpg_medicare_code", customerDTO.getMedicare_code());
				customer.set("yrpg_hospital_type", customerDTO.getHospital_type());
				customer.set("yrpg_profit_type", customerDTO.getProfit_type());
				customer.set("yrpg_is_medical_joined", handleBooleanFields(customerDTO.getIs_medical_joined()));
				customer.set("yrpg_is_private_medicalgr", handleBooleanFields(customerDTO.getIs_private_medicalgroup()));
				customer.set("yrpg_operate_mode", customerDTO.getOperate_mode());
				customer.set("yrpg_pharmacy_attribute", customerDTO.getPharmacy_attribute());
				customer.set("yrpg_business_distinct_ty", customerDTO.getBusiness_distinct_type());
				customer.set("yrpg_region_attribute", customerDTO.getRegion_attribute());
				customer.set("yrpg_is_o2o_store", handleBooleanFields(customerDTO.getIs_o2o_store()));
				customer.set("yrpg_is_double_insurance", handleBooleanFields(customerDTO.getIs_double_insurance()));
				customer.set("yrpg_is_dtp_store", handleBooleanFields(customerDTO.getIs_dtp_store()));
				customer.set("yrpg_store_potential", customerDTO.getStore_potential());
				customer.set("yrpg_first_class", hospClass.get(customerDTO.getFirst_class()));
				customer.set("yrpg_second_class", hospClass.get(customerDTO.getSecond_class()));
				customer.set("yrpg_third_class", hospClass.get(customerDTO.getThird_class()));
				customer.set("yrpg_general_hospital_id", customerDTO.getGeneral_hospital_id());
				customer.set("yrpg_general_hospital_num", customerDTO.getGeneral_hospital_number());
				customer.set("yrpg_general_hospital_nam", customerDTO.getGeneral_hospital_name());
				customer.set("yrpg_industry_id", customerDTO.getIndustry_id());
				customer.set("yrpg_higher_industry_id", customerDTO.getHigher_industry_id());
				customer.set("yrpg_master_head_customer", customerDTO.getMaster_head_customer_id());
				customer.set("yrpg_higher_name", customerDTO.getHigher_name());
				customer.set("enable", customerDTO.getEnable());

				// As in the single endpoint, the addresses of an existing customer are cleared and
				// rebuilt with the shipping row as the default.
				DynamicObjectCollection customerAddress = customer.getDynamicObjectCollection("yrpg_customer_address");
				customerAddress.clear();
				if (customerDTO.getShipping_address() != null && !customerDTO.getShipping_address().isEmpty()) {
					DynamicObject ad = customerAddress.addNew();
					ad.set("yrpg_address", customerDTO.getShipping_address());
					ad.set("yrpg_default_address", true);
				}
				if (customerDTO.getRegistered_address() != null && !customerDTO.getRegistered_address().isEmpty()) {
					DynamicObject ad = customerAddress.addNew();
					ad.set("yrpg_address", customerDTO.getRegistered_address());
					ad.set("yrpg_default_address", false);
				}
			} else {
				// New customers receive number, yrpg_master_customer_id, organisation, creator,
				// auditor, audit date, status and a source-system row, set the same way as in the
				// single endpoint.
				customer = BusinessDataServiceHelper.newDynamicObject("yrpg_bd_endcustomer");
				customer.set("number", customerDTO.getNumber());
				customer.set("yrpg_master_customer_id", customerDTO.getNumber());
				customer.set("name", customerDTO.getName());
				customer.set("yrpg_customer_class", customerDTO.getCustomer_class());
				customer.set("yrpg_province", customerDTO.getProvince());
				customer.set("yrpg_city", customerDTO.getCity());
				customer.set("yrpg_district", customerDTO.getDistrict());
				customer.set("yrpg_previous_name", customerDTO.getPrevious_name());
				customer.set("yrpg_longitude", customerDTO.getLongitude());
				customer.set("yrpg_latitude", customerDTO.getLatitude());
				customer.set("yrpg_uscc", customerDTO.getUscc());
				customer.set("yrpg_business_reg_number", customerDTO.getBusiness_reg_number());
				customer.set("yrpg_business_scope", customerDTO.getBusiness_scope());
				customer.set("yrpg_business_term", customerDTO.getBusiness_term());
				customer.set("yrpg_artificial_person", customerDTO.getArtificial_person());
				customer.set("yrpg_register_status", customerDTO.getRegister_status());
				customer.set("yrpg_phone", customerDTO.getPhone());
				customer.set("yrpg_is_insurance", handleBooleanFields(customerDTO.getIs_insurance()));
				customer.set("yrpg_is_branch", handleBooleanFields(customerDTO.getIs_branch()));
				customer.set("yrpg_hospital_coname", customerDTO.getHospital_coname());
				customer.set("yrpg_customer_level", customerDTO.getCustomer_level());
				customer.set("yrpg_customer_grade", customerDTO.getCustomer_grade());
				customer.set("yrpg_medicare_code", customerDTO.getMedicare_code());
				customer.set("yrpg_hospital_type", customerDTO.getHospital_type());
				customer.set("yrpg_profit_type", customerDTO.getProfit_type());
				customer.set("yrpg_is_medical_joined", handleBooleanFields(customerDTO.getIs_medical_joined()));
				customer.set("yrpg_is_private_medicalgr", handleBooleanFields(customerDTO.getIs_private_medicalgroup()));
				customer.set("yrpg_operate_mode", customerDTO.getOperate_mode());
				customer.set("yrpg_pharmacy_attribute", customerDTO.getPharmacy_attribute());
				customer.set("yrpg_business_distinct_ty", customerDTO.getBusiness_distinct_type());
				customer.set("yrpg_region_attribute", customerDTO.getRegion_attribute());
				customer.set("yrpg_is_o2o_store", handleBooleanFields(customerDTO.getIs_o2o_store()));
				customer.set("yrpg_is_double_insurance", handleBooleanFields(customerDTO.getIs_double_insurance()));
				customer.set("yrpg_is_dtp_store", handleBooleanFields(customerDTO.getIs_dtp_store()));
				customer.set("yrpg_store_potential", customerDTO.getStore_potential());
				customer.set("yrpg_first_class", hospClass.get(customerDTO.getFirst_class()));
				customer.set("yrpg_second_class", hospClass.get(customerDTO.getSecond_class()));
				customer.set("yrpg_third_class", hospClass.get(customerDTO.getThird_class()));
				customer.set("yrpg_general_hospital_id", customerDTO.getGeneral_hospital_id());
				customer.set("yrpg_general_hospital_num", customerDTO.getGeneral_hospital_number());
				customer.set("yrpg_general_hospital_nam", customerDTO.getGeneral_hospital_name());
				customer.set("yrpg_industry_id", customerDTO.getIndustry_id());
				customer.set("yrpg_higher_industry_id", customerDTO.getHigher_industry_id());
				customer.set("yrpg_master_head_customer", customerDTO.getMaster_head_customer_id());
				customer.set("yrpg_higher_name", customerDTO.getHigher_name());
				customer.set("createorg", yzj);
				customer.set("useorg", yzj);
				customer.set("org", yzj);
				customer.set("creator", user);
				customer.set("yrpg_auditor", user);
				customer.set("yrpg_auditdate", new Date());
				customer.set("enable", customerDTO.getEnable());
				customer.set("status", "C");

				DynamicObjectCollection customerAddress = customer.getDynamicObjectCollection("yrpg_customer_address");
				if (customerDTO.getShipping_address() != null && !customerDTO.getShipping_address().isEmpty()) {
					DynamicObject ad = customerAddress.addNew();
					ad.set("yrpg_address", customerDTO.getShipping_address());
					ad.set("yrpg_default_address", true);
				}
				if (customerDTO.getRegistered_address() != null && !customerDTO.getRegistered_address().isEmpty()) {
					DynamicObject ad = customerAddress.addNew();
					ad.set("yrpg_address", customerDTO.getRegistered_address());
					ad.set("yrpg_default_address", false);
				}
				DynamicObjectCollection customerSrcSys = customer.getDynamicObjectCollection("yrpg_customer_src_sys");
				DynamicObject sys = customerSrcSys.addNew();
				sys.set("yrpg_src_sys_code", sysInfo);
			}
			// Updated and new objects are both collected, and nothing is saved until the loop
			// ends, so an exception mid-loop leaves nothing written.
			list.add(customer);
		}
		// One save covers the whole list. The else branch below expects a partial outcome: ids of
		// saved rows come from getSuccessPkIds, and failed positions come from the validation
		// result.
		OperationResult result = SaveServiceHelper.saveOperate("yrpg_bd_endcustomer", list.toArray(new DynamicObject[0]), OperateOption.create());
		if (result.isSuccess()) {
			// Numbers are read back from the database for the saved ids, so each success entry
			// reports the stored id and number.
			DynamicObjectCollection successList = QueryServiceHelper.query("yrpg_bd_endcustomer", "id,number", new QFilter("id", "in", result.getSuccessPkIds()).toArray());
			for (DynamicObject customer : successList) {
				Map<String, Object> customerMap = new HashMap<>();
				customerMap.put("id", customer.get("id"));
				customerMap.put("number", customer.get("number"));
				customerMap.put("billStatus", true);
				customerMap.put("errors", "");
				resultList.add(customerMap);
			}
			// Counts are strings. On full success failCount is "0" and totalCount equals
			// successCount.
			map.put("successCount", String.valueOf(result.getSuccessPkIds().size()));
			map.put("failCount", "0");
			map.put("totalCount", String.valueOf(result.getSuccessPkIds().size()));
			map.put("result", resultList);
			return CustomApiResult.success(map);
		} else {
			// Rows that did save are still listed as successes before the error rows are appended.
			DynamicObjectCollection successList = QueryServiceHelper.query("yrpg_bd_endcustomer", "id,number", new QFilter("id", "in", result.getSuccessPkIds()).toArray());
			for (DynamicObject customer : successList) {
				Map<String, Object> customerMap = new HashMap<>();
				customerMap.put("id", customer.get("id"));
				customerMap.put("number", customer.get("number"));
				customerMap.put("billStatus", true);
				customerMap.put("errors", "");
				resultList.add(customerMap);
			}
			map.put("successCount", String.valueOf(result.getSuccessPkIds().size()));
			// failCount counts failing data indexes, and totalCount adds them to the saved ids.
			// For example, 3 saved and 2 failing rows give "3", "2" and "5".
			map.put("failCount", String.valueOf(result.getValidateResult().getErrorDataIndexs().size()));
			map.put("totalCount", String.valueOf(result.getSuccessPkIds().size() + result.getValidateResult().getErrorDataIndexs().size()));
			List<OperateErrorInfo> allErrorInfo = result.getValidateResult().getValidateErrors().stream().flatMap(v -> v.getAllErrorInfo().stream()).collect(Collectors.toList());
			// Without any error info, the success entries built so far are dropped and only the
			// general message is returned as a fail result.
			if (allErrorInfo.isEmpty()) return CustomApiResult.fail("", result.getMessage());
			// A lone message with no full-width colon cannot be split into number and text. The
			// number is therefore taken from getBillNos by the error's data index, defaulting to
			// an empty string.
			if (allErrorInfo.size() == 1 && !allErrorInfo.get(0).getMessage().contains("：")) {
				Map<String, Object> customerMap = new HashMap<>();
				customerMap.put("id", "");
				customerMap.put("number", result.getBillNos().getOrDefault(allErrorInfo.get(0).getDataEntityIndex(), ""));
				customerMap.put("billStatus", false);
				customerMap.put("errors", allErrorInfo.get(0).getMessage());
				resultList.add(customerMap);
			} else {
				for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
					Map<String, Object> customerMap = new HashMap<>();
					customerMap.put("id", "");
					// Other messages are split on the full-width colon: "C001：name missing" yields
					// number "C001" and error "name missing", and split[1] keeps only the text
					// between the first and second colon. A message without that colon falls back
					// to the bill number of its data index and keeps the whole message.
					String[] split = operateErrorInfo.getMessage().split("：");
					customerMap.put("number", split.length > 1 ? split[0] : result.getBillNos().getOrDefault(operateErrorInfo.getDataEntityIndex(), ""));
					customerMap.put("billStatus", false);
					customerMap.put("errors", split.length > 1 ? split[1] : operateErrorInfo.getMessage());
					resultList.add(customerMap);
				}
				//同一主数据编码的多条错误合并为一条
				Set<Map.Entry<String, Long>> numberCounts = resultList.stream()
						.filter(o -> o.get("billStatus").equals(false)).map(o -> o.get("number").toString())
						.collect(Collectors.toList()).stream()
						.collect(Collectors.groupingBy(Function.identity(), Collectors.counting())).entrySet();
				// After failure entries are counted per number, only numbers seen more than once
				// are merged. For example, two errors for C001 and one for C002 make C001 the only
				// duplicate. Success entries carry billStatus true and are never merged.
				List<String> duplicates = numberCounts.stream().filter(entry -> entry.getValue() > 1)
						.map(Map.Entry::getKey).collect(Collectors.toList());
				// The failure entries of duplicate numbers are collected and removed from
				// resultList. They are then rebuilt as one entry per number, whose errors are the
				// collected texts concatenated in list order.
				List<Map<String, Object>> last = resultList.stream()
						.filter(o -> o.get("billStatus").equals(false))
						.filter(o -> duplicates.contains(o.get("number").toString())).collect(Collectors.toList());
				resultList.removeAll(last);
				for (String duplicate : duplicates) {
					StringBuilder msg = new StringBuilder();
					for (Map<String, Object> err : last) {
						if (err.get("number").equals(duplicate)) msg.append(err.get("errors"));
					}
					Map<String, Object> customerMap = new HashMap<>();
					customerMap.put("id", "");
					customerMap.put("number", duplicate);
					customerMap.put("billStatus", false);
					customerMap.put("errors", msg);
					resultList.add(customerMap);
				}
			}
			// Error rows share the result list with success rows, and the reply is still a success
			// wrapper, so callers must read billStatus on each entry.
			map.put("result", resultList);
		}
		return CustomApiResult.success(map);
	}
}
