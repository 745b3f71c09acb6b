/*
 * Drives export and mark operations on a list of personal income tax person records
 * (itc_taxdatabasic) within a tax task guide. An export starts from an operation: the mark variant
 * first asks for confirmation, and both variants then open a modal template picker whose close
 * callback calls exportPersonDeclare. That method refreshes the person data and records the export
 * scope in the page cache. For a selection it starts the download task at once; for export-all it
 * leaves the cached state for afterUpdateDone to pick up on a later process-close callback.
 * Unmarking is cancelled on first press, confirmed, then invoked again with an isUnmark flag.
 */
package kd.sit.itc.formplugin.web.tax;

import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sit.itc.business.taxtask.InitTaxDataBasicHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.business.taxtaskguide.task.SitLogServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.itc.formplugin.web.taskguide.task.TaxFileDeclareDownLoadTask;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.api.DataFilter;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;
import kd.sit.sitbp.common.util.async.enums.MultiThreadCase;
import kd.sit.sitbp.common.util.datatype.StringConverter;

import org.apache.commons.lang.StringUtils;

/**
 * 人员报送表插件
 */
public class TaxFileDeclarePlugin extends HRDataBaseList {
    private static final Log logger = LogFactory.getLog(TaxFileDeclarePlugin.class);

    /**
     * Only the unmark operation is intercepted here; every other operation key passes through
     * after the base list handling.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operKey = formOperate.getOperateKey();
        switch (operKey) {
            case "unmarkdeclarestatus":
                unmarkDeclareStatus(args);
                break;
            default:
                break;
        }
    }

    /**
     * A null operation result stops here before any branch runs, so no cache flag is set and no
     * window opens.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        switch (opKey) {
            case "exportdeclareandmark":
                // The isMark flag is cached before anything opens because afterExportDone reads it
                // at the end of the export to choose the log and message label.
                getPageCache().put("isMark", "1");
                // The template window is not opened here; it opens from confirmCallBack only when
                // the user answers Yes to this prompt.
                markConfirm();
                break;
            case "exportdeclare":
            case "btn_exportdeclare":
                getPageCache().put("isMark", "0");
                openTaxTemplateWindow();
                break;
            case "exportdetails_declare":
                openExportDetail();
                break;
            case "unmarkdeclarestatus":
                // The log entry and notification appear only on success, labelled with the
                // operation's localized name.
                if (args.getOperationResult().isSuccess()) {
                    SitLogServiceHelper.addLog(this.getView(), formOperate.getOperateName().getLocaleValue(),
                            ResManager.loadKDString("撤销标记报送成功。", "TaxFileDeclarePlugin_0", "sit-itc-formplugin", new Object[0]));
                    this.getView().showSuccessNotification(ResManager.loadKDString("撤销标记报送成功。", "TaxFileDeclarePlugin_0", "sit-itc-formplugin", new Object[0]));
                }
                ((IEntityOperate) formOperate).setCancelRefresh(false);
                break;
            case "updatepersonfile":
                InitTaxDataBasicHelper.confirmVersion(getTaxTask(), this.getView(), true);
                break;
            default:
                break;
        }
    }

    /**
     * Only a Yes result acts; any other answer leaves both the cancelled unmark and the pending
     * export undone.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if (evt.getResult() == MessageBoxResult.Yes) {
            switch (callBackId) {
                case "event_unmark_declarestatus":
                    TaxTaskEntity taxTask = getTaxTask();
                    // The step info is taken from the guide in the parent view for the current tax
                    // task and travels with the operation as JSON.
                    TaxTaskGuideStepCaseInfo stepCaseInfo = TaxTaskGuideViewHelper.getStepCaseInfo(this.getView().getParentView(), taxTask);
                    // The tax period must be present, since its start and end dates are converted
                    // to strings for the operation variables.
                    TaxPeriodEntity taxPeriod = taxTask.getTaxPeriodEntity();
                    OperateOption unmarkOperate = OperateOption.create();
                    // With isUnmark set to "1", unmarkDeclareStatus lets this second invocation
                    // through instead of cancelling it and prompting again.
                    unmarkOperate.setVariableValue("isUnmark", "1");
                    unmarkOperate.setVariableValue("taxstartdate", StringConverter.toString(taxPeriod.getStartDate()));
                    unmarkOperate.setVariableValue("taxenddate", StringConverter.toString(taxPeriod.getEndDate()));
                    unmarkOperate.setVariableValue("batchop_batchsize", "1000");
                    unmarkOperate.setVariableValue("taxtask", SerializationUtils.toJsonString(taxTask));
                    unmarkOperate.setVariableValue("stepCaseInfo", SerializationUtils.toJsonString(stepCaseInfo));
                    // Invoking the operation again re-enters beforeDoOperation, which now sees the
                    // flag and lets it run.
                    this.getView().invokeOperation("unmarkdeclarestatus", unmarkOperate);
                    break;
                case "event_export_declare":
                    openTaxTemplateWindow();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Template selection is the only case handled when the closed form returns data; with null
     * return data the action id alone decides between export-finished and process-closed handling.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (null != returnData) {
            switch (actionId) {
                case "confirmTaxPersonTemplate":
                    exportPersonDeclare(returnData);
                    break;
                default:
                    break;
            }
        } else if (StringUtils.equals(actionId,"afterExportDeclareDone")) {
            afterExportDone();
        } else if ("afterprocessclose".equals(actionId)) {
            afterUpdateDone();
        }
    }

    /**
     * Runs on a process-close callback. The exportPersonReport marker tells whether the close
     * follows an export-all update. Without the marker the list is refreshed and the cached
     * totalNum is shown. With it the export carries on to the download task.
     */
    private void afterUpdateDone() {
        String exportPersonReport = getPageCache().get("exportPersonReport");
        if(!"exportPersonReport".equals(exportPersonReport)){
            this.getView().invokeOperation("refresh");
            String totalNum = this.getView().getPageCache().get("totalNum");
            this.getView().showSuccessNotification(ResManager.loadKDString("更新个税人员操作完成，成功{0}条。",
                    "TaxFileDeclarePlugin_9", "sit-itc-formplugin", totalNum));
        }else{
            verifyCertAndExportPersonDeclareReport();
        }
    }

