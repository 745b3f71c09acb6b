/*
 * Drives the list pages shown for each step of the tax task guide. Before binding, it loads the
 * task named by the "taxTaskId" custom parameter and enables or disables step buttons by whether
 * the task has ended and whether the page holds the mutex lock. Before each operation, it maps the
 * operation key to TaxTaskGuideOpEnum and refreshes when a shared app-cache flag marks the task as
 * changed. It then blocks operations on ended or unavailable tasks. After operations, it opens
 * export logs, clears the task cache, or reads the previous request's result from the page cache
 * and reports success and failure counts, clearing GlobalParam on the way out.
 */
package kd.sit.itc.formplugin.web.taskguide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;

/**
 * commonValidate and showErrorMsg are protected, so a step-specific subclass can replace the
 * shared validation or the way fatal messages are shown.
 */
public class TaxDataForStepAllList extends HRDataBaseList {

    private static final Log LOGGER = LogFactory.getLog(TaxDataForStepAllList.class);

    /**
     * 某些操作按钮在个税任务到达结束状态之后，应当禁止点击：以下{@link TaxTaskGuideOpEnum}所对应按钮禁用
     */
    protected static final String[] FORBIDDEN_OP_BTN_AFTER_TASK_END = {
            TaxTaskGuideOpEnum.REFER_ALL_SRC_DATA.getBtnFlag(),
            TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_PERSON.getBtnFlag(),
            TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_TASK.getBtnFlag(),
            TaxTaskGuideOpEnum.EXPORT_REPORT.getBtnFlag(),
            TaxTaskGuideOpEnum.ROLLBACK_EXPORT_REPORT.getBtnFlag(),
            TaxTaskGuideOpEnum.LOCK.getBtnFlag(),
            TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_PERSON.getBtnFlag(),
            TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_TASK.getBtnFlag(),
            TaxTaskGuideOpEnum.IMPORT.getBtnFlag(),
            TaxTaskGuideOpEnum.ROLLBACK_IMPORT.getBtnFlag(),
            TaxTaskGuideOpEnum.FEEDBACK.getBtnFlag(),
            TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK.getBtnFlag(),
            TaxTaskGuideOpEnum.DECLARE.getBtnFlag(),
            TaxTaskGuideOpEnum.ROLLBACK_DECLARE.getBtnFlag(),
            TaxTaskGuideOpEnum.END.getBtnFlag(),
            "btn_rollbackrefersalary",
            "btn_rollbacklock",
            TaxTaskGuideOpEnum.CONFIRM.getBtnFlag(),
            TaxTaskGuideOpEnum.ROLLBACK_CONFIRM.getBtnFlag()
    };

    /**
     * 某些操作在个税任务到达结束状态后应当禁止：以下{@link TaxTaskGuideOpEnum}，无论按钮启用还是禁用，均不允许执行
     */
    protected static final Set<TaxTaskGuideOpEnum> FORBIDDEN_OP_AFTER_TASK_END = new HashSet<>(Arrays.asList(
            TaxTaskGuideOpEnum.REFER_ALL_SRC_DATA,
            TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_PERSON,
            TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_TASK,
            TaxTaskGuideOpEnum.EXPORT_REPORT,
            TaxTaskGuideOpEnum.ROLLBACK_EXPORT_REPORT,
            TaxTaskGuideOpEnum.LOCK,
            TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_PERSON,
            TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_TASK,
            TaxTaskGuideOpEnum.IMPORT,
            TaxTaskGuideOpEnum.ROLLBACK_IMPORT,
            TaxTaskGuideOpEnum.FEEDBACK,
            TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK,
            TaxTaskGuideOpEnum.DECLARE,
            TaxTaskGuideOpEnum.ROLLBACK_DECLARE,
            TaxTaskGuideOpEnum.END,
            TaxTaskGuideOpEnum.CONFIRM,
            TaxTaskGuideOpEnum.ROLLBACK_CONFIRM));

