// Stand-in for the Kingdee Cosmic platform (not the platform's code): the answer of a standard Open API call
// made through OpenApiSdkUtil (an ApiSaveResult or a BaseFilterResult).
package kd.bos.openapi.common.result;

public class OpenApiResult {
    private final Object data;

    public OpenApiResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
