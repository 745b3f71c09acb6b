/*
 * Drives the operation buttons of the step 6.0 tax data list: importing tax bureau data and
 * rolling it back, marking declarations, pushing records to payroll and rolling that back, and
 * rolling back locks by person or by calculation task. beforeDoOperation cancels each supported
 * operation and opens a tip, confirmation box or selection form instead. The user's answer comes
 * back through confirmCallBack, for box ids of the form "kind:code", or through closedCallBack,
 * for form action ids such as "selectTaxUnit:DECLARE" or "selectCalTask:...". Those callbacks
 * validate through TaxTaskGuideServiceHelper and then hand the ids to a task run by
 * MultiThreadTaskExecutor. Values needed between a prompt and its callback travel through the page
 * cache under keys such as "taxUnitId", "CACHE_SELECTALL", "importUrl" and "importTaxUnit", while
 * the task and current tab are read again from the view at each entry point.
 */
package kd.sit.itc.formplugin.web.taskguide;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.business.taxtaskguide.imports.TaxTaskGuideImportServiceHelper;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.business.taxtaskguide.task.TaskGuideDeclareTask;
import kd.sit.itc.business.taxtaskguide.task.TaskGuideRollbackImportTask;
import kd.sit.itc.business.taxtaskguide.task.TaskGuideRollbackLockTask;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.itc.formplugin.web.taskguide.task.TaxDataFeedbackTask;
import kd.sit.itc.formplugin.web.taskguide.task.TaxDataRollbackFeedbackTask;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * Step6.0下个税申报主表的单据列表
 * Step6.0 tax declaration main bill list
 */
public class TaxDataForStep60List extends TaxDataForStepsList {

    private static final Log LOGGER = LogFactory.getLog(TaxDataForStep60List.class);

    // 定义支持的操作 Define supported operations
    private static final EnumSet<TaxTaskGuideOpEnum> OP_SUPPORTED =
        EnumSet.of(
            TaxTaskGuideOpEnum.DECLARE,
            TaxTaskGuideOpEnum.IMPORT,
            TaxTaskGuideOpEnum.ROLLBACK_IMPORT,
            TaxTaskGuideOpEnum.FEEDBACK,
            TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK,
            TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_PERSON,
            TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_TASK);

