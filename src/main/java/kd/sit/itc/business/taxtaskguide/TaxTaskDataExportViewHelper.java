/*
 * Drives the export-and-lock of declaration reports from the task guide page. validateExport picks
 * the rows to export and stores the passing ids under the exportTaxDataIds page-cache key.
 * confirmCallBackMethods opens the export template chooser, whose close callback goes to the
 * plugin. openExportReportProgressBar reads those ids and the templateId cache entry and runs
 * TaxReportExportTask through MultiThreadTaskExecutor. showResultMsgAfterOp turns a finished
 * BatchResult into a notification or a result list, while validateAllReferedAndChecked starts the
 * export only when no source data is left to reference.
 */
package kd.sit.itc.business.taxtaskguide;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.sit.itc.business.taxtaskguide.task.TaxReportExportTask;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.DataHolder;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.async.MultiThreadTaskExecutor;

/**
 * 任务指引导出申报表并锁定的页面处理：校验所选（或当前页签全部）个税数据，确认后选择导出模板，
 * 再在进度中导出并锁定（TaxReportExportTask），结束时由列表下载文件并显示结果
 */
public class TaxTaskDataExportViewHelper {

    /**
     * Page-cache key that validateExport writes and openExportReportProgressBar reads, so both
     * must run against the same view's page cache.
     */
    private static final String EXPORT_IDS = "exportTaxDataIds";

    private TaxTaskDataExportViewHelper() {
    }

    /**
     * 要导出的个税数据：所选的（没选时当前页签的全部）中已引用或已锁定的；已申报的失败。没有数据时提示并返回null。
     * 通过的id记在页面缓存中供导出使用
     */
    public static BatchResult<DynamicObject> validateExport(IFormView view, TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, ListSelectedRowCollection selectedRows, DataHolder<Boolean> dealReport,
        IFormPlugin plugin) {
        // Without a selection the extra filter is null, so taxDataFilters keeps only the task, tax
        // unit, validity and tab conditions, and every row of the current tab is checked.
        List<DynamicObject> taxDatas = TaxTaskGuideServiceHelper.loadTaxData(TaxTaskGuideServiceHelper.taxDataFilters(
            taxTaskEntity, stepCaseInfo, selectedRows == null || selectedRows.isEmpty() ? null
                : new QFilter("id", "in", selectedRows.getPrimaryKeyValues())));
        if (taxDatas.isEmpty()) {
            view.showTipNotification(msg("当前没有可导出的个税数据。", 0));
            return null;
        }
        // The success flag starts true; exportable rows go to the success list and declared rows
        // become fail items.
        BatchResult<DynamicObject> result = new BatchResult<>(true, null);
        List<Long> ids = new ArrayList<>(taxDatas.size());
        for (DynamicObject taxData : taxDatas) {
            // reached compares status codes as strings, so DECLARE and every status whose code
            // sorts after it count as declared.
            if (TaxTaskGuideServiceHelper.reached(taxData, TaxDataBizStatusEnum.DECLARE)) {
                result.addFailItem(taxData, msg("个税数据已申报，不能导出。", 1));
            } else {
                result.getSuccessResult().add(taxData);
                ids.add(taxData.getLong("id"));
            }
        }
        // Written before the empty check, so an id list from an earlier run is replaced even when
        // nothing passes; in that case an empty list is stored.
        view.getPageCache().put(EXPORT_IDS, SerializationUtils.toJsonString(ids));
        if (ids.isEmpty()) {
            result.setSuccess(false);
            return result.ofStatus(ResultStatusEnum.ERROR.getCode()).ofMessage(msg("所选个税数据都已申报，不能导出。", 2));
        }
        // Example: 10 rows with 3 declared give a WARN result whose message is formatted with 3
        // and 7, and success stays true so the caller can ask to continue.
        if (!result.getFailResultOriginal().isEmpty()) {
            result.ofStatus(ResultStatusEnum.WARN.getCode()).ofMessage(MessageFormat.format(
                msg("所选数据中有{0}条已申报，是否继续导出其余{1}条？", 3), result.getFailResultOriginal().size(), ids.size()));
        }
        return result;
    }

