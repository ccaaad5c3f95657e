// Stand-in for the Kingdee Cosmic platform (not the platform's code): how a list form (an F7 list) is shown: its custom
// parameters and its filter.
package kd.bos.list;

import java.util.LinkedHashMap;
import java.util.Map;

public class ListShowParameter {

    private final Map<String, Object> customParams = new LinkedHashMap<String, Object>();
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
