/*
 * Handles the department field in the form header. Configuration is looked up by this form's own
 * entity type in yrpg_expensefilt. registerListener attaches this class to the header department
 * control. When the company field changes and both the company-head and department-head flags are
 * set, propertyChanged clears the header department. With the same flags, beforeF7Select restricts
 * the department picker to org ids whose structure full name contains the company's full name.
 */
package yrpg.bamp.basedata.plugin.form.mobile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 根据单据类型设置费用归属部门的过滤条件 
 * 修改归属公司后，清空表头中的费用归属部门
 */

public class DepartmentFilterMobBillPlugin extends AbstractMobBillPlugIn implements BeforeF7SelectListener {

    public DepartmentFilterMobBillPlugin() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e); //注册当前类的事件监听
        // Unlike the entry variant, the key is this view's own entity type, because the field sits
        // in the header.
        String formId = this.getModel().getDataEntityType().toString();
        DynamicObject baseData = BusinessDataServiceHelper.loadSingle("yrpg_expensefilt", new QFilter[]{new QFilter("number", "=", formId)});
        if (baseData != null) {
            String depIdentifying = baseData.getString("yrpg_department");
            //给字段上的基础资料控件添加F7打开事件的侦听者
            BasedataEdit basedataEdit = (BasedataEdit)this.getControl(depIdentifying);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String formId = this.getModel().getDataEntityType().toString();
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
                // The header data entity is written directly, so the change reaches the model
                // before the view refresh.
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                // Only when both flags are set is the header department cleared; other
                // combinations are handled by the entry or clear-all plugins.
                if(ifcomhead && ifdephead) {
                    dataEntity.set(depIdentifying,null);
                }
                // The refresh runs on every company change, whether or not the department was
                // cleared.
                getView().updateView();//将修改内容显示到界面上
            }
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //获得当前控件标识
        String fieldName=beforeF7SelectEvent.getProperty().getName();
        String formId = this.getModel().getDataEntityType().toString();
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

            //当前控件标识,表头费用归属部门
            if(depIdentifying.equals(fieldName)) {
                //在弹出部门界面之前，根据归属公司的完整名称来过滤部门
                //根据归属公司，获取部门的过滤条件
                if(ifcomhead && ifdephead){
                    // The company is read from the header, so the department options follow the
                    // header company.
                    DynamicObject datasource = (DynamicObject) this.getModel().getValue(comIdentifying);
                    if(datasource != null){
                        String companyLongName  = "";
                        DynamicObjectCollection structure = datasource.getDynamicObjectCollection("structure");
                        // Only the first structure row's full name is taken.
                        for (DynamicObject dynamicObject : structure) {
                            companyLongName =  dynamicObject.getString("fullname");//归属公司的完整名称
                            break;
                        }
                        // Any org whose structure full name contains the company's full name is
                        // included.
                        QFilter f = new QFilter("structure.fullname", "like", "%"+companyLongName+"%");
                        List<Long> ids = new ArrayList<>();
                        DynamicObject[] load = BusinessDataServiceHelper.load("bos_org", "id", new QFilter[]{f});
                        for (DynamicObject dynamicObject : load) {
                            ids.add(dynamicObject.getLong("id"));
                        }
                        //给部门基础资料设置过滤条件
                        beforeF7SelectEvent.getFormShowParameter().setCustomParam("range", ids);
                    }
                }
            }
        }
    }


}
