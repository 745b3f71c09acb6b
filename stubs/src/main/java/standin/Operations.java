// Part of the host stand-in: runs an operation as the platform does: beforeDoOperation on the plug-ins
// (cancel stops it), the standard operation on the store (save, submit, unsubmit, audit, unaudit, delete,
// enable, disable; donothing and unknown keys change no data), then afterDoOperation with the result.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Operations {
    private static final List<String> DATA_OPS = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit",
            "delete", "enable", "disable");

    private Operations() {
    }

    public static OperationResult run(FormView view, String opKey, OperateOption option) {
        Meta.Form meta = view instanceof ListView ? Meta.form(((ListView) view).getBillFormId()) : view.getMeta();
        String[] op = meta == null ? new String[] {opKey, opKey} : meta.operation(opKey);
        ListSelectedRowCollection selected = view instanceof ListView ? ((ListView) view).getSelectedRows() : null;
        FormOperate operate = new FormOperate(view, opKey, op[0], op[1], view.getEntityId(), option, selected);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        view.fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Effects.line("cancel " + opKey);
            if (before.getCancelMessage() != null && !before.getCancelMessage().isEmpty()) {
                Effects.line("error: " + before.getCancelMessage());
            }
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        List<DynamicObject> targets = new ArrayList<>();
        if (selected != null) {
            for (ListSelectedRow row : selected) {
                DynamicObject obj = Store.get().find(view.getEntityId(), row.getPrimaryKeyValue());
                if (obj != null) {
                    targets.add(obj);
                }
            }
        } else if (view.getMeta() != null && !"dynamic".equals(view.getMeta().type())) {
            targets.add(view.getModel().getDataEntity());
        }
        boolean dataOp = DATA_OPS.contains(op[1]);
        if (dataOp && selected != null && targets.isEmpty()) {
            Effects.line("tip: 请选择要执行的数据。");
            OperationResult none = new OperationResult();
            none.setSuccess(false);
            return none;
        }
        OperationResult result = execute(op, targets);
        if (selected == null && result.isSuccess() && dataOp) {
            if ("delete".equals(op[1])) {
                view.getModel().createNewData();
            } else {
                view.setStatus(OperationStatus.EDIT);
            }
            view.getModel().setDataChanged(false);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, opKey, result, selected);
        view.fire(p -> p.afterDoOperation(after));
        if (dataOp && result.isShowMessage()) {
            if (result.isSuccess()) {
                Effects.line("success: " + op[0] + "成功");
            }
            result.getAllErrorOrValidateInfo().forEach(i -> Effects.line("error: " + i.getMessage()));
        }
        if (view instanceof ListView && dataOp && !operate.isCancelRefresh()) {
            ((ListView) view).refresh();
        }
        return result;
    }

    /** The standard operation of the given type ({name, type}) on the rows; the store is changed for real. */
    public static OperationResult execute(String[] op, List<DynamicObject> rows) {
        OperationResult result = new OperationResult();
        result.setBillCount(rows.size());
        String type = op[1];
        for (DynamicObject row : rows) {
            switch (type) {
                case "submit":
                    setIf(row, "status", "B");
                    break;
                case "unsubmit":
                case "unaudit":
                    setIf(row, "status", "A");
                    break;
                case "audit":
                    setIf(row, "status", "C");
                    break;
                case "enable":
                    setIf(row, "enable", "1");
                    break;
                case "disable":
                    setIf(row, "enable", "0");
                    break;
                default:
                    break;
            }
            if ("delete".equals(type)) {
                if (!Store.get().delete(row.getDataEntityType().getName(), row.getPkValue())) {
                    result.addErrorInfo(new OperateErrorInfo(op[0] + "失败：数据不存在。", row.getPkValue()));
                    continue;
                }
            } else if (DATA_OPS.contains(type)) {
                Store.get().save(row);
            }
            result.getSuccessPkIds().add(row.getPkValue());
        }
        return result;
    }

    private static void setIf(DynamicObject row, String field, Object value) {
        if (row.containsProperty(field)) {
            row.set(field, value);
        }
    }
}
