/*
 * Drives the last step of the tax task guide, where a user ends a tax task or rolls back its end,
 * its confirmation or its declaration. beforeDoOperation catches the supported operations, cancels
 * the platform's own handling and opens a dialog instead: a countdown form, a confirm box or a tax
 * unit picker. The user's answer comes back through confirmCallBack, for confirm boxes whose
 * callback id has the form "confirm:<op code>", or through closedCallBack, for forms, and only
 * then do the service helpers change data. The page cache carries "IS_SELECT", "taxUnitId" and
 * "dataOfPrevRequest" between the prompt and its callback. After the task's end status changes,
 * refreshTaxDataStatus releases the guide mutex and reloads the task into the view.
 */
package kd.sit.itc.formplugin.web.taskguide;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.business.taxtaskguide.task.TaxGuideRollbackConfirmTask;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;

/**
 * @desc :结束引导
 */

public class TaxDataForStep80List extends TaxDataForStepsList {

    private static final Log LOGGER = LogFactory.getLog(TaxDataForStep80List.class);

    /**
     * Operations this plugin takes over; any other operation key passes through beforeDoOperation
     * untouched and runs normally.
     */
    private static final EnumSet<TaxTaskGuideOpEnum> OP_SUPPORTED
            = EnumSet.of(TaxTaskGuideOpEnum.END, TaxTaskGuideOpEnum.ROLLBACK_END,
            TaxTaskGuideOpEnum.ROLLBACK_CONFIRM, TaxTaskGuideOpEnum.ROLLBACK_DECLARE);


