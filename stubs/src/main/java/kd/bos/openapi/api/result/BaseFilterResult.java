// Stand-in for the Kingdee Cosmic platform (not the platform's code): the answer of a standard status API
// (unaudit / disable / enable): one item per record and the counts.
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;

public class BaseFilterResult {
    private List<BaseFilterItemData> result = new ArrayList<>();
    private long totalCount;
    private long successCount;
    private long failCount;

    public List<BaseFilterItemData> getResult() {
        return result;
    }

    public void setResult(List<BaseFilterItemData> result) {
        this.result = result;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(long successCount) {
        this.successCount = successCount;
    }

    public long getFailCount() {
        return failCount;
    }

    public void setFailCount(long failCount) {
        this.failCount = failCount;
    }
}
