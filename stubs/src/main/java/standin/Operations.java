// Part of the host stand-in: runs an operation as the platform does: beforeDoOperation on the plug-ins
// (cancel stops it), the standard operation on the store (save, submit, unsubmit, audit, unaudit, delete,
// enable, disable; abandon: status E, not twice; saveafteraudit: audited rows only, the option "bsed" their new
// start date; donothing and unknown keys change no data), then afterDoOperation with the result.
// Some work on the view itself: newentry/deleteentry (the "entry" of the operation's metadata), close,
// modify (a list opens the selected row to edit), new (a list opens its bill to add; "showType" of the
// operation's metadata), refresh (a form loads its row again) and exportlist of a list. Deleting basedata that
// rows of other entities refer to fails, but for the entities the option "ignorerefentityids" names. An operation
// whose metadata names a "plugin" runs that service plug-in on its rows first, then the standard operation on the
// rows it does not refuse, then the plug-in's after event on the rows done; a list's data or plug-in operation needs
// selected rows. A form's save or submit refuses its data while a mandatory field is empty.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Operations {
    private static final List<String> DATA_OPS = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit",
            "delete", "enable", "disable", "abandon", "saveafteraudit");

    private Operations() {
    }

    public static OperationResult run(FormView view, String opKey, OperateOption option) {
        Meta.Form meta = view.getMeta();
        String[] op = meta == null ? new String[] {opKey, opKey} : meta.operation(opKey);
        ListSelectedRowCollection selected = view instanceof ListView ? ((ListView) view).getSelectedRows() : null;
        FormOperate operate = new FormOperate(opKey, op[0], view.getEntityId(), option, selected);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        view.fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Effects.line("cancel " + opKey);
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult viewResult = onView(view, meta, opKey, op, selected);
        if (viewResult != null) {
            if (!view.isClosed()) {
                AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, opKey, viewResult, selected);
                view.fire(p -> p.afterDoOperation(after));
            }
            return viewResult;
        }
        List<DynamicObject> targets = new ArrayList<>();
        if (selected != null) {
            for (ListSelectedRow row : selected) {
                DynamicObject obj = Store.get().find(view.getEntityId(), row.getPrimaryKeyValue());
                if (obj != null) {
                    targets.add(obj);
                }
            }
        } else if (meta != null && !"dynamic".equals(meta.type())) {
            targets.add(view.getModel().getDataEntity());
        }
        boolean dataOp = DATA_OPS.contains(op[1]);
        String opPlugin = meta == null ? null : meta.operationValue(opKey, "plugin");
        if ((dataOp || opPlugin != null) && selected != null && targets.isEmpty()) {
            Effects.line("tip: 请选择要执行的数据。");
            OperationResult none = new OperationResult();
            none.setSuccess(false);
            return none;
        }
        String empty = selected == null && ("save".equals(op[1]) || "submit".equals(op[1])) ? emptyMandatory(view) : null;
        OperationResult result = empty != null ? refused(empty, view.getModel().getDataEntity().getPkValue())
                : opPlugin != null ? runPlugin(opPlugin, opKey, op, operate.getOption(), targets)
                : execute(op, targets, operate.getOption());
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
        boolean report = dataOp && result.isShowMessage();
        if (report && result.isSuccess()) {
            Effects.line("success: " + op[0] + "成功");
        }
        if (report || opPlugin != null && result.isShowMessage()) {
            result.getAllErrorOrValidateInfo().forEach(i -> Effects.line("error: " + i.getMessage()));
        }
        if (view instanceof ListView && (dataOp || opPlugin != null) && !operate.isCancelRefresh()) {
            ((ListView) view).refresh();
        }
        return result;
    }

    /** One message naming the form's mandatory fields (by metadata or made so by a plug-in) left empty; null when none. */
    private static String emptyMandatory(FormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        List<String> names = new ArrayList<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            Object v = data.get(p.getName());
            if ((p instanceof FieldProp && ((FieldProp) p).isMustInput() || view.getMustInputKeys().contains(p.getName()))
                    && (v == null || v.toString().trim().isEmpty() || v instanceof java.util.Collection && ((java.util.Collection<?>) v).isEmpty())) {
                names.add(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getDisplayName().toString());
            }
        }
        return names.isEmpty() ? null : "请填写必录项：" + String.join("、", names) + "。";
    }

    private static OperationResult refused(String message, Object pk) {
        OperationResult result = new OperationResult();
        result.addErrorInfo(new OperateErrorInfo(message, pk));
        return result;
    }

    /** The operation's service plug-in on the rows, then the standard operation on the rows it reports no error on. */
    private static OperationResult runPlugin(String cls, String opKey, String[] op, OperateOption option, List<DynamicObject> rows) {
        OperationResult result = new OperationResult();
        result.setBillCount(rows.size());
        AbstractOperationServicePlugIn plugin;
        try {
            plugin = (AbstractOperationServicePlugIn) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException("operation " + opKey + " names a plug-in that cannot be made: " + cls);
        }
        plugin.initialize(option, result);
        plugin.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, rows.toArray(new DynamicObject[0])));
        Set<Object> failed = new HashSet<>();
        result.getAllErrorOrValidateInfo().forEach(i -> failed.add(i.getPkValue()));
        List<DynamicObject> passed = rows.stream().filter(r -> !failed.contains(r.getPkValue())).collect(Collectors.toList());
        OperationResult done = execute(op, passed, option);
        plugin.afterExecuteOperationTransaction(new kd.bos.entity.plugin.args.AfterOperationArgs(opKey,
            passed.stream().filter(r -> done.getSuccessPkIds().contains(r.getPkValue())).toArray(DynamicObject[]::new)));
        result.getSuccessPkIds().addAll(done.getSuccessPkIds());
        done.getAllErrorOrValidateInfo().forEach(result::addErrorInfo);
        return result;
    }

    /** The standard operation of the given type ({name, type}) on the rows; the store is changed for real. */
    public static OperationResult execute(String[] op, List<DynamicObject> rows) {
        return execute(op, rows, OperateOption.create());
    }

    private static OperationResult execute(String[] op, List<DynamicObject> rows, OperateOption option) {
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
                case "abandon":
                    if ("E".equals(row.get("status"))) {
                        result.addErrorInfo(new OperateErrorInfo(label(row) + "：数据已为废弃状态！", row.getPkValue()));
                        continue;
                    }
                    setIf(row, "status", "E");
                    break;
                case "saveafteraudit":
                    if (!"C".equals(row.get("status"))) {
                        result.addErrorInfo(new OperateErrorInfo(label(row) + "：数据未审核，不能修改后保存。", row.getPkValue()));
                        continue;
                    }
                    if (option.getVariableValue("bsed") != null) {
                        setIf(row, "bsed", option.getVariableValue("bsed"));
                    }
                    break;
                default:
                    break;
            }
            if ("delete".equals(type)) {
                String referrer = referrer(row, Arrays.asList(option.getVariableValue("ignorerefentityids", "").split(",")));
                if (referrer != null) {
                    result.addErrorInfo(new OperateErrorInfo(op[0] + "失败：数据已被“" + referrer + "”引用。", row.getPkValue()));
                    continue;
                }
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

    /** The caption of an entity whose rows refer to the basedata row, but for the ignored ones; null when none. */
    private static String referrer(DynamicObject row, List<String> ignored) {
        String entity = row.getDataEntityType().getName();
        if (!"base".equals(Meta.form(entity).type())) {
            return null;
        }
        for (String other : Store.get().entities()) {
            if (ignored.contains(other) || other.equals(entity)) {
                continue;
            }
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : Meta.form(other).entityType().getProperties()) {
                if (p instanceof kd.bos.entity.property.BasedataProp
                        && entity.equals(((kd.bos.entity.property.BasedataProp) p).getBaseEntityId())
                        && !Query.load(other, new kd.bos.orm.query.QFilter[] {
                            new kd.bos.orm.query.QFilter(p.getName() + ".id", "=", row.getPkValue())}, null).isEmpty()) {
                    return Meta.form(other).caption();
                }
            }
        }
        return null;
    }

    /** A form's refresh: its stored row loaded again and bound; null when the form has none. */
    private static OperationResult reload(FormView view) {
        DynamicObject stored = view.getMeta() == null || "dynamic".equals(view.getMeta().type()) ? null
                : Store.get().find(view.getEntityId(), view.getModel().getDataEntity().getPkValue());
        if (stored == null) {
            return null;
        }
        ((kd.bos.entity.datamodel.AbstractFormDataModel) view.getModel()).setDataEntity(stored);
        view.getModel().setDataChanged(false);
        view.bindData();
        return new OperationResult();
    }

    /** The operations on the view itself; null for the others. */
    private static OperationResult onView(FormView view, Meta.Form meta, String opKey, String[] op, ListSelectedRowCollection selected) {
        boolean list = view instanceof ListView;
        switch (op[1]) {
            case "newentry":
                view.getModel().createNewEntryRow(op[2]);
                break;
            case "deleteentry":
                kd.bos.form.control.EntryGrid grid = view.getControl(op[2]);
                view.getModel().deleteEntryRows(op[2], grid.getSelectRows());
                grid.selectRows(new int[0]);
                break;
            case "close":
                Session.close(view, true);
                break;
            case "new":
                if (!list) {
                    return null;
                }
                BillShowParameter add = bill((ListView) view, null, OperationStatus.ADDNEW);
                String showType = meta.operationValue(opKey, "showType");
                if (showType != null) {
                    add.getOpenStyle().setShowType(kd.bos.form.ShowType.valueOf(showType));
                }
                view.showForm(add);
                break;
            case "modify":
                if (!list) {
                    view.setStatus(OperationStatus.EDIT);
                } else if (!selected.isEmpty()) {
                    view.showForm(bill((ListView) view, selected.get(0).getPrimaryKeyValue(), OperationStatus.EDIT));
                }
                break;
            case "refresh":
                if (!list) {
                    return reload(view);
                }
                ((ListView) view).refresh();
                break;
            case "exportlist":
                if (!list) {
                    return null;
                }
                java.io.File file = ((ListView) view).export();
                kd.bos.form.events.ExportFileEvent evt = new kd.bos.form.events.ExportFileEvent(view, file);
                ((ListView) view).fireList(p -> p.afterExportFile(evt));
                view.download(file.getPath());
                break;
            default:
                return null;
        }
        return new OperationResult();
    }

    /** The show parameter of the list's bill, one row of it (pk) or a new one. */
    static BillShowParameter bill(ListView list, Object pk, OperationStatus status) {
        BillShowParameter bp = new BillShowParameter();
        bp.setFormId(list.getBillFormId());
        bp.setPkId(pk);
        bp.setStatus(status);
        return bp;
    }

    private static String label(DynamicObject row) {
        return row.containsProperty("number") ? row.getString("number") : String.valueOf(row.getPkValue());
    }

    private static void setIf(DynamicObject row, String field, Object value) {
        if (row.containsProperty(field)) {
            row.set(field, value);
        }
    }
}
