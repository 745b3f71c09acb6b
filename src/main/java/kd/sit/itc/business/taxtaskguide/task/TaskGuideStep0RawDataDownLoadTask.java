/*
 * Exports the rows of the first step's person list to one workbook as paged, multi-threaded work.
 * beforePrepareDataBatch creates the GuideListExport, which queryData and handleData then use.
 * queryData reads the list's filters, narrowed to the selected rows if there are any, and turns
 * one page of rows into display text. handleData writes pages to the export, and
 * afterHandleDataBatch finishes it with the final result and the count handled.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.page.PageMultiThreadTask;

/**
 * 导出第一步的人员列表数据：所选行（未选时按列表的过滤条件）的列表显示列，写入一个工作簿，
 * 导出日志的业务对象为 实体 + 任务id + 当前页签
 */
public class TaskGuideStep0RawDataDownLoadTask extends PageMultiThreadTask<Map<String, Object>> {

    private final TaxTaskEntity taxTaskEntity;

    private final BillList billList;

    /**
     * Set in beforePrepareDataBatch. It stays null if that step never ran, which is why
     * afterHandleDataBatch checks it.
     */
    private GuideListExport export;

    public TaskGuideStep0RawDataDownLoadTask(TaxTaskEntity taxTaskEntity, BillList billList) {
        this.taxTaskEntity = taxTaskEntity;
        this.billList = billList;
    }

    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        Control tab = billList.getView().getControl("tabap");
        // The log business object is the entity id, then the task id, then the current tab of
        // "tabap". If that control is not a Tab, the tab part is empty.
        String bizObject = billList.getEntityId() + taxTaskEntity.getId()
            + (tab instanceof Tab ? ((Tab) tab).getCurrentTab() : "");
        // The workbook title is the form caption, an underscore and the task number.
        export = new GuideListExport(billList, bizObject, billList.getView().getFormShowParameter().getCaption() + "_"
            + taxTaskEntity.getNumber(), dataItemMap.values(), new Date().toString());
        return BaseResult.success(null);
    }

    @Override
    protected List<Map<String, Object>> queryData(String key, int pageIndex, int pageSize) {
        List<QFilter> filters = new ArrayList<>(billList.generalFilterParameter().getQFilters());
        // With no selection, every row matching the list filters is exported.
        if (!billList.getSelectedRows().isEmpty()) {
            List<Object> ids = new ArrayList<>(billList.getSelectedRows().size());
            for (ListSelectedRow row : billList.getSelectedRows()) {
                ids.add(row.getPrimaryKeyValue());
            }
            filters.add(new QFilter("id", "in", ids));
        }
        List<String[]> columns = export.columns();
        StringBuilder select = new StringBuilder("id");
        // Only the first element of each column, its field key, is selected, after id.
        columns.forEach(column -> select.append(',').append(column[0]));
        // Every call queries the full result and keeps one page of it. For example, pageIndex 2
        // with pageSize 100 takes rows 200 to 299. The last page is shorter, and a page past the
        // end is empty.
        List<DynamicObject> rows = QueryServiceHelper.query(billList.getEntityId(), select.toString(),
            filters.toArray(new QFilter[0]), billList.generalFilterParameter().getOrderBy());
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billList.getEntityId());
        List<Map<String, Object>> page = new ArrayList<>(pageSize);
        for (int i = pageIndex * pageSize; i < Math.min(rows.size(), (pageIndex + 1) * pageSize); i++) {
            Map<String, Object> data = new LinkedHashMap<>(columns.size());
            for (String[] column : columns) {
                // Each value is turned into text using the entity's property for that field.
                data.put(column[0], GuideListExport.namedText(rows.get(i).get(column[0]), entityType.getProperty(column[0])));
            }
            page.add(data);
        }
        return page;
    }

    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        return export.write(dataBatch);
    }

    @Override
    protected BaseResult<Map<String, Object>> afterHandleDataBatch(int status) {
        if (export != null) {
            export.finish(finalResult, dealNum());
        }
        return BaseResult.success(null);
    }
}
