// Stand-in for the Kingdee Cosmic platform (not the platform's code): a base-data field's F7 list is about to open;
// listeners may filter the list through its show parameter.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient IDataEntityProperty property;
    private final transient ListShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, ListShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    /** The field whose F7 list opens. */
    public IDataEntityProperty getProperty() {
        return property;
    }

    /** The parameter of the list that opens. */
    public ListShowParameter getFormShowParameter() {
        // The platform's getter returns FormShowParameter; this stub returns ListShowParameter.
        return formShowParameter;
    }
}
