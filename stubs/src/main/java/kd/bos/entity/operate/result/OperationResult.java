/* Stand-in for the platform's operation result: success, the success ids and every message. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.validate.ErrorLevel;

public class OperationResult {
    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void addSuccessPkId(Object pk) {
        if (!successPkIds.contains(pk)) {
            successPkIds.add(pk);
        }
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public boolean hasError() {
        return allErrorInfo.stream().anyMatch(info -> info.getLevel() == ErrorLevel.Error);
    }

    /** Every message's text, in order. */
    public List<String> getMessages() {
        return allErrorInfo.stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return "success=" + success + " ids=" + successPkIds + " messages=" + getMessages();
    }
}
