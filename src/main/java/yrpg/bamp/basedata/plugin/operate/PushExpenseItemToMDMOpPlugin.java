/*
 * Sends the expense items handled by an operation to an external master-data endpoint as one JSON
 * request, then logs the exchange. onPreparePropertys lists the fields that
 * afterExecuteOperationTransaction reads, so a field read there should also be added here or it
 * may not be loaded on the data entity. Each entity becomes a flat JSON object, all of them go
 * under "masterData", and the body is posted once through ExpenseItemApiUtil.getHttp before
 * request and response are passed to ExpenseItemApiUtil.saveApiLog.
 */
package yrpg.bamp.basedata.plugin.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.sdk.plugin.Plugin;

import yrpg.bamp.basedata.plugin.util.ExpenseItemApiUtil;

/**
 * @description 费用项目发送指定URL
 */
public class PushExpenseItemToMDMOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		
        // Several of these keys are references (parent, creator, modifier, createorg, org,
        // useorg), and afterExecuteOperationTransaction reads sub-fields such as number, name,
        // yrpg_companynum, status and dates through the referenced object.
        e.getFieldKeys().add("number");  // 费用分类编码
        e.getFieldKeys().add("name");  // 名称
        e.getFieldKeys().add("level");  // 级次
        e.getFieldKeys().add("isleaf"); // 是否末级
        e.getFieldKeys().add("ctrlstrategy");  // 申请单控制方式
        e.getFieldKeys().add("offset"); // 报销可冲销借款
        e.getFieldKeys().add("reimburseamountctlmethod"); // 报销金额控制方式
        e.getFieldKeys().add("relbilltype"); // 适用出差事由
        e.getFieldKeys().add("taxrate"); // 默认税率
        e.getFieldKeys().add("reimctltype"); //周期性额度控制方式
        e.getFieldKeys().add("reimbursediscription"); // 报销说明
        e.getFieldKeys().add("noinvoice"); // 发票不重复
        e.getFieldKeys().add("isreimburseamountctl"); // 是否按模板报销金额控制
        e.getFieldKeys().add("remark"); // 业务说明
        e.getFieldKeys().add("parent"); // 上级项目/费用项目/父
        e.getFieldKeys().add("creator"); // 创建人
        e.getFieldKeys().add("modifier"); // 修改人
        e.getFieldKeys().add("createorg"); // 创建组织
        e.getFieldKeys().add("org"); // 所属组织
        e.getFieldKeys().add("useorg"); // 使用组织
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// One request body covers every entity of the operation, so the endpoint gets a single
		// call rather than one per item.
		JSONObject dataJson = new JSONObject();
		JSONArray dataArray = new JSONArray();
		DynamicObject[] dataEntities = e.getDataEntities();
		for(DynamicObject dataEntity : dataEntities) {
			JSONObject simpleDataJsonObject = new JSONObject();
			String id = dataEntity.getString("id");
			String number = dataEntity.getString("number");
			String name = dataEntity.getString("name");
			String level = dataEntity.getString("level");
			// Boolean fields are sent as "Y" or "N", and offset, noinvoice and the parent's isleaf
			// use the same mapping, while isreimburseamountctl is sent with getString as stored.
			String isleaf = dataEntity.getBoolean("isleaf") ? "Y" : "N";
			String ctrlstrategy = dataEntity.getString("ctrlstrategy");
			String offset = dataEntity.getBoolean("offset") ? "Y" : "N";
			String reimburseamountctlmethod = dataEntity.getString("reimburseamountctlmethod");
			String relbilltype = dataEntity.getString("relbilltype");
			// BigDecimal.toString keeps the stored scale, so a rate held as 13.00 is sent as
			// "13.00".
			String taxrate = dataEntity.getBigDecimal("taxrate").toString();
			String reimctltype = dataEntity.getString("reimctltype");
			String reimbursediscription = dataEntity.getString("reimbursediscription");
			String noinvoice = dataEntity.getBoolean("noinvoice") ? "Y" : "N";
			String isreimburseamountctl = dataEntity.getString("isreimburseamountctl");
			String remark = dataEntity.getString("remark");
			String creator_number = dataEntity.getDynamicObject("creator").getString("number");
			String creator_name = dataEntity.getDynamicObject("creator").getString("name");
			String modifier_number = dataEntity.getDynamicObject("modifier").getString("number");
			String modifier_name = dataEntity.getDynamicObject("modifier").getString("name");
			// The three organisation keys carry the referenced organisation's yrpg_companynum;
			// only useorg is checked for null, and an unset useorg is sent as an empty string.
			String createorg_name = dataEntity.getDynamicObject("createorg").getString("yrpg_companynum");
			String org_name = dataEntity.getDynamicObject("org").getString("yrpg_companynum");
			String useorg_name = dataEntity.getDynamicObject("useorg") ==null ? "" : dataEntity.getDynamicObject("useorg").getString("yrpg_companynum");
			// Outgoing keys differ from the field keys (level goes out as "level1", offset as
			// "offset1#code", reimbursediscription as "reimburse"), so renaming an outgoing key is
			// done only here.
			simpleDataJsonObject.put("id", id);
			simpleDataJsonObject.put("code", number);
			simpleDataJsonObject.put("name", name);
			simpleDataJsonObject.put("level1", level);
			simpleDataJsonObject.put("isleaf#code", isleaf);
			simpleDataJsonObject.put("ctrlstrategy#code", ctrlstrategy);
			simpleDataJsonObject.put("offset1#code", offset);
			simpleDataJsonObject.put("reimburseamountctl#code", reimburseamountctlmethod);
			simpleDataJsonObject.put("relbill_type", relbilltype);
			simpleDataJsonObject.put("taxrate", taxrate);
			simpleDataJsonObject.put("reimctltype#code", reimctltype);
			simpleDataJsonObject.put("reimburse", reimbursediscription);
			simpleDataJsonObject.put("noinvoice#code", noinvoice);
			simpleDataJsonObject.put("isreimbursea#code", isreimburseamountctl);
			simpleDataJsonObject.put("remark", remark);
			simpleDataJsonObject.put("creator_number", creator_number);
			simpleDataJsonObject.put("creator_name", creator_name);
			simpleDataJsonObject.put("modifier_number", modifier_number);
			simpleDataJsonObject.put("modifier_name", modifier_name);
			simpleDataJsonObject.put("createorg_name#code", createorg_name);
			simpleDataJsonObject.put("org_name#code", org_name);
			simpleDataJsonObject.put("useorg_name#code", useorg_name);
			// Parent details are added only when a parent exists, so top-level items carry no
			// parent_* keys at all.
			DynamicObject parent = dataEntity.getDynamicObject("parent");
			if(parent != null) {
				String parent_number = parent.getString("number");
				String parent_status = "";
				// Status codes A, B and C become fixed Chinese labels for draft, submitted and
				// audited; any other code leaves parent_status empty.
				switch(parent.getString("status")) {
				case "A":
					parent_status = "暂存";
					break;
				case "B":
					parent_status = "已提交";
					break;
				case "C":
					parent_status = "已审核";
					break;
				}
				// Only an enable value of "0" gives the disabled label; every other value gives
				// the available label.
				String parent_enable = "0".equals(parent.getString("enable")) ? "禁用" : "可用";
				// Both parent timestamps use the pattern yyyy-MM-dd HH:mm:ss in the JVM's default
				// time zone.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String parent_createtime = formatter.format(parent.getDate("createtime"));
				String parent_modifytime = formatter.format(parent.getDate("modifytime"));
				String parent_level = parent.getString("level");
				String parent_ctrlstrategy = parent.getString("ctrlstrategy");
				String parent_isleaf = parent.getBoolean("isleaf") ? "Y" : "N";
				simpleDataJsonObject.put("parent_number#code", parent_number);
				simpleDataJsonObject.put("parent_status", parent_status);
				simpleDataJsonObject.put("parent_enable", parent_enable);
				simpleDataJsonObject.put("parent_createtime", parent_createtime);
				simpleDataJsonObject.put("parent_modifytime", parent_modifytime);
				simpleDataJsonObject.put("parent_level", parent_level);
				simpleDataJsonObject.put("parent_ctrlstrategy#code", parent_ctrlstrategy);
				simpleDataJsonObject.put("parent_isleaf#code", parent_isleaf);
			}
			// Every item gets the same enable-state label whatever its own stored state is.
			simpleDataJsonObject.put("enablestate#name", "启用");
			dataArray.add(simpleDataJsonObject);
		}
		dataJson.put("masterData", dataArray);
		String param = dataJson.toString();
		// The endpoint is read from the JVM system property yrpg.bamp.basedata.expenseitem.url, so
		// it is set per server rather than in code.
		String url = System.getProperty("yrpg.bamp.basedata.expenseitem.url");
		String result = ExpenseItemApiUtil.getHttp(param, url);
		// 记录日志
		Map<String, Object> logMap = new HashMap<String, Object>();
		logMap.put("opname", "ExpenseItem");
		logMap.put("opdesc", url);
		logMap.put("request", param);
		logMap.put("response", result);
		logMap.put("thirdappname", "MDM");
		// The status is always "true" because the response is stored as-is without being
		// inspected.
		logMap.put("status", "true");
		ExpenseItemApiUtil.saveApiLog(logMap);
	}
}