    /**
     * An empty cached export_result is only logged; the download, the result message and the list
     * refresh are all skipped.
     */
    private void afterExportDone() {
        String resultStr = getPageCache().get("export_result");
        if (StringUtils.isEmpty(resultStr)) {
            logger.info("error: declare export result is null");
            return;
        }

        // 直接下载文件
        String url = getPageCache().get("url");
        // A missing URL skips the download, but the result message and refresh still follow.
        if (!StringUtils.isEmpty(url)) {
            this.getView().download(url);
        }

        // The cached result is a Base64-serialized BatchResult; the cast to a map-valued batch
        // result is unchecked.
        BatchResult<Map<String, Object>> finalResult = (BatchResult<Map<String, Object>>) SerializationUtils
            .deSerializeFromBase64(resultStr);

        String option;
        // Only "1", set by the export-and-mark operation, selects the mark label; any other or
        // missing value selects the export-only label.
        if ("1".equals(getPageCache().get("isMark"))) {
            option = ResManager.loadKDString("导出报送表并标记", "TaxFileDeclarePlugin_1", "sit-itc-formplugin", new Object[0]);
        }
        else {
            option = ResManager.loadKDString("仅导出报送表", "TaxFileDeclarePlugin_8", "sit-itc-formplugin", new Object[0]);
        }
        showResultMsgAfterOp(finalResult, option);
        // The refresh runs after the message so the list shows the statuses and months changed by
        // the export.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 撤销标记报送前先弹出确认提示，并取消本次操作；确认后再带上撤销标记重新执行操作。
     * 
     * @param args
     */
    private void unmarkDeclareStatus(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        // The variable defaults to "0" when absent, so a press of the unmark button is always
        // cancelled and turned into a confirm prompt.
        String isUnmark = formOperate.getOption().getVariableValue("isUnmark", "0");
        if (StringUtils.equals("0", isUnmark)) {
            args.setCancel(true);
            ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener("event_unmark_declarestatus", this);
            String confirmTip = ResManager.loadKDString(
                "撤销标记报送，本期变动记录的报送月份将清空，非本期变动的记录不允许在本期撤销标记报送。确认继续？", "TaxFileDeclarePlugin_2",
                "sit-itc-formplugin", new Object[0]);
            this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    /**
     * 打开【人员报送表导出结果】查看导出结果
     */
    private void openExportDetail() {
        // Opens the export log list in a new main tab. The list is filtered to rows whose
        // bizobject equals the localized name of the person declare table.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("bos_exportlog");
        showParameter.setFormId("bos_list");
        showParameter.setCaption(ResManager.loadKDString("人员报送表导出结果", "TaxFileDeclarePlugin_3", "sit-itc-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        QFilter filter = new QFilter("bizobject", "=",
            ResManager.loadKDString("人员报送表", "TaxFileDeclarePlugin_4", "sit-itc-formplugin", new Object[0]));
        ListFilterParameter filterParameter = new ListFilterParameter(Lists.newArrayList(filter), null);
        showParameter.setListFilterParameter(filterParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * 导出个税人员报送表
     * 
     * @param returnData
     */
    private void exportPersonDeclare(Object returnData) {
        // The marker is removed and set again before the update, so a process close caused by the
        // export-all update continues the export. The early return clears it again.
        BillList billList = getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = getSelectedRows();
        List<Long> selectIds = Lists.newArrayListWithCapacity(selectedRows.size());
        boolean isExportAll = false;

        IPageCache pageCache = getPageCache();
        pageCache.remove("exportPersonReport");
        pageCache.put("exportPersonReport", "exportPersonReport");
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("1---thread is [{}], updateAllPersonInfo begin, time is [{}]", Thread.currentThread().getName(),
            stopwatch.elapsed().toMillis());
        int total;
        // An empty selection means export-all: total is the row count under the list's current
        // filters, and selectIds stays an empty list.
        if (CollectionUtils.isEmpty(selectedRows)) {
            isExportAll = true;
            total = updateAllPersonInfo(billList);
        } else {
            // 导出选择人员：更新所选人员的个税档案，仅保留可导出的记录
            selectIds = selectedRows.stream().map(row -> (Long)row.getPrimaryKeyValue()).collect(Collectors.toList());
            // The selection is replaced by the ids that remain exportable after the update, so
            // total counts only those.
            selectIds = updateSomePersonInfo(selectIds);
            total = selectIds.size();
        }
        logger.info("2---thread is [{}], updateAllPersonInfo finish, time is [{}]",
            Thread.currentThread().getName(), stopwatch.elapsed().toMillis());
        stopwatch.stop();
        // Both cases mean nothing is left to export after the update, so no export state is
        // cached and the marker is cleared: a later "afterprocessclose" refreshes the list.
        // Export-all checks the filtered count. A selection checks the ids that survived
        // updateSomePersonInfo.
        if ((isExportAll && total == 0) || (!isExportAll && CollectionUtils.isEmpty(selectIds))) {
            pageCache.remove("exportPersonReport");
            this.getView().showTipNotification(
                ResManager.loadKDString("数据有更新，暂无数据可以导出。", "TaxFileDeclarePlugin_5", "sit-itc-formplugin", new Object[0]));
            return;
        }
        // Each key is removed before being put, so state from an earlier export never mixes with
        // this one.
        pageCache.remove("isExportALL");
        pageCache.remove("exportTotal");
        pageCache.remove("selectIds");
        pageCache.remove("template");
        pageCache.put("isExportALL", String.valueOf(isExportAll));
        pageCache.put("exportTotal", String.valueOf(total));
        // selectIds is serialized even when empty for export-all, which keeps the cached string
        // non-empty for the check in verifyCertAndExportPersonDeclareReport.
        pageCache.put("selectIds", SerializationUtils.serializeToBase64(selectIds));
        // The template is cached as the string form of the picker's return data.
        pageCache.put("template", String.valueOf(returnData));
        // Export-all does not start the download here; it starts from afterUpdateDone once the
        // process-close callback arrives with the marker still set.
        if (!isExportAll && !CollectionUtils.isEmpty(selectIds)) {
            verifyCertAndExportPersonDeclareReport();
        }
    }

    /**
     * The marker is cleared first, so later process closes only refresh the list. Without both
     * cached scope values nothing runs, for example when a close arrives after an export already
     * started.
     */
    private void verifyCertAndExportPersonDeclareReport() {
        BillList billList = (BillList)getView().getControl("billlistap");
        IPageCache pageCache = getPageCache();
        pageCache.remove("exportPersonReport");
        String isExportAllStr = (String) pageCache.get("isExportALL");
        String selectIdsStr = (String) pageCache.get("selectIds");
        if(Strings.isNullOrEmpty(isExportAllStr) || Strings.isNullOrEmpty(selectIdsStr)){
            return;
        }
        logger.info("5---thread is [{}], TaxFileDeclareDownLoadTask begin, time is [{}]",
            Thread.currentThread().getName(), System.currentTimeMillis());
        TaxFileDeclareDownLoadTask task = new TaxFileDeclareDownLoadTask(this.getView(), getTaxTask());
        task.setHandleCase(MultiThreadCase.BY_PROVIDER);
        // Data items are prepared on the calling thread before the executor runs the task with the
        // export-prepare and handle-data thread pools.
        task.preparedataItem();
        MultiThreadTaskExecutor.execute(task, true, SITThreadPoolFactory.getExportPrepareThreadPool(),
            SITThreadPoolFactory.getExportHanddataThreadPool());

    }

    /**
     * 更新选择的人员相关个税档案的信息
     * 
     * @param selectIds
     * @return
     */
    private List<Long> updateSomePersonInfo(List<Long> selectIds) {
        PropertiesQueryInfo info = new PropertiesQueryInfo("itc_taxdatabasic");
        // The query loads every queryable property of itc_taxdatabasic with no extra data filter.
        String props = SitDataServiceHelper.toQueryProperties(info, (DataFilter) null);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        DynamicObject[] query = serviceHelper.query(props, new QFilter[] {new QFilter("id", "in", selectIds)});
        // srcrefnum 大于 0 的记录直接导出，其余记录需先更新个税档案
        List<DynamicObject> needUpdateBasics = Lists.newArrayListWithCapacity(selectIds.size());
        List<Long> exportBasicIds = Lists.newArrayListWithCapacity(selectIds.size());
        for (DynamicObject basicDyn : query) {
            if (basicDyn.getInt("srcrefnum") > 0) {
                exportBasicIds.add(basicDyn.getLong("id"));
            } else {
                needUpdateBasics.add(basicDyn);
            }
        }
        if (!CollectionUtils.isEmpty(needUpdateBasics)) {
            // 重新取最新个税档案数据
            List<DynamicObject> basicDys = InitTaxDataBasicHelper.updateAssignTaxDataBasicDys(getView(), this.getTaxTask(),
                            needUpdateBasics);
            if (!CollectionUtils.isEmpty(basicDys)) {
                basicDys.forEach(basicDy -> {
                    if (!StringUtils.equals(basicDy.getString("status"), "E")) {
                        exportBasicIds.add(basicDy.getLong("id"));
                    }
                });
            }
        }
        // Directly exportable ids come first, followed by the updated ones in the order the helper
        // returned them.
        return exportBasicIds;
    }

    /**
     * 更新所有人员相关个税档案的信息
     * 
     * @param billList
     * @return
     */
    private int updateAllPersonInfo(BillList billList) {
        InitTaxDataBasicHelper.confirmVersion(this.getTaxTask(), this.getView(), true);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        List<QFilter> filters = billList.generalFilterParameter().getQFilters();
        return serviceHelper.count("itc_taxdatabasic", filters.toArray(new QFilter[0]));
    }

    /**
     * 同时标记
     */
    private void markConfirm() {
        ConfirmCallBackListener confirmCallBacks =
            new ConfirmCallBackListener("event_export_declare", this);
        String confirmTip = ResManager.loadKDString(
            "导出人员报送表的同时，会将人员报送状态标记为“已报送”，报送月份更新为当前个税任务所在月份，请确认是否继续？", "TaxFileDeclarePlugin_6",
            "sit-itc-formplugin", new Object[0]);
        this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
    }

    /**
     * 打开导出模板设置页面
     */
    private void openTaxTemplateWindow() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("sitbs_usetaxtemplate");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("scene", "1");
        formShowParameter.setCustomParam("msg", ResManager
            .loadKDString("将按最新个税人员数据导出。", "TaxFileDeclarePlugin_11", "sit-itc-formplugin", new Object[0]));
        CloseCallBack cb =
            new CloseCallBack(this.getClass().getName(), "confirmTaxPersonTemplate");
        formShowParameter.setCloseCallBack(cb);
        this.getView().showForm(formShowParameter);
    }

    /**
     * The tax task is read from the guide in the parent view, so this plugin only works when
     * opened inside that guide.
     */
    private TaxTaskEntity getTaxTask() {
        return TaxTaskGuideViewHelper.getTaxTask(getView().getParentView()).getData();
    }

    /**
     * 如果执行失败，只展示异常信息，不返回页面
     * 如果执行成功，全部成功，展示成功信息。如果部分成功，展示成功数和失败数，同时返回错误数据；
     * 
     * @param result
     * @param option
     */
    protected void showResultMsgAfterOp(BatchResult<Map<String, Object>> result, String option) {
        if (!result.isSuccess()) {
            this.getView().showErrorNotification(result.getMessage());
            SITLogServiceHelper.addLog(this.getView(), option, result.getMessage());
            return;
        }
        List<ResultItem<Map<String, Object>>> failResult = result.getFailResultOriginal();
        List<Map<String, Object>> successResult = result.getSuccessResult();
        if (CollectionUtils.isEmpty(failResult)) {
            String msg = ResManager.loadKDString("{0}操作完成，成功{1}条。", "TaxTaskGuideStep1Plugin_3", "sit-itc-formplugin",
                    option, successResult.size());
            this.getView().showSuccessNotification(msg);
            SITLogServiceHelper.addLog(this.getView(), option, msg);
            return;
        }
        int successSize = successResult.size();
        int failSize = failResult.size();
        // The original failure count is kept because failSize is reduced in the loop, while the
        // message list must cover every failed item.
        int failSizeOld = failSize;
        int totalSize = failSize + successSize;
        // 按照状态分组
        Map<Integer, List<Map<String, Object>>> status = result.failDataGroupByStatus();
        for (Map.Entry<Integer, List<Map<String, Object>>> entry : status.entrySet()) {
            if (entry.getKey() < ResultStatusEnum.ERROR.getCode()) {
                int size = entry.getValue().size();
                failSize = failSize - size;
                successSize = successSize + size;
            }
        }
        String title = ResManager.loadKDString("{0}操作完成，共{1}条，成功{2}条，失败{3}条", "TaxTaskGuideStep1Plugin_6",
            "sit-itc-formplugin", option, totalSize, successSize, failSize);

        List<String> allMsg = new ArrayList<>(failSizeOld);
        for (int i = 0; i < failSizeOld; i++) {
            String message = failResult.get(i).getMessage();
            allMsg.add(message);
        }
        FormShowParameter parameter = SITShowFormServiceHelper.getOperationResultParameter(option, title, allMsg);
        this.getView().showForm(parameter);
    }

}
