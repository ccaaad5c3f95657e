/*
 * Exposes two POST endpoints under /customer that create or update customer records of entity
 * rm_mkt_custom, matched by their number. The single-record endpoint either runs an enable or
 * disable operation on an existing customer, or copies its parameters onto a loaded or newly built
 * record and saves it. The batch endpoint does the same copy for up to 500 DTOs, saves them all in
 * one call, then builds one result row per customer. Both endpoints share the statically loaded
 * organisation yzj and the handleBooleanFields defaulting for yes/no fields. In both, only newly
 * created customers get organisation, creator, audit, status and source-system data.
 */
package yrpg.bamp.basedata.webapi.masterdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
 * 客户主数据保存Api插件
 */
@ApiController(value = "customer", desc = "客户")
@ApiMapping("/customer")
public class CustomerSaveApiPlugin implements IBillWebApiPlugin {
    /**
     * Loaded once, when the class is initialised, from bos_org by the fixed id 100000, and shared
     * by every request afterwards. Both endpoints put this same object into createorg, useorg and
     * org of each customer they create; updates never touch those three fields.
     */
    private static final DynamicObject yzj = BusinessDataServiceHelper.loadSingle(100000L, "bos_org");

    /**
     * Single-customer entry point. It loads the customer by number, and operationType "3" or "4"
     * returns early after an enable or disable operation. Any other operationType value falls
     * through to update-or-create, where every other field comes from the parameters, and then one
     * save whose errors are flattened into a single message.
     */
    @ApiPostMapping(value = "/saveCustomerInformation", desc = "主数据客户信息")
    public CustomApiResult<Object> saveCustomerInformation(@ApiParam(value = "编码",required = true, message = "客户编码不能为空") String number,
                                                           @ApiParam(value = "名称",required = true, message = "客户名称不能为空") String name,
                                                           @ApiParam(value = "客户类型",required = true, message = "客户类型不能为空") String customer_class,
                                                           @ApiParam("省份名称") String province,
                                                           @ApiParam("城市名称") String city,
                                                           @ApiParam("区县名称") String district,
                                                           @ApiParam("曾用名") String previous_name,
                                                           @ApiParam("经度") String longitude,
                                                           @ApiParam("纬度") String latitude,
                                                           @ApiParam("统一社会信用代码") String uscc,
                                                           @ApiParam("经营许可证登记号") String business_reg_number,
                                                           @ApiParam("经营范围") String business_scope,
                                                           @ApiParam("营业期限") String business_term,
                                                           @ApiParam("法定代表人") String artificial_person,
                                                           @ApiParam("工商登记状态") String register_status,
                                                           @ApiParam("电话") String phone,
                                                           @ApiParam("是否医保医院(门店)") String is_insurance,
                                                           @ApiParam("是否分院") String is_branch,
                                                           @ApiParam("医院组合名称") String hospital_coname,
                                                           @ApiParam("客户等级") String customer_level,
                                                           @ApiParam("客户等别") String customer_grade,
                                                           @ApiParam("医保编码") String medicare_code,
                                                           @ApiParam("医院类型") String hospital_type,
                                                           @ApiParam("盈利类型") String profit_type,
                                                           @ApiParam("是否医联体") String is_medical_joined,
                                                           @ApiParam("是否民营医疗集团") String is_private_medicalgroup,
                                                           @ApiParam("经营方式") String operate_mode,
                                                           @ApiParam("药店属性") String pharmacy_attribute,
                                                           @ApiParam("商圈类型") String business_distinct_type,
                                                           @ApiParam("地域属性") String region_attribute,
                                                           @ApiParam("是否为o2o店") String is_o2o_store,
                                                           @ApiParam("是否医保双通道") String is_double_insurance,
                                                           @ApiParam("是否DTP药房") String is_dtp_store,
                                                           @ApiParam("全品类门店潜力等级") String store_potential,
                                                           @ApiParam("一级分类") String first_class,
                                                           @ApiParam("二级分类") String second_class,
                                                           @ApiParam("三级分类") String third_class,
                                                           @ApiParam("注册地址") String registered_address,
                                                           @ApiParam("收货地址组合名称") String shipping_address,
                                                           @ApiParam("总院行业库id") String general_hospital_id,
                                                           @ApiParam("总院主数据编码") String general_hospital_number,
                                                           @ApiParam("总院名称") String general_hospital_name,
                                                           @ApiParam("行业库id") String industry_id,
                                                           @ApiParam("上级行业库id") String higher_industry_id,
                                                           @ApiParam("上级主数据编码") String master_head_customer_id,
                                                           @ApiParam("上级名称") String higher_name,
                                                           @ApiParam(value = "使用状态", required = true, message = "客户使用状态不能为空") String enable,
                                                           @ApiParam(value = "操作类型", required = true, message = "操作类型不能为空") String operationType) {


        // 查询客户是否存在
        DynamicObject customer = BusinessDataServiceHelper.loadSingle("rm_mkt_custom", QFilter.of("number = ?", number).toArray());

        // 如果操作类型是启用和 禁用直接操作 然后返回结果
        if (operationType.equals("3") || operationType.equals("4")) {
            // Enable and disable only act on an existing record; an unknown number returns a
            // failure that quotes the number in braces, e.g. "{C001}".
            if (customer != null) {
                // "3" selects the platform operation "enable" and "4" selects "disable"; none of
                // the other parameters are applied on this path, so name, addresses and so on stay
                // as stored.
                String ableStatus = operationType.equals("3") ? "enable" : "disable";
                // The operation runs on a one-element array holding the loaded customer, with
                // default options.
                OperationResult result = OperationServiceHelper.executeOperate(ableStatus, "rm_mkt_custom", new DynamicObject[]{customer}, OperateOption.create());
                if (!result.isSuccess()) {
                    // The failure carries an empty code and the operation's own overall message.
                    return CustomApiResult.fail("", result.getMessage());
                }
                return CustomApiResult.success("success");
            }
            return CustomApiResult.fail("", "未查询到该客户,客户编码为:{" + number + "}");
        }

        // The calling user is loaded here, although only the create branch uses it, as creator and
        // auditor.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        // 获取医院分类
        DynamicObject firstClass = BusinessDataServiceHelper.loadSingle("rm_mkt_hospital_type", "id,number", QFilter.of("number=?", first_class).toArray());
        // Same lookup for the second level; three queries run per request, even when the codes are
        // identical.
        DynamicObject secondClass = BusinessDataServiceHelper.loadSingle("rm_mkt_hospital_type", "id,number", QFilter.of("number=?", second_class).toArray());
        // Same lookup for the third level.
        DynamicObject thirdClass = BusinessDataServiceHelper.loadSingle("rm_mkt_hospital_type", "id,number", QFilter.of("number=?", third_class).toArray());

        // 如果客户存在则更新客户信息
        if (customer != null) {
            // Update branch: every business field is overwritten with the request value. Optional
            // parameters the caller omitted arrive as null and blank out the stored value. The
            // number and master_customer_id are not rewritten, and organisation, creator, audit
            // and status fields keep their stored values.
            customer.set("name", name);
            customer.set("customer_class", customer_class);
            customer.set("province", province);
            customer.set("city", city);
            customer.set("district", district);
            customer.set("previous_name", previous_name);
            customer.set("longitude", longitude);
            customer.set("latitude", latitude);
            customer.set("uscc", uscc);
            customer.set("business_reg_number", business_reg_number);
            customer.set("business_scope", business_scope);
            customer.set("business_term", business_term);
            customer.set("artificial_person", artificial_person);
            customer.set("register_status", register_status);
            customer.set("phone", phone);
            // Yes/no fields go through handleBooleanFields, so a missing or empty value is stored
            // as "0" instead of null; other values are stored as sent.
            customer.set("is_insurance", handleBooleanFields(is_insurance));
            customer.set("is_branch", handleBooleanFields(is_branch));
            customer.set("hospital_coname", hospital_coname);
            customer.set("customer_level", customer_level);
            customer.set("customer_grade", customer_grade);
            customer.set("medicare_code", medicare_code);
            customer.set("hospital_type", hospital_type);
            customer.set("profit_type", profit_type);
            customer.set("is_medical_joined", handleBooleanFields(is_medical_joined));
            customer.set("is_private_medicalgroup", handleBooleanFields(is_private_medicalgroup));
            customer.set("operate_mode", operate_mode);
            customer.set("pharmacy_attribute", pharmacy_attribute);
            customer.set("business_distinct_type", business_distinct_type);
            customer.set("region_attribute", region_attribute);
            customer.set("is_o2o_store", handleBooleanFields(is_o2o_store));
            customer.set("is_double_insurance", handleBooleanFields(is_double_insurance));
            customer.set("is_dtp_store", handleBooleanFields(is_dtp_store));
            customer.set("store_potential", store_potential);
            // These are the DynamicObjects found by the lookups above, or null.
            customer.set("first_class", firstClass);
            customer.set("second_class", secondClass);
            customer.set("third_class", thirdClass);
            customer.set("general_hospital_id", general_hospital_id);
            customer.set("general_hospital_number", general_hospital_number);
            customer.set("general_hospital_name", general_hospital_name);
            customer.set("industry_id", industry_id);
            customer.set("higher_industry_id", higher_industry_id);
            customer.set("master_head_customer_id", master_head_customer_id);
            customer.set("higher_name", higher_name);
            // The enable flag is copied verbatim from the request string; no enable/disable
            // operation runs on this path.
            customer.set("enable", enable);
            //地址保存
            DynamicObjectCollection customerAddress = customer.getDynamicObjectCollection("customer_address");
            // The existing address rows are removed first so the request's addresses replace them
            // rather than pile up. If both address parameters are null or empty, the customer ends
            // up with no address rows at all.
            customerAddress.clear();
            // The shipping address, when present, is added first and is the only row flagged as
            // default.
            if (shipping_address != null && !shipping_address.isEmpty()) {
                DynamicObject ad = customerAddress.addNew();
                ad.set("address", shipping_address);
                ad.set("default_address", true);
            }
            // The registered address is added as a second, non-default row, so a request with both
            // produces two rows in that order.
            if (registered_address != null && !registered_address.isEmpty()) {
                DynamicObject ad = customerAddress.addNew();
                ad.set("address", registered_address);
                ad.set("default_address", false);
            }
        } else {
            // Create branch: a blank rm_mkt_custom object is built and the incoming number also
            // becomes master_customer_id.
            customer = BusinessDataServiceHelper.newDynamicObject("rm_mkt_custom");
            customer.set("number", number);
            customer.set("master_customer_id", number);
            customer.set("name", name);
            customer.set("customer_class", customer_class);
            customer.set("province", province);
            customer.set("city", city);
            customer.set("district", district);
            customer.set("previous_name", previous_name);
            customer.set("longitude", longitude);
            customer.set("latitude", latitude);
            customer.set("uscc", uscc);
            customer.set("business_reg_number", business_reg_number);
            customer.set("business_scope", business_scope);
            customer.set("business_term", business_term);
            customer.set("artificial_person", artificial_person);
            customer.set("register_status", register_status);
            customer.set("phone", phone);
            customer.set("is_insurance", handleBooleanFields(is_insurance));
            customer.set("is_branch", handleBooleanFields(is_branch));
            customer.set("hospital_coname", hospital_coname);
            customer.set("customer_level", customer_level);
            customer.set("customer_grade", customer_grade);
            customer.set("medicare_code", medicare_code);
            customer.set("hospital_type", hospital_type);
            customer.set("profit_type", profit_type);
            customer.set("is_medical_joined", handleBooleanFields(is_medical_joined));
            customer.set("is_private_medicalgroup", handleBooleanFields(is_private_medicalgroup));
            customer.set("operate_mode", operate_mode);
            customer.set("pharmacy_attribute", pharmacy_attribute);
            customer.set("business_distinct_type", business_distinct_type);
            customer.set("region_attribute", region_attribute);
            customer.set("is_o2o_store", handleBooleanFields(is_o2o_store));
            customer.set("is_double_insurance", handleBooleanFields(is_double_insurance));
            customer.set("is_dtp_store", handleBooleanFields(is_dtp_store));
            customer.set("store_potential", store_potential);
            customer.set("first_class", firstClass);
            customer.set("second_class", secondClass);
            customer.set("third_class", thirdClass);
            customer.set("general_hospital_id", general_hospital_id);
            customer.set("general_hospital_number", general_hospital_number);
            customer.set("general_hospital_name", general_hospital_name);
            customer.set("industry_id", industry_id);
            customer.set("higher_industry_id", higher_industry_id);
            customer.set("master_head_customer_id", master_head_customer_id);
            customer.set("higher_name", higher_name);
            //保存组织信息
            customer.set("createorg", yzj);
            customer.set("useorg", yzj);
            customer.set("org", yzj);
            //保存部分基础信息
            customer.set("creator", user);
            customer.set("auditor", user);
            customer.set("auditdate", new Date());
            customer.set("enable", enable);
            // The status is set to "C" directly on creation; the update branch never changes
            // status.
            customer.set("status", "C");

            //地址信息
            DynamicObjectCollection customerAddress = customer.getDynamicObjectCollection("customer_address");
            if (shipping_address != null && !shipping_address.isEmpty()) {
                DynamicObject ad = customerAddress.addNew();
                ad.set("address", shipping_address);
                ad.set("default_address", true);
            }
            if (registered_address != null && !registered_address.isEmpty()) {
                DynamicObject ad = customerAddress.addNew();
                ad.set("address", registered_address);
                ad.set("default_address", false);
            }
            //系统信息
            DynamicObject sysInfo = BusinessDataServiceHelper.loadSingle("rm_sys_assinfo", QFilter.of("group.number=? and number=?", "000003", "001").toArray());
            DynamicObjectCollection customerSrcSys = customer.getDynamicObjectCollection("customer_src_sys");
            DynamicObject sys = customerSrcSys.addNew();
            sys.set("src_sys_code", sysInfo);
        }

        //保存客户信息并返回结果
        OperationResult result = SaveServiceHelper.saveOperate("rm_mkt_custom", new DynamicObject[]{customer}, OperateOption.create());
        // Success returns the literal string "success" as data.
        if (result.isSuccess()) {
            return CustomApiResult.success("success");
        } else {
            // Validation errors are preferred over the generic message because they carry the
            // field-level reasons.
            List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
            if (!validateErrors.isEmpty()) {
                // 获取全部错误信息
                List<OperateErrorInfo> allErrorInfo = validateErrors.stream().flatMap(v -> v.getAllErrorInfo().stream()).collect(Collectors.toList());
                if(!allErrorInfo.isEmpty()){
                    // 提示错误信息
                    StringBuilder message = new StringBuilder();
                    for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                        message.append(operateErrorInfo.getMessage());
                    }
                    return CustomApiResult.fail("", message.toString());
                }
                // Validation results that carry no error entries fall back to the operation's
                // overall message.
                return CustomApiResult.fail("", result.getMessage());
            }
            // Failures that produced no validation errors at all also use the overall message.
            return CustomApiResult.fail("", result.getMessage());
        }
    }



    /**
     * Batch entry point. The caps check and the shared lookups run first, then each DTO is turned
     * into an updated or new entity with the same field rules as the single endpoint. All entities
     * are saved in one call. The response is a success wrapper holding counts plus a per-customer
     * list of id, number, billStatus and errors.
     */
    @ApiPostMapping(value = "/batchSaveCustomerInformation", desc = "主数据客户信息")
    public CustomApiResult<Object> batchSaveCustomerInformation(@ApiParam(value = "客户数据", required = true, message = "客户数据不能为空") List<CustomerDTO> cuseomerList,
                                                                @ApiParam(value = "操作类型", required = true, message = "操作类型不能为空") String operationType) {
        // More than 500 rows rejects the whole batch before any lookup; exactly 500 is accepted.
        if (cuseomerList.size() > 500) {
            return CustomApiResult.fail("", "请一次性处理500条以下的数据");
        }
        // The user, the source-system entry and the classification map are loaded once per batch
        // rather than per row.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        // 系统信息
        DynamicObject sysInfo = BusinessDataServiceHelper.loadSingle("rm_sys_assinfo", QFilter.of("group.number=? and number=?", "000003", "001").toArray());
        // 医院分类
        Map<String, DynamicObject> hospClass = Arrays.stream(BusinessDataServiceHelper.load("rm_mkt_hospital_type", "id,number",null))
                .collect(Collectors.toMap(o -> o.getString("number"), o -> o,(entity1, entity2) -> entity1)) ;

        //返回结果的集合
        Map<String, Object> map = new HashMap<>();
        // Each entry describes one customer: id, number, billStatus (true when saved) and errors
        // (empty on success).
        ArrayList<Map<String, Object>> resultList = new ArrayList<>();

        // Entities are collected here and saved together after the loop, in DTO order.
        ArrayList<DynamicObject> list= new ArrayList<>();

        // Each DTO still costs one query to find its existing customer by number. Two DTOs with
        // the same number are handled independently, and both objects end up in the save list.
        for (CustomerDTO customerDTO : cuseomerList) {

            // 查询客户是否存在
            DynamicObject customer = BusinessDataServiceHelper.loadSingle("rm_mkt_custom", QFilter.of("number = ?", customerDTO.getNumber()).toArray());

            // 如果客户存在则更新客户信息
            if (customer != null) {
                // Update rules match the single endpoint: omitted values overwrite stored ones
                // with null, and organisation, creator and status stay as stored.
                customer.set("name", customerDTO.getName());
                customer.set("customer_class", customerDTO.getCustomer_class());
                customer.set("province", customerDTO.getProvince());
                customer.set("city", customerDTO.getCity());
                customer.set("district", customerDTO.getDistrict());
                customer.set("previous_name", customerDTO.getPrevious_name());
                customer.set("longitude", customerDTO.getLongitude());
                customer.set("latitude", customerDTO.getLatitude());
                customer.set("uscc", customerDTO.getUscc());
                customer.set("business_reg_number", customerDTO.getBusiness_reg_number());
                customer.set("business_scope", customerDTO.getBusiness_scope());
                customer.set("business_term", customerDTO.getBusiness_term());
                customer.set("artificial_person", customerDTO.getArtificial_person());
                customer.set("register_status", customerDTO.getRegister_status());
                customer.set("phone", customerDTO.getPhone());
                customer.set("is_insurance", handleBooleanFields(customerDTO.getIs_insurance()));
                customer.set("is_branch", handleBooleanFields(customerDTO.getIs_branch()));
                customer.set("hospital_coname", customerDTO.getHospital_coname());
                customer.set("customer_level", customerDTO.getCustomer_level());
                customer.set("customer_grade", customerDTO.getCustomer_grade());
                customer.set("medicare_code", customerDTO.getMedicare_code());
                customer.set("hospital_type", customerDTO.getHospital_type());
                customer.set("profit_type", customerDTO.getProfit_type());
                customer.set("is_medical_joined", handleBooleanFields(customerDTO.getIs_medical_joined()));
                customer.set("is_private_medicalgroup", handleBooleanFields(customerDTO.getIs_private_medicalgroup()));
                customer.set("operate_mode", customerDTO.getOperate_mode());
                customer.set("pharmacy_attribute", customerDTO.getPharmacy_attribute());
                customer.set("business_distinct_type", customerDTO.getBusiness_distinct_type());
                customer.set("region_attribute", customerDTO.getRegion_attribute());
                customer.set("is_o2o_store", handleBooleanFields(customerDTO.getIs_o2o_store()));
                customer.set("is_double_insurance", handleBooleanFields(customerDTO.getIs_double_insurance()));
                customer.set("is_dtp_store", handleBooleanFields(customerDTO.getIs_dtp_store()));
                customer.set("store_potential", customerDTO.getStore_potential());
                // Classification codes are resolved through the preloaded map instead of separate
                // queries.
                customer.set("first_class", hospClass.get(customerDTO.getFirst_class()));
                customer.set("second_class", hospClass.get(customerDTO.getSecond_class()));
                customer.set("third_class", hospClass.get(customerDTO.getThird_class()));
                customer.set("general_hospital_id", customerDTO.getGeneral_hospital_id());
                customer.set("general_hospital_number", customerDTO.getGeneral_hospital_number());
                customer.set("general_hospital_name", customerDTO.getGeneral_hospital_name());
                customer.set("industry_id", customerDTO.getIndustry_id());
                customer.set("higher_industry_id", customerDTO.getHigher_industry_id());
                customer.set("master_head_customer_id", customerDTO.getMaster_head_customer_id());
                customer.set("higher_name", customerDTO.getHigher_name());
                customer.set("enable", customerDTO.getEnable());

                //地址保存
                DynamicObjectCollection customerAddress = customer.getDynamicObjectCollection("customer_address");

                // The addresses are cleared, then rebuilt from the DTO: shipping first as default,
                // registered second as non-default.
                customerAddress.clear();
                if (customerDTO.getShipping_address() != null && !customerDTO.getShipping_address().isEmpty()) {
                    DynamicObject ad = customerAddress.addNew();
                    ad.set("address", customerDTO.getShipping_address());
                    ad.set("default_address", true);
                }
                if (customerDTO.getRegistered_address() != null && !customerDTO.getRegistered_address().isEmpty()) {
                    DynamicObject ad = customerAddress.addNew();
                    ad.set("address", customerDTO.getRegistered_address());
                    ad.set("default_address", false);
                }
            } else {
                // Create rules match the single endpoint, except that the source-system entry and
                // user come from the batch-wide lookups.
                customer = BusinessDataServiceHelper.newDynamicObject("rm_mkt_custom");
                customer.set("number", customerDTO.getNumber());
                customer.set("master_customer_id", customerDTO.getNumber());
                customer.set("name", customerDTO.getName());
                customer.set("customer_class", customerDTO.getCustomer_class());
                customer.set("province", customerDTO.getProvince());
                customer.set("city", customerDTO.getCity());
                customer.set("district", customerDTO.getDistrict());
                customer.set("previous_name", customerDTO.getPrevious_name());
                customer.set("longitude", customerDTO.getLongitude());
                customer.set("latitude", customerDTO.getLatitude());
                customer.set("uscc", customerDTO.getUscc());
                customer.set("business_reg_number", customerDTO.getBusiness_reg_number());
                customer.set("business_scope", customerDTO.getBusiness_scope());
                customer.set("business_term", customerDTO.getBusiness_term());
                customer.set("artificial_person", customerDTO.getArtificial_person());
                customer.set("register_status", customerDTO.getRegister_status());
                customer.set("phone", customerDTO.getPhone());
                customer.set("is_insurance", handleBooleanFields(customerDTO.getIs_insurance()));
                customer.set("is_branch", handleBooleanFields(customerDTO.getIs_branch()));
                customer.set("hospital_coname", customerDTO.getHospital_coname());
                customer.set("customer_level", customerDTO.getCustomer_level());
                customer.set("customer_grade", customerDTO.getCustomer_grade());
                customer.set("medicare_code", customerDTO.getMedicare_code());
                customer.set("hospital_type", customerDTO.getHospital_type());
                customer.set("profit_type", customerDTO.getProfit_type());
                customer.set("is_medical_joined", handleBooleanFields(customerDTO.getIs_medical_joined()));
                customer.set("is_private_medicalgroup", handleBooleanFields(customerDTO.getIs_private_medicalgroup()));
                customer.set("operate_mode", customerDTO.getOperate_mode());
                customer.set("pharmacy_attribute", customerDTO.getPharmacy_attribute());
                customer.set("business_distinct_type", customerDTO.getBusiness_distinct_type());
                customer.set("region_attribute", customerDTO.getRegion_attribute());
                customer.set("is_o2o_store", handleBooleanFields(customerDTO.getIs_o2o_store()));
                customer.set("is_double_insurance", handleBooleanFields(customerDTO.getIs_double_insurance()));
                customer.set("is_dtp_store", handleBooleanFields(customerDTO.getIs_dtp_store()));
                customer.set("store_potential", customerDTO.getStore_potential());
                customer.set("first_class", hospClass.get(customerDTO.getFirst_class()));
                customer.set("second_class", hospClass.get(customerDTO.getSecond_class()));
                customer.set("third_class", hospClass.get(customerDTO.getThird_class()));
                customer.set("general_hospital_id", customerDTO.getGeneral_hospital_id());
                customer.set("general_hospital_number", customerDTO.getGeneral_hospital_number());
                customer.set("general_hospital_name", customerDTO.getGeneral_hospital_name());
                customer.set("industry_id", customerDTO.getIndustry_id());
                customer.set("higher_industry_id", customerDTO.getHigher_industry_id());
                customer.set("master_head_customer_id", customerDTO.getMaster_head_customer_id());
                customer.set("higher_name", customerDTO.getHigher_name());
                //保存组织信息
                customer.set("createorg", yzj);
                customer.set("useorg", yzj);
                customer.set("org", yzj);
                //保存部分基础信息
                customer.set("creator", user);
                customer.set("auditor", user);
                customer.set("auditdate", new Date());
                customer.set("enable", customerDTO.getEnable());
                customer.set("status", "C");

                //地址信息
                DynamicObjectCollection customerAddress = customer.getDynamicObjectCollection("customer_address");
                if (customerDTO.getShipping_address() != null && !customerDTO.getShipping_address().isEmpty()) {
                    DynamicObject ad = customerAddress.addNew();
                    ad.set("address", customerDTO.getShipping_address());
                    ad.set("default_address", true);
                }
                if (customerDTO.getRegistered_address() != null && !customerDTO.getRegistered_address().isEmpty()) {
                    DynamicObject ad = customerAddress.addNew();
                    ad.set("address", customerDTO.getRegistered_address());
                    ad.set("default_address", false);
                }
                //系统信息
                DynamicObjectCollection customerSrcSys = customer.getDynamicObjectCollection("customer_src_sys");
                DynamicObject sys = customerSrcSys.addNew();
                sys.set("src_sys_code", sysInfo);
            }
            // Updated and new entities go into the same list, so one save call performs both
            // inserts and updates.
            list.add(customer);
        }


        // The save result reports, per batch, which primary keys were stored and which data
        // indexes failed validation.
        OperationResult result = SaveServiceHelper.saveOperate("rm_mkt_custom", list.toArray(new DynamicObject[0]), OperateOption.create());
        if (result.isSuccess()) {
            // Ids and numbers are re-read from the database for the saved keys, so each success
            // row carries the stored id.
            DynamicObjectCollection successList = QueryServiceHelper.query("rm_mkt_custom", "id,number", new QFilter("id", "in", result.getSuccessPkIds()).toArray());
            for (DynamicObject customer : successList) {
                Map<String, Object> customerMap = new HashMap<>();
                customerMap.put("id", customer.get("id"));
                customerMap.put("number", customer.get("number"));
                customerMap.put("billStatus", true);
                customerMap.put("errors", "");
                resultList.add(customerMap);
            }
            // All counts are returned as strings. On full success the total equals the number of
            // saved keys, e.g. 12 saved gives "12", "0", "12".
            map.put("successCount", String.valueOf(result.getSuccessPkIds().size()));
            map.put("failCount", "0");
            map.put("totalCount", String.valueOf(result.getSuccessPkIds().size()));
            map.put("result", resultList);
            return CustomApiResult.success(map);
        } else {
            // Even when the overall save fails, records listed in getSuccessPkIds are reported as
            // saved rows first.
            DynamicObjectCollection successList = QueryServiceHelper.query("rm_mkt_custom", "id,number", new QFilter("id", "in", result.getSuccessPkIds()).toArray());
            for (DynamicObject customer : successList) {
                Map<String, Object> customerMap = new HashMap<>();
                customerMap.put("id", customer.get("id"));
                customerMap.put("number", customer.get("number"));
                customerMap.put("billStatus", true);
                customerMap.put("errors", "");
                resultList.add(customerMap);
            }
            map.put("successCount", String.valueOf(result.getSuccessPkIds().size()));
            // Failures are counted by error data index, and the total is the sum; e.g. 3 saved and
            // 2 failing rows give "3", "2", "5".
            map.put("failCount", String.valueOf(result.getValidateResult().getErrorDataIndexs().size()));
            map.put("totalCount", String.valueOf(result.getSuccessPkIds().size() + result.getValidateResult().getErrorDataIndexs().size()));

            // The error entries of all validators are flattened so each can become its own result
            // row.
            List<OperateErrorInfo> allErrorInfo = result.getValidateResult().getValidateErrors().stream().flatMap(v -> v.getAllErrorInfo().stream()).collect(Collectors.toList());
            if (allErrorInfo.isEmpty()) {
                // With no error entries, the response is a plain failure carrying the overall
                // message, and the counts and success rows built above are not returned.
                return CustomApiResult.fail("", result.getMessage());
            }
            // A lone error whose message has no full-width colon "：" becomes one failed row. Its
            // number comes from getBillNos by data index, defaulting to "".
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
                    // Messages are split on the full-width colon. "C001：名称不能为空" gives number
                    // "C001" and error "名称不能为空". Only the first two pieces are used, so any text
                    // after a second colon is dropped. A message with no colon keeps the
                    // bill-number lookup and the whole message.
                    String[] split = operateErrorInfo.getMessage().split("：");
                    customerMap.put("number", split.length > 1 ? split[0] : result.getBillNos().getOrDefault(operateErrorInfo.getDataEntityIndex(), ""));
                    customerMap.put("billStatus", false);
                    customerMap.put("errors", split.length > 1 ? split[1] : operateErrorInfo.getMessage());
                    resultList.add(customerMap);
                }

                //获取重复的单据编号
                // 计算每个值的重复次数
                Map<String, Long> collect = resultList.stream()
                        .filter(o -> o.get("billStatus").equals(false)).map(o -> o.get("number").toString()).
                        collect(Collectors.toList())
                        .stream()
                        .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
                // 找到重复次数大于 1 的元素
                List<String> duplicates = collect.entrySet().stream()
                        .filter(entry -> entry.getValue() > 1)
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toList());

                // 重复的集合
                List<Map<String, Object>> last = resultList.stream()
                        .filter(o -> o.get("billStatus").equals(false))
                        .filter(o -> duplicates.contains(o.get("number").toString()))
                        .collect(Collectors.toList());
                // The separate rows are removed before being replaced by one merged row per
                // number.
                resultList.removeAll(last);

                // 将重复结果放入集合
                for (String duplicate : duplicates) {
                    StringBuilder msg = new StringBuilder();
                    for (Map<String, Object> err : last) {
                        if (err.get("number").equals(duplicate)) {
                            msg.append(err.get("errors"));
                        }
                    }
                    Map<String, Object> customerMap = new HashMap<>();
                    customerMap.put("id", "");
                    customerMap.put("number", duplicate);
                    customerMap.put("billStatus", false);
                    // The errors value stored here is the StringBuilder itself, not a String as in
                    // the other rows.
                    customerMap.put("errors", msg);
                    resultList.add(customerMap);
                }

            }
            // A partial failure is still wrapped as success; callers must read billStatus and the
            // counts to see which customers failed.
            map.put("result", resultList);
            return CustomApiResult.success(map);
        }

    }


    /**
     * 处理是否类型字段
     */
    public static Object handleBooleanFields(Object fields) {
        // Null, or any value whose toString() is empty, becomes the string "0". Everything else is
        // returned unchanged, so "1" stays "1" and "true" stays "true".
        if (fields == null || fields.toString().isEmpty()) {
            return "0";
        }
        return fields;
    }
}
