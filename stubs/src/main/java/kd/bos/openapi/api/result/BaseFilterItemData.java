// Stand-in for the Kingdee Cosmic platform (not the platform's code): the outcome for one record of a standard
// status API (unaudit / disable / enable).
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;

public class BaseFilterItemData {
    private String id;
    private String number;
    private List<String> errors = new ArrayList<>();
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

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }

    public boolean isBillStatus() {
        return billStatus;
    }

    public void setBillStatus(boolean billStatus) {
        this.billStatus = billStatus;
    }
}
