// Stand-in for the Kingdee Cosmic platform (not the platform's code): the view of an open form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;

/**
 * getControl here always returns BasedataEdit; the platform's getControl is generic over control
 * types.
 */
public interface IFormView {

    IDataModel getModel();

    /** The view that opened this one, or null. */
    IFormView getParentView();

    /** Shows the model's current values on the form. */
    void updateView();

    /** The control of the field {@code key}. */
    BasedataEdit getControl(String key);
}