    /**
     * 某些操作在相关互斥锁被占用时，应当禁止：以下{@link TaxTaskGuideOpEnum}所对应按钮禁用
     */
    protected static final String[] FORBIDDEN_OP_AFTER_MUTEX_LOCK = {
            TaxTaskGuideOpEnum.REFER_ALL_SRC_DATA.getBtnFlag(),
            TaxTaskGuideOpEnum.REFER_SPECIAL_SRC_DATA.getBtnFlag(),
            TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_PERSON.getBtnFlag(),
            TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_TASK.getBtnFlag(),
            TaxTaskGuideOpEnum.EXPORT_REPORT.getBtnFlag(),
            TaxTaskGuideOpEnum.ROLLBACK_EXPORT_REPORT.getBtnFlag(),
            TaxTaskGuideOpEnum.LOCK.getBtnFlag(),
            TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_PERSON.getBtnFlag(),
            TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_TASK.getBtnFlag(),
            TaxTaskGuideOpEnum.IMPORT.getBtnFlag(),
            TaxTaskGuideOpEnum.ROLLBACK_IMPORT.getBtnFlag(),
            TaxTaskGuideOpEnum.FEEDBACK.getBtnFlag(),
            TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK.getBtnFlag(),
            TaxTaskGuideOpEnum.DECLARE.getBtnFlag(),
            TaxTaskGuideOpEnum.ROLLBACK_DECLARE.getBtnFlag(),
            TaxTaskGuideOpEnum.END.getBtnFlag(),
            TaxTaskGuideOpEnum.ROLLBACK_END.getBtnFlag(),
            "btn_more1",
            "btn_more2",
            "btn_more3",
            "btn_refresh1",
            "btn_refresh2",
            "btn_refresh3",
            "btn_exportbylist1",
            "btn_exportbylist2",
            "btn_exportbylist3",
            "btn_showexportresult1",
            "btn_showexportresult2",
            "btn_showexportresult3",
            "btn_rollbackrefersalary",
            TaxTaskGuideOpEnum.CONFIRM.getBtnFlag(),
            TaxTaskGuideOpEnum.ROLLBACK_CONFIRM.getBtnFlag()
    };

    @Override
    public void initialize() {
        super.initialize();
        // Clears GlobalParam as the plugin starts, so this page does not begin with values left
        // there by earlier processing.
        GlobalParam.remove();
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter parameter = getView().getFormShowParameter();
        // The task id must arrive as a custom show parameter; without it the page cannot load a
        // task, so it warns and closes.
        Long taskId = parameter.getCustomParam("taxTaskId");
        if (ObjectUtils.isEmpty(taskId)) {
            getView().showTipNotification(ResManager.loadKDString("没有选中操作任务",
                    "TaxDataForStepAllList_1", "sit-itc-formplugin", new Object[0]));
            getView().close();
            // Returning here keeps the rest of the method from using a null task id after close
            // has been requested.
            return;
        }
        // A failed load, such as a task that no longer exists, is shown with the service's own
        // message and the page closes.
        BaseResult<TaxTaskEntity> taxTaskRes = TaxTaskServiceHelper.loadTaxTaskEntity(taskId);
        if (!taxTaskRes.isSuccess()) {
            getView().showTipNotification(taxTaskRes.getMessage());
            getView().close();
            return;
        }
        TaxTaskEntity taxTask = taxTaskRes.getData();
        // The loaded task is stored as JSON in the show parameter, and cacheFormShowParameter
        // keeps that change for the later requests of this page.
        parameter.setCustomParam("taxTaskEntity", SerializationUtils.toJsonString(taxTask));
        getView().cacheFormShowParameter();
        // Both branches set the buttons explicitly, so the state always matches the task even if
        // it was set differently before; an ended task disables every button in
        // FORBIDDEN_OP_BTN_AFTER_TASK_END.
        if (!taxTask.isEnd()) {
            getView().setEnable(Boolean.TRUE, FORBIDDEN_OP_BTN_AFTER_TASK_END);
        } else {
            getView().setEnable(Boolean.FALSE, FORBIDDEN_OP_BTN_AFTER_TASK_END);
        }
        // A missing "hasLock" counts as no lock. This runs after the end check, so a button in
        // both arrays, such as LOCK, ends disabled on an open task when the lock is not held.
        Boolean hasLock = parameter.getCustomParam("hasLock");
        if (hasLock == null || !hasLock) {
            getView().setEnable(Boolean.FALSE, FORBIDDEN_OP_AFTER_MUTEX_LOCK);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The finally block clears GlobalParam on every exit path, including the early return for
        // ended tasks.
        try {
            GlobalParam.remove();
            FormOperate operate = (FormOperate) args.getSource();
            // TaxTaskGuideOpEnum.of yields null for keys it does not know, and such operations are
            // cancelled in the else branch below.
            TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(operate.getOperateKey());
            if (opEnum != null) {
                BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(this.getView());
                if (!taxTaskEntityRes.isSuccess()) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(taxTaskEntityRes.getMessage());
                } else {
                    // The shared "sitcs" app cache carries a per-task flag, e.g.
                    // "TASK_CHANGED_1001" for task 1001. The key is removed before the refresh, so
                    // one flag triggers only one refresh.
                    IAppCache appCache = AppCache.get("sitcs");
                    String cacheKey = "TASK_CHANGED_" + taxTaskEntityRes.getData().getId();
                    String changed = appCache.get(cacheKey, String.class);
                    if (YesOrNoEnum.isYes(changed)) {
                        appCache.remove(cacheKey);
                        this.getView().invokeOperation("refresh");
                    }
                    // 已结束的任务禁止执行部分操作
                    if (taxTaskEntityRes.getData().isEnd()) {
                        // Only operations in FORBIDDEN_OP_AFTER_TASK_END are stopped; the return
                        // skips commonValidate, so the user sees one message, not two.
                        if (FORBIDDEN_OP_AFTER_TASK_END.contains(opEnum)) {
                            args.setCancel(true);
                            this.getView().showErrorNotification(ResManager.loadKDString("个税任务结束后不允许进行{0}操作", "TaxTaskGuidePlugin_4", "sit-itc-formplugin", new Object[]{opEnum.loadKDString()}));
                            return;
                        }
                    }
                    // Runs for every known operation, so an unavailable task is rejected even when
                    // it has not ended.
                    BatchResult<DynamicObject> result = this.commonValidate(taxTaskEntityRes.getData(), opEnum);
                    if (!result.isSuccess()) {
                        args.setCancel(true);
                        this.getView().showErrorNotification(result.getMessage());
                    }
                }
            } else {
                // Cancels any operation key that TaxTaskGuideOpEnum cannot map.
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("操作不被系统支持。", "TaxDataForStepAllList_0", "sit-itc-formplugin", new Object[0]));
            }
        } finally {
            GlobalParam.remove();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        try {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            // The page cache is tied to this view's page id; only the "afterprocessclose" branch
            // reads from it.
            PageCache pageCache = new PageCache(this.getView().getPageId());
            switch (operateKey) {
                case "showexportresult":
                    this.showExportResult();
                    break;
                case "clearcache":
                    // "clearcache" takes the task id straight from the show parameter rather than
                    // loading the task.
                    Long taxTaskId = this.getView().getFormShowParameter().getCustomParam("taxTaskId");
                    TaxTaskServiceHelper.clearCache(taxTaskId);
                    break;
                case "afterprocessclose":
                    // Refreshes the list first, so the data matches the outcome reported next. The
                    // result saved under "dataOfPrevRequest" is then deserialized, and
                    // showResultMsgAfterOp ignores a null result.
                    this.getView().invokeOperation("refresh");
                    TaxTaskGuideCacheData cacheData = SerializationUtils.fromJsonString(pageCache.get("dataOfPrevRequest"), TaxTaskGuideCacheData.class);
                    this.showResultMsgAfterOp(cacheData);
                default:
            }
        } finally {
            GlobalParam.remove();
        }
    }

