/*
 * Runs the tax-data list page for this step of a tax task guide, covering referring source data,
 * rolling back references or locks by person or by calculation task, exporting declaration reports
 * and opening the calculation report list. beforeDoOperation catches the operation keys in
 * OP_SUPPORTED, cancels most of them and validates through the service helpers. It then shows an
 * error, opens a selection form or asks for confirmation. The real work runs later: in
 * closedCallBack once a selection or edit form closes, and in confirmCallBack once a confirm box
 * is answered. Batched work goes through MultiThreadTaskExecutor on the two task thread pools, and
 * the page cache carries ids, export results and the template choice between these steps.
 */
package kd.sit.itc.formplugin.web.taskguide;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.business.taxfile.imports.TaxExportHelper;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskDataExportViewHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.business.taxtaskguide.task.TaskGuideRawDataReferRollbackTask;
import kd.sit.itc.business.taxtaskguide.task.TaskGuideRawDataReferTask;
import kd.sit.itc.business.taxtaskguide.task.TaskGuideRollbackLockTask;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.DataHolder;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

import org.apache.commons.lang.StringUtils;

/**
 * Supplies the step's own operation handling and the tab settings used by the shared steps list
 * parent, which also provides stepCaseInfo, showErrorMsg, the confirm dialogs and
 * recoverRefDataFromCache.
 */
