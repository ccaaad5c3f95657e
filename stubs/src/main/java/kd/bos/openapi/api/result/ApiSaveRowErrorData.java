// Stand-in for the Kingdee Cosmic platform (not the platform's code): the error messages of one saved record.
package kd.bos.openapi.api.result;

import java.util.LinkedHashSet;
import java.util.Set;

public class ApiSaveRowErrorData {
    private Set<String> rowMsg = new LinkedHashSet<>();

    public Set<String> getRowMsg() {
        return rowMsg;
    }

    public void setRowMsg(Set<String> rowMsg) {
        this.rowMsg = rowMsg;
    }
}
