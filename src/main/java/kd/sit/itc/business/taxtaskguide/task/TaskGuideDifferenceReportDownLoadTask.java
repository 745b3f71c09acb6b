/*
 * Exports the difference report for a tax task page by page on the multi-thread task framework.
 * `addData` registers the total row count under the key "data". `beforePrepareDataBatch` builds
 * the workbook and a `GuideListExport`, which holds the export log. `queryData` re-runs the list's
 * query for each page and flattens each tax data row into a map whose keys match the workbook
 * columns. `handleData` writes each page through `export`, and `afterHandleDataBatch` stores the
 * file and completes the log. `export` is set in `beforePrepareDataBatch`, so that method must run
 * before `handleData` and `afterHandleDataBatch`.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.ExportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.export.AbstractExportTask;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.page.PageMultiThreadTask;

/**
 * 导出差异报告：按列表当前的过滤和排序（或所选行）读个税数据，每个差值项目写税局结果、计算结果、差值三列，
 * 文件记入导出日志（业务对象 itc_taxdatadiffreport + 任务id）
 */
public class TaskGuideDifferenceReportDownLoadTask extends PageMultiThreadTask<Map<String, Object>> {

    /**
     * The suffix and header of the three columns per tax item; `queryData` fills its row keys with
     * the same suffixes.
     */
    private static final String[][] RESULT_COLUMNS = {{"_t", "税局结果"}, {"_c", "计算结果"}, {"_d", "差值"}};

    private final TaxTaskEntity taxTaskEntity;

    private final BillList billList;

    private final TaxTaskGuideStepCaseInfo stepCaseInfo;

    private final IFormView view;

    /**
     * Created in `beforePrepareDataBatch`, which first needs the total registered through
     * `addData`.
     */
    private GuideListExport export;

    public TaskGuideDifferenceReportDownLoadTask(TaxTaskEntity taxTaskEntity, BillList billList,
        TaxTaskGuideStepCaseInfo stepCaseInfo) {
        this.taxTaskEntity = taxTaskEntity;
        this.billList = billList;
        this.stepCaseInfo = stepCaseInfo;
        this.view = billList.getView();
    }

