/*
 * After a savenew operation, fills the CRM hospital field on each customer record. It follows a
 * chain of lookups: hospital code to a yrpg_hospital number, that number to a terminal number, and
 * the terminal number to an end-customer id. The id is written into yrpg_crm_hospital, and all the
 * entities are then saved again.
 */
package yrpg.bamp.basedata.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 客户档案根据医院编码带出CRM医院。
 */
public class CustomerDetailOpPlugin extends AbstractOperationServicePlugIn {
	
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		
		// Both fields must be listed so that the operation loads them onto the entities handed to
		// afterExecuteOperationTransaction.
		e.getFieldKeys().add("yrpg_hospitals_id");
		e.getFieldKeys().add("yrpg_crm_hospital");
		
	}
	/**
	 * 保存并新增后，以医院编码依次查询医院库编码、终端编号和终端客户，
	 * 将终端客户的id写入“CRM医院”字段并保存。
	 * */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		
		String operationKey = e.getOperationKey();
		// Every other operation key leaves the records untouched.
		if (!operationKey.equals("savenew")) {
			return;
		}
		
		DynamicObject[] dataEntities = e.getDataEntities();
		
		for(DynamicObject dataEntity: dataEntities){
			// 医院编码
			String hospitalsId = dataEntity.getString("yrpg_hospitals_id");
			
			// 查询医院
			DynamicObject hospital = QueryServiceHelper.queryOne("yrpg_hospital", "number", new QFilter[]{new QFilter("yrpg_hospital_id", "=", hospitalsId)});			
			// The chain stops at the first lookup that finds nothing, leaving yrpg_crm_hospital as
			// it was.
			if (hospital != null) {
				// 医院库编码
				String number = hospital.getString("number");
				
				// 查询终端
				DynamicObject terminal = QueryServiceHelper.queryOne("yrpg_base_med_terminal", "number", new QFilter[]{new QFilter("yrpg_library_code", "=", number)});
				if (terminal != null) {
					String ternumber = terminal.getString("number");
					
					// 查询终端(客户)
					DynamicObject endcustomer = QueryServiceHelper.queryOne("yrpg_bd_endcustomer", "id", new QFilter[]{new QFilter("yrpg_industry_id", "=", ternumber)});
					if (endcustomer != null) {
						String id = endcustomer.getString("id");
						dataEntity.set("yrpg_crm_hospital", id);
					}	
				}
			}
		}
		// Every entity is saved in one call, including those whose field was not set.
		SaveServiceHelper.save(dataEntities);
	}


}
