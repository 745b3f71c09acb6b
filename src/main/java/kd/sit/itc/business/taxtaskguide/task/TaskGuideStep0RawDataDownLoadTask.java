package kd.sit.itc.business.taxtaskguide.task;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.ExportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sit.itc.business.taxfile.export.AbstractExportTask;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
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

    private final List<String[]> columns = new ArrayList<>(16);

    private WorkbookInfo workbookInfo;

    private Object exportLogId;

    public TaskGuideStep0RawDataDownLoadTask(TaxTaskEntity taxTaskEntity, BillList billList) {
        this.taxTaskEntity = taxTaskEntity;
        this.billList = billList;
    }

    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        workbookInfo = new WorkbookInfo(billList.getView().getFormShowParameter().getCaption() + "_"
            + taxTaskEntity.getNumber(), 0);
        for (Map<String, Object> column : billList.getListFieldsControlColumns()) {
            String key = (String) column.get("listFieldKey");
            if (key == null || Integer.valueOf(0).equals(column.get("visible"))) {
                continue;
            }
            String caption = column.get("caption") == null ? key : String.valueOf(column.get("caption"));
            columns.add(new String[] {key, caption});
            workbookInfo.addColumn(key, caption);
        }
        Control tab = billList.getView().getControl("tabap");
        String bizObject = billList.getEntityId() + taxTaskEntity.getId()
            + (tab instanceof Tab ? ((Tab) tab).getCurrentTab() : "");
        int total = dataItemMap.values().stream().mapToInt(item -> item.getTotal()).sum();
        exportLogId = ExportLogHelper.create(AbstractExportTask.getCacheKey(bizObject, new Date().toString()),
            bizObject, total, "3");
        return BaseResult.success(null);
    }

    @Override
    protected List<Map<String, Object>> queryData(String key, int pageIndex, int pageSize) {
        List<QFilter> filters = new ArrayList<>(billList.generalFilterParameter().getQFilters());
        if (!billList.getSelectedRows().isEmpty()) {
            List<Object> ids = new ArrayList<>(billList.getSelectedRows().size());
            for (ListSelectedRow row : billList.getSelectedRows()) {
                ids.add(row.getPrimaryKeyValue());
            }
            filters.add(new QFilter("id", "in", ids));
        }
        StringBuilder select = new StringBuilder("id");
        columns.forEach(column -> select.append(',').append(column[0]));
        List<DynamicObject> rows = QueryServiceHelper.query(billList.getEntityId(), select.toString(),
            filters.toArray(new QFilter[0]), billList.generalFilterParameter().getOrderBy());
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billList.getEntityId());
        List<Map<String, Object>> page = new ArrayList<>(pageSize);
        for (int i = pageIndex * pageSize; i < Math.min(rows.size(), (pageIndex + 1) * pageSize); i++) {
            Map<String, Object> data = new LinkedHashMap<>(columns.size());
            for (String[] column : columns) {
                data.put(column[0], text(rows.get(i).get(column[0]), entityType.getProperty(column[0])));
            }
            page.add(data);
        }
        return page;
    }

    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        ExportResult exportResult = new ExportResult(dataBatch.getDataList().size());
        ExcelHelper.writeData(workbookInfo, dataBatch, exportResult);
        String message = exportResult.generateMessage(255);
        BatchResult<Map<String, Object>> result = new BatchResult<>(message.isEmpty(), null);
        return message.isEmpty() ? result.addSuccessResult(dataBatch.getDataList()) : result.ofMessage(message);
    }

    @Override
    protected BaseResult<Map<String, Object>> afterHandleDataBatch(int status) {
        String url = "";
        if (finalResult.isSuccess() && workbookInfo != null) {
            url = ExcelHelper.storeFile(workbookInfo.getWorkbook(), workbookInfo.fullName());
        }
        AbstractExportTask.logAll(exportLogId, url, finalResult.getMessage(), (int) dealNum());
        return BaseResult.success(null);
    }

    private static String text(Object value, IDataEntityProperty property) {
        if (value == null) {
            return "";
        }
        if (property instanceof ComboProp && !((ComboProp) property).getItemByName(String.valueOf(value)).isEmpty()) {
            return ((ComboProp) property).getItemByName(String.valueOf(value));
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : String.valueOf(value);
    }
}
