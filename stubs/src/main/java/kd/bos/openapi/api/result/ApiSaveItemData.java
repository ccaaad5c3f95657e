// Stand-in for the Kingdee Cosmic platform (not the platform's code): the outcome of one record of a standard
// save API (id, number, the request item's scalar fields, errors, whether it was saved).
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiSaveItemData {
    private String id;
    private String number;
    private Map<String, Object> keys = new LinkedHashMap<>();
    private List<ApiSaveRowErrorData> errors = new ArrayList<>();
    private boolean billStatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Map<String, Object> getKeys() {
        return keys;
    }

    public void setKeys(Map<String, Object> keys) {
        this.keys = keys;
    }

    public List<ApiSaveRowErrorData> getErrors() {
        return errors;
    }

    public void setErrors(List<ApiSaveRowErrorData> errors) {
        this.errors = errors;
    }

    public boolean isBillStatus() {
        return billStatus;
    }

    public void setBillStatus(boolean billStatus) {
        this.billStatus = billStatus;
    }
}