    /**
     * 加入要导出的 total 条数据，每页 pageSize 条
     */
    public PageMultiThreadTask<Map<String, Object>> addData(int total, int pageSize) {
        // The item key "data" is read back from `dataItemMap` when the export log is sized.
        return addData("data", total, pageSize, 1);
    }

    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        String name = ResManager.loadKDString("个税差值报表", "TaskGuideDifferenceReportDownLoadTask_0", "sit-itc-business");
        // The file name joins the report name and the task number with an underscore.
        WorkbookInfo workbookInfo = new WorkbookInfo(name + "_" + taxTaskEntity.getNumber(), 0);
        workbookInfo.addColumn("taxfile.number", ResManager.loadKDString("档案编号", "TaskGuideDifferenceReportDownLoadTask_1", "sit-itc-business"));
        workbookInfo.addColumn("taxfile.person.name", ResManager.loadKDString("姓名", "TaskGuideDifferenceReportDownLoadTask_2", "sit-itc-business"));
        workbookInfo.addColumn("taxcategory.name", ResManager.loadKDString("个税种类", "TaskGuideDifferenceReportDownLoadTask_3", "sit-itc-business"));
        // 差值项目取列表上的差值列（rp_<项目id>_t）
        Map<Long, TaxItemEntity> items = taxTaskEntity.getTaxItemMap();
        for (Map<String, Object> column : billList.getListFieldsControlColumns()) {
            String key = String.valueOf(column.get("listFieldKey"));
            // Only the `_t` column triggers, so each item is added once: "rp_1001_t" gives prefix
            // "rp_1001", item 1001, and columns `rp_1001_t`, `rp_1001_c`, `rp_1001_d`.
            if (key.startsWith("rp_") && key.endsWith("_t")) {
                String prefix = key.substring(0, key.length() - 2);
                // The id must be a key of the task's tax item map for `item` to be set.
                TaxItemEntity item = items.get(Long.valueOf(prefix.substring(3)));
                for (String[] result : RESULT_COLUMNS) {
                    // Headers use the item's zh_CN name, e.g. the item name followed by "-差值".
                    workbookInfo.addColumn(prefix + result[0], item.getName().get("zh_CN") + "-" + result[1]);
                }
            }
        }
        // The log's cache key joins the report name and the request's trace id, its business
        // object is `itc_taxdatadiffreport` followed by the task id, and its row count is the
        // "data" item's total.
        export = new GuideListExport(billList, workbookInfo, ExportLogHelper.create(AbstractExportTask.getCacheKey(name,
            RequestContext.get().getTraceId()), "itc_taxdatadiffreport" + taxTaskEntity.getId(), dataItemMap.get("data").getTotal(), "3"));
        return BaseResult.success(null);
    }

    @Override
    protected List<Map<String, Object>> queryData(String key, int pageIndex, int pageSize) {
        // Filters and order are read from the page cache for each page, so every page follows the
        // list's current query.
        IPageCache pageCache = view.getPageCache();
        List<QFilter> filters = TaxTaskGuideViewHelper.fetchListDataProviderQFilters(pageCache);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // When rows are selected, only those ids are exported; otherwise every row matching the
        // list filter.
        if (selectedRows != null && !selectedRows.isEmpty()) {
            filters.add(new QFilter("id", "in", selectedRows.getPrimaryKeyValues()));
        }
        // Each call loads every matching row and then slices out one page in memory.
        DynamicObject[] taxDatas = new HRBaseServiceHelper("itc_taxdata").query(
            "id,taxfile.number,taxfile.person.name,taxcategory.name,entryentity.taxitem.id,entryentity.itemvalue,"
                + "entryentity.calvalue,entryentity.diffvalue", filters.toArray(new QFilter[0]),
            TaxTaskGuideViewHelper.fetchListDataProviderOrderBy(pageCache));
        // For example, 2500 rows with `pageSize` 1000 give rows 2000 to 2499 for page 2.
        int from = Math.min(pageIndex * pageSize, taxDatas.length);
        List<Map<String, Object>> rows = new ArrayList<>(pageSize);
        for (DynamicObject taxData : Arrays.asList(taxDatas).subList(from, Math.min(from + pageSize, taxDatas.length))) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : new String[] {"taxfile.number", "taxfile.person.name", "taxcategory.name"}) {
                row.put(field, taxData.get(field));
            }
            for (DynamicObject entry : taxData.getDynamicObjectCollection("entryentity")) {
                // Entry keys follow the list's `rp_<item id>` pattern so they line up with the
                // workbook columns built above.
                String prefix = "rp_" + entry.getLong("taxitem.id");
                row.put(prefix + "_t", entry.get("itemvalue"));
                row.put(prefix + "_c", entry.get("calvalue"));
                row.put(prefix + "_d", entry.get("diffvalue"));
            }
            rows.add(row);
        }
        return rows;
    }

    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        // Writing is delegated to `export`, which reports a batch as failed when `ExcelHelper`
        // returns any message.
        return export.write(dataBatch);
    }

    @Override
    protected BaseResult<Map<String, Object>> afterHandleDataBatch(int status) {
        // `finish` uses the final result to decide whether to store the file and logs the
        // processed count.
        export.finish(finalResult, dealNum());
        return super.afterHandleDataBatch(status);
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        ProcessHandler handler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> labelVal = new HashMap<>(2);
        labelVal.put("title", ResManager.loadKDString("正在导出个税差值报表，完成后可在导出结果中下载",
            "TaskGuideDifferenceReportDownLoadTask_4", "sit-itc-business"));
        cond.put("labelVal", labelVal);
        // Unlike the guide tasks, no callback is set on this progress form.
        handler.open(view, ResManager.loadKDString("导出进度", "TaskGuideDifferenceReportDownLoadTask_5", "sit-itc-business"), cond);
        return handler;
    }
}
