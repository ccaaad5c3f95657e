/*
 * Keeps each employee's travel reimbursement level in line with their rank. Before the operation's
 * transaction, each employee with a rank gets the level configured for that rank and retail flag,
 * written into er_reimbursesetting_rel for every company their departments belong to.
 * onPreparePropertys loads the fields this reads. Existing settings are updated and missing ones
 * created, and all writes are batched until after the loop.
 */
package yrpg.bamp.basedata.plugin.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * @description 标准差旅费用级别同步到费用控制
 */
public class ReimbursementLevelSynchronousOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);

		e.getFieldKeys().add("number"); // 员工
		e.getFieldKeys().add("firstsalesteam"); // 零售标识
		e.getFieldKeys().add("yrpg_rank"); // 职级
		e.getFieldKeys().add("entryentity.dpt"); // 部门
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);

		List<DynamicObject> saveBills = new ArrayList<DynamicObject>();
		List<DynamicObject> updateBills = new ArrayList<DynamicObject>();
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			// Step1：判断yrpg_rank是否填写有效数据（非空值）
			String rank = dataEntity.getString("yrpg_rank");
			String number = dataEntity.getString("number");
			// The employee counts as retail only when the first sales team's number is "03". A
			// missing team means non-retail, and the flag picks between yrpg_reimbursement rows
			// for the same rank.
			Boolean isretail = false;
			DynamicObject firstsalesteam = dataEntity.getDynamicObject("firstsalesteam");
			if(firstsalesteam != null) {
				String firstsalesteamno = firstsalesteam.getString("number");
				if("03".equals(firstsalesteamno)) {
					isretail = true;
				}
			}
			// Employees with an empty rank are skipped, so their existing settings stay unchanged.
			if (!rank.isEmpty()) {
				// Step2：获取分录中各部门所属的法人实体（去重）
				DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
				List<Long> orgIds = new ArrayList<Long>();
				for(DynamicObject row : entryentity) {
					long dptId = row.getDynamicObject("dpt").getLong("id");
					Map<String, Object> companyInfoMap = OrgUnitServiceHelper.getCompanyfromOrg(dptId);
					// Departments collapse to distinct company ids. For example, departments in
					// companies 100, 100 and 200 give [100, 200]. A department with no company
					// found adds nothing.
					if(!companyInfoMap.isEmpty() &&  !orgIds.contains(((Long) companyInfoMap.get("id")).longValue())) {
						orgIds.add(((Long) companyInfoMap.get("id")).longValue());
					}
				}
				QFilter qFilter = new QFilter("number", "=", rank);
				QFilter retailFilter = new QFilter("yrpg_retail", "=", isretail);
				// If no setting matches both rank and retail flag, nothing is written for this
				// employee.
				DynamicObject bill = BusinessDataServiceHelper.loadSingle("yrpg_reimbursement", new QFilter[] { qFilter, retailFilter });
				// Step4：查到对应职级设置时，获取并赋值相关数据(同一个职级在不同的零售标识下取不同的级别，故判断零售标识条件)
				if (bill != null) {
					DynamicObject level = bill.getDynamicObject("yrpg_level"); // 标准差旅费用级别
					// 查询当前员工在这些法人实体下已有的报销级别设置
					QFilter qFilter1 = new QFilter("user.number", "=", number);
					QFilter qFilter2 = new QFilter("company.id", "in", orgIds);
					DynamicObject[] bills = BusinessDataServiceHelper.load("er_reimbursesetting_rel",
							"reimburselevel,company", new QFilter[] { qFilter1,qFilter2 });
					for(DynamicObject tempBill : bills) {
						tempBill.set("reimburselevel", level);
						// Removing each company that already has a setting leaves orgIds holding
						// only companies that still need a new record. In the example, 100 is
						// updated and 200 created. getLong returns a primitive, so remove(Object)
						// is chosen and deletes by value, not by index.
						orgIds.remove(tempBill.getDynamicObject("company").getLong("id"));
						updateBills.add(tempBill);
					}
					for(Long orgId : orgIds) {
						// 进行新增
						DynamicObject newBill = BusinessDataServiceHelper.newDynamicObject("er_reimbursesetting_rel");
						newBill.set("user", dataEntity);
						newBill.set("reimburselevel", level);
						newBill.set("company", orgId);
						saveBills.add(newBill);
					}
				} 
			} 
		}
		DynamicObject[] saveBill = saveBills.toArray(new DynamicObject[] {});
		DynamicObject[] updateBill = updateBills.toArray(new DynamicObject[] {});
		// New records go through save and loaded ones through update, each once for all employees.
		SaveServiceHelper.save(saveBill);
		SaveServiceHelper.update(updateBill);
	}
}
