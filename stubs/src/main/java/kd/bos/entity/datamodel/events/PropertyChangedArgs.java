// Stand-in for the Kingdee Cosmic platform (not the platform's code): a field's value has changed.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {

    private final IDataEntityProperty property;

    public PropertyChangedArgs(IDataEntityProperty property) {
        this.property = property;
    }

    /** The field that changed. */
    public IDataEntityProperty getProperty() {
        return property;
    }
}
