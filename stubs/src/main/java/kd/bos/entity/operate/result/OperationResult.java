// Stand-in for the host platform's operation result (kd.bos): success, the rows done and the errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();
    private int billCount;
    private boolean showMessage = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    /**
     * In this stub this returns the same list as getAllErrorOrValidateInfo, while the platform
     * keeps plain errors apart from validation messages.
     */
    public List<IOperateInfo> getAllErrorInfo() {
        return allErrorOrValidateInfo;
    }

    public void addErrorInfo(IOperateInfo info) {
        allErrorOrValidateInfo.add(info);
        success = false;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public void mergeOperateResult(OperationResult other) {
        if (other == null) {
            return;
        }
        success = success && other.success;
        successPkIds.addAll(other.successPkIds);
        allErrorOrValidateInfo.addAll(other.allErrorOrValidateInfo);
        billCount += other.billCount;
    }
}
