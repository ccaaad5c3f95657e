// Stand-in for the Kingdee Cosmic platform (not the platform's code): one error of an operation on one record.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

    private final int dataEntityIndex;
    private final String message;

    public OperateErrorInfo(int dataEntityIndex, String message) {
        this.dataEntityIndex = dataEntityIndex;
        this.message = message;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getMessage() {
        return message;
    }
}