    /**
     * 控制"撤销确认"，"撤销申报"按钮的显示隐藏
     *
     * @param evt EventObject
     */
    @Override
    public void beforeBindData(EventObject evt) {
        // The parent binds first, so the buttons hidden below stay hidden after its own binding.
        super.beforeBindData(evt);
        BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(this.getView());
        TaxTaskEntity taxTaskEntity = taxTaskEntityRes.getData();

        // Each task type hides one of the two rollback buttons: a local calculation task hides
        // rollback declare, and any other type hides rollback confirm.
        if (TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskEntity.getTaxTaskType())) {
            //本地计算，不需要撤销申报
            this.getView().setVisible(false, TaxTaskGuideOpEnum.ROLLBACK_DECLARE.getBtnFlag());
        } else {
            //非本地计算，不需要撤销确认
            this.getView().setVisible(false, TaxTaskGuideOpEnum.ROLLBACK_CONFIRM.getBtnFlag());

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // If an earlier listener has already cancelled the operation, it is left cancelled and not
        // handled here.
        if (args.isCancel()) {
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(operate.getOperateKey());

        // Keys that map to no enum value, or to an operation outside OP_SUPPORTED, go on to the
        // platform's default handling.
        if (opEnum == null || !OP_SUPPORTED.contains(opEnum)) {
            return;
        }
        // GlobalParam is cleared before the helpers read the task and step info; each callback
        // below clears it the same way.
        GlobalParam.remove();
        BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(this.getView());
        TaxTaskEntity taxTaskEntity = taxTaskEntityRes.getData();
        TaxTaskGuideStepCaseInfo stepCaseInfo = TaxTaskGuideViewHelper.getStepCaseInfo(this.getView(),
                taxTaskEntity);
        // Every supported operation is cancelled here, so nothing is saved at this point; the real
        // work runs in the callbacks once the user answers.
        args.setCancel(true);
        switch (opEnum) {
            case END:
                // The countdown form's close is handled under the action id "sitbp_countdown" in
                // closedCallBack.
                TaxTaskServiceHelper.openCountDownF7(this, this.getView());
                break;
            case ROLLBACK_END:
                //是否撤销结束个税任务？
                BatchResult<DynamicObject> result = new BatchResult<DynamicObject>(false, null)
                        .ofStatus(ResultStatusEnum.WARN.getCode())
                        .ofMessage(ResManager.loadKDString("是否撤销结束个税任务？",
                                "TaxTaskGuideStep3Plugin_1", "sit-itc-formplugin"));
                // A Yes to this prompt reaches the ROLLBACK_END case of confirmCallBack, which
                // runs validateRollbackEnd.
                showConfirmMsg(result, TaxTaskGuideOpEnum.ROLLBACK_END, taxTaskEntity, stepCaseInfo);
                break;
            case ROLLBACK_CONFIRM:
                showConfirmMsgForRollbackConfirm(taxTaskEntity, stepCaseInfo, opEnum);
                break;
            case ROLLBACK_DECLARE:
                args.setCancel(true);
                GlobalParam.remove();
                showConfirmForRollbackDeclare(taxTaskEntity, stepCaseInfo);
                break;
            default:
                break;
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult confirmResult = messageBoxClosedEvent.getResult();
        GlobalParam.remove();
        String actionId = messageBoxClosedEvent.getCallBackId();
        // The callback id is split on ':'. For example, "confirm:" plus the ROLLBACK_END code
        // gives items[0] = "confirm" and items[1] = that code, which TaxTaskGuideOpEnum.of maps
        // back to the enum.
        String[] items = actionId.split(":");
        if (items.length < 2) {
            return;
        }
        TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(items[1]);
        if (opEnum == null) {
            return;
        }
        // Only ids with the "confirm" prefix go on; ids with any other prefix, an unknown op code
        // or no colon are ignored.
        if (!"confirm".equals(items[0])) {
            return;
        }
        // The task and step info come from the cache entry for this op, not from the view; with no
        // entry the answer is dropped.
        TaxTaskGuideCacheData taxTaskGuideCacheData = this.recoverRefDataFromCache(opEnum);
        if (taxTaskGuideCacheData == null) {
            return;
        }
        TaxTaskEntity taxTaskEntity = taxTaskGuideCacheData.getTaxTaskEntity();
        TaxTaskGuideStepCaseInfo stepCaseInfo = taxTaskGuideCacheData.getStepCaseInfo();

        switch (opEnum) {
            // END here is the second prompt, raised by validateRollbackEnd after the task itself
            // is no longer ended. A Yes also marks every tax record in the task as not ended.
            case END:
                if (MessageBoxResult.Yes == confirmResult) {
                    BatchResult<DynamicObject> result = TaxTaskGuideServiceHelper.rollbackEndData(taxTaskEntity,
                            stepCaseInfo);
                    if (result.isSuccess()) {
                        String msg = ResManager.loadKDString("个税记录标记成功。",
                                "TaxTaskGuideStep3Plugin_4", "sit-itc-formplugin");
                        this.getView().showSuccessNotification(msg);
                        SITLogServiceHelper.addLog(this.getView(),
                                TaxTaskGuideOpEnum.of("rollbackend").loadKDString(), msg);
                    }
                }
                // The view is refreshed on either answer, because validateRollbackEnd has already
                // changed the task's end status before this prompt.
                this.refreshTaxDataStatus(taxTaskEntity);
                break;
            case ROLLBACK_END:
                if (MessageBoxResult.Yes == confirmResult) {
                    validateRollbackEnd(taxTaskEntity, stepCaseInfo);
                }
                break;
            case ROLLBACK_CONFIRM:
                if (MessageBoxResult.Yes == confirmResult) {
                    doRollbackConfirm(taxTaskEntity, stepCaseInfo, opEnum);
                }
                break;
            case ROLLBACK_DECLARE:
                // The answer is passed on as it is, because confirmRollBackDeclare clears cached
                // request data even when the user answers No.
                confirmRollBackDeclare(confirmResult, taxTaskEntity, stepCaseInfo);
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        GlobalParam.remove();
        String actionId = evt.getActionId();
        BaseResult<TaxTaskEntity> taxTaskEntityRes = TaxTaskGuideViewHelper.getTaxTask(this.getView());
        TaxTaskEntity taxTaskEntity = taxTaskEntityRes.getData();
        TaxTaskGuideStepCaseInfo stepCaseInfo = TaxTaskGuideViewHelper.getStepCaseInfo(this.getView(), taxTaskEntity);
        Object returnData = evt.getReturnData();
        switch (actionId) {
            case "sitbp_countdown":
                confirmFinishTaxTask(taxTaskEntity, stepCaseInfo, returnData);
                break;
            // The tax unit picker returns the chosen tax unit id, which is checked against the
            // listed data before any rollback.
            case "selectTaxUnit:ROLLBACK_DECLARE":
                validateTaxUnitIsExistTaxData(taxTaskEntity, stepCaseInfo, returnData);
                break;
            case "itc_taxdata":
            case "itc_taxrawdata":
                // Only a returned Boolean false opens the further view; a true value, a null or
                // any other type does nothing.
                if (returnData instanceof Boolean && !(boolean) returnData) {
                    TaxTaskServiceHelper.viewMore(taxTaskEntity, stepCaseInfo, actionId, this.getView());
                }
                break;
            default:
                break;
        }

    }

    /**
     * Field path the list tabs filter on, the tax category's group id, to match the tabs that
     * getTabPage builds from groups.
     */
    protected String tabFilterKey() {
        return "taxcategory.group.id";
    }


    @Override
    protected TabPageAp[] getTabPage(FormShowParameter parameter) {
        return tabPageFromGroup(parameter);
    }

    @Override
    protected boolean isNeedRawData() {
        return false;
    }


    private void confirmFinishTaxTask(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
                                      Object returnData) {
        // Any Boolean from the countdown form, true or false, goes ahead; any other value ends
        // here.
        if (returnData instanceof Boolean) {
            BatchResult<DynamicObject> result = TaxTaskGuideServiceHelper.validateEnd(taxTaskEntity,
                    stepCaseInfo, this.getView(), this);
            // A null from validateEnd means nothing blocks the end; a non-null result stops here,
            // and nothing is shown by this method.
            if (null == result) {
                //结束个税记录
                result = TaxTaskGuideServiceHelper.endData(taxTaskEntity, stepCaseInfo);
                // The success message, log entry and refresh need both a success status and an
                // empty fail list; a partial failure shows nothing here.
                if (result.isSuccess() && CollectionUtils.isEmpty(result.getFailResult())) {
                    String msg = ResManager.loadKDString("个税任务已结束。",
                            "TaxTaskGuideStep3Plugin_9", "sit-itc-formplugin");
                    this.getView().showSuccessNotification(msg);
                    SITLogServiceHelper.addLog(this.getView(), TaxTaskGuideOpEnum.of("end").loadKDString(), msg);
                    this.refreshTaxDataStatus(taxTaskEntity);
                }
            }
        }
    }

    private void confirmRollBackDeclare(MessageBoxResult confirmResult, TaxTaskEntity taxTaskEntity,
                                        TaxTaskGuideStepCaseInfo stepCaseInfo) {
        // "dataOfPrevRequest" is removed whatever the answer, so a later request can't reuse it.
        SITPageCache pageCache = new SITPageCache(this.getView());
        pageCache.remove("dataOfPrevRequest");
        if (MessageBoxResult.Yes == confirmResult) {
            // The tax unit id is read from the page cache, not from the event, so it must be
            // stored there before this prompt is answered.
            Long taxUnitId = pageCache.get("taxUnitId", Long.class);
            BatchResult<DynamicObject> result = TaxTaskGuideServiceHelper.validateRollbackDeclare(taxTaskEntity,
                    stepCaseInfo, taxUnitId);
            String msg = ResManager.loadKDString("当前列表中无记录。",
                    "TaxTaskGuideStep3Plugin_8", "sit-itc-formplugin");
            validateListIsExistDataAndExecute(result, taxTaskEntity, stepCaseInfo, msg);
        }
    }

    /**
     * Releases the "calculateguide" mutex on the task, reloads the task, writes it as JSON into
     * the "taxTaskEntity" custom parameter and caches the show parameter, so the updated view
     * reads the new status. Reassigning the parameter leaves the caller's object unchanged.
     */
    private void refreshTaxDataStatus(TaxTaskEntity taxTaskEntity) {
        GlobalParam.remove();
        //释放互斥
        MutexServiceHelper.release("itc_taxtask", String.valueOf(taxTaskEntity.getId()), "calculateguide");

        BaseResult<TaxTaskEntity> result = TaxTaskServiceHelper.loadTaxTaskEntity(taxTaskEntity.getId());
        taxTaskEntity = result.getData();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        showParameter.setCustomParam("taxTaskEntity", SerializationUtils.toJsonString(taxTaskEntity));
        this.getView().cacheFormShowParameter();
        this.getView().updateView();
    }

    private void validateRollbackEnd(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        //只有已结束的个税任务才允许撤销结束
        if (taxTaskEntity.isEndStatus()) {
            try {
                // The task's end flag is set to NO first; the records keep their end marks until
                // the user answers Yes to the END prompt below.
                TaxTaskGuideServiceHelper.operateTaxTask(taxTaskEntity, YesOrNoEnum.NO.getCode());

                BatchResult<DynamicObject> result = new BatchResult<DynamicObject>(false, null)
                        .ofStatus(ResultStatusEnum.WARN.getCode())
                        .ofMessage(ResManager.loadKDString("个税任务撤销结束成功。是否对个税任务中的所有个税记录，结束状态标记为未结束？",
                                "TaxTaskGuideStep3Plugin_5", "sit-itc-formplugin"));
                showConfirmMsg(result, TaxTaskGuideOpEnum.END, taxTaskEntity, stepCaseInfo);
            } catch (KDException e) {
                String msg = ResManager.loadKDString("个税任务撤销结束失败，请稍后重试。",
                        "TaxTaskGuideStep3Plugin_6", "sit-itc-formplugin");
                this.getView().showErrorNotification(msg);
                SITLogServiceHelper.addLog(this.getView(), TaxTaskGuideOpEnum.of("rollbackend").loadKDString(), msg);
                LOGGER.warn("update taxEndStatus  fail");
            }
        } else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("个税任务未结束，不允许撤销结束。",
                            "TaxTaskGuideStep3Plugin_7", "sit-itc-formplugin"));
        }
    }

    private void showConfirmMsgForRollbackConfirm(TaxTaskEntity taxTaskEntity,
                                                  TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum) {
        // With selected rows, only those are rolled back; with none, the whole list is the target,
        // and an empty list stops here with a tip.
        BillList billlist = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedIds = billlist.getSelectedRows();
        int count = selectedIds.size();
        boolean isSelect = false;
        String msg = "";
        if (count != 0) {
            isSelect = true;
        } else {
            count = billlist.queryBillDataCount();
            if (count == 0) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("当前没有可操作的数据", "TaxDataForStep70List_1",
                                "sit-itc-formplugin", new Object[0]));
                return;
            }
        }

