/*
 * run dispatches on phase. The parse task pushes each data row into the shared queue and always
 * finishes with the END marker. The import task takes rows until END, routes each one by operation
 * to the tax-data or deduction handler, counts successes and failures, and publishes progress
 * after every row. Both handlers first build lookup filters from the template's unique columns,
 * and these filters also reject rows whose key repeats an earlier row. After the loop, a parse
 * error is reported as a failure. Otherwise a summary is logged, with an uploaded error workbook
 * when any row failed, and progress is set to 100.
 */
package kd.sit.itc.business.taxtaskguide.imports;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.common.model.TaxtemplateEntity;
import kd.sit.itc.business.taxdata.TaxDataServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 个税结果导入的后台任务，分 resolveExcel（解析文件）和 importData（写入数据）两个阶段；
 * 写入阶段把税局的个税项目值写入个税数据的 itemvalue（与 calvalue 的差额写入 diffvalue），
 * 并以导入的操作记录标记个税数据及其计税流水的 importoprecord。进度写入导入页的页面缓存 Cached_Import_Logger。
 */
public class TaxResultImportDataTask implements Runnable {

    /**
     * Compared by identity, so only this exact instance ends the import loop. Real rows always
     * carry two elements.
     */
    private static final Object[] END = new Object[0];

    private final RequestContext requestContext;

    private final TaxResultImportConfig config;

    private final String phase;

    public TaxResultImportDataTask(RequestContext requestContext, TaxResultImportConfig config, String phase) {
        this.requestContext = requestContext;
        this.config = config;
        this.phase = phase;
    }

    @Override
    public void run() {
        // Any phase value other than resolveExcel runs the import.
        if ("resolveExcel".equals(phase)) {
            resolveExcel();
        } else {
            importData();
        }
    }

