/*
 * Writes the rows of a task-guide list into an Excel workbook and records the file in an export
 * log. The five-argument constructor takes the list's visible field columns as workbook columns
 * and sizes the log by the items' total count. The three-argument one takes a workbook whose
 * columns are already set. `shownRows` pages the rows already loaded in the list view, `write`
 * appends one batch, and `finish` stores the file and completes the log entry. `text` and
 * `namedText` turn field values into cell strings.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.ExportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.ComboProp;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.sit.itc.business.taxfile.export.AbstractExportTask;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 任务指引列表的按列表导出：列表显示的列写成一个工作簿，文件记入导出日志（业务对象为 bizObject）
 */
final class GuideListExport {

    private final BillList billList;

    private final WorkbookInfo workbookInfo;

    /**
     * Holds `{fieldKey, caption}` pairs; only the five-argument constructor fills it, so with the
     * other constructor `shownRows` yields empty row maps.
     */
    private final List<String[]> columns = new ArrayList<>();

    /**
     * The log id from `ExportLogHelper.create`, later passed to `AbstractExportTask.logAll` by
     * `finish`.
     */
    private final Object exportLogId;

    /** 行数为 items 的合计，日志的缓存键为 bizObject_keySuffix */
    GuideListExport(BillList billList, String bizObject, String name, Collection<? extends DataItem<?>> items, String keySuffix) {
        // The log's row count is the sum of `getTotal` over all items, e.g. items of 120 and 30
        // give 150.
        this(billList, new WorkbookInfo(name, 0), ExportLogHelper.create(AbstractExportTask.getCacheKey(bizObject, keySuffix),
            bizObject, items.stream().mapToInt(DataItem::getTotal).sum(), "3"));
        for (Map<String, Object> column : billList.getListFieldsControlColumns()) {
            String key = (String) column.get("listFieldKey");
            // A column is skipped only when `visible` equals Integer 0; a missing `visible` counts
            // as shown, and columns without `listFieldKey` are ignored.
            if (key != null && !Integer.valueOf(0).equals(column.get("visible"))) {
                // With no caption, the field key itself becomes the header.
                String caption = column.get("caption") == null ? key : String.valueOf(column.get("caption"));
                columns.add(new String[] {key, caption});
                workbookInfo.addColumn(key, caption);
            }
        }
    }

    /** 写入列已定的工作簿 */
    GuideListExport(BillList billList, WorkbookInfo workbookInfo, Object exportLogId) {
        this.billList = billList;
        this.workbookInfo = workbookInfo;
        this.exportLogId = exportLogId;
    }

    List<String[]> columns() {
        return columns;
    }

    /** 列表所显示的行（有所选行时只取所选的），withSrcData 为 false 时不含税源数据行（负数id），第 pageIndex 页 */
    List<Map<String, Object>> shownRows(int pageIndex, int pageSize, boolean withSrcData) {
        ListView view = (ListView) billList.getView();
        Set<Object> selected = new HashSet<>();
        for (ListSelectedRow row : billList.getSelectedRows()) {
            // Keys are compared as strings so a Long primary key matches the id read from the row.
            selected.add(String.valueOf(row.getPrimaryKeyValue()));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < view.getRows().size(); i++) {
            DynamicObject row = view.getRows().get(i);
            long id = row.getLong("id");
            // An empty selection exports every loaded row; source-data rows carry negative ids and
            // are dropped unless `withSrcData` is true.
            if ((withSrcData || id > 0L) && (selected.isEmpty() || selected.contains(String.valueOf(id)))) {
                Map<String, Object> data = new LinkedHashMap<>();
                for (String[] column : columns) {
                    // The shown row at the same index supplies the display value, and the row's
                    // property type decides combo and format handling.
                    data.put(column[0], text(view.getShownRows().get(i).get(column[0]), row.getDataEntityType().getProperty(column[0])));
                }
                rows.add(data);
            }
        }
        // Pages are cut after filtering, e.g. 25 rows with `pageSize` 10 give 5 rows for page 2
        // and an empty list for page 3.
        int from = Math.min(pageIndex * pageSize, rows.size());
        return rows.subList(from, Math.min(from + pageSize, rows.size()));
    }

    BatchResult<Map<String, Object>> write(DataBatch<Map<String, Object>> dataBatch) {
        ExportResult exportResult = new ExportResult(dataBatch.getDataList().size());
        ExcelHelper.writeData(workbookInfo, dataBatch, exportResult);
        // An empty message means the batch was written without errors.
        String message = exportResult.generateMessage(255);
        BatchResult<Map<String, Object>> result = new BatchResult<>(message.isEmpty(), null);
        // On error the whole batch counts as failed and carries only the message.
        return message.isEmpty() ? result.addSuccessResult(dataBatch.getDataList()) : result.ofMessage(message);
    }

    /** 存下文件并记入导出日志 */
    void finish(BatchResult<?> finalResult, long dealNum) {
        // The workbook is stored only when the overall result succeeded; otherwise an empty url is
        // logged with the result's message.
        String url = finalResult.isSuccess() ? ExcelHelper.storeFile(workbookInfo.getWorkbook(), workbookInfo.fullName()) : "";
        AbstractExportTask.logAll(exportLogId, url, finalResult.getMessage(), (int) dealNum);
    }

    /** 下拉项只在有该值的项时显示其名称 */
    static String namedText(Object value, IDataEntityProperty property) {
        // A combo value is turned into its item name only when a matching item exists; otherwise
        // the raw value is printed as plain text.
        boolean named = property instanceof ComboProp && value != null
            && !((ComboProp) property).getItemByName(String.valueOf(value)).isEmpty();
        return text(value, named ? property : null);
    }

    static String text(Object value, IDataEntityProperty property) {
        // Null becomes an empty cell instead of the text "null".
        if (value == null) {
            return "";
        }
        if (property instanceof ComboProp) {
            return ((ComboProp) property).getItemByName(String.valueOf(value));
        }
        // A new formatter per call, because `SimpleDateFormat` holds mutable state and the batches
        // may run on several threads.
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            // `toPlainString` keeps amounts out of exponent form, e.g. 1E+3 is written as 1000.
            return ((BigDecimal) value).toPlainString();
        }
        // A referenced data object is written as its primary key value.
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : String.valueOf(value);
    }
}
