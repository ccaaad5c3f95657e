// Stand-in for the Kingdee Cosmic platform (not the platform's code): the validation results of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();
    private final List<Integer> errorDataIndexs = new ArrayList<>();

    /** One ValidateResult holding every error; none when all passed. */
    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public List<Integer> getErrorDataIndexs() {
        return errorDataIndexs;
    }

    public void addError(OperateErrorInfo error) {
        if (validateErrors.isEmpty()) {
            validateErrors.add(new ValidateResult());
        }
        validateErrors.get(0).getAllErrorInfo().add(error);
        if (!errorDataIndexs.contains(error.getDataEntityIndex())) {
            errorDataIndexs.add(error.getDataEntityIndex());
        }
    }
}