    private void resolveExcel() {
        // The uploaded file is read through the attachment service by its URL and parsed row by
        // row.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(config.url)) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    // Rows numbered up to headerLine, and empty rows, are dropped. With headerLine
                    // 2, rows 0 to 2 never reach the queue.
                    if (row.getRowNum() > config.headerLine && !row.isEmpty()) {
                        // Each entry is {row number, column-to-text map}. total counts only
                        // enqueued rows and is the denominator for progress.
                        config.rows.add(new Object[] {row.getRowNum(), row.getData()});
                        config.total++;
                    }
                }
            });
        } catch (IOException | RuntimeException e) {
            // The failure is stored rather than thrown, so the import phase can report it after
            // draining the queue.
            config.resolveError = e.getMessage();
        } finally {
            // END is added even after a failure, so the import phase's blocking take does not wait
            // forever.
            config.rows.add(END);
        }
    }

    @SuppressWarnings("unchecked")
    private void importData() {
        int succeed = 0;
        int rowNum = 0;
        List<Object[]> failed = new ArrayList<>();
        try {
            // One operation record is created per run and passed to each tax-data save.
            DynamicObject record = TaxTaskGuideServiceHelper.createTaxTaskRecord(config.taxTaskEntity,
                config.stepCaseInfo, config.opEnum, config.taxUnitId).getData();
            // Maps each row's unique-key text to the first row number that used it. It is shared
            // across the run for duplicate detection.
            Map<String, Integer> keys = new HashMap<>(16);
            String suspendKey = "IMPT_SUSPEND_itc_taxdata";
            String appId = EntityMetadataCache.getDataEntityType("itc_taxdata").getAppId();
            for (Object[] row = config.rows.take(); row != END; row = config.rows.take()) {
                // A value under this app-cache key stops the loop before the next row. Remaining
                // queued rows are left unprocessed, but the summary below still runs.
                if (AppCache.get(appId).get(suspendKey, String.class) != null) {
                    break;
                }
                rowNum = (Integer) row[0];
                Map<Integer, String> data = (Map<Integer, String>) row[1];
                String msg = config.opEnum == TaxTaskGuideOpEnum.IMPORT_SAD ? importSADRow(rowNum, data, keys)
                    : importRow(rowNum, data, keys, record);
                if (msg == null) {
                    succeed++;
                } else {
                    failed.add(new Object[] {rowNum, data, msg});
                }
                // Progress is capped at 99 until the summary is written, and Math.max avoids
                // division by zero. For example, 30 handled rows out of a total of 40 gives 75.
                progress(Math.min(99, (succeed + failed.size()) * 100 / Math.max(1, config.total)), rowNum, succeed,
                    failed.size(), null);
            }
            // Checked only after END, so rows parsed before the error are still imported. The
            // thrown exception lands in the RuntimeException branch, which reports progress -1.
            if (config.resolveError != null) {
                throw new IllegalStateException(config.resolveError);
            }
            JSONObject info = new JSONObject();
            // This count is rows actually handled, which can be lower than config.total when the
            // run was suspended.
            info.put("total", succeed + failed.size());
            info.put("failed", failed.size());
            if (!failed.isEmpty()) {
                info.put("errFile", errorFile(failed));
            }
            TaxResultImportLogHelper.putInfo(config.logId, config.entityId, info);
            progress(100, rowNum, succeed, failed.size(), null);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; progress -1 marks the run as failed.
            Thread.currentThread().interrupt();
            progress(-1, 0, succeed, failed.size(), e.toString());
        } catch (RuntimeException e) {
            // The full exception text goes to the import log, and only its message goes to the
            // page.
            TaxResultImportLogHelper.append(config.logId, String.valueOf(e));
            progress(-1, 0, succeed, failed.size(), e.getMessage());
        }
    }

    /**
     * 导入一行，返回失败原因，成功时为null
     */
    private String importRow(int rowNum, Map<Integer, String> data, Map<String, Integer> keys, DynamicObject record) {
        List<QFilter> filters = new ArrayList<>(8);
        // On a tax-group tab, only tax data in that group's categories is matched.
        if (config.stepCaseInfo != null && config.stepCaseInfo.getTabValue() != null) {
            filters.add(new QFilter("taxcategory.group.id", "=", config.stepCaseInfo.getTabValue()));
        }
        String error = keyFilters(filters, rowNum, data, keys, true);
        if (error != null) {
            return error;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdata");
        // A row may match several records. The item loop below assigns each value to a record by
        // tax category.
        DynamicObject[] taxDatas = helper.loadDynamicObjectArray(filters.toArray(new QFilter[0]));
        if (taxDatas.length == 0) {
            return ResManager.loadKDString("未找到对应的个税记录。", "TaxResultImportDataTask_2", "sit-itc-business");
        }
        // The whole row fails, and nothing is written, if any matched record is already declared
        // or not yet locked.
        for (DynamicObject taxData : taxDatas) {
            if (TaxTaskGuideServiceHelper.reached(taxData, TaxDataBizStatusEnum.DECLARE)) {
                return ResManager.loadKDString("个税记录已标记申报，不能导入。", "TaxResultImportDataTask_3", "sit-itc-business");
            }
            if (!TaxTaskGuideServiceHelper.reached(taxData, TaxDataBizStatusEnum.LOCK)) {
                return ResManager.loadKDString("个税记录未锁定，不能导入。", "TaxResultImportDataTask_4", "sit-itc-business");
            }
        }
        Map<Long, TaxItemEntity> taskItems = config.taxTaskEntity.getTaxItemMap();
        for (Map.Entry<Integer, TaxtemplateEntity> column : config.templateMap.entrySet()) {
            TaxtemplateEntity field = column.getValue();
            TaxItemEntity item = config.taxItemMap.get(field.getTaxItemId());
            // Columns whose template field maps to no known tax item are skipped.
            if (item == null) {
                continue;
            }
            String text = data.get(column.getKey());
            // A missing cell fails the row only when the field is required.
            if (text == null) {
                if (field.isIsmustinput()) {
                    return ResManager.loadKDString("“{0}”必须录入。", "TaxResultImportDataTask_5", "sit-itc-business",
                        field.getImportfield());
                }
                continue;
            }
            Object value = text;
            // Decimal items accept thousands separators, so "1,234.50" becomes 1234.50. Values of
            // other data types are kept as text.
            if (SitDataTypeEnum.isDecimal(item.getDatatypeId())) {
                try {
                    value = new BigDecimal(text.replace(",", ""));
                } catch (NumberFormatException e) {
                    return ResManager.loadKDString("“{0}”的值“{1}”不是有效的数字。", "TaxResultImportDataTask_6",
                        "sit-itc-business", field.getImportfield(), text);
                }
            }
            TaxItemEntity taskItem = taskItems.get(item.getId());
            // The value goes only to the first matched record whose category the task's item
            // covers. Items not configured on the task are skipped silently.
            for (DynamicObject taxData : taxDatas) {
                if (taskItem != null && taskItem.isCategory(taxData.getLong("taxcategory.id"))) {
                    setItemValue(taxData, item.getId(), value);
                    break;
                }
            }
        }
        List<Long> ids = new ArrayList<>(taxDatas.length);
        for (DynamicObject taxData : taxDatas) {
            boolean diff = false;
            // hasdifference is recomputed from every entry, including entries this row did not
            // touch. It becomes "1" if any diffvalue is non-zero.
            for (DynamicObject entry : taxData.getDynamicObjectCollection("entryentity")) {
                diff |= entry.getBigDecimal("diffvalue").signum() != 0;
            }
            taxData.set("hasdifference", diff ? "1" : "0");
            ids.add(taxData.getLong("id"));
        }
        // All matched records are saved together, with the run's record and their source data
        // loaded by id.
        TaxDataServiceHelper.saveTaxData(new BatchResult<>(true, Arrays.asList(taxDatas)), config.taxTaskEntity,
            config.stepCaseInfo, record, TaxDataServiceHelper.loadSrcDataMap(ids), false);
        return null;
    }

    /**
     * 导入专项附加扣除的一行：按唯一性字段找到任务中的人员，把模板中项目列的值写入其专项附加扣除（已被引用的不能导入），
     * 返回失败原因，成功时为null
     */
    private String importSADRow(int rowNum, Map<Integer, String> data, Map<String, Integer> keys) {
        List<QFilter> filters = new ArrayList<>(6);
        // With taxData false, itc_taxdata. prefixes are kept, since this query runs on
        // itc_taxdatabasic.
        String error = keyFilters(filters, rowNum, data, keys, false);
        if (error != null) {
            return error;
        }
        DynamicObject[] basics = new HRBaseServiceHelper("itc_taxdatabasic").loadDynamicObjectArray(filters.toArray(new QFilter[0]));
        if (basics.length == 0) {
            return ResManager.loadKDString("未找到对应的个税人员。", "TaxResultImportDataTask_8", "sit-itc-business");
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdeduct");
        // Only the first matched person is used. That person's existing deduction is updated in
        // place, or a new one is built below from the person's task, tax file and tax unit.
        DynamicObject deduct = helper.loadDynamicObject(new QFilter("taxdatabasic.id", "=", basics[0].getLong("id")));
        // A deduction whose refstatus is "1" rejects the row before anything is changed.
        if (deduct != null && "1".equals(deduct.getString("refstatus"))) {
            return ResManager.loadKDString("专项附加扣除已被引用，不能导入。", "TaxResultImportDataTask_9", "sit-itc-business");
        }
        if (deduct == null) {
            deduct = helper.generateEmptyDynamicObject();
            deduct.set("taxtask", config.taxTaskEntity.getId());
            deduct.set("taxdatabasic", basics[0].getLong("id"));
            deduct.set("taxfile", basics[0].getLong("taxfile.id"));
            deduct.set("taxunit", basics[0].getLong("taxfile.taxunit.id"));
        }
        for (Map.Entry<Integer, TaxtemplateEntity> column : config.templateMap.entrySet()) {
            TaxItemEntity item = config.taxItemMap.get(column.getValue().getTaxItemId());
            String text = data.get(column.getKey());
            // Unlike importRow, a blank cell is skipped even for required fields, and every item
            // value must be numeric.
            if (item == null || text == null) {
                continue;
            }
            BigDecimal value;
            try {
                value = new BigDecimal(text.replace(",", ""));
            } catch (NumberFormatException e) {
                return ResManager.loadKDString("“{0}”的值“{1}”不是有效的数字。", "TaxResultImportDataTask_6",
                    "sit-itc-business", column.getValue().getImportfield(), text);
            }
            DynamicObjectCollection entries = deduct.getDynamicObjectCollection("entryentity");
            // Any existing entry for the item is replaced, so the deduction keeps a single entry
            // per item holding the latest value.
            entries.removeIf(entry -> entry.getLong("taxitem.id") == item.getId());
            DynamicObject entry = entries.addNew();
            entry.set("taxitem", item.getId());
            entry.set("itemvalue", value);
        }
        helper.saveOne(deduct);
        return null;
    }

    /**
     * 按唯一性列找数据的条件（任务中、未作废、导入的纳税单位下）加入 filters；返回失败原因：唯一性列为空，或与前面的行重复。
     * taxData 时字段标识去掉 itc_taxdata. 前缀
     */
    private String keyFilters(List<QFilter> filters, int rowNum, Map<Integer, String> data, Map<String, Integer> keys,
        boolean taxData) {
        // These base conditions apply to both handlers: this task, status not "E", and the
        // import's tax unit when one is set.
        filters.add(new QFilter("taxtask.id", "=", config.taxTaskEntity.getId()));
        filters.add(new QFilter("status", "!=", "E"));
        if (config.taxUnitId != 0L) {
            filters.add(new QFilter("taxfile.taxunit.id", "=", config.taxUnitId));
        }
        StringBuilder key = new StringBuilder();
        // A TreeMap walks columns in ascending order, so every row's key is built the same way.
        // For example, unique values E01 in column 1 and X9 in column 3 give the key E01|X9|.
        for (Map.Entry<Integer, TaxtemplateEntity> column : new TreeMap<>(config.templateMap).entrySet()) {
            String fieldKey = column.getValue().getFieldkey();
            // Only columns listed in onlyFieldCols that also have a field key take part.
            if (!config.onlyFieldCols.contains(column.getKey()) || fieldKey == null || fieldKey.isEmpty()) {
                continue;
            }
            String value = data.get(column.getKey());
            if (value == null) {
                return ResManager.loadKDString("“{0}”为唯一性字段，不能为空。", "TaxResultImportDataTask_0",
                    "sit-itc-business", column.getValue().getImportfield());
            }
            // For tax data, itc_taxdata.taxtask becomes taxtask. In either mode, an itc_taxfile.
            // prefix becomes taxfile., so itc_taxfile.number becomes taxfile.number; any other key
            // passes through unchanged.
            String path = taxData && fieldKey.startsWith("itc_taxdata.") ? fieldKey.substring("itc_taxdata.".length())
                : fieldKey.replaceFirst("^itc_taxfile\\.", "taxfile.");
            filters.add(new QFilter(path, "=", value));
            key.append(value).append('|');
        }
        // putIfAbsent keeps the first row for a key. A later row with the same key fails citing
        // that earlier row, so row 9 repeating row 4 reports row 4.
        Integer sameRow = keys.putIfAbsent(key.toString(), rowNum);
        return sameRow == null ? null
            : ResManager.loadKDString("与第{0}行数据重复。", "TaxResultImportDataTask_1", "sit-itc-business", sameRow);
    }

    /**
     * Writes the value into the entry for itemId, creating the entry if absent; when several
     * entries match, the last one wins. A numeric value with a non-empty calvalue sets diffvalue
     * to value minus calvalue, so 1200 against 1000 gives 200. Otherwise diffvalue is left as it
     * was.
     */
    private static void setItemValue(DynamicObject taxData, long itemId, Object value) {
        DynamicObjectCollection entries = taxData.getDynamicObjectCollection("entryentity");
        DynamicObject entry = null;
        for (DynamicObject row : entries) {
            if (row.getLong("taxitem.id") == itemId) {
                entry = row;
            }
        }
        if (entry == null) {
            entry = entries.addNew();
            entry.set("taxitem", itemId);
        }
        entry.set("itemvalue", value);
        String calValue = entry.getString("calvalue");
        if (value instanceof BigDecimal && calValue != null && !calValue.isEmpty()) {
            entry.set("diffvalue", ((BigDecimal) value).subtract(new BigDecimal(calValue)));
        }
    }

    /**
     * Publishes a JSON snapshot to the import page's cache: -1 means failed and 100 means done.
     * rowindex and lastrowindex both carry the given row number.
     */
    private void progress(int progress, int rowIndex, int succeed, int failed, String err) {
        JSONObject info = new JSONObject();
        info.put("progress", progress);
        info.put("rowindex", rowIndex);
        info.put("lastrowindex", rowIndex);
        info.put("total", config.total);
        info.put("succeed", succeed);
        info.put("failed", failed);
        if (err != null) {
            info.put("err", err);
        }
        config.view.getPageCache().put("Cached_Import_Logger", info.toJSONString());
    }

    /**
     * 失败行的文件：模板各列加“错误信息”列，返回其地址
     */
    @SuppressWarnings("unchecked")
    private String errorFile(List<Object[]> failed) {
        // Header and data rows follow the same ascending column order, with the error message in a
        // final extra column. Missing cells are written as empty strings.
        Map<Integer, TaxtemplateEntity> columns = new TreeMap<>(config.templateMap);
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            Row header = sheet.createRow(0);
            int c = 0;
            for (TaxtemplateEntity field : columns.values()) {
                header.createCell(c++).setCellValue(field.getImportfield());
            }
            header.createCell(c).setCellValue(ResManager.loadKDString("错误信息", "TaxResultImportDataTask_7",
                "sit-itc-business"));
            for (int i = 0; i < failed.size(); i++) {
                Row row = sheet.createRow(i + 1);
                Map<Integer, String> data = (Map<Integer, String>) failed.get(i)[1];
                c = 0;
                for (Integer col : columns.keySet()) {
                    row.createCell(c++).setCellValue(data.getOrDefault(col, ""));
                }
                row.createCell(c).setCellValue((String) failed.get(i)[2]);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            // The name combines the entity id and log id. The return value is whatever the
            // attachment service's upload returns.
            return FileServiceFactory.getAttachmentFileService().upload(
                "import/" + config.entityId + "_" + config.logId + "_error.xlsx", new ByteArrayInputStream(out.toByteArray()));
        } catch (IOException e) {
            // Write failures surface as IllegalStateException, which importData reports through
            // its runtime-exception branch.
            throw new IllegalStateException(e);
        }
    }
}