        // Stored as the text "true" or "false" so that doRollbackConfirm, running in a later
        // request, knows which set of ids to use.
        this.getView().getPageCache().put("IS_SELECT", String.valueOf(isSelect));
        this.getView().showConfirm(opEnum.confirmMsgI18n(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener("confirm:" + opEnum.getCode(), this));
        BatchResult<DynamicObject> result = new BatchResult<DynamicObject>(false, null)
                .ofStatus(ResultStatusEnum.WARN.getCode())
                .ofMessage(msg);
        showConfirmMsg(result, TaxTaskGuideOpEnum.ROLLBACK_CONFIRM, taxTaskEntity, stepCaseInfo);

    }


    private void doRollbackConfirm(TaxTaskEntity taxTaskEntity,
                                   TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum) {
        // A missing key parses as false, so without a stored flag the ids come from
        // validateRollbackConfirm rather than from the selection.
        boolean isSelect = Boolean.parseBoolean(this.getView().getPageCache().get("IS_SELECT"));
        List<?> taxDataIds;
        if (!isSelect) {
            BatchResult<Long> result = TaxTaskGuideServiceHelper.validateRollbackConfirm(taxTaskEntity, stepCaseInfo);
            if (!result.isSuccess()) {
                showErrorMsg(result, opEnum);
                return;
            }
            // On success, the ids that passed validation become the target set; on failure, the
            // error is shown and nothing runs.
            taxDataIds = result.getSuccessResult();
        } else {
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] selectIds = selectedRows.getPrimaryKeyValues();
            taxDataIds = Arrays.asList(selectIds);
        }
        // The task gets the view, task, step info and op, and addData is given the ids together
        // with 500. MultiThreadTaskExecutor runs it on the task prepare and data handling thread
        // pools.
        TaxGuideRollbackConfirmTask taxGuideRollbackConfirmTask = new TaxGuideRollbackConfirmTask(this.getView(),
                taxTaskEntity, stepCaseInfo, opEnum);
        taxGuideRollbackConfirmTask.addData(500, taxDataIds);
        BatchResult<TaxDataSrcGroup<Long, DynamicObject>> executeRollbackConfirm
                = MultiThreadTaskExecutor.execute(taxGuideRollbackConfirmTask, true,
                SITThreadPoolFactory.getTaxtaskPrepareThreadPool(),
                SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
        // Only a failure is reported here, both to the operation log and as an error notice.
        if (!executeRollbackConfirm.isSuccess()) {
            SITLogServiceHelper.addLog(this.getView(), opEnum.loadKDString(), executeRollbackConfirm.getMessage());
            this.getView().showErrorNotification(executeRollbackConfirm.getMessage());
        }
    }

