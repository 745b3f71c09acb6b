/*
 * Handles three actions of a tax task guide step over a tax data list: confirming tax data,
 * rolling back declaration marks for one tax unit, and opening a difference report.
 * beforeDoOperation cancels each of these operations and replaces it with a prompt or a form. The
 * user's answer comes back through confirmCallBack, keyed "confirm:<op code>", or through
 * closedCallBack, keyed "selectTaxUnit:ROLLBACK_DECLARE". Between the prompt and the callback,
 * confirmation keeps its state in the page cache entry "IS_SELECT". Rollback reads "taxUnitId" and
 * removes "dataOfPrevRequest" through SITPageCache.
 */
package kd.sit.itc.formplugin.web.taskguide;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.business.taxtaskguide.task.TaxGuideConfirmTask;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.api.StepSwitcher;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.handler.DiffReportSwitcher;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.cache.SITPageCache;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;

public class TaxDataForStep70List extends TaxDataForStepsList {
    private static final Log LOGGER = LogFactory.getLog(TaxDataForStep70List.class);

    
    /**
     * The tab filter key is the tax category's group id path, and getTabPage likewise builds its
     * tabs from groups.
     */
    protected String tabFilterKey(){
        return "taxcategory.group.id";
    }

    @Override
    protected TabPageAp[] getTabPage(FormShowParameter parameter) {
        return this.tabPageFromGroup(parameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // An operation that something earlier already cancelled is left alone, so that veto
        // stands.
        if(args.isCancel()){
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        // Operation keys that map to no TaxTaskGuideOpEnum fall through to normal platform
        // handling.
        TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(operate.getOperateKey());
        if (opEnum == null) {
            return;
        }
        TaxTaskEntity taxTaskEntity = TaxTaskGuideViewHelper.getTaxTask(getView()).getData();
        switch (opEnum){
            case CONFIRM:
                // The platform operation is cancelled, and the real confirm work runs only after
                // the user answers the prompt, in confirmCallBack.
                args.setCancel(true);
                showConfirmMsgForConfirm(taxTaskEntity, stepCaseInfo(taxTaskEntity), opEnum);
                break;
            case ROLLBACK_DECLARE:
                args.setCancel(true);
                // GlobalParam is cleared here and again in closedCallBack, so the rollback flow
                // does not start with values left by an earlier request.
                GlobalParam.remove();
                // This branch reads the step case through the view helper, while CONFIRM and
                // VIEW_DIF_REPORT use the inherited stepCaseInfo method.
                TaxTaskGuideStepCaseInfo stepCaseInfo = TaxTaskGuideViewHelper.getStepCaseInfo(getView(), taxTaskEntity);
                this.showConfirmForRollbackDeclare(taxTaskEntity, stepCaseInfo);
                break;
            case VIEW_DIF_REPORT:
                args.setCancel(true);
                showFormOfDiffReport(taxTaskEntity, stepCaseInfo(taxTaskEntity));
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        MessageBoxResult confirmResult = messageBoxClosedEvent.getResult();
        // Only OK or Yes goes on; Cancel, No or a closed box ends here.
        if (MessageBoxResult.OK != confirmResult && MessageBoxResult.Yes != confirmResult) {
            return;
        }
        String actionId = messageBoxClosedEvent.getCallBackId();
        // Callback ids have the form "action:opCode", as in "confirm:" + opEnum.getCode() from
        // showConfirmMsgForConfirm, which splits into the action and the op code. An id with no
        // colon is ignored.
        String[] items = actionId.split(":");
        if (items.length < 2) {
            return;
        }
        TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.of(items[1]);
        if (opEnum == null) {
            return;
        }
        switch (items[0]) {
            case "confirm":
                switch (opEnum){
                    case CONFIRM:
                        doConfirm(opEnum);
                        break;
                    case ROLLBACK_DECLARE:
                        // 批量撤销申报确认回调
                        TaxTaskGuideCacheData taxTaskGuideCacheData = this.recoverRefDataFromCache(opEnum);
                        // If the cache no longer holds the task data, the rollback is dropped
                        // without a message.
                        if (taxTaskGuideCacheData == null) {
                            return;
                        }
                        TaxTaskEntity taxTaskEntity = taxTaskGuideCacheData.getTaxTaskEntity();
                        TaxTaskGuideStepCaseInfo stepCaseInfo = taxTaskGuideCacheData.getStepCaseInfo();
                        // 清除上一次选中的纳税单位的缓存
                        SITPageCache pageCache = new SITPageCache(this.getView());
                        // The previous unit's data is removed before the Yes check. An OK answer
                        // passes the check above, clears this entry and then stops below, so only
                        // Yes runs the rollback.
                        pageCache.remove("dataOfPrevRequest");
                        if (MessageBoxResult.Yes != confirmResult) {
                            return;
                        }
                        // The unit id comes from the page cache and is passed on as read, even if
                        // absent.
                        Long taxUnitId = pageCache.get("taxUnitId", Long.class);
                        BatchResult<DynamicObject> result = TaxTaskGuideServiceHelper.validateRollbackDeclare(taxTaskEntity, stepCaseInfo, taxUnitId);
                        String msg = ResManager.loadKDString("当前列表中无记录。", "TaxTaskGuideStep3Plugin_8", "sit-itc-formplugin");
                        validateListIsExistDataAndExecute(result, taxTaskEntity, stepCaseInfo, msg);
                        break;
                    default:
                }
                break;
            default:
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Clears GlobalParam after the base class has handled the close, before any rollback
        // validation runs.
        GlobalParam.remove();
        String actionId = evt.getActionId();
        TaxTaskEntity taxTaskEntity = TaxTaskGuideViewHelper.getTaxTask(getView()).getData();
        TaxTaskGuideStepCaseInfo stepCaseInfo = TaxTaskGuideViewHelper.getStepCaseInfo(getView(), taxTaskEntity);
        Object returnData = evt.getReturnData();
        switch (actionId) {
            // Only the tax unit picker for rollback is handled here, and its return data is taken
            // as the chosen unit's id.
            case "selectTaxUnit:ROLLBACK_DECLARE":
                this.validateTaxUnitIsExistTaxData(taxTaskEntity, stepCaseInfo, returnData);
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean isNeedRawData() {
        return false;
    }

    /**
     * 校验所选的纳税单位列表中是否存在数据并执行
     *
     * @param result       执行结果
     * @param taxTaskEntity 当前个税任务
     * @param stepCaseInfo  案例
     * @param msg           当列表中无记录时的错误信息
     */
    private void validateListIsExistDataAndExecute(BatchResult<DynamicObject> result, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
                                                   String msg) {
        // A null result does nothing. If there are no success and no fail rows, msg is shown. A
        // WARN status means confirmed data exists and the rollback is refused. Otherwise the
        // rollback runs. For example, 0 success and 0 fail rows show "no records", while 3 success
        // rows with a non-WARN status go on to rollback.
        if (null != result) {
            int successSize = result.getSuccessResult().size();
            int failSize = result.getFailResult().size();


            if (0 == successSize && 0 == failSize) {
                this.getView().showErrorNotification(msg);
            } else if (ResultStatusEnum.WARN.getCode() == result.getStatus()) {
                getView().showErrorNotification(ResManager.loadKDString("当前纳税单位中存在已确认的个税数据，不允许撤销标记申报。",
                        "RollbackDeclareForTaxDataList_0", "sit-itc-formplugin"));
            } else {
                // result is replaced by the rollback outcome, so showResultMsgAfterOp reports the
                // rollback and not the validation.
                result = TaxTaskGuideServiceHelper.rollbackDeclareData(taxTaskEntity, stepCaseInfo, result);
                showResultMsgAfterOp(result, TaxTaskGuideOpEnum.ROLLBACK_DECLARE);
            }
        }
    }

    /**
     * 校验选择的纳税单位在当前列表中是否存在数据
     *
     * @param taxTaskEntity 当前个税任务
     * @param stepCaseInfo  案例
     * @param returnData    纳税单位
     */
    private void validateTaxUnitIsExistTaxData(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, Object returnData) {
        // Closing the picker without a choice returns null, and nothing happens.
        if (returnData == null) {
            return;
        }
        Long taxUnitId = (Long) ObjectConverter.convert(returnData, Long.class, true);
        // Limits the list to rows whose report operation record is DECLARE and whose tax file
        // belongs to the chosen tax unit.
        QFilter filter = new QFilter("reportoprecord.optype", "=", TaxTaskGuideOpEnum.DECLARE.getCode());
        filter.and(new QFilter("taxfile.taxunit.id", "=", taxUnitId));
        BatchResult<DynamicObject> result = TaxTaskGuideServiceHelper.queryStep4AllTaxData(taxTaskEntity, stepCaseInfo, TaxTaskGuideOpEnum.ROLLBACK_DECLARE.getCode(), filter);
        String msg = ResManager.loadKDString("所选纳税单位在当前列表中无记录。", "TaxTaskGuideStep3Plugin_10", "sit-itc-formplugin");
        validateListIsExistDataAndExecute(result, taxTaskEntity, stepCaseInfo, msg);
    }

    private void showConfirmForRollbackDeclare(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        // A one-row probe with no extra filter decides between a "no data" tip and asking for a
        // tax unit.
        DynamicObject taxData = TaxTaskGuideServiceHelper.queryStep4OneTaxData(taxTaskEntity, stepCaseInfo, null);
        if (null == taxData) {
            getView().showTipNotification(ResManager.loadKDString("当前没有可操作的数据", "TaxTaskGuideStep2Plugin_5", "sit-itc-formplugin"));
        } else {
            this.showConfirmMsgForTaxUnit(taxTaskEntity, TaxTaskGuideOpEnum.ROLLBACK_DECLARE,
                    ResManager.loadKDString("请选择要撤销标记申报的纳税单位", "TaxTaskGuideStep3Plugin_2", "sit-itc-formplugin"), stepCaseInfo);
        }
    }
    
    
    
    protected void showFormOfDiffReport(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        // Counts the qualifying rows first, so the report opens only when the task has at least
        // one difference row.
        if(this.isHaveData(taxTaskEntity)){
            ListShowParameter showParameter = new ListShowParameter();

            showParameter.setCustomParam("stepCode", stepCaseInfo.getStepCode());
            // The current list's defTab and hasLock custom params are passed through unchanged to
            // the report list.
            showParameter.setCustomParam("defTab", this.getView().getFormShowParameter().getCustomParam("defTab"));
            showParameter.setCustomParam("hasLock", this.getView().getFormShowParameter().getCustomParam("hasLock"));

            String title = "";
            String parentCaption = this.getView().getParentView().getFormShowParameter().getCaption();
            // The title suffix starts at the first '-' of the parent caption and includes it. A
            // caption "Task-North" gives "-North", which fills {0}. A blank caption, or one with
            // no dash, leaves the title empty.
            if(StringUtils.isNotBlank(parentCaption) && parentCaption.indexOf('-') >= 0){
                title =  parentCaption.substring(parentCaption.indexOf('-'));
            }
            showParameter.setCaption(ResManager.loadKDString("个税差值 {0}", "TaxDataDiffReportList_7",
                    "sit-itc-formplugin", new Object[]{title}));

            // The switcher registered as "diffreport" adds the task's filters to the list
            // parameter and then decorates the show parameter.
            DiffReportSwitcher diffSwitcher = (DiffReportSwitcher) StepSwitcher.getInstanceBy("diffreport");
            diffSwitcher.decorateFilterParameter(showParameter.getListFilterParameter().getQFilters(), taxTaskEntity);
            diffSwitcher.decorateShowParameter(showParameter, taxTaskEntity);
            this.getView().getParentView().showForm(showParameter);
            // The form is shown on the parent view, so the parent's pending actions are sent as
            // well as this view's.
            this.getView().sendFormAction(this.getView().getParentView());
        }else{
            this.getView().showErrorNotification(
                    ResManager.loadKDString("当前个税任务没有差值。", "TaxDataDiffReportList_6", "sit-itc-formplugin"));
        }
    }
    
    public boolean isHaveData(TaxTaskEntity taxTaskEntity){
        // Counts rows for this task whose data and basic records are not in status "E", that are
        // flagged with a difference, that belong to one of the task's tax units, and whose
        // business status code is at least DECLARE's.
        QFilter filter = new QFilter("taxtask.id","=",taxTaskEntity.getId())
                .and("status", "!=", "E")
                .and("hasdifference", "=", "1")
                .and("taxfile.taxunit.id", "in",taxTaskEntity.getTaxUnitMap().keySet())
                .and("bizstatus", ">=", TaxDataBizStatusEnum.DECLARE.getCode())
                .and("taxdatabasic.status", "!=","E");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdata");
        int size = serviceHelper.count("itc_taxdata",new QFilter[]{filter});
        return size > 0;
    }

    private void doConfirm(TaxTaskGuideOpEnum opEnum) {
        TaxTaskEntity taxTaskEntity = TaxTaskGuideViewHelper.getTaxTask(getView()).getData();
        TaxTaskGuideStepCaseInfo stepCaseInfo = TaxTaskGuideViewHelper.getStepCaseInfo(getView(), taxTaskEntity);
        // 是否有选择行的缓存
        boolean isSelect = Boolean.parseBoolean(getView().getPageCache().get("IS_SELECT"));
        List<?> taxDataIds;
        if (!isSelect) {
            // With no selection, validateConfirm supplies the ids. A failed validation shows the
            // errors and stops before any task runs.
            BatchResult<Long> result = TaxTaskGuideServiceHelper.validateConfirm(taxTaskEntity, stepCaseInfo);
            if (!result.isSuccess()) {
                showErrorMsg(result, opEnum);
                return;
            }
            taxDataIds = result.getSuccessResult();
        } else {
            // 获取所选行数据ID
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // idlist
            Object[] selectIds = selectedRows.getPrimaryKeyValues();
            taxDataIds = Arrays.asList(selectIds);
        }
        TaxGuideConfirmTask taxGuideConfirmTask = new TaxGuideConfirmTask(getView(), taxTaskEntity, stepCaseInfo, opEnum);
        // The ids are handed to the task with 500 as the first argument. The task then runs
        // through MultiThreadTaskExecutor on the prepare and data-handling thread pools.
        taxGuideConfirmTask.addData(500, taxDataIds);
        BatchResult<TaxDataSrcGroup<Long, DynamicObject>> executeConfirm = MultiThreadTaskExecutor.execute(taxGuideConfirmTask, true, SITThreadPoolFactory.getTaxtaskPrepareThreadPool(), SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
        // Failure is logged and shown as an error. Success is only logged, with "<operation>
        // succeeded", and no notification is raised here.
        if (!executeConfirm.isSuccess()) {
            SITLogServiceHelper.addLog(getView(), opEnum.loadKDString(), executeConfirm.getMessage());
            this.getView().showErrorNotification(executeConfirm.getMessage());
        } else {
            String msg = MessageFormat.format(ResManager.loadKDString("{0}成功", "TaxDataForStep70List_2", "sit-itc-formplugin"), opEnum.loadKDString());
            SITLogServiceHelper.addLog(getView(), opEnum.loadKDString(), msg);
        }
    }
    
    

    private void showConfirmMsgForConfirm(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum) {
        BillList billlist = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedIds = billlist.getSelectedRows();
        // Selected rows take priority. With none selected, the whole list is counted, and an empty
        // list shows a tip and returns before anything is cached or prompted.
        int count = selectedIds.size();
        boolean isSelect = false;
        String msg = "";
        if (count != 0) {
            isSelect = true;
        } else {
            count = billlist.queryBillDataCount();
            if(count==0){
                getView().showTipNotification(ResManager.loadKDString("当前没有可操作的数据",
                        "TaxDataForStep70List_1",
                        "sit-itc-formplugin"));
                return;
            }
        }
        // 保存是否有选择行的缓存
        this.getView().getPageCache().put("IS_SELECT", String.valueOf(isSelect));
        this.getView().showConfirm(opEnum.confirmMsgI18n(), MessageBoxOptions.OKCancel
                , ConfirmTypes.Default
                , new ConfirmCallBackListener("confirm:" + opEnum.getCode(), this));
        // msg stays empty on every path through this method, so this WARN-status result carries an
        // empty message into showConfirmMsg.
        BatchResult<DynamicObject> result = new BatchResult<DynamicObject>(false, null).ofStatus(ResultStatusEnum.WARN.getCode()).ofMessage(msg);
        this.showConfirmMsg(result, TaxTaskGuideOpEnum.CONFIRM, taxTaskEntity, stepCaseInfo);
    }
}