    /**
     * 导出并锁定：在进度中执行，结束后列表（opkey 为 reportexport）下载文件并显示结果；返回null，由列表显示结果
     */
    public static BatchResult<DynamicObject> openExportReportProgressBar(IFormView view, TaxTaskEntity taxTaskEntity,
        DataHolder<Boolean> dealEx, TaxTaskGuideStepCaseInfo stepCaseInfo, IFormPlugin plugin) {
        // The caller's holder is reset before the task starts.
        dealEx.set(Boolean.FALSE);
        IPageCache pageCache = view.getPageCache();
        // These are the ids stored by validateExport; a missing entry is replaced by an empty list
        // when the data is added to the task.
        List<Long> ids = SerializationUtils.fromJsonStringToList(pageCache.get(EXPORT_IDS), Long.class);
        // The opkey entry marks this run as reportexport for the list page, and any url value from
        // an earlier run is removed before the task runs.
        pageCache.put("opkey", "reportexport");
        pageCache.remove("url");
        TaxReportExportTask task = new TaxReportExportTask(view, taxTaskEntity, stepCaseInfo,
            SerializationUtils.fromJsonString(pageCache.get("templateId"), Long.class));
        task.addData(500, ids == null ? new ArrayList<>() : ids);
        MultiThreadTaskExecutor.execute(task, true, SITThreadPoolFactory.getTaxtaskPrepareThreadPool(),
            SITThreadPoolFactory.getTaxtaskHanddataThreadPool());
        return null;
    }

    /**
     * 导出结果：全部成功时提示成功条数，有失败时列出失败的人员
     */
    public static void showResultMsgAfterOp(BatchResult<Map<String, Object>> result, String option, IFormView view) {
        // A failed result shows only its own message, with no counts.
        if (!result.isSuccess()) {
            view.showErrorNotification(result.getMessage());
            return;
        }
        int success = result.getSuccessResult().size();
        List<ResultItem<Map<String, Object>>> fails = result.getFailResultOriginal();
        if (fails.isEmpty()) {
            // Example: option "export" with 12 successes reads as export done, 12 succeeded.
            view.showSuccessNotification(MessageFormat.format(msg("{0}操作完成，成功{1}条。", 4), option, success));
            return;
        }
        List<String> messages = new ArrayList<>(fails.size());
        for (ResultItem<Map<String, Object>> fail : fails) {
            // Each fail line combines the fail message with the tax file number and person name
            // taken from that fail item's data map.
            messages.add(TaxTaskGuideOpEnum.EXPORT_REPORT.resultLoadKDString(fail.getMessage(),
                fail.getData().get("taxfile.number"), fail.getData().get("taxfile.person.name")));
        }
        // Example: 8 successes and 2 fails format the title with total 10, success 8 and fail 2.
        view.showForm(SITShowFormServiceHelper.getOperationResultParameter(option, MessageFormat.format(
            msg("{0}操作完成，共{1}条，成功{2}条，失败{3}条", 5), option, success + fails.size(), success, fails.size()), messages));
    }

    /**
     * 税局数据导入的任务：税源数据都引用后才导出，否则提示
     */
    public static void validateAllReferedAndChecked(IFormView view, TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, IFormPlugin plugin) {
        // Blocks when referable source data has a tax category the task lacks, or when the
        // referable check succeeds, which means unreferenced source data remains; the empty filter
        // list checks all of the task's source data.
        if (!TaxTaskGuideServiceHelper.validateCategoryComplete(taxTaskEntity, new ArrayList<>()).isEmpty()
            || TaxTaskGuideServiceHelper.validateReferSrcDataBasic(taxTaskEntity, stepCaseInfo, new Object[0]).isSuccess()) {
            view.showErrorNotification(msg("存在未引用的税源数据，请先引用全部税源数据。", 6));
            return;
        }
        // A new holder is passed because this path gets none from its caller; the ids still come
        // from the page cache.
        openExportReportProgressBar(view, taxTaskEntity, new DataHolder<>(Boolean.FALSE), stepCaseInfo, plugin);
    }

    /**
     * 确认导出后选择申报表的导出模板，选后回调 confirmTaxExportTemplate；返回null
     */
    public static BatchResult<DynamicObject> confirmCallBackMethods(IFormView view, TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, String customValue, IFormPlugin plugin) {
        // The chooser opens as a modal form with scene "2", and closing it calls back into the
        // plugin under confirmTaxExportTemplate.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sitbs_usetaxtemplate");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("scene", "2");
        parameter.setCloseCallBack(new CloseCallBack(plugin, "confirmTaxExportTemplate"));
        view.showForm(parameter);
        return null;
    }

    /**
     * The resource id is the class prefix plus the number, in the sit-itc-business resource
     * project.
     */
    private static String msg(String text, int no) {
        return ResManager.loadKDString(text, "TaxTaskDataExportViewHelper_" + no, "sit-itc-business");
    }
}