    private void showConfirmForRollbackDeclare(TaxTaskEntity taxTaskEntity,
                                               TaxTaskGuideStepCaseInfo stepCaseInfo) {
        // A single record is fetched only to see whether any data exists; with none, the user gets
        // a tip and no tax unit picker opens.
        DynamicObject taxData = TaxTaskGuideServiceHelper.queryStep4OneTaxData(taxTaskEntity,
                stepCaseInfo, null);
        if (null == taxData) {
            this.getView().showTipNotification(ResManager.loadKDString("当前没有可操作的数据",
                    "TaxTaskGuideStep2Plugin_5", "sit-itc-formplugin"));
            return;
        }
        // The picker's close is handled under "selectTaxUnit:ROLLBACK_DECLARE" in closedCallBack.
        showConfirmMsgForTaxUnit(taxTaskEntity, TaxTaskGuideOpEnum.ROLLBACK_DECLARE,
                ResManager.loadKDString("请选择要撤销标记申报的纳税单位",
                        "TaxTaskGuideStep3Plugin_2", "sit-itc-formplugin"), stepCaseInfo);
    }


    private void validateListIsExistDataAndExecute(BatchResult<DynamicObject> result, TaxTaskEntity taxTaskEntity,
                                                   TaxTaskGuideStepCaseInfo stepCaseInfo, String msg) {
        // A null result ends here without a message; the caller's message is shown only when both
        // result lists are empty.
        if (null != result) {
            int successSize = result.getSuccessResult().size();
            int failSize = result.getFailResult().size();
            if ((0 == successSize) && (0 == failSize)) {
                this.getView().showErrorNotification(msg);
            } else {
                // A WARN status means confirmed tax data exists for the unit, so the rollback is
                // refused before rollbackDeclareData is called.
                if (ResultStatusEnum.WARN.getCode() == result.getStatus()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前纳税单位中存在已确认的个税数据，不允许撤销标记申报。",
                            "RollbackDeclareForTaxDataList_0", "sit-itc-formplugin", new Object[0]));
                    return;
                }
                // The validated result is passed on so that the rollback works on the records just
                // checked, and its outcome is shown by showResultMsgAfterOp.
                result = TaxTaskGuideServiceHelper.rollbackDeclareData(taxTaskEntity, stepCaseInfo,
                        result);
                showResultMsgAfterOp(result, TaxTaskGuideOpEnum.ROLLBACK_DECLARE);
            }
        }
    }

    private void validateTaxUnitIsExistTaxData(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
                                               Object returnData) {
        // A null return from the picker means no tax unit was chosen, so nothing is queried.
        if (null == returnData) {
            return;
        }
        //判断纳税单位在当前列表中是否存在数据
        Long taxUnitId = (Long) ObjectConverter.convert(returnData, Long.class, true);
        // Only records whose report operation type is DECLARE and whose tax file belongs to the
        // chosen tax unit are candidates for rollback declare.
        QFilter filter = new QFilter("reportoprecord.optype", "=",
                TaxTaskGuideOpEnum.DECLARE.getCode());
        filter.and(new QFilter("taxfile.taxunit.id", "=", taxUnitId));
        BatchResult<DynamicObject> result = TaxTaskGuideServiceHelper.queryStep4AllTaxData(taxTaskEntity, stepCaseInfo,
                TaxTaskGuideOpEnum.ROLLBACK_DECLARE.getCode(), filter);

        String msg = ResManager.loadKDString("所选纳税单位在当前列表中无记录。",
                "TaxTaskGuideStep3Plugin_10", "sit-itc-formplugin");
        validateListIsExistDataAndExecute(result, taxTaskEntity, stepCaseInfo, msg);
    }

}
