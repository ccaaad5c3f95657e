// Stand-in for the Kingdee Cosmic platform (not the platform's code): the answer of a standard save API
// (one item per request record, in order, and the counts).
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;

public class ApiSaveResult {
    private List<ApiSaveItemData> result = new ArrayList<>();
    private int successCount;
    private int failCount;

    public List<ApiSaveItemData> getResult() {
        return result;
    }

    public void setResult(List<ApiSaveItemData> result) {
        this.result = result;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }
}