    /**
     * 加载当前实例步骤案例相关信息
     *
     * @param taskEntity 任务
     * @return 案例信息
     */
    private TaxTaskGuideStepCaseInfo stepCaseInfo(TaxTaskEntity taskEntity) {
        // Delegates to TaxTaskGuideViewHelper, passing this view together with the task.
        return TaxTaskGuideViewHelper.getStepCaseInfo(this.getView(), taskEntity);
    }

    private void showExportResult() {
        // The task is read again from the view; if that fails, only an error is shown and no list
        // opens.
        BaseResult<TaxTaskEntity> taxTaskRes = TaxTaskGuideViewHelper.getTaxTask(this.getView());
        if (!taxTaskRes.isSuccess()) {
            this.getView().showErrorNotification(taxTaskRes.getMessage());
        } else {
            ListShowParameter param = new ListShowParameter();
            param.setBillFormId("bos_exportlog");
            param.setFormId("bos_list");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Filters export logs to this task's business object key ("itc_taxdata" plus the id,
            // e.g. "itc_taxdata1001") and to entries created by the current user, shown in a new
            // main tab.
            param.getListFilterParameter().getQFilters().add(new QFilter("bizobject", "=", "itc_taxdata" + taxTaskRes.getData().getId()));
            param.getListFilterParameter().getQFilters().add(new QFilter("creator.id", "=", RequestContext.get().getCurrUserId()));
            this.getView().showForm(param);
        }
    }

