// Stand-in for the Kingdee Cosmic platform (not the platform's code): the field keys an operation plug-in asks to have loaded.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys;

    public PreparePropertysEventArgs() {
        this(new ArrayList<String>());
    }

    public PreparePropertysEventArgs(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    /** The mutable list of field keys; plug-ins add to it. */
    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
