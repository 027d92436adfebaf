// Stand-in for the host platform's operation result.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final ValidateResult validateResult = new ValidateResult();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private String message;

    public boolean isSuccess() {
        return message == null && allErrorInfo.isEmpty() && validateResult.getValidateErrors().isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
