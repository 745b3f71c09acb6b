// Stand-in for the host platform's operation service (kd.bos): runs a standard operation on stored rows.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Meta;
import standin.Operations;
import standin.Store;

public class OperationServiceHelper {
    /**
     * The stub ignores option, which the platform passes on to the operation.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.get().find(entityNumber, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return Operations.execute(Meta.form(entityNumber).operation(operationKey), rows);
    }
}