    /**
     * For a LOCAL_CAL task the push-to-payroll and rollback-push buttons are hidden; for any other
     * task type both are shown. So FEEDBACK and ROLLBACK_FEEDBACK can only be started here for
     * tasks that are not LOCAL_CAL.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 当前任务详情界面
        BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(getView());
        TaxTaskEntity taxTaskEntity = taxTaskEntityRes.getData();
        if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskEntity.getTaxTaskType())) {
            this.getView().setVisible(Boolean.FALSE, TaxTaskGuideOpEnum.FEEDBACK.getBtnFlag(),
                    TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK.getBtnFlag());
        } else {
            this.getView().setVisible(Boolean.TRUE, TaxTaskGuideOpEnum.FEEDBACK.getBtnFlag(),
                    TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK.getBtnFlag());
        }
    }

    /**
     * Intercepts only the operations in OP_SUPPORTED. Each of them cancels the standard operation
     * and starts its own prompt, so the real work always happens later in confirmCallBack or
     * closedCallBack. Any other key, and any event already cancelled by an earlier handler, passes
     * through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.isCancel()) {
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        // 点击的操作
        TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(operate.getOperateKey());

        // 只处理自己特有的操作 Only operations that handle your specific
        if (opEnum == null || !OP_SUPPORTED.contains(opEnum)) {
            return;
        }
        // GlobalParam is cleared once a supported operation is recognised. It is cleared again
        // when a validation below fails and at the start of closedCallBack.
        GlobalParam.remove();

        // 当前任务详情界面
        BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(getView());
        TaxTaskEntity taxTaskEntity = taxTaskEntityRes.getData();

        // 当前Tab页信息
        TaxTaskGuideStepCaseInfo stepCaseInfo = TaxTaskGuideViewHelper.getStepCaseInfo(getView(), taxTaskEntity);

        BillList billList = getControl("billlistap");
        // 获取选择行数据id Id的选择
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The selected primary keys are read for every operation, but only ROLLBACK_LOCK_BY_PERSON
        // uses them. The other branches either count the list or read the selection again inside
        // their own methods.
        Object[] taxDataIds = selectedRows.getPrimaryKeyValues();
        switch (opEnum) {
            case IMPORT:
                args.setCancel(true);
                importExcel();
                break;
            case ROLLBACK_IMPORT:
                args.setCancel(true);
                // Rollback import and declare each check first that there is data to act on, then
                // ask for a tax unit through showConfirmMsgForTaxUnit with a message specific to
                // the operation.
                showConfirmForRollbackImport(taxTaskEntity, opEnum, stepCaseInfo);
                break;
            case DECLARE:
                args.setCancel(true);
                showConfirmForDeclare(taxTaskEntity, opEnum, stepCaseInfo);
                break;
            case FEEDBACK:
                args.setCancel(true);
                // Feedback asks for confirmation directly, with the callback id
                // "confirm:feedback". ROLLBACK_FEEDBACK and ROLLBACK_LOCK_BY_TASK open a
                // calculation-task selection through showFormOfCalTaskSelect instead.
                this.showConfirmForFeedback();
                break;
            case ROLLBACK_FEEDBACK:
                args.setCancel(true);
                showFormOfCalTaskSelect(taxTaskEntity, stepCaseInfo, TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK);
                break;
            case ROLLBACK_LOCK_BY_PERSON:
                args.setCancel(true);
                // 校验操作
                BatchResult<Long> validateRollbackLockByPersonResult =
                    TaxTaskGuideServiceHelper.validateRollbackLockByPerson(taxTaskEntity, stepCaseInfo, taxDataIds);
                // By-person lock rollback validates the selected ids before any prompt. If
                // isContinue is false, the errors are shown and nothing is asked. Otherwise
                // showConfirmMsgV1 shows the confirmation, and the rollback itself runs in the
                // ROLLBACK_LOCK_BY_PERSON branch of confirmCallBack.
                if (!validateRollbackLockByPersonResult.isContinue()) {
                    // 如果校验失败，显示错误信息 If validation fails, error information is displayed
                    showErrorMsg(validateRollbackLockByPersonResult, opEnum);
                    GlobalParam.remove();
                    return;
                }
                // 校验成功 confirm 确认后再真正执行操作 After the verification is successful, confirm the operation
                // 显示确认框 Display the confirmation box
                showConfirmMsgV1(validateRollbackLockByPersonResult, opEnum, taxTaskEntity, stepCaseInfo);
                break;
            case ROLLBACK_LOCK_BY_TASK:
                args.setCancel(true);
                showFormOfCalTaskSelect(taxTaskEntity, stepCaseInfo, TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_TASK);
                break;

            default:
                break;

        }
    }

    /**
     * Continues only when the user pressed OK or Yes. The callback id is split on ':' into a
     * confirmation kind and an operation code, and the code is resolved with
     * TaxTaskGuideOpEnum.of, the same lookup beforeDoOperation applies to operation keys. For
     * example, "confirm:" followed by DECLARE's code gives kind "confirm" and the DECLARE branch.
     * Only the kinds "confirm", "PERSON_DECLARE_CONFIRM" and "PREPARE_STATUS_CONFIRM" lead to any
     * work.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 点击确定则继续执行操作 Click OK to continue
        MessageBoxResult confirmResult = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.OK != confirmResult && MessageBoxResult.Yes != confirmResult) {
            // 点击取消 return
            return;
        }
        // 参数: confirm:DECLARE
        // 动作id Action id
        String actionId = messageBoxClosedEvent.getCallBackId();
        // "TaxItemConfirm" opens the import page, and only on Yes, which showImportPage checks
        // itself. Because this id has no colon, the split below yields one item and the method
        // returns.
        if ("TaxItemConfirm".equals(actionId)) {
            // 导入excel确认
            showImportPage(confirmResult);
        }

        String[] items = actionId.split(":");
        // 参数不足两段时不处理
        if (items.length < 2) {
            return;
        }
        // 操作
        TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(items[1]);
        if (opEnum == null) {
            return;
        }
        if ("confirm".equals(items[0]) || "PERSON_DECLARE_CONFIRM".equals(items[0])
            || "PREPARE_STATUS_CONFIRM".equals(items[0])) {
            BatchResult<?> result = null;
            // 当前任务详情界面
            BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(getView());
            TaxTaskEntity taxTaskEntity = taxTaskEntityRes.getData();
            // 当前Tab页信息
            TaxTaskGuideStepCaseInfo stepCaseInfo = TaxTaskGuideViewHelper.getStepCaseInfo(getView(), taxTaskEntity);
            SITPageCache pageCache = new SITPageCache(getView());
            // This is the tax unit id that closedCallBack cached as a string under "taxUnitId"
            // after the tax unit selection; here it is read back as a Long.
            Long taxUnitId = pageCache.get("taxUnitId", Long.class);

            // The success text is built once, for whichever branch below logs success.
            String successLog =
                MessageFormat.format(ResManager.loadKDString("{0}成功", "TaxDataForStep60List_0",
                    "sit-itc-formplugin", new Object[] {}), opEnum.loadKDString());
            switch (opEnum) {
                case ROLLBACK_IMPORT:
                    // Rollback import is validated against the chosen tax unit first, and only the
                    // ids in the success result go to the task. This task runs on the import
                    // thread pools, while the other operations use the tax task pools. Both
                    // failure and success are written to the operation log.
                    result = TaxTaskGuideServiceHelper.validateRollbackImport(taxTaskEntity, stepCaseInfo, taxUnitId);
                    if (!result.isSuccess()) {
                        showErrorMsg(result, opEnum);
                    } else {
                        TaskGuideRollbackImportTask taskGuideRollbackImportTask =
                            new TaskGuideRollbackImportTask(getView(), taxTaskEntity, stepCaseInfo, opEnum, taxUnitId);
                        // The first addData argument is 500 here and in the other rollback and
                        // feedback tasks; validateDeclare passes the size of its success result
                        // instead.
                        taskGuideRollbackImportTask.addData(500, result.getSuccessResult());
                        BatchResult<TaxDataSrcGroup<Long, DynamicObject>> executeRollbackImport =
                            MultiThreadTaskExecutor.execute(taskGuideRollbackImportTask, true,
                                SITThreadPoolFactory.getImportPrepareThreadPool(),
                                SITThreadPoolFactory.getImportHanddataThreadPool());
                        if (!executeRollbackImport.isSuccess()) {
                            SITLogServiceHelper.addLog(getView(), opEnum.loadKDString(),
                                executeRollbackImport.getMessage());
                            this.getView().showErrorNotification(executeRollbackImport.getMessage());
                        } else {
                            SITLogServiceHelper.addLog(getView(), opEnum.loadKDString(), successLog);
                        }
                    }
                    break;
                case DECLARE:
                    // When the user arrived through one of the two extra declare confirmations,
                    // the tax unit id is also cached under that confirmation's kind. This happens
                    // before validateDeclare runs again with isCloseCallBack set to false.
                    if ("PERSON_DECLARE_CONFIRM".equals(items[0]) || "PREPARE_STATUS_CONFIRM".equals(items[0])) {
                        // 标记完上述确认框后，直接标记申报
                        pageCache.put(items[0], taxUnitId);
                    }
                    validateDeclare(taxUnitId, taxTaskEntity, stepCaseInfo, opEnum, false);
                    break;
                case FEEDBACK:
                    feedback(taxTaskEntity, stepCaseInfo, opEnum);
                    break;
                case ROLLBACK_LOCK_BY_PERSON:
                    // Recovers the task, tab information and tax data ids kept for this operation.
                    // If nothing can be recovered, the callback ends without running anything.
                    TaxTaskGuideCacheData taxTaskGuideCacheData = recoverRefDataFromCache(opEnum);
                    if (taxTaskGuideCacheData == null) {
                        return;
                    }
                    // 重新获取任务对象信息
                    BaseResult<TaxTaskEntity> taskRes =
                        TaxTaskServiceHelper.reInitFromBd(taxTaskGuideCacheData.getTaxTaskEntity());
                    taxTaskGuideCacheData.setTaxTaskEntity(taskRes.getData());
                    TaskGuideRollbackLockTask taskGuideRollbackLockTask =
                        new TaskGuideRollbackLockTask(getView(), taxTaskGuideCacheData.getTaxTaskEntity(),
                            taxTaskGuideCacheData.getStepCaseInfo(), opEnum, 0L);
                    taskGuideRollbackLockTask.addData(500, taxTaskGuideCacheData.getTaxDataIds());
                    BatchResult<TaxDataSrcGroup<Long, DynamicObject>> executeRollbackLock =
                        MultiThreadTaskExecutor.execute(taskGuideRollbackLockTask, true,
                            SITThreadPoolFactory.getTaxtaskPrepareThreadPool(),
                            SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
                    if (!executeRollbackLock.isSuccess()) {
                        SITLogServiceHelper.addLog(getView(), opEnum.loadKDString(), executeRollbackLock.getMessage());
                        this.getView().showErrorNotification(executeRollbackLock.getMessage());
                    } else {
                        SITLogServiceHelper.addLog(getView(), opEnum.loadKDString(), successLog);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the results of forms that this list opened. Each action id is tested by its own if,
     * in this order: template selection, finished import, declare-continue confirmation, tax unit
     * selection and calculation task selection. GlobalParam is cleared first, and the task and tab
     * are read fresh from the view.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        GlobalParam.remove();
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // 当前任务详情界面
        BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(getView());
        TaxTaskEntity taxTaskEntity = taxTaskEntityRes.getData();
        // 当前Tab页信息
        TaxTaskGuideStepCaseInfo stepCaseInfo = TaxTaskGuideViewHelper.getStepCaseInfo(getView(), taxTaskEntity);
        if ("taxTemplateCallback".equals(actionId)) {
            // A non-null map from the template selection opens the importing page, whose close
            // comes back as "taxImportCallback". If the selection closes without a result, the
            // list is only refreshed.
            if (null != returnData) {
                String opName = TaxTaskGuideOpEnum.of("importtaxresult").loadKDString();
                TaxTaskGuideImportServiceHelper.openImportingPage((Map)returnData, getView(), taxTaskEntity, this.getClass().getName(),
                    "taxImportCallback", "itc_taxdata", stepCaseInfo, opName,this);
            } else {
                getView().invokeOperation("refresh");
            }
        }
        if ("taxImportCallback".equals(actionId)) {
            // 释放计算互斥资源
            MutexServiceHelper.release("itc_taxtask", String.valueOf(taxTaskEntity.getId()),
                "calculateguide");
            getView().invokeOperation("refresh");
        }
        // Resumes a declaration after the confirmation form that validateDeclare opened. Passing
        // isCloseCallBack as true skips the prepare and person-declare check, so that form is not
        // shown a second time.
        if ("prepareAndPersonDeclareConfirm".equals(actionId) && returnData instanceof Boolean) {
            SITPageCache pageCache = new SITPageCache(getView());
            Long taxUnitId = pageCache.get("taxUnitId", Long.class);
            validateDeclare(taxUnitId, taxTaskEntity, stepCaseInfo, TaxTaskGuideOpEnum.DECLARE, true);
        }
        if ("selectTaxUnit:DECLARE".equals(actionId) || "selectTaxUnit:ROLLBACK_IMPORT".equals(actionId)) {
            // The op name follows "selectTaxUnit:". For example,
            // "selectTaxUnit:DECLARE" yields "DECLARE". valueOf takes the enum constant name and
            // throws IllegalArgumentException for anything else.
            String opStr = actionId.substring("selectTaxUnit:".length());
            // Only the two ids matched above reach this point, so valueOf always receives DECLARE
            // or ROLLBACK_IMPORT.
            TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.valueOf(opStr);
            if (returnData == null) {
                return;
            }
            // A null result means the selection closed without a unit. The returned value is cast
            // to String before caching, so a non-String result would throw ClassCastException. The
            // confirmation id is "confirm:" plus the operation code, which sends an OK answer to
            // the matching branch of confirmCallBack.
            this.getPageCache().put("taxUnitId", (String)returnData);
            this.getView().showConfirm(opEnum.confirmMsgI18n(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("confirm:" + opEnum.getCode(), this));
        }
        // Unlike the tax unit branch, any name after "selectCalTask:" is accepted here. valueOf
        // throws for a name that is not an enum constant, and only ROLLBACK_FEEDBACK and
        // ROLLBACK_LOCK_BY_TASK do any work.
        if (actionId.startsWith("selectCalTask:")) {
            String opStr = actionId.substring("selectCalTask:".length());
            TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.valueOf(opStr);
            if (returnData == null) {
                // 未选择数据即关闭界面
                return;
            }
            switch (opEnum) {
                case ROLLBACK_FEEDBACK:
                    // 获取已选择的结果：caltask 和 option
                    @SuppressWarnings("unchecked")
                    Map<String, String> dataMap = (HashMap<String, String>)returnData;
                    // For rolling back a push to payroll, the form returns a map with "caltask",
                    // converted to Long, and "option", which is passed unchanged to the task.
                    Long rawCalTaskId = BaseDataConverter.convert(dataMap.get("caltask"), Long.class);
                    String option = dataMap.get("option");
                    // 文件id和个税记录IDs 的映射
                    Map<Long, Set<Long>> fileAndTaxDataIdMap = Maps.newHashMapWithExpectedSize(16);
                    //走第一道校验、筛选个税记录Ids。
                    BatchResult<Long> taxFileIdRes = TaxTaskGuideServiceHelper.basicValidateForRollbackFeedBackByTask(taxTaskEntity,
                        stepCaseInfo, rawCalTaskId, fileAndTaxDataIdMap);
                    if (!taxFileIdRes.isContinue()) {
                        // 如果校验失败，显示错误信息 If validation fails, error information is displayed
                        showErrorMsg(taxFileIdRes, opEnum);
                        GlobalParam.remove();
                        return;
                    }
                    //开启任务
                    TaxDataRollbackFeedbackTask task = new TaxDataRollbackFeedbackTask(this.getView(), taxTaskEntity,
                        stepCaseInfo, rawCalTaskId, option, fileAndTaxDataIdMap);
                    task.addData(500, taxFileIdRes.getSuccessResult());
                    LOGGER.info("by jdoe: TaxDataRollbackFeedbackTask begin");
                    // This run passes false as the second argument of execute, while the other
                    // task runs pass true, and its result is not checked.
                    MultiThreadTaskExecutor.execute(task, false, SITThreadPoolFactory.getTaxtaskPrepareThreadPool(),
                        SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
                    break;
                case ROLLBACK_LOCK_BY_TASK:
                    // 获取已选择的结果，caltask
                    rawCalTaskId = BaseDataConverter.convert(returnData, Long.class);
                    BatchResult<Long> taxDataRes = TaxTaskGuideServiceHelper.validateRollbackLockByTask(taxTaskEntity,
                        stepCaseInfo, rawCalTaskId);
                    if (!taxDataRes.isContinue()) {
                        // 如果校验失败，显示错误信息 If validation fails, error information is displayed
                        showErrorMsg(taxDataRes, opEnum);
                        GlobalParam.remove();
                        return;
                    }
                    //开启任务
                    TaskGuideRollbackLockTask taskGuideRollbackLockTask =
                        new TaskGuideRollbackLockTask(getView(), taxTaskEntity, stepCaseInfo, opEnum, rawCalTaskId);
                    taskGuideRollbackLockTask.addData(500,
                        taxDataRes.getSuccessResult());
                    BatchResult<TaxDataSrcGroup<Long, DynamicObject>> executeRollbackLock =
                        MultiThreadTaskExecutor.execute(taskGuideRollbackLockTask, true,
                            SITThreadPoolFactory.getTaxtaskPrepareThreadPool(),
                            SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
                    // Only failure is reported here, by notification; unlike the by-person
                    // rollback, nothing is written to the operation log.
                    if (!executeRollbackLock.isSuccess()) {
                        this.getView().showErrorNotification(executeRollbackLock.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the field path "taxcategory.group.id". The tabs come from tabPageFromGroup in
     * getTabPage, and importExcel reads the current tab value as the tax group id.
     */
    protected String tabFilterKey() {
        return "taxcategory.group.id";
    }

