// Stand-in for the Kingdee Cosmic platform (not the platform's code): the answer of a base data service call.
package kd.bos.entity.basedata;

public class BaseDataResponse {

    private final boolean success;
    private final String errorMsg;

    public BaseDataResponse(boolean success, String errorMsg) {
        this.success = success;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
