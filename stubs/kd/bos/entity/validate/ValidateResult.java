// Stand-in for the host platform's validation result: the errors of one validator; an operation
// result's holds the results of the validators that gave errors (getValidateErrors).
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}
