// Stand-in for the Kingdee Cosmic platform (not the platform's code): what an operation did to the records it was given.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private String message = "";
    private boolean success = true;

    public boolean isSuccess() {
        return success && validateResult.getValidateErrors().isEmpty();
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** index of each failing record -> its number. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Stand-in only: records that the record at index failed. */
    public void addError(int index, String number, String message) {
        billNos.put(index, number);
        validateResult.addError(new OperateErrorInfo(index, message));
    }
}
