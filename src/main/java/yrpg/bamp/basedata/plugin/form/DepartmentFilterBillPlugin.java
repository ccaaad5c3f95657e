/*
 * Limits which departments can be picked on a bill form and clears department values when the
 * company changes. Both behaviours are driven by a yrpg_expensefilt record whose number equals the
 * form's entity type name. That record names the department field, the company field and the entry
 * collection, and two flags tell whether company and department sit on the header or on entry
 * rows. registerListener hooks the department control, propertyChanged clears departments after a
 * company change, and beforeF7Select filters the department list by the company's structure full
 * name. Each handler reloads the configuration record on every call.
 */
package yrpg.bamp.basedata.plugin.form;

import java.util.EventObject;
import java.util.Iterator;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按配置(yrpg_expensefilt)过滤部门F7，公司变更时清空部门
 */
public class DepartmentFilterBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * If no configuration record matches this form, no listener is attached, so this plugin's
     * beforeF7Select is not triggered.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String formId = this.getModel().getDataEntityType().toString();
        DynamicObject baseData = BusinessDataServiceHelper.loadSingle("yrpg_expensefilt", new QFilter[]{new QFilter("number", "=", formId)});
        if (baseData != null) {
            String depIdentifying = baseData.getString("yrpg_department");
            // The configured department field must be a basedata edit control; a mismatched type
            // fails the cast, and a missing control fails at the next line.
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(depIdentifying);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String formId = this.getModel().getDataEntityType().toString();
        DynamicObject baseData = BusinessDataServiceHelper.loadSingle("yrpg_expensefilt", new QFilter[]{new QFilter("number", "=", formId)});
        if (baseData != null) {
            String depIdentifying = baseData.getString("yrpg_department");
            String comIdentifying = baseData.getString("yrpg_company");
            boolean ifcomhead = baseData.getBoolean("yrpg_ifcompanyhead");
            boolean ifdephead = baseData.getBoolean("yrpg_ifdepartmenthead");
            String property = e.getProperty().getName();
            // Only a change to the configured company field clears departments; any other property
            // change leaves the bill untouched.
            if (comIdentifying.equals(property)) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                // Company and department both on the header: only the header department is
                // cleared.
                if (ifcomhead && ifdephead) {
                    dataEntity.set(depIdentifying, null);
                } else if (ifcomhead && !ifdephead) {
                    String entryIdentifying = baseData.getString("yrpg_entry");
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryIdentifying);
                    Iterator<DynamicObject> rowIterator = entryEntity.iterator();

                    while (rowIterator.hasNext()) {
                        DynamicObject row = rowIterator.next();
                        row.set(depIdentifying, null);
                    }
                } else if (!ifcomhead && !ifdephead) {
                    String entryIdentifying = baseData.getString("yrpg_entry");
                    // The current row index is zero-based, so row 0 matches the row whose seq is
                    // 1.
                    int index = this.getModel().getEntryCurrentRowIndex(entryIdentifying);
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryIdentifying);
                    Iterator<DynamicObject> rowIterator = entryEntity.iterator();

                    while (rowIterator.hasNext()) {
                        DynamicObject row = rowIterator.next();
                        // only clear the current row (seq is 1-based)
                        if (index == row.getInt("seq") - 1) {
                            row.set(depIdentifying, null);
                        }
                    }
                }

                // The values were written directly onto the data objects rather than through model
                // setters, so the view is refreshed to show the cleared fields.
                this.getView().updateView();
            }
        }

    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldName = beforeF7SelectEvent.getProperty().getName();
        String formId = this.getModel().getDataEntityType().toString();
        DynamicObject baseData = BusinessDataServiceHelper.loadSingle("yrpg_expensefilt", new QFilter[]{new QFilter("number", "=", formId)});
        if (baseData != null) {
            String depIdentifying = baseData.getString("yrpg_department");
            String comIdentifying = baseData.getString("yrpg_company");
            boolean ifcomhead = baseData.getBoolean("yrpg_ifcompanyhead");
            boolean ifdephead = baseData.getBoolean("yrpg_ifdepartmenthead");
            // The filter applies only when the list being opened belongs to the configured
            // department field.
            if (depIdentifying.equals(fieldName)) {
                Iterator<DynamicObject> iterator;
                DynamicObject dynamicObject;
                if (ifcomhead && ifdephead) {
                    String companyLongName = "";
                    DynamicObject company = (DynamicObject) this.getModel().getValue(comIdentifying);
                    if (company != null) {
                        DynamicObjectCollection structure = company.getDynamicObjectCollection("structure");
                        iterator = structure.iterator();
                        // Only the first structure row of the company supplies the full name; any
                        // further rows are ignored.
                        if (iterator.hasNext()) {
                            dynamicObject = iterator.next();
                            companyLongName = dynamicObject.getString("fullname");
                        }

                        // Matching is a substring test, so a company full name A_B becomes %A_B%
                        // and admits departments whose structure full name contains A_B.
                        QFilter qFilter = new QFilter("structure.fullname", "like", "%" + companyLongName + "%");
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        showParameter.getListFilterParameter().setFilter(qFilter);
                    }
                } else if (ifcomhead && !ifdephead) {
                    String companyLongName = "";
                    DynamicObject company = (DynamicObject) this.getModel().getValue(comIdentifying);
                    if (company != null) {
                        DynamicObjectCollection structure = company.getDynamicObjectCollection("structure");
                        iterator = structure.iterator();
                        if (iterator.hasNext()) {
                            dynamicObject = iterator.next();
                            companyLongName = dynamicObject.getString("fullname");
                        }

                        QFilter qFilter = new QFilter("structure.fullname", "like", "%" + companyLongName + "%");
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        showParameter.getListFilterParameter().setFilter(qFilter);
                    }
                } else if (!ifcomhead && !ifdephead) {
                    String companyLongName = "";
                    String entryIdentifying = baseData.getString("yrpg_entry");
                    int index = this.getModel().getEntryCurrentRowIndex(entryIdentifying);
                    // The company is read from the current entry row, so each row's department
                    // list follows that row's own company.
                    DynamicObject company = (DynamicObject) this.getModel().getValue(comIdentifying, index);
                    if (company != null) {
                        DynamicObjectCollection structure = company.getDynamicObjectCollection("structure");
                        iterator = structure.iterator();
                        if (iterator.hasNext()) {
                            dynamicObject = iterator.next();
                            companyLongName = dynamicObject.getString("fullname");
                        }

                        QFilter qFilter = new QFilter("structure.fullname", "like", "%" + companyLongName + "%");
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        showParameter.getListFilterParameter().setFilter(qFilter);
                    }
                }
            }
        }

    }
}
