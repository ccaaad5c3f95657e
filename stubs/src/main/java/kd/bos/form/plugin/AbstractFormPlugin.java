// Stand-in for the Kingdee Cosmic platform (not the platform's code): base class of a form plug-in; the event hooks are empty.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;

public class AbstractFormPlugin {

    private IFormView view;

    /** The platform gives the plug-in the view it works on. */
    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    /**
     * The platform's getControl is generic; this stub always gives BasedataEdit.
     */
    public BasedataEdit getControl(String key) {
        return view.getControl(key);
    }

    /** Called when the form opens, for the plug-in to add its listeners. */
    public void registerListener(EventObject e) {
    }

    /** Called after a field's value changed. */
    public void propertyChanged(PropertyChangedArgs e) {
    }
}
