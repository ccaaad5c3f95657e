// Stand-in for the Kingdee Cosmic platform (not the platform's code): the control of a base-data field; keeps the
// listeners to call before its F7 list opens.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit {

    private final String key;
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<BeforeF7SelectListener>();

    public BasedataEdit(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** Stand-in only: the listeners in the order they were added. */
    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return Collections.unmodifiableList(beforeF7SelectListeners);
    }
}
