/*
 * Builds a declaration-report workbook from tax data and locks what it exports. The constructor
 * reads the export template once, into a workbook header and a column list. handleData turns each
 * batch of groups into rows keyed by column position and skips data already declared. It marks the
 * rest, with its source data, as locked and writes the rows into the one shared workbook. After
 * all batches, afterHandleDataBatch caches the file URL when anything succeeded, and always caches
 * a Base64 summary of file numbers and names.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.sit.itc.business.taxfile.imports.TaxExportHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;

/**
 * 导出申报表并锁定：所给个税数据按导出模板的列（字段标识，或个税项目的计算值）写入申报表，导出的个税数据及其税源数据锁定。
 * 文件地址和结果（Base64）留在页面缓存 url、export_result
 */
public class TaxReportExportTask extends AbstractTaxTaskGuideTask<TaxDataSrcGroup<Long, DynamicObject>> {

    /**
     * Shared by every batch: handleData writes rows into it and afterHandleDataBatch stores its
     * workbook as the file.
     */
    private final WorkbookInfo workbookInfo;

    /** 模板的列：列标题，字段标识（或为空），个税项目id（或为0） */
    private final List<Object[]> columns = new ArrayList<>();

    public TaxReportExportTask(IFormView view, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
        Long templateId) {
        super(view, taxTaskEntity, stepCaseInfo, TaxTaskGuideOpEnum.EXPORT_REPORT);
        DynamicObject template = TaxExportHelper.queryExportTemplate(templateId);
        // The template's header line number is passed minus one, so a value of 3 becomes 2.
        workbookInfo = new WorkbookInfo(template.getString("name") + "_" + taxTaskEntity.getNumber(),
            template.getInt("headerlinenumber") - 1);
        for (DynamicObject entry : template.getDynamicObjectCollection("entryentity")) {
            String fieldKey = entry.getString("fieldkey");
            // A key such as itc_taxdata.x becomes x, read on the tax data itself, and
            // itc_taxfile.number becomes taxfile.number, a path through the tax file. Both can
            // therefore be read straight from the tax data row. A null key leaves the column to be
            // filled from the tax item id in the third slot.
            columns.add(new Object[] {entry.getString("importfield"), fieldKey == null ? null
                : fieldKey.replaceFirst("^itc_taxdata\\.", "").replaceFirst("^itc_taxfile\\.", "taxfile."), entry.getLong("taxitem.id")});
            // Each column is keyed by its 1-based position as a string ("1" for the first).
            // handleData uses the same key for each cell, so the two must stay in step.
            workbookInfo.addColumn(String.valueOf(columns.size()), entry.getString("importfield"));
        }
    }

    @Override
    protected List<TaxDataSrcGroup<Long, DynamicObject>> queryData(String key, List<?> ids) {
        // Each group pairs tax data with its source data, and handleData treats the group's first
        // element as the tax data.
        return TaskGuideRollbackLockTask.groupsWithSrcData(taxTaskEntity, ids);
    }

    @Override
    protected BatchResult<TaxDataSrcGroup<Long, DynamicObject>> handleData(
        DataBatch<TaxDataSrcGroup<Long, DynamicObject>> dataBatch) {
        BatchResult<TaxDataSrcGroup<Long, DynamicObject>> result = new BatchResult<>(true, null);
        List<Map<String, Object>> lines = new ArrayList<>();
        for (TaxDataSrcGroup<Long, DynamicObject> group : dataBatch.getDataList()) {
            DynamicObject taxData = group.getSrcDatas().get(0);
            // Data that has reached the declared status is reported as failed and left out of both
            // the sheet and the lock.
            if (TaxTaskGuideServiceHelper.reached(taxData, TaxDataBizStatusEnum.DECLARE)) {
                result.addFailItem(group, ResManager.loadKDString("个税数据已申报，不能导出。", "TaxReportExportTask_0", "sit-itc-business"));
                continue;
            }
            Map<String, Object> line = new LinkedHashMap<>();
            for (int i = 0; i < columns.size(); i++) {
                Object[] column = columns.get(i);
                Object value = null;
                // A field column reads its value by property path. Otherwise the value is the
                // calculated value of the entry whose tax item matches the column's item id, and
                // it stays null when none matches.
                if (column[1] != null) {
                    value = taxData.get((String) column[1]);
                } else {
                    for (DynamicObject entry : taxData.getDynamicObjectCollection("entryentity")) {
                        // Comparing the primitive long with the Long unboxes it, so ids compare by
                        // value. A non-matching entry keeps the previous value, so the last
                        // matching entry wins.
                        value = entry.getLong("taxitem.id") == (Long) column[2] ? entry.get("calvalue") : value;
                    }
                }
                // Key i + 1 matches the key the constructor gave the column: index 0 writes to
                // column "1".
                line.put(String.valueOf(i + 1), GuideListExport.text(value, null));
            }
            lines.add(line);
            // The lock is marked in the same pass that puts the row into the sheet, so only
            // exported groups are locked.
            TaskGuideRollbackLockTask.markLock(group, TaxDataBizStatusEnum.LOCK, "2", taxTaskRecord);
            result.addSuccessResult(Collections.singletonList(group));
        }
        // Rows are written even when the list is empty, and every batch writes into the one
        // workbook this task holds.
        ExcelHelper.writeData(workbookInfo, lines, new ExportResult(lines.size()));
        return result;
    }

    @Override
    protected BaseResult<TaxDataSrcGroup<Long, DynamicObject>> afterHandleDataBatch(int status) {
        // 结果中的每条数据为个税档案编号和姓名
        BatchResult<Map<String, Object>> summary = new BatchResult<>(finalResult.isSuccess(), null);
        summary.setMessage(finalResult.getMessage());
        // Successes and failures are both reduced to file number and name, and failures keep their
        // message and status.
        for (TaxDataSrcGroup<Long, DynamicObject> group : finalResult.getSuccessResult()) {
            summary.getSuccessResult().add(person(group));
        }
        for (ResultItem<TaxDataSrcGroup<Long, DynamicObject>> item : finalResult.getFailResultOriginal()) {
            summary.addFailItem(person(item.getData()), item.getMessage(), item.getStatus());
        }
        // The file is stored only when at least one group was exported, so a run where all fail
        // caches no url.
        if (!finalResult.getSuccessResult().isEmpty()) {
            view.getPageCache().put("url", ExcelHelper.storeFile(workbookInfo.getWorkbook(), workbookInfo.fullName()));
        }
        // The summary is cached in every case, so failures stay available even when no file
        // exists.
        view.getPageCache().put("export_result", SerializationUtils.serializeToBase64(summary));
        return super.afterHandleDataBatch(status);
    }

    private static Map<String, Object> person(TaxDataSrcGroup<Long, DynamicObject> group) {
        Map<String, Object> person = new LinkedHashMap<>();
        // Both values come from the group's first element, the same row handleData exported.
        person.put("taxfile.number", group.getSrcDatas().get(0).getString("taxfile.number"));
        person.put("taxfile.person.name", group.getSrcDatas().get(0).getString("taxfile.person.name"));
        return person;
    }
}