    @Override
    protected TabPageAp[] getTabPage(FormShowParameter parameter) {
        return tabPageFromGroup(parameter);
    }

    /**
     * 导入excel import
     */
    @SuppressWarnings("unchecked")
    private void importExcel() {
        // 当前任务详情界面
        BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(getView());
        TaxTaskEntity taxTaskEntity = taxTaskEntityRes.getData();

        // 当前Tab页信息
        TaxTaskGuideStepCaseInfo stepCaseInfo = TaxTaskGuideViewHelper.getStepCaseInfo(getView(), taxTaskEntity);

        BillList billList = getControl("billlistap");

        // 判断列表中是否有数据
        int dataCount = billList.queryBillDataCount();
        // Import is refused when the list query counts no rows. Otherwise the template selection
        // opens for the current tab's tax group, with "taxTemplateCallback" as the close action
        // that closedCallBack continues from.
        if (dataCount == 0) {
            // 如果没有满足条件的数据，则提示用户
            this.getView()
                .showTipNotification(ResManager.loadKDString("暂无满足条件的数据可以导入税局数据。",
                    "TaxTaskGuideStep2Plugin_0", "sit-itc-formplugin", new Object[] {}));
            return;
        }
        // 当前所得组获取模板 templet
        Long taxGroupId = stepCaseInfo.getTabValue();
        TaxTaskGuideImportServiceHelper.showSelectForm(this.getView(), taxGroupId, "3", this.getClass().getName(),
                "taxTemplateCallback", taxTaskEntity);
    }

