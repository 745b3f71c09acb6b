// Stand-in for the host platform's operation service plug-in (kd.bos): the server side of an operation, named by
// the operation's "plugin" in the form metadata; it works on the operation's rows with its options and reports
// the rows it refuses as errors of the operation result.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;
    private OperationResult operationResult;

    public void initialize(OperateOption option, OperationResult operationResult) {
        this.option = option;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    /** After the standard operation, on the rows it did. */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
