// Stand-in for the Kingdee Cosmic platform (not the platform's code): a form view without a screen: its model, its
// parent view, one BasedataEdit per field key (made when first asked for, then kept), and a count of view refreshes.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;

public class BillFormView implements IFormView {

    private final IDataModel model;
    private final IFormView parentView;
    private final Map<String, BasedataEdit> controls = new HashMap<String, BasedataEdit>();
    private int updateCount;

    public BillFormView(IDataModel model, IFormView parentView) {
        this.model = model;
        this.parentView = parentView;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    /** There is no screen: the refresh is counted. */
    @Override
    public void updateView() {
        updateCount++;
    }

    /** Stand-in only: how many times updateView() was called. */
    public int getUpdateCount() {
        return updateCount;
    }

    @Override
    public BasedataEdit getControl(String key) {
        BasedataEdit control = controls.get(key);
        if (control == null) {
            control = new BasedataEdit(key);
            controls.put(key, control);
        }
        return control;
    }
}