    /**
     * 公用校验
     *
     * @param taxTaskEntity 任务
     * @param opEnum        操作
     * @return 校验结果
     */
    protected BatchResult<DynamicObject> commonValidate(TaxTaskEntity taxTaskEntity, TaxTaskGuideOpEnum opEnum) {
        // Availability is checked first, so an unavailable task reports that message even if it
        // has also ended.
        if (!taxTaskEntity.isAvailable()) {
            return (new BatchResult(false, null)).ofStatus(ResultStatusEnum.ERROR.getCode()).ofMessage(ResManager.loadKDString("任务处于不可用状态。", "TaxTaskGuideStepsPlugin_1", "sit-itc-formplugin", new Object[0]));
        } else {
            String opName;
            // Matches on the button flag rather than the enum, so the end rule here follows the
            // button array, which also contains plain flags such as "btn_rollbacklock".
            if (taxTaskEntity.isEnd() && Arrays.asList(FORBIDDEN_OP_BTN_AFTER_TASK_END).contains(opEnum.getBtnFlag())) {
                opName = opEnum.loadKDString();
                return (new BatchResult(false, null)).ofStatus(ResultStatusEnum.ERROR.getCode()).ofMessage(ResManager.loadKDString("任务结束后不允许执行{0}操作。", "TaxTaskGuideStepsPlugin_0", "sit-itc-formplugin", new Object[]{opName}));
            } else {
                // Success carries no data; callers only test isSuccess and read the message.
                return new BatchResult(true, null);
            }
        }
    }

    /**
     * 操作完成后展示结果信息
     *
     * @param taskGuideCacheData 操作后保存的结果数据
     */
    public void showResultMsgAfterOp(TaxTaskGuideCacheData taskGuideCacheData) {
        // A null result, for example when nothing was cached by the previous request, produces no
        // message at all.
        if (taskGuideCacheData != null) {
            String opName = taskGuideCacheData.getOpName();
            TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(opName);
            // Export report produces no result message here.
            if (TaxTaskGuideOpEnum.EXPORT_REPORT == opEnum) {
                return;
            }
            // When processing was not allowed to continue, only the fatal message is shown,
            // through showErrorMsg so subclasses can change how.
            if (!taskGuideCacheData.isToContinue()) {
                this.showErrorMsg(taskGuideCacheData.getFatalMsg(), opEnum);
            } else {
                int successSize = 0;
                int failSize = 0;
                Map<Integer, List<Long>> statusIdMap = taskGuideCacheData.getStatusIdMap();
                for (Map.Entry<Integer, List<Long>> entry : statusIdMap.entrySet()) {
                    // Each status bucket is counted by its status code: codes at or above the
                    // ERROR code count as failures, and lower codes as successes. For example, two
                    // ids in the ERROR bucket and three in a lower one give failSize 2,
                    // successSize 3 and totalSize 5.
                    if (entry.getKey() >= ResultStatusEnum.ERROR.getCode()) {
                        failSize += entry.getValue().size();
                    } else {
                        successSize += entry.getValue().size();
                    }
                }
                int totalSize = successSize + failSize;
                Map<Long, String> idMsgMap = taskGuideCacheData.getIdMsgMap();
                String msg;
                // Without per-id messages, a success notification reports totalSize and is also
                // written to the operation log.
                if (CollectionUtils.isEmpty(idMsgMap)) {
                    msg = ResManager.loadKDString("{0}操作完成，成功{1}条。", "TaxTaskGuideStep1Plugin_3", "sit-itc-formplugin", new Object[]{opEnum.loadKDString(), totalSize});
                    this.getView().showSuccessNotification(msg);
                    SITLogServiceHelper.addLog(this.getView(), opEnum.loadKDString(), msg);
                } else {
                    // Declare reports only the number of failing records and writes no log entry;
                    // other operations log totals, successes and failures.
                    if (TaxTaskGuideOpEnum.DECLARE == opEnum) {
                        msg = ResManager.loadKDString("{0}失败，{1}条记录不符合条件：", "TaxTaskGuideStep1Plugin_10", "sit-itc-formplugin", new Object[]{opEnum.loadKDString(), failSize});
                    } else {
                        msg = ResManager.loadKDString("{0}操作完成，共{1}条，成功{2}条，失败{3}条", "TaxTaskGuideStep1Plugin_6", "sit-itc-formplugin", new Object[]{opEnum.loadKDString(), totalSize, successSize, failSize});
                        SITLogServiceHelper.addLog(this.getView(), opEnum.loadKDString(), msg);
                    }
                    // The per-id messages are listed in a result form. Its close callback id is
                    // "AfterOp" followed by the operation code, so the closing event can be traced
                    // back to this operation.
                    FormShowParameter parameter = SITShowFormServiceHelper.getOperationResultParameter(opEnum.loadKDString(), msg, new ArrayList(idMsgMap.values()));
                    parameter.setCloseCallBack(new CloseCallBack(this, "AfterOp" + opEnum.getCode()));
                    this.getView().showForm(parameter);
                }
            }
        }
    }

    /**
     * The base version ignores opEnum and just shows a tip; the parameter is there for overriding
     * classes.
     */
    protected void showErrorMsg(String message, TaxTaskGuideOpEnum opEnum) {
        this.getView().showTipNotification(message);
    }

}