    /**
     * 推送算薪的确认 Confirmation of pushing to payroll
     */
    private void showConfirmForFeedback() {
        // true.全选，false 非全选
        boolean selectAll = false;
        // 提示的消息
        String msg = "";
        // 个税记录列表 tax records list
        BillList billlist = getControl("billlistap");
        // If rows are selected, the confirmation covers only those rows. If none are selected, the
        // whole list is counted: an empty list stops with a tip, and any other count switches to
        // all-records mode. For example, 3 selected rows cache "false", while no selection over a
        // 40-row list caches "true".
        ListSelectedRowCollection selectedIds = billlist.getSelectedRows();
        int count = selectedIds.size();
        if (count != 0) {
            // 非全选的情况 Unselected case
            msg = ResManager.loadKDString("将会对选中个税记录进行推送算薪操作，是否继续？", "TaxTaskGuideStep2Plugin_3",
                "sit-itc-formplugin", new Object[] {});
        } else {
            count = billlist.queryBillDataCount();
            if (count == 0) {
                // 当前没有可操作的数据
                this.getView()
                    .showTipNotification(ResManager.loadKDString("当前没有可操作的数据", "TaxTaskGuideStep2Plugin_5",
                        "sit-itc-formplugin", new Object[] {}));
                return;
            } else {
                selectAll = true;
                msg = ResManager.loadKDString("将会对所有个税记录进行推送算薪操作，是否继续？", "TaxTaskGuideStep2Plugin_4",
                    "sit-itc-formplugin", new Object[] {});
            }
        }
        // 向当前缓存区写入信息
        this.getView().getPageCache().put("CACHE_SELECTALL", String.valueOf(selectAll));
        // The flag is cached before the confirmation appears because feedback reads it back only
        // after the user answers, in a separate callback.
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("confirm:feedback", this));
    }

    /**
     * 推送算薪 Push to payroll
     *
     * @param taxTaskEntity
     *            当前任务实体 The current task entity
     * @param stepCaseInfo
     *            当前Tab页信息 The current page TAB information
     * @param opEnum
     *            操作类型
     */
    private void feedback(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
        TaxTaskGuideOpEnum opEnum) {
        // A missing entry parses as false. In that case the selection is read again at
        // confirmation time, not taken from the moment of the prompt. In all-records mode
        // selectIds stays null, and the validation receives null in place of an id array.
        String selectAllValue = this.getPageCache().get("CACHE_SELECTALL");
        boolean selectAll = Boolean.parseBoolean(selectAllValue);
        // 个税记录的id集合 the collection of tax records
        Object[] selectIds = null;
        if (!selectAll) {
            // 单据列表元素 element of bill list
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            selectIds = selectedRows.getPrimaryKeyValues();
        }
        // 校验
        BatchResult<Long> taxDataRes = TaxTaskGuideServiceHelper.basicValidateForRollbackOpByPerson(taxTaskEntity, stepCaseInfo,
            selectIds, TaxTaskGuideOpEnum.FEEDBACK);
        // On a failed validation, the message is both logged and shown, then GlobalParam is
        // cleared before returning.
        if (!taxDataRes.isContinue()) {
            // 如果校验失败，显示错误信息 If validation fails, error information is displayed
            SITLogServiceHelper.addLog(this.getView(), opEnum.loadKDString(), taxDataRes.getMessage());
            showErrorMsg(taxDataRes, opEnum);
            GlobalParam.remove();
            return;
        }

        // 校验成功，记录日志 Verification is successful, the log is recorded
        // 操作成功 Operation is successful
        String successLog =
            MessageFormat.format(
                ResManager.loadKDString("{0}成功", "TaxTaskGuideStep2Plugin_7", "sit-itc-formplugin", new Object[] {}),
                opEnum.loadKDString());
        // Success is logged as soon as validation passes, before the feedback task runs, and the
        // result of execute is not checked afterwards.
        SITLogServiceHelper.addLog(this.getView(), opEnum.loadKDString(), successLog);

        TaxDataFeedbackTask taxDataFeedbackTask = new TaxDataFeedbackTask(this.getView(), taxTaskEntity, stepCaseInfo);
        taxDataFeedbackTask.addData(500,
            taxDataRes.getSuccessResult());
        MultiThreadTaskExecutor.execute(taxDataFeedbackTask, true, SITThreadPoolFactory.getTaxtaskPrepareThreadPool(),
            SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
    }

    /**
     * 导入税局数据回退 Import tax bureau data fallback
     *
     * @param taxTaskEntity
     *            任务实体 Mission entity
     * @param stepCaseInfo
     *            当前Tab页信息 Current tab page information
     */
    private void showConfirmForRollbackImport(TaxTaskEntity taxTaskEntity, TaxTaskGuideOpEnum opEnum,
        TaxTaskGuideStepCaseInfo stepCaseInfo) {
        // 个税记录列表 Tax Register List
        BillList billlist = getControl("billlistap");
        // Rollback import only checks that the list query returns rows, whatever is selected. It
        // then asks for the tax unit whose tax records are to be deleted.
        int count = billlist.queryBillDataCount();
        if (count == 0) {
            // 当前没有可操作的数据
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("当前没有可操作的数据", "TaxTaskGuideStep2Plugin_5", "sit-itc-formplugin", new Object[] {}));
            return;
        }
        String msg = ResManager.loadKDString("请选择要删除个税记录的纳税单位", "TaxTaskGuideStep2Plugin_2", "sit-itc-formplugin", new Object[] {});
        showConfirmMsgForTaxUnit(taxTaskEntity, opEnum, msg, stepCaseInfo);
    }


    /**
     * 标记申报 mark declaring
     *
     * @param taxTaskEntity
     *            当前任务实体 the current task entity
     * @param stepCaseInfo
     *            当前Tab页信息 the current page TAB information
     * @param opEnum
     *            操作类型
     */
    private void showConfirmForDeclare(TaxTaskEntity taxTaskEntity, TaxTaskGuideOpEnum opEnum,
        TaxTaskGuideStepCaseInfo stepCaseInfo) {
        // Looks up one tax data record in the LOCK state for this task and tab, and its presence
        // is the only gate before choosing a tax unit. If none is found, a LOCAL_CAL task gets the
        // message that tax bureau data has not been imported, and any other task type gets the
        // generic no-data tip.
        DynamicObject lockedTaxData = TaxTaskGuideServiceHelper.queryStep3OneTaxData(taxTaskEntity, stepCaseInfo,
            TaxTaskGuideOpEnum.LOCK.getCode(), null);
        if (null == lockedTaxData && TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskEntity.getTaxTaskType())) {
            this.getView().showTipNotification(ResManager.loadKDString("未导入税局数据不可标记申报。", "TaxDataForStep60List_1",
                "sit-itc-formplugin", new Object[] {}));
            return;
        }
        if (null == lockedTaxData) {
            // 当前没有可操作的数据
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("当前没有可操作的数据", "TaxTaskGuideStep2Plugin_5", "sit-itc-formplugin", new Object[] {}));
            return;
        }
        String msg = ResManager.loadKDString("请选择要标记申报的纳税单位", "TaxTaskGuideStep2Plugin_1", "sit-itc-formplugin", new Object[]{});
        this.showConfirmMsgForTaxUnit(taxTaskEntity, opEnum, msg, stepCaseInfo);
    }

    /**
     * 是否打开导入界面 Whether to open the import interface
     *
     * @param confirmResult
     *            对话框的结果 Results of a dialog box
     */
    @SuppressWarnings("unchecked")
    private void showImportPage(MessageBoxResult confirmResult) {
        // Opens the import page only for Yes; an OK answer that reaches here does nothing. The URL
        // and tax unit come from the page cache entries "importUrl" and "importTaxUnit", with the
        // unit converted to Long.
        if (MessageBoxResult.Yes == confirmResult) {
            // 当前任务详情界面
            BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(getView());
            TaxTaskEntity taxTaskEntity = taxTaskEntityRes.getData();
            // 当前Tab页信息
            TaxTaskGuideStepCaseInfo stepCaseInfo = TaxTaskGuideViewHelper.getStepCaseInfo(getView(), taxTaskEntity);
            IPageCache pageCache = this.getView().getPageCache();
            String url = pageCache.get("importUrl");
            //纳税单位
            Object taxUnitId = pageCache.get("importTaxUnit");
            // 当前所得组获取模板
            TaxTaskGuideImportServiceHelper
                .openImportingPage(url, this.getView(), taxTaskEntity, this.getClass().getName(),
                    "taxImportCallback", "itc_taxdata", stepCaseInfo, TaxTaskGuideOpEnum
                        .of("importtaxresult").loadKDString(), BaseDataConverter.convert(taxUnitId, Long.class));
        }
    }

    /**
     * 校验标记申报 Validate tag declaration
     *
     * @param taxUnitId
     *            纳税单位id Tax unit id
     * @param taxTaskEntity
     *            任务实体 Mission entity
     * @param stepCaseInfo
     *            当前Tab页信息 Current tab page information
     * @param opEnum
     *            操作类型
     */
    private void validateDeclare(Long taxUnitId, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
        TaxTaskGuideOpEnum opEnum, boolean isCloseCallBack) {
        // 校验标记申报操作
        BatchResult<?> result = TaxTaskGuideServiceHelper.validateDeclare(taxTaskEntity, stepCaseInfo, taxUnitId);
        //是否校验不通过
        if (!result.isSuccess() && ResultStatusEnum.ERROR.getCode() == result.getStatus()) {
            // Declaration stops only when the result is unsuccessful and its status equals the
            // ERROR code. An unsuccessful result with any other status still goes on to the checks
            // and the declare task.
            showErrorMsg(result, opEnum);
            return;
        }

        if (!isCloseCallBack) {
            //确认框关闭回调时不再走到这里
            //校验参数：任务，步骤，纳税单位
            List<String> list = TaxTaskGuideServiceHelper.validatePrepareAndPersonDeclareForDeclare(taxTaskEntity, stepCaseInfo, taxUnitId);
            // A non-empty list opens a confirmation form and returns. Declaration resumes only in
            // closedCallBack under "prepareAndPersonDeclareConfirm", which calls back here with
            // isCloseCallBack set to true.
            if (!CollectionUtils.isEmpty(list) && list.size() > 0) {
                // 是否继续标记申报
                String title =
                    ResManager.loadKDString("检测到部分人员未报送，将导致业务不完整，确认继续标记申报吗？",
                        "TaxDataForStep60List_3", "sit-itc-formplugin", new Object[] {});

                // For a LOCAL_CAL task the title also warns that tax calculation data may not be
                // prepared. The messages from the list are shown in the confirmation form.
                if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskEntity.getTaxTaskType())) {
                    title =
                        ResManager.loadKDString("检测到部分人员未报送或算税数据未准备完成，将导致业务不完整，确认继续标记申报吗？",
                            "TaxDataForStep60List_2", "sit-itc-formplugin", new Object[] {});
                }
                FormShowParameter operationResultParameter =
                    SITShowFormServiceHelper.getOperationConfirmParameter(
                        new CloseCallBack(this, "prepareAndPersonDeclareConfirm"),
                        opEnum.getSitI18nParam().getDescription(), title, list, true);
                this.getView().showForm(operationResultParameter);
                return;
            }
        }
        TaskGuideDeclareTask taskGuideDeclareTask =
            new TaskGuideDeclareTask(getView(), taxTaskEntity, stepCaseInfo, opEnum, taxUnitId);
        // addData receives the success result's size as its first argument, so the whole set is
        // handed over in one call. A failure is logged and shown; unlike rollback import, success
        // writes no log entry here.
        taskGuideDeclareTask.addData(result.getSuccessResult().size(), result.getSuccessResult());
        BatchResult<TaxDataSrcGroup<Long, DynamicObject>> executeDeclare =
            MultiThreadTaskExecutor.execute(taskGuideDeclareTask, true,
                SITThreadPoolFactory.getTaxtaskPrepareThreadPool(), SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
        if (!executeDeclare.isSuccess()) {
            SITLogServiceHelper.addLog(this.getView(), opEnum.loadKDString(), executeDeclare.getMessage());
            this.getView().showErrorNotification(executeDeclare.getMessage());
        }
    }
}
