/*
 * Clears the department field on every row of an entry when the company field changes on a form.
 * The field keys, the entry key and two flags come from a yrpg_expensefilt record whose number
 * equals the form's entity type name. That record is loaded again on every property change. Rows
 * are cleared only when the company-head flag is set and the department-head flag is not.
 */
package yrpg.bamp.basedata.plugin.form.mobile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 修改归属公司时，如果是无部门类型，清空所有行的归属部门
 */

public class DepartmentClearMobBillPlugin extends AbstractFormPlugin implements Plugin {

    public DepartmentClearMobBillPlugin() {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The entity type's string form is the lookup key into yrpg_expensefilt; with no matching
        // record the change is ignored.
        String formId = this.getModel().getDataEntityType().toString();
        //获取过滤条件的字段
        DynamicObject baseData = BusinessDataServiceHelper.loadSingle("yrpg_expensefilt", new QFilter[]{new QFilter("number", "=", formId)});
        if (baseData != null) {
            //费用归属部门
            String depIdentifying = baseData.getString("yrpg_department");
            //报销归属公司
            String comIdentifying = baseData.getString("yrpg_company");
            //是否无部门用户
            boolean ifcomhead = baseData.getBoolean("yrpg_ifcompanyhead");
            //是否无部门
            boolean ifdephead = baseData.getBoolean("yrpg_ifdepartmenthead");

            if (comIdentifying.equals(e.getProperty().getName())) {
                // This flag combination clears all rows, whereas
                // DepartmentFilterEntryMobBillPlugin clears only the current row when both flags
                // are false.
                if(ifcomhead && !ifdephead) {
                    //获取分录标识
                    String entryIdentifying = baseData.getString("yrpg_entry");
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryIdentifying);
                    //遍历所有行，清空费用归属部门
                    for (DynamicObject row : entryEntity){
                        row.set(depIdentifying,null);
                    }
                }
                // The view is refreshed after any change to the company field, even when no rows
                // were cleared.
                getView().updateView();//将修改内容显示到界面上
            }
        }
    }
}