public class TaxDataForStep40List extends TaxDataForStepsList {
    private static final Log LOGGER = LogFactory.getLog(TaxDataForStep40List.class);
    /**
     * Operation keys this plugin reacts to. Any other key, including one for which
     * TaxTaskGuideOpEnum.of finds no constant, is ignored by beforeDoOperation and
     * afterDoOperation, so the platform's normal handling runs.
     */
    private static final EnumSet<TaxTaskGuideOpEnum> OP_SUPPORTED = EnumSet.of(
            TaxTaskGuideOpEnum.REFER_ALL_SRC_DATA,
            TaxTaskGuideOpEnum.REFER_SPECIAL_SRC_DATA,
            TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_PERSON,
            TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_TASK,
            TaxTaskGuideOpEnum.EXPORT_REPORT,
            TaxTaskGuideOpEnum.ROLLBACK_EXPORT_REPORT,
            TaxTaskGuideOpEnum.LOCK,
            TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_PERSON,
            TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_TASK,
            TaxTaskGuideOpEnum.VIEW_CAL_REPORT,
            TaxTaskGuideOpEnum.AFTER_PROCESS_CLOSE
    );

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // An operation already cancelled by an earlier handler is left alone.
        if (args.isCancel()) {
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(operate.getOperateKey());
        if (!OP_SUPPORTED.contains(opEnum)) {
            return;
        }
        // Clears GlobalParam before the task is read. The finish callback removes a key built from
        // the task id, which shows the task entity can be held there, so clearing first keeps a
        // stale copy from being used.
        GlobalParam.remove();
        BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(this.getView());
        TaxTaskEntity taxTaskEntity = taxTaskEntityRes.getData();
        TaxTaskGuideStepCaseInfo stepCaseInfo = stepCaseInfo(taxTaskEntity);

        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Primary keys of the rows ticked in the list. The by-person validations work on these
        // ids; with nothing ticked the array is empty and the helper decides the outcome.
        Object[] taxDataIds = selectedRows.getPrimaryKeyValues();
        switch (opEnum) {
            case REFER_ALL_SRC_DATA: {
                // The standard operation is cancelled, so nothing runs now. Referring happens only
                // after the user accepts the confirmation, in confirmCallBack.
                args.setCancel(true);
                // An empty id array is passed here, in contrast to the special refer path, which
                // passes the rows the user picked.
                BatchResult<Long> resultRefAll = TaxTaskGuideServiceHelper.validateReferSrcDataBasic(taxTaskEntity, stepCaseInfo, new Object[0]);
                if (!resultRefAll.isContinue()) {
                    showErrorMsg(resultRefAll, opEnum);
                    GlobalParam.remove();
                    return;
                }
                // Collects tax categories found in the source data but missing from the task. When
                // any exist the user is sent to add them first, and the callback id carries this
                // operation's name so the refer can be invoked again afterwards.
                Set<Long> categoryList = TaxTaskGuideServiceHelper.validateCategoryComplete(taxTaskEntity, new ArrayList<>(10));
                if (!CollectionUtils.isEmpty(categoryList)) {
                    showConfirmCategory(taxTaskEntity, categoryList, opEnum);
                    GlobalParam.remove();
                    return;
                }

                // On OK or Yes, confirmCallBack restores the prepared data through
                // recoverRefDataFromCache and starts the refer tasks.
                showConfirmMsgV1(resultRefAll, opEnum, taxTaskEntity, stepCaseInfo);
            }
            return;
            case REFER_SPECIAL_SRC_DATA:
                args.setCancel(true);
                // The user picks the source rows in a separate form; closedCallBack handles the
                // rows under the action id selectSrcData.
                this.showFormOfDataSrcSelect(taxTaskEntity, stepCaseInfo);
                return;
            case ROLLBACK_REFER_SRC_DATA_BY_PERSON: {
                args.setCancel(true);
                // Validates the ticked rows for rolling back their references; only a result that
                // allows continuing reaches the confirmation.
                BatchResult<Long> validateRollbackReferPersonResult = TaxTaskGuideServiceHelper.validateRollbackReferSrcDataByPerson(taxTaskEntity, stepCaseInfo, taxDataIds);
                if (!validateRollbackReferPersonResult.isContinue()) {
                    showErrorMsg(validateRollbackReferPersonResult, opEnum);
                    GlobalParam.remove();
                    return;
                }
                showConfirmMsgV1(validateRollbackReferPersonResult, opEnum, taxTaskEntity, stepCaseInfo);
                return;
            }
            case ROLLBACK_REFER_SRC_DATA_BY_TASK:
                args.setCancel(true);
                // The chosen calculation task comes back to closedCallBack under an action id of
                // selectCalTask: followed by this constant's name.
                this.showFormOfCalTaskSelect(taxTaskEntity, stepCaseInfo, TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_TASK);
                return;
            case ROLLBACK_LOCK_BY_PERSON:
                args.setCancel(true);
                // Same pattern as the person-based reference rollback, but undoes locks on the
                // ticked rows.
                BatchResult<Long> validateRollbackLockByPersonResult = TaxTaskGuideServiceHelper.validateRollbackLockByPerson(taxTaskEntity, stepCaseInfo, taxDataIds);
                if (!validateRollbackLockByPersonResult.isContinue()) {
                    showErrorMsg(validateRollbackLockByPersonResult, opEnum);
                    GlobalParam.remove();
                    return;
                }
                showConfirmMsgV1(validateRollbackLockByPersonResult, opEnum, taxTaskEntity, stepCaseInfo);
                return;
            case ROLLBACK_LOCK_BY_TASK:
                args.setCancel(true);
                this.showFormOfCalTaskSelect(taxTaskEntity, stepCaseInfo, TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_TASK);
                return;
            case EXPORT_REPORT: {
                // Starts TRUE; validateExport may set it to false, and in that case the operation
                // is just cancelled without any message from this method.
                DataHolder<Boolean> dealReport = new DataHolder<>(Boolean.TRUE);
                BatchResult<DynamicObject> result = TaxTaskDataExportViewHelper.validateExport(this.getView(), taxTaskEntity, stepCaseInfo,selectedRows,
                        dealReport, this);
                Boolean dealReportVal = dealReport.get();
                if(dealReportVal != null && !dealReportVal){
                    args.setCancel(true);
                    return;
                }
                // From here on the operation is always cancelled. A null result means the helper
                // has nothing further for this method to show.
                args.setCancel(true);
                if(result == null){
                    return;
                }
                if (!result.isContinue()) {
                    showErrorMsg(result, opEnum);
                    GlobalParam.remove();
                    return;
                }
                // Uses showConfirmMsg rather than showConfirmMsgV1; the answer reaches the
                // EXPORT_REPORT case of confirmCallBack, which passes the box's custom value to
                // the export helper.
                showConfirmMsg(result, opEnum, taxTaskEntity, stepCaseInfo);
            }
            return;
            case VIEW_CAL_REPORT:
                // Not cancelled, so the standard operation still goes ahead after the report list
                // is opened.
                this.showCalReport(taxTaskEntity);
                return;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The parent's handling runs first, for every operation key, before this class filters on
        // OP_SUPPORTED.
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(operate.getOperateKey());
        if (!OP_SUPPORTED.contains(opEnum)) {
            return;
        }
        // The finally block clears GlobalParam on every exit from the switch, including the early
        // returns and the break.
        try {
            BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(this.getView());
            TaxTaskEntity taxTaskEntity = taxTaskEntityRes.getData();
            TaxTaskGuideStepCaseInfo stepCaseInfo = stepCaseInfo(taxTaskEntity);
            switch (opEnum) {
                case EXPORT_REPORT: {
                    // Same flag rule as in beforeDoOperation: false from the helper means no
                    // result message is shown here.
                    DataHolder<Boolean> dealEx = new DataHolder<>(Boolean.TRUE);
                    BatchResult<DynamicObject> result
                            = TaxTaskDataExportViewHelper.openExportReportProgressBar(this.getView(), taxTaskEntity, dealEx,stepCaseInfo, this);

                    Boolean dealExVal = dealEx.get();
                    if(dealExVal != null && !dealExVal){
                        return;
                    }
                    showResultMsgAfterOp(result, opEnum);
                }
                return;
                case AFTER_PROCESS_CLOSE:
                    // The opkey, export_result and url entries are read from the page cache; opkey
                    // is removed straight away so a later close of a progress form does not repeat
                    // the download and message.
                    String opkey = getPageCache().get("opkey");
                    if ("reportexport".equals(opkey)) {
                        getPageCache().remove("opkey");
                        String resultStr = getPageCache().get("export_result");
                        // Without a stored result, only a log line is written and the break leaves
                        // the switch without refreshing the list.
                        if (StringUtils.isEmpty(resultStr)) {
                            LOGGER.info("error: taxreport export result is null");
                            break;
                        }
                        String url = getPageCache().get("url");
                        // The download is skipped when no url was cached, but the result message
                        // is still shown.
                        if (!StringUtils.isEmpty(url)) {
                            LOGGER.info("taxreport url is {}", url);
                            this.getView().download(url);
                        }
                        // The export result was cached as a Base64 string of a serialized
                        // BatchResult and is cast back without a type check.
                        BatchResult<Map<String, Object>> finalResult = (BatchResult) SerializationUtils.deSerializeFromBase64(resultStr);
                        String option = ResManager.loadKDString("导出申报表并锁定", "TaxDataForStep40List_2", "sit-itc-formplugin", new Object[0]);
                        TaxTaskDataExportViewHelper.showResultMsgAfterOp(finalResult, option, getView());
                        // Refreshes the list so that state changed by the export and lock shows at
                        // once.
                        getView().invokeOperation("refresh");
                    }
                    return;
                default:
            }
        } finally {
            GlobalParam.remove();
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Each callback starts from a cleared GlobalParam and a task loaded again; when the task
        // cannot be loaded, its message is shown and no branch runs.
        GlobalParam.remove();
        BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(this.getView());
        if (!taxTaskEntityRes.isSuccess()) {
            this.getView().showErrorNotification(taxTaskEntityRes.getMessage());
            return;
        }
        TaxTaskEntity taxTaskEntity = taxTaskEntityRes.getData();
        TaxTaskGuideStepCaseInfo stepCaseInfo = stepCaseInfo(taxTaskEntity);
        if ("selectSrcData".equals(actionId)) {
            TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.REFER_SPECIAL_SRC_DATA;
            // When the selection form closes without a row collection, for example with a null
            // return, no refer is started.
            if (!(returnData instanceof ListSelectedRowCollection)) {
                return;
            }
            // The picked source data ids go through the same checks as any special refer,
            // including the missing-category check.
            Object[] ids = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
            refSrcData(taxTaskEntity, stepCaseInfo, opEnum, ids);
            return;
        } else if ("confirmTaxExportTemplate".equals(actionId)) {
            // A null template id means the template form was closed without a choice, and nothing
            // happens.
            Object templateId = closedCallBackEvent.getReturnData();
            if (null != templateId) {
                // Only templates that pass checkTaxTemplateExportField are kept; otherwise the
                // user is asked to choose again.
                if (TaxExportHelper.checkTaxTemplateExportField((Long) templateId)) {
                    //导出单据之前使用到的模板id
                    IPageCache pageCache = this.getView().getPageCache();
                    // The chosen template id is kept in the page cache as JSON so the export that
                    // follows can read it.
                    pageCache.put("templateId", SerializationUtils.toJsonString(templateId));
                    // Tax import tasks first check that all data has been referred and checked;
                    // every other task type goes straight to the export progress bar, with the
                    // flag starting at FALSE here.
                    if(TaxTaskTypeEnum.TAX_IMPORT.getCode().equals(taxTaskEntity.getTaxTaskType())){
                        TaxTaskDataExportViewHelper.validateAllReferedAndChecked(this.getView(), taxTaskEntity, stepCaseInfo, this);
                    }else {
                        DataHolder<Boolean> dealEx = new DataHolder<>(Boolean.FALSE);
                        TaxTaskDataExportViewHelper.openExportReportProgressBar(this.getView(), taxTaskEntity, dealEx,stepCaseInfo, this);
                    }
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("已选择的模板无导出字段，请重新选择。","TaxTaskGuideStep1Plugin_9", "sit-itc-formplugin", new Object[0]));
                }
            }
            return;
        } else if ("selectCalTask:ROLLBACK_REFER_SRC_DATA_BY_TASK".equals(actionId)) {
            // Takes the text after the prefix as the enum name, e.g.
            // selectCalTask:ROLLBACK_REFER_SRC_DATA_BY_TASK gives ROLLBACK_REFER_SRC_DATA_BY_TASK.
            // valueOf throws if the name does not match a constant exactly.
            String opStr = actionId.substring("selectCalTask:".length());
            TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.valueOf(opStr);
            // A null return means no calculation task was chosen, so nothing is rolled back.
            if (returnData == null) {
                return;
            }
            // Converts the returned value to the id of the calculation task whose references are
            // undone; validation turns it into the list of ids to process.
            Long rawCalTaskId = BaseDataConverter.convert(returnData, Long.class);
            BatchResult<Long> taxFileIdRes = TaxTaskGuideServiceHelper.validateRollbackReferSrcDataByTask(taxTaskEntity, stepCaseInfo, rawCalTaskId);
            if (!taxFileIdRes.isContinue()) {
                showErrorMsg(taxFileIdRes, opEnum);
                GlobalParam.remove();
                return;
            }
            TaskGuideRawDataReferRollbackTask taskGuideRawDataReferRollbackTask = new TaskGuideRawDataReferRollbackTask(this.getView(), taxTaskEntity, stepCaseInfo, opEnum, rawCalTaskId);
            // Only the ids that passed validation are handed to the rollback task; failures are
            // not retried.
            taskGuideRawDataReferRollbackTask.addData(500, taxFileIdRes.getSuccessResult());
            BatchResult<TaxCalUnit> executeRollback = MultiThreadTaskExecutor.execute(taskGuideRawDataReferRollbackTask,
                    true, SITThreadPoolFactory.getTaxtaskPrepareThreadPool(), SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
            if (!executeRollback.isSuccess()) {
                this.getView().showErrorNotification(executeRollback.getMessage());
            }
        } else if ("selectCalTask:ROLLBACK_LOCK_BY_TASK".equals(actionId) && returnData != null) {
            TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.ROLLBACK_LOCK_BY_TASK;
            Long rawCalTaskId = BaseDataConverter.convert(returnData, Long.class);
            BatchResult<Long> taxDataRes = TaxTaskGuideServiceHelper.validateRollbackLockByTask(taxTaskEntity, stepCaseInfo, rawCalTaskId);
            if (!taxDataRes.isContinue()) {
                showErrorMsg(taxDataRes, opEnum);
                GlobalParam.remove();
                return;
            }
            TaskGuideRollbackLockTask rollbackLockTask = new TaskGuideRollbackLockTask(this.getView(), taxTaskEntity, stepCaseInfo, opEnum, rawCalTaskId);
            // Adds the tax data ids that passed the lock-rollback validation, with the same 500
            // value as every other task set up here.
            rollbackLockTask.addData(500, taxDataRes.getSuccessResult());
            BatchResult<TaxDataSrcGroup<Long, DynamicObject>> executeRollbackLock = MultiThreadTaskExecutor.execute(rollbackLockTask,
                    true, SITThreadPoolFactory.getTaxtaskPrepareThreadPool(), SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
            if (!executeRollbackLock.isSuccess()) {
                this.getView().showErrorNotification(executeRollbackLock.getMessage());
            }
        } else if (returnData != null && actionId.startsWith("addCategoryForTaxTask:")) {
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setFormId("itc_taxtask");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setStatus(OperationStatus.EDIT);
            JSONObject param = JSONObject.parseObject(BaseDataConverter.toString(returnData));
            // taxTaskId is taken out of the map to become the primary key of the edit form; the
            // remaining entries, such as addTaxCategoryIds, go to it as custom parameters.
            Object taxTaskId = param.remove("taxTaskId");
            parameter.setPkId(taxTaskId);
            parameter.setCustomParams(param);
            // Prefixing finish_ to the same action id keeps the operation name, so the later
            // branch knows which refer to resume.
            CloseCallBack cb = new CloseCallBack(this.getClass().getName(), "finish_" + actionId);
            parameter.setCloseCallBack(cb);
            // The guide's calculateguide mutex on the task is released before the edit form opens,
            // and it is taken again in the finish_ branch whether or not the edit was finished.
            MutexServiceHelper.release("itc_taxtask", String.valueOf(taxTaskId), "calculateguide");
            this.getView().showForm(parameter);
        } else if (actionId.startsWith("finish_addCategoryForTaxTask:")) {
            Long taxTaskId = taxTaskEntity.getId();
            MutexServiceHelper.release("itc_taxtask", String.valueOf(taxTaskId), "modify");
            String key = "taxTaskEntity" + taxTaskId;
            GlobalParam.remove(key);
            taxTaskEntity = TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskId).getData();
            // Only a return of finish rebuilds the tab control, since the categories now differ,
            // then reselects the default tab and resumes the operation. Any other return just
            // takes the calculateguide mutex back.
            if ("finish".equals(returnData)) {
                FormShowParameter parameter = this.getView().getFormShowParameter();
                TabAp tabAp = createTab(parameter);
                this.getView().updateControlMetadata(tabAp.getKey(), tabAp.createControl());
                Tab tab = this.getView().getControl("tabap");
                tab.selectTab(parameter.getCustomParam("defTab"));
                MutexServiceHelper.require("itc_taxtask", String.valueOf(taxTaskId), "calculateguide");
                String opStr = actionId.substring("finish_addCategoryForTaxTask:".length());
                TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.valueOf(opStr);
                if (opEnum == TaxTaskGuideOpEnum.REFER_SPECIAL_SRC_DATA) {
                    // The ids come from the page cache entry that refSrcData wrote before showing
                    // the category confirmation; a missing entry gives null ids.
                    List<?> ids = SerializationUtils.fromJsonStringToList(getPageCache().get("REF_SRC_DATA_TAX_IDS"), Long.class);
                    refSrcData(taxTaskEntity, stepCaseInfo, opEnum, ids == null ? null : ids.toArray(new Object[0]));
                } else {
                    // Invokes the refer-all operation again, so it passes through
                    // beforeDoOperation and all of its checks a second time.
                    this.getView().invokeOperation(TaxTaskGuideOpEnum.REFER_ALL_SRC_DATA.getCode());
                }
            } else {
                MutexServiceHelper.require("itc_taxtask", String.valueOf(taxTaskId), "calculateguide");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        GlobalParam.remove();
        MessageBoxResult confirmResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        // The callback id is split on colons, e.g. confirm:somekey gives items of confirm and
        // somekey. Only this confirm form is handled, and only when the answer is OK or Yes.
        String[] items = actionId.split(":");
        if ("confirm".equals(items[0])) {
            if (MessageBoxResult.OK != confirmResult && MessageBoxResult.Yes != confirmResult) {
                return;
            } else if (items.length < 2) {
                return;
            }
            // of returns null for an unknown key, and then nothing is done.
            TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(items[1]);
            if (opEnum == null) {
                return;
            }
            // Data saved when the confirmation was shown; when it cannot be recovered, the
            // operation silently stops.
            TaxTaskGuideCacheData taxTaskGuideCacheData = recoverRefDataFromCache(opEnum);
            if (taxTaskGuideCacheData == null) {
                return;
            }
            // The task is loaded again from the database because it may have changed while the box
            // was open.
            BaseResult<TaxTaskEntity> taskRes = TaxTaskServiceHelper.reInitFromBd(taxTaskGuideCacheData.getTaxTaskEntity());
            taxTaskGuideCacheData.setTaxTaskEntity(taskRes.getData());
            BatchResult<DynamicObject> result = null;
            switch (opEnum) {
                case REFER_ALL_SRC_DATA:
                // Both refer modes share one path; the cached source data ids decide which rows
                // are referred.
                case REFER_SPECIAL_SRC_DATA:
                    TaskGuideRawDataReferTask taskGuideRawDataReferTask = new TaskGuideRawDataReferTask(this.getView(), taxTaskGuideCacheData.getTaxTaskEntity(), taxTaskGuideCacheData.getStepCaseInfo(), opEnum);
                    taskGuideRawDataReferTask.addData(500, taxTaskGuideCacheData.getSrcDataIds());
                    BatchResult<TaxCalUnit> referResult = MultiThreadTaskExecutor.execute(taskGuideRawDataReferTask,
                            true, SITThreadPoolFactory.getTaxtaskPrepareThreadPool(), SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
                    if (!referResult.isSuccess()) {
                        this.getView().showErrorNotification(referResult.getMessage());
                        SITLogServiceHelper.addLog(this.getView(),
                                opEnum.loadKDString(), referResult.getMessage());
                    }
                    return;
                case ROLLBACK_REFER_SRC_DATA_BY_PERSON:
                    // 0L is passed as the calculation task id because a person-based rollback
                    // works on cached tax data ids, not on one calculation task.
                    TaskGuideRawDataReferRollbackTask taskGuideRawDataReferRollbackTask = new TaskGuideRawDataReferRollbackTask(this.getView(), taxTaskGuideCacheData.getTaxTaskEntity(), taxTaskGuideCacheData.getStepCaseInfo(),
                            opEnum, 0L);
                    taskGuideRawDataReferRollbackTask.addData(500, taxTaskGuideCacheData.getTaxDataIds());
                    BatchResult<TaxCalUnit> executeRollback = MultiThreadTaskExecutor.execute(taskGuideRawDataReferRollbackTask,
                            true, SITThreadPoolFactory.getTaxtaskPrepareThreadPool(), SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
                    if (!executeRollback.isSuccess()) {
                        SITLogServiceHelper.addLog(this.getView(),
                                opEnum.loadKDString(), executeRollback.getMessage());
                        this.getView().showErrorNotification(executeRollback.getMessage());
                    }
                    return;
                case ROLLBACK_LOCK_BY_PERSON:
                    // Same as the person-based reference rollback, with the lock rollback task and
                    // 0L as the calculation task id.
                    TaskGuideRollbackLockTask taskGuideRollbackLockTask = new TaskGuideRollbackLockTask(this.getView(), taxTaskGuideCacheData.getTaxTaskEntity(), taxTaskGuideCacheData.getStepCaseInfo(),
                            opEnum, 0L);
                    taskGuideRollbackLockTask.addData(500, taxTaskGuideCacheData.getTaxDataIds());
                    BatchResult<TaxDataSrcGroup<Long, DynamicObject>> executeRollbackLock = MultiThreadTaskExecutor.execute(taskGuideRollbackLockTask,
                            true, SITThreadPoolFactory.getTaxtaskPrepareThreadPool(), SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
                    if (!executeRollbackLock.isSuccess()) {
                        SITLogServiceHelper.addLog(this.getView(),
                                opEnum.loadKDString(), executeRollbackLock.getMessage());
                        this.getView().showErrorNotification(executeRollbackLock.getMessage());
                    }
                    return;
                // This case has no return and falls into default, so its result reaches the
                // message below; the other cases return once their task is done.
                case EXPORT_REPORT: {
                    String customValue = messageBoxClosedEvent.getCustomVaule();
                    result = TaxTaskDataExportViewHelper.confirmCallBackMethods(this.getView(), taxTaskGuideCacheData.getTaxTaskEntity(), taxTaskGuideCacheData.getStepCaseInfo(),
                            customValue, this);
                }
                default:
            }
            if (result != null) {
                showResultMsgAfterOp(result, opEnum);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The task arrives as a JSON custom parameter of the form; a missing parameter would leave
        // taxTask null.
        TaxTaskEntity taxTask = SerializationUtils.fromJsonString(parameter.getCustomParam("taxTaskEntity"),
                TaxTaskEntity.class);
        // Tax import tasks show the refer-all and rollback-refer buttons and hide special refer
        // and the calculation report; every other task type gets the opposite set.
        if(TaxTaskTypeEnum.TAX_IMPORT.getCode().equals(taxTask.getTaxTaskType())){
            this.getView().setVisible(Boolean.TRUE,new String[]{"btn_referallsalarydata","btn_rollbackrefersalary"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"btn_referspecialsalaryda1","btn_viewcalreport"});
        }else {
            this.getView().setVisible(Boolean.FALSE,new String[]{"btn_referallsalarydata","btn_rollbackrefersalary"});
            this.getView().setVisible(Boolean.TRUE,new String[]{"btn_referspecialsalaryda1","btn_viewcalreport"});
        }
    }

    /**
     * Property path on the list rows that the tab filter uses, here the id of the row's tax
     * category.
     */
    protected String tabFilterKey() {
        return "taxcategory.id";
    }

    @Override
    protected String propNameOfTaxValue() {
        // Name of the property holding the tax value on this step's rows.
        return "calvalue";
    }

    @Override
    protected boolean tabByGroup() {
        // Returns false for the parent's group-tab switch.
        return false;
    }

    /**
     * Opens the calculation report list in a new main tab, filtered to rows whose taxtask.id
     * equals this task's id, and gives it this form's custom parameters.
     */
    private void showCalReport(TaxTaskEntity taxTaskEntity) {
        IFormView view = this.getView();
        Long taxTaskId = taxTaskEntity.getId();
        ListShowParameter listShowParameter = new ListShowParameter();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setBillFormId("itc_taxcalreport");
        listShowParameter.setCustomParam("type", "list");
        listShowParameter.setCustomParams(customParams);
        listShowParameter.getListFilterParameter().setFilter(new QFilter("taxtask.id", "=", taxTaskId));
        view.showForm(listShowParameter);
    }

    /**
     * Validates the picked ids and checks for missing categories, then refers them straight away
     * with no confirmation, unlike the refer-all path.
     */
    private void refSrcData(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum, Object[] ids) {
        BatchResult<Long> result = TaxTaskGuideServiceHelper.validateReferSrcDataBasic(taxTaskEntity, stepCaseInfo, ids);
        if (!result.isSuccess()) {
            showErrorMsg(result, opEnum);
            return;
        }
        ArrayList<QFilter> qFilters = new ArrayList<>(10);
        // The category check is limited to the picked ids, whereas refer-all checks with an empty
        // filter list.
        qFilters.add(new QFilter("id", "in", ids));
        Set<Long> categoryList = TaxTaskGuideServiceHelper.validateCategoryComplete(taxTaskEntity, qFilters);
        if (!CollectionUtils.isEmpty(categoryList)) {
            // The ids are cached so the finish_addCategoryForTaxTask branch can resume this refer
            // after the categories are added.
            getView().getPageCache().put("REF_SRC_DATA_TAX_IDS", SerializationUtils.toJsonString(ids));
            showConfirmCategory(taxTaskEntity, categoryList, opEnum);
            GlobalParam.remove();
            return;
        }

        TaskGuideRawDataReferTask taskGuideRawDataReferTask = new TaskGuideRawDataReferTask(this.getView(), taxTaskEntity, stepCaseInfo, opEnum);
        // Only ids the validation accepted are referred, not the raw selection.
        taskGuideRawDataReferTask.addData(500, result.getSuccessResult());
        BatchResult<TaxCalUnit> referResult = MultiThreadTaskExecutor.execute(
                taskGuideRawDataReferTask, true, SITThreadPoolFactory.getTaxtaskPrepareThreadPool(), SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
        if (!referResult.isSuccess()) {
            this.getView().showErrorNotification(referResult.getMessage());
        }
    }

    private void showConfirmCategory(TaxTaskEntity taxTaskEntity, Collection<Long> categoryList, TaxTaskGuideOpEnum opEnum) {
        // The callback id ends with the operation's enum name, which closedCallBack later reads
        // back with valueOf.
        CloseCallBack cb = new CloseCallBack(this.getClass().getName(), "addCategoryForTaxTask:" + opEnum.name());
        String msg = ResManager.loadKDString("待导入的个税源数据还有当前个税任务中未选择的个税种类，请在个税任务中添加个税种类。", "TaxDataForStep40List_1", "sit-itc-formplugin", new Object[0]);
        FormShowParameter operationConfirmParameter = SITShowFormServiceHelper.getConfirmParameter(cb, msg, null);
        Map<String, Object> param = new HashMap<>(2);
        param.put("taxTaskId", taxTaskEntity.getId());
        // Task id and category ids are sent as JSON in callbackContent, so the closed callback
        // gets them back as a string to parse.
        param.put("addTaxCategoryIds", categoryList.toArray(new Long[0]));
        operationConfirmParameter.setCustomParam("callbackContent", JSONObject.toJSONString(param));
        // Custom buttons with Cancel hidden leave the user only the localized "go and add" button.
        operationConfirmParameter.setCustomParam("btnCustom", Boolean.TRUE);
        operationConfirmParameter.setCustomParam("btnCancelShow", Boolean.FALSE);
        Map<String, Object> btnOkMeta = new HashMap<>(2);
        btnOkMeta.put("text", ResManager.getLocaleString("前往添加", "TaxDataForStep40List_0", "sit-itc-formplugin"));
        operationConfirmParameter.setCustomParam("btnOkMeta", btnOkMeta);
        // GlobalParam is cleared before the confirm form opens, as on the other early exits.
        GlobalParam.remove();
        getView().showForm(operationConfirmParameter);
    }

}
