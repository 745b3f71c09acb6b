/*
 * Exports the tax data basic records chosen in a bill list to Excel, building one workbook per tax
 * unit and, when the page cache flag asks for it, marking the exported records as declared.
 * preparedataItem loads every matching record ID in one query and groups the IDs by tax unit name.
 * Each group becomes a data key that queryData pages through in 500-row slices, and handleData
 * writes each slice into that key's workbook. beforePrepareDataBatch loads the period, export log,
 * template and field metadata that queryData and getWorkbookInfo later read. afterHandleDataBatch
 * stores one Excel file or a zip, puts the URL and result in the page cache, and closes the
 * progress dialog that openProcessHandler opened.
 */
package kd.sit.itc.formplugin.web.taskguide.task;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.data.ExportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.export.AbstractExportTask;
import kd.sit.itc.business.taxfile.imports.TaxExportHelper;
import kd.sit.itc.business.taxtaskguide.task.AbstractTaxPersonDeclareAndReportExport;
import kd.sit.itc.formplugin.web.tax.TaxFileDeclarePlugin;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.business.helper.excel.ExcelHelper;
import kd.sit.sitbp.business.helper.excel.model.ExportResult;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfo;
import kd.sit.sitbp.business.helper.excel.model.WorkbookInfoGenerator;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 人员报送记录-导出基础信息 任务
 * kd.sit.itc.formplugin.web.taskguide.task.TaxFileDeclareDownLoadTask
 */
public class TaxFileDeclareDownLoadTask extends AbstractTaxPersonDeclareAndReportExport {
    private static final Log LOGGER = LogFactory.getLog(TaxFileDeclareDownLoadTask.class);

    /**
     * The form whose page cache carries the export options (isExportALL, selectIds, template,
     * isMark) and later receives the url and export_result written by closeProcess.
     */
    private IFormView view;
    private IPageCache pageCache;
    private TaxTaskEntity taxTaskEntity;
    /**
     * Rows per page: preparedataItem passes it to addData for each tax unit, and queryData uses
     * the page size it receives to slice that unit's ID list.
     */
    private int pageSize = 500;
    private DynamicObject exportTemplate;
    private QueryEntityType queryEntityType;
    private String exportFields;
    /**
     * getExportFields always merges these into the template's field set, because markTaxFile and
     * updateDeclareInfo read id, taxfile.id and taxfile.boid from every exported row, whatever the
     * template chose.
     */
    private Set<String> fixedFields = Sets.newHashSet("id","taxfile.id","taxfile.boid","changetype","personstatus");
    private Map<String, DynamicProperty> dynamicPropertyMap;
    private String orderBy;
    /**
     * Tax unit name to itc_taxdatabasic IDs, in the list's sort order; its keys are the data keys
     * that queryData, handleData and getWorkbookInfo receive.
     */
    private Map<String, List<Long>> basicIdMap =  new HashMap<>(16);
    private Object exportLogId;
    /**
     * Set by queryTaxUnitInfo to the number of records matched; it is passed to the export log and
     * written to the final log line.
     */
    private int total;
    private Date declareMonth;
    /**
     * Filled by resolveOrderBy with the bare field names taken from the list's order-by string.
     */
    private List<String> orderByStrs = Lists.newArrayListWithExpectedSize(10);
    // 按纳税单元分别生成工作簿
    private Map<String, WorkbookInfo> workbookInfoMap = new ConcurrentHashMap<>(16);
    /**
     * Only id and the tax unit name are read from these rows, to build the per-unit ID groups.
     */
    private final String selectFields = "id,taxfile.taxunit.id,taxfile.taxunit.number,taxfile.taxunit.name";

    public TaxFileDeclareDownLoadTask(IFormView view, TaxTaskEntity taxTaskEntity) {
        this.view = view;
        this.taxTaskEntity = taxTaskEntity;
        // The page cache is taken once here so that every later step reads and writes the same
        // cache object.
        this.pageCache = view.getPageCache();
    }

    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        // Setup errors are not rethrown: the error is recorded in finalResult and
        // afterHandleDataBatch(-2) closes the dialog at once, yet success is still returned. The
        // failed finalResult then makes queryData return null for every page.
        try {
            initCustomParams();
            initExportInfo();
        } catch (Exception e) {
            LOGGER.info("Error occurs when beforePrepareDataBatch data", e);
            setErrorMsg(e.getMessage());
            this.afterHandleDataBatch(-2);
        }
        return BaseResult.success(null);
    }

    @Override
    protected List<Map<String, Object>> queryData(String key, int pageIndex, int pageSize) {
        // Any earlier failure recorded through setErrorMsg stops further queries for every key.
        if (!this.finalResult.isSuccess()) {
            return null;
        }
        List<Map<String, Object>> dataList = new ArrayList<>(pageSize);
        List<Long> pageIds = new ArrayList<>(10);
        DataSet dataSet = null;
        try {
            List<Long> basicIdList = basicIdMap.get(key);
            int listSize = basicIdList.size();
            // Page slice, e.g. 1200 IDs, pageSize 500, pageIndex 2: start 1000, end min(1500,
            // 1200) = 1200, so this page holds 200 IDs. subList returns a view of basicIdList.
            int start = pageSize * pageIndex;
            int end = pageSize * (pageIndex + 1);
            end = Math.min(end, listSize);
            pageIds = basicIdList.subList(start, end);
            QFilter filter = new QFilter("id", "in", pageIds);
            // Pre-seeded with the taxdatabasic entry because the inherited helpers read that list
            // back for the main query. They add the other entities' field lists while splitting
            // the export fields.
            Map<String, List<String>> queryStrMap = Maps.newHashMapWithExpectedSize(7);
            queryStrMap.put("taxdatabasic", Lists.newArrayListWithCapacity(50));

            String[] oldFieldNames = exportFields.split(",");

            Map<String, Map<String, String>> newFieldNameToOldNameMap = Maps.newHashMapWithExpectedSize(oldFieldNames.length);
            initQueryStrMapAndNewFieldNameToOldNameMap(queryStrMap, newFieldNameToOldNameMap, oldFieldNames);
            QFilter[] qFilters = {filter};
            // The main query is limited to this page's IDs and keeps the list's sort order. The
            // DataSet is closed in finally whether or not it succeeds.
            dataSet = queryTaxDataBasicData(queryStrMap, qFilters, orderBy);
            Map<String, List<Long>> entityQueryIdMap = Maps.newHashMapWithExpectedSize(queryStrMap.size());
            Map<String, Map<Long, Long>> idsRelateMap = Maps.newHashMapWithExpectedSize(queryStrMap.size());
            initEntityQueryIdMapAndIdsRelateMap(queryStrMap, entityQueryIdMap, idsRelateMap, pageSize);

            // Linked map so the rows come out in the order the helper inserts them as it walks the
            // DataSet, not in hash order.
            Map<Long, Object> taxFileIdToDataMap = Maps.newLinkedHashMapWithExpectedSize(pageSize);
            List<String> taxDataBasicFieldList = queryStrMap.get("taxdatabasic");
            initEntityQueryIdMapAndIdsRelateMapAndTaxFileIdToDataMap(dataSet, taxDataBasicFieldList, entityQueryIdMap, idsRelateMap, dynamicPropertyMap, taxFileIdToDataMap);

            CompletableFuture<?>[] completableFutures = queryEntitiesData(entityQueryIdMap, queryStrMap, idsRelateMap, newFieldNameToOldNameMap, dynamicPropertyMap, taxFileIdToDataMap);
            // Blocks until every per-entity query has filled its columns into the row maps. If any
            // query fails, join throws and the catch below records the error.
            CompletableFuture.allOf(completableFutures).join();
            taxFileIdToDataMap.values().forEach(item -> dataList.add((Map<String, Object>) item));
            // Publishes the whole ID list of this tax unit, not only the current page, under the
            // global key taxFileIdList.
            GlobalParam.set("taxFileIdList", basicIdList);
        } catch (Exception e) {
            LOGGER.warn("Error occurs when queryData data, error info: ", e);
            if (!CollectionUtils.isEmpty(pageIds)) {
                LOGGER.info("Error occurs when queryData data, error ids: {}", pageIds);
            }
            // On failure the page returns only the rows collected so far, usually none, and the
            // other pages still run; the error fails the export, so no partial file is stored.
            setErrorMsg(e.getMessage());
            return dataList;
        } finally {
            if (null != dataSet) {
                dataSet.close();
            }
        }
        return dataList;
    }

    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        LOGGER.info("1---thread is [{}], task number is [{}], TaxFileDeclareDownLoadTask handleData begin, time is [{}]", Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
        BatchResult result = new BatchResult(true, null);
        List<Map<String, Object>> dataList = dataBatch.getDataList();

        // An empty batch is reported as a success with no items and creates no workbook.
        if (CollectionUtils.isEmpty(dataList)) {
            return result;
        }
        try {
            String dataKey = dataBatch.getDataKey();
            WorkbookInfo workbookInfo = getWorkbookInfo(dataKey);
            ExportResult exportResult = new ExportResult(dataList.size());
            ExcelHelper.writeData(workbookInfo, dataBatch, exportResult);
            // Any per-row write problem, summarised in at most 255 characters, is turned into an
            // exception, so the whole batch is reported as failed rather than partly written.
            String message = exportResult.generateMessage(255);
            if (!StringUtils.isEmpty(message)) {
                throw new KDBizException("error in writeData : " + message);
            }
            // Marking runs only after a successful write, and only when the page cache flag equals
            // "1".
            if (StringUtils.equals(pageCache.get("isMark"), "1")) {
                markTaxFile(dataList);
            }
        } catch (Exception e) {
            LOGGER.warn("Error occurs when handleData data", e);
            String message = e.getMessage();
            // Every row in the batch is failed with the same message, prefixed by the row's number
            // and person name.
            dataList.forEach(row -> result.addFailItem(row, "" + row.get("number") + row.get("person.name") + message));
            return result;
        }
        LOGGER.info("2---thread is [{}], task number is [{}], TaxFileDeclareDownLoadTask handleData finish, time is [{}]", Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
        stopwatch.stop();
        return result.addSuccessResult(dataList);
    }

    @Override
    protected BaseResult<Map<String, Object>> afterHandleDataBatch(int status) {
        LOGGER.info("6---thread is [{}], TaxFileDeclareDownLoadTask finish, time is [{}]", Thread.currentThread().getName(), System.currentTimeMillis());
        String url = "";
        try {
            // Nothing is stored after any recorded error or when no batch created a workbook; url
            // then stays empty but is still passed to closeProcess.
            if (this.finalResult.isSuccess() && !CollectionUtils.isEmpty(this.workbookInfoMap)) {
                Stopwatch stopwatch = Stopwatch.createStarted();
                LOGGER.info("1---thread is [{}], task number is [{}], TaxFileDeclareDownLoadTask afterHandleDataBatch begin, time is [{}]", Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
                url = storeData();
                LOGGER.info("2---thread is [{}], task number is [{}], TaxFileDeclareDownLoadTask afterHandleDataBatch finish, time is [{}]", Thread.currentThread().getName(), taxTaskEntity.getNumber(), stopwatch.elapsed().toMillis());
                stopwatch.stop();
            }
        } catch (Exception e) {
            LOGGER.warn("Error occurs when afterHandleDataBatch data", e.getMessage());
            setErrorMsg(e.getMessage());
        } finally {
            LOGGER.info(" Export end：totalSize = {}, dealNum = {} ; ", this.total, this.dealNum());
            // Runs even when storing fails, so the dialog is always closed and the export log
            // always completed.
            closeProcess(url, status);
        }
        return BaseResult.success(null);
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        // Assigns the inherited processHandler field, which closeProcess later uses to close this
        // same dialog.
        processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "downloadClose");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", ResManager.loadKDString("正在导出人员报送表，完成后将自动下载", "TaxFileDeclareDownLoadTask_0", "sit-itc-formplugin"));
        // When the dialog closes, control returns to TaxFileDeclarePlugin through the
        // afterExportDeclareDone callback.
        cond.put("closeCallBack", new CloseCallBack(TaxFileDeclarePlugin.class.getName(), "afterExportDeclareDone"));
        this.processHandler.open(view, ResManager.loadKDString("导出进度", "TaxFileDeclareDownLoadTask_1", "sit-itc-formplugin"), cond);
        return this.processHandler;
    }

    @Override
    protected Map<String, Object> closeParams(int status) {
        Map<String, Object> result = new HashMap<>(2);
        // The same refresh instruction is returned for every status.
        result.put("processCallbackOp", "refresh");
        return result;
    }

    private void initCustomParams() {
        // The period date becomes the declaremonth of every record that updateDeclareInfo writes.
        this.declareMonth = this.taxTaskEntity.getTaxPeriodEntity().getPeriodDate();
        if (declareMonth == null) {
            String msg = ResManager.loadKDString("个税任务期间信息为空","TaxFileDeclareDownLoadTask_6","sit-itc-formplugin");
            throw  new KDBizException(msg);
        }

        String entityName = ResManager.loadKDString("人员报送表", "TaxFileDeclarePlugin_4", "sit-itc-formplugin");
        // The returned log ID is kept so that closeProcess can complete the same log entry with
        // the URL, message and processed count. The cache key is built from the entity name and
        // the current time as text.
        this.exportLogId = ExportLogHelper.create(AbstractExportTask.getCacheKey(entityName, new Date().toString()), entityName, this.total, "3");
    }

    private void closeProcess(String url, int status) {
        LOGGER.info("TaxFileDeclareDownLoadTask closeProcess url {}", url);
        // The URL and serialized result are saved to the page cache before the dialog is closed,
        // so both are already in the cache when the close callback runs.
        this.pageCache.put("url", url);
        this.pageCache.put("export_result", SerializationUtils.serializeToBase64(transferResult(this.finalResult)));
        this.pageCache.saveChanges();
        LOGGER.info("TaxFileDeclareDownLoadTask closeProcess pageCache {}", pageCache.get("url"));
        this.processHandler.close(closeParams(status));
        AbstractExportTask.logAll(this.exportLogId, url, this.finalResult.getMessage(), (int)this.dealNum());
        LOGGER.info("TaxFileDeclareDownLoadTask closeProcess logAll exportLogId {} ; finalResult {} ", this.exportLogId, this.finalResult.getMessage());
    }

    private WorkbookInfo getWorkbookInfo(String dataKey) {
        // Locking on the key's DataItem keeps two batches of the same tax unit from each creating
        // a workbook. Batches of different units take different locks and do not wait on each
        // other.
        DataItem<Map<String, Object>> dataItem = this.dataItemMap.get(dataKey);
        WorkbookInfo workbookInfo;
        synchronized (dataItem) {
            workbookInfo = workbookInfoMap.get(dataKey);
            // The null check is repeated inside the lock so that the second thread in reuses the
            // workbook the first one put into the map.
            if (workbookInfo == null) {
                Map<String, Object> param = new HashMap<>(16);
                param.put("name",dataKey);
                param.put("template",this.exportTemplate);
                param.put("dyn_property", this.dynamicPropertyMap);
                workbookInfo = WorkbookInfoGenerator.generateWith("sitPersonDeclareExport", param);
                workbookInfoMap.put(dataKey, workbookInfo);
            }
        }
        return workbookInfo;
    }

    private void initExportInfo() {
        // Order matters: the fields come from the template, and the property map needs both those
        // fields and the query entity type.
        this.exportTemplate = getExportTemplate();
        this.exportFields = getExportFields(this.exportTemplate);
        this.queryEntityType = getQueryEntityType();
        this.dynamicPropertyMap = TaxExportHelper.getDynamicPropertyMap(queryEntityType, this.exportFields);
    }

    private QueryEntityType getQueryEntityType() {
        this.queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType("itc_taxfiledeclarequery");
        if (this.queryEntityType == null) {
            String msg = String.format(Locale.ROOT, ResManager.loadKDString("查询配置已被删除：%s", "TaxFileDeclareDownLoadTask_3", "sit-itc-formplugin"), "itc_taxfiledeclarequery");
            throw new KDBizException(msg);
        }
        return this.queryEntityType;
    }

    private String getExportFields(DynamicObject exportTemplate) {
        Set<String> exportFieldSet = TaxExportHelper.parseExportFields(exportTemplate);
        if (CollectionUtils.isEmpty(exportFieldSet)) {
            // A template with no export fields stops the export before any query, with the
            // template's name in the message.
            String msg = String.format(Locale.ROOT, ResManager.loadKDString("模板“%s”没有需要导出的字段，请修改模板再试。", "TaxFileDeclareDownLoadTask_5", "sit-itc-formplugin"), exportTemplate.getString("name"));
            throw new KDBizException(msg);
        }
        // Added to a set, so a fixed field the template already lists is not duplicated.
        this.fixedFields.forEach(field-> exportFieldSet.add(field));
        StringBuilder allField = new StringBuilder();
        exportFieldSet.forEach(field-> allField.append(field).append(','));
        // Drops the trailing comma: fields a and b build "a,b," and leave "a,b". The set is known
        // to be non-empty here, so the cut is always within range.
        this.exportFields = allField.toString().substring(0, allField.length() - 1);
        return this.exportFields;
    }

    private DynamicObject getExportTemplate() {
        // A missing template value in the page cache gives ID 0. When the lookup finds no
        // template, the error names the ID that was tried.
        Long templateId = getTemplateId();
        this.exportTemplate = TaxExportHelper.queryExportTemplate(templateId);
        if (this.exportTemplate == null) {
            String msg = String.format(Locale.ROOT, ResManager.loadKDString("导出模板已被删除：%s", "TaxFileDeclareDownLoadTask_2", "sit-itc-formplugin"), templateId);
            throw new KDBizException(msg);
        }
        return this.exportTemplate;
    }

    /**
     *
     * @param filters 过滤条件
     * @param orderBy 排序
     * @return 纳税单元-人员ID分组的Map
     */
    private Map<String, List<Long>> queryTaxUnitInfo(List<QFilter> filters, String orderBy) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        // One query loads every matching record in the list's sort order, so the per-unit lists
        // below keep that order.
        DynamicObject[] taxDataBasics =  serviceHelper.query(selectFields, filters.toArray(new QFilter[filters.size()]), orderBy);
        Map<String, List<Long>> taxUnitMap = new HashMap<>(16);
        this.total = taxDataBasics.length;
        for (DynamicObject taxDataBasic : taxDataBasics) {
            String taxUnit = taxDataBasic.getString("taxfile.taxunit.name");
            // Groups by tax unit name. For example, rows A (unit X), B (unit Y), C (unit X) give
            // X: [A, C] and Y: [B]. Units with the same name share one group, and rows with no
            // name share the null key.
            List<Long> basicIds = taxUnitMap.computeIfAbsent(taxUnit, unit -> new ArrayList<>(10));
            basicIds.add(taxDataBasic.getLong("id"));
        }
        return taxUnitMap;
    }

    private List<QFilter> getDataQfilter(FilterParameter para) {
        // The page cache must hold isExportALL: the Boolean is unboxed in the test below, so a
        // missing value throws.
        Boolean isExportAll = getIsExportAll();
        List<QFilter> qFilters;
        if (isExportAll) {
            // Exporting everything reuses the list's current filter; otherwise only the IDs
            // selected in the list are exported.
            qFilters = para.getQFilters();
        } else {
            List<Long> selectIds = getSelectIds();
            qFilters = Lists.newArrayList(new QFilter("id", "in", selectIds));
        }
        return qFilters;
    }

    public Boolean getIsExportAll() {
        String isExportAll = this.pageCache.get("isExportALL");
        // Boolean.valueOf gives true only for "true", ignoring case; any other text gives false,
        // and a missing entry gives null.
        return isExportAll == null ? null : Boolean.valueOf(isExportAll);
    }

    public List<Long> getSelectIds() {
        String selectIds = this.pageCache.get("selectIds");
        return selectIds == null ? null : (List)SerializationUtils.deSerializeFromBase64(selectIds);
    }

    public Long getTemplateId() {
        String templateId = this.pageCache.get("template");
        // A non-numeric cached value makes Long.parseLong throw NumberFormatException.
        return templateId == null ? 0L : Long.parseLong(templateId);
    }

    private String getZipName() {
        LocalDate now = LocalDate.now();
        // The date part is today's year, month and day, padded to 4, 2 and 2 digits, giving eight
        // digits with no separators.
        String date = String.format(Locale.ROOT, "%04d", now.getYear())
                + String.format(Locale.ROOT, "%02d", now.getMonthValue())
                + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        return String.format(Locale.ROOT, ResManager.loadKDString("人员信息_%s.zip", "TaxFileDeclareDownLoadTask_4", "sit-itc-formplugin"), date);
    }

    private void setErrorMsg(String message) {
        this.finalResult.setSuccess(false);
        String oldMessage = this.finalResult.getMessage();
        // Errors build up instead of replacing one another: "A" followed by "B" gives "A ; B".
        // Every call also marks the whole export as failed.
        if (StringUtils.isEmpty(oldMessage)) {
            this.finalResult.setMessage(message);
        } else {
            this.finalResult.setMessage(oldMessage + " ; " + message);
        }
    }

    private String storeData() {
        String url = "";
        Map<String, Workbook> wbMap = Maps.newHashMapWithExpectedSize(workbookInfoMap.size());
        for (Map.Entry<String, WorkbookInfo> entry : workbookInfoMap.entrySet()) {
            WorkbookInfo workbookInfo = entry.getValue();
            Workbook workbook = workbookInfo.getWorkbook();
            // Workbook entries that have no workbook are left out of the output.
            if (workbook != null) {
                wbMap.put(workbookInfo.fullName(), workbook);
            }
        }
        // Exactly one workbook is stored as a single Excel file under its own name. Any other
        // count, zero included, goes through the zip path with the dated zip name.
        if (wbMap.size() == 1) {
            for (Map.Entry<String, Workbook> entry : wbMap.entrySet()) {
                url = ExcelHelper.storeFile(entry.getValue(), entry.getKey());
            }
        } else {
            url = ExcelHelper.storeZipFile(wbMap, getZipName());
        }
        return url;
    }

    /**
     * 个税文件批量标记已报送
     */
    private void markTaxFile(List<Map<String, Object>> dataList) {
        List<Long> fileIds = new ArrayList<>(dataList.size());
        List<Long> basicIds = new ArrayList<>(dataList.size());
        dataList.forEach(row -> {
            // Each row's id and taxfile.id values must be strings; other types fail the cast and
            // the whole batch.
            fileIds.add(Long.parseLong((String) row.get("taxfile.id")));
            ((List) fileIds).add(row.get("taxfile.boid"));
            basicIds.add(Long.parseLong((String) row.get("id")));
        });
        TXHandle txHandle = null;
        boolean success = true;
        try {
            // Both updates share one TX.required handle. On any exception the handle is marked for
            // rollback before it is closed, so neither update is kept without the other. The
            // wrapped exception then fails the batch in handleData.
            txHandle = TX.required();
            updateBasicDeclare(basicIds);
            updateDeclareInfo(dataList, basicIds);
        } catch (Exception e) {
            success = false;
            throw new KDBizException("error in markTaxFile : " + e);
        } finally {
            if (!success && txHandle != null) {
                txHandle.markRollback();
            }
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    /**
     * 标记已报送
     */
    private void updateBasicDeclare(List<Long> basicIds) {
        long creator = RequestContext.get().getCurrUserId();
        Date operateDate = new Date();
        QFilter filter = new QFilter("id", "in", basicIds);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_taxdatabasic");
        // Loads the full records for the batch's IDs, sets the status, time and user on each, and
        // saves them all in one call.
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
        for (DynamicObject data : dynamicObjects) {
            data.set("declarestatus", "1");
            data.set("modifytime", operateDate);
            data.set("modifier", creator);
        }
        serviceHelper.save(dynamicObjects);
    }

    /**
     * 已报送人员更新/新增报送记录
     */
    private void updateDeclareInfo(List<Map<String, Object>> dataList, List<Long> basicIds) {
        // 1、初始化参数
        long creator = RequestContext.get().getCurrUserId();
        Date operateDate = new Date();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("itc_persondeclarerecord");
        // 2.1、查询已有的人员报送记录
        String fields = "changetype,declaremonth,declarestatus,declareway,personstatus,taxdatabasicid,modifytime,modifier";
        DynamicObject[] existDeclareInfos = serviceHelper.query(fields, new QFilter[]{new QFilter("taxdatabasicid", "in", basicIds)});
        // Existing records are keyed by their taxdatabasicid as text so that they match the string
        // id of each exported row. Two records with the same taxdatabasicid make toMap throw
        // IllegalStateException, which rolls back the whole mark.
        Map<String, DynamicObject> existDeclareInfoMap = Arrays.stream(existDeclareInfos).collect(Collectors.toMap(declareInfo -> declareInfo.getString("taxdatabasicid.id"), declareInfo -> declareInfo));
        // 2.2、更新/新增人员报送记录
        List<DynamicObject> newDeclareInfos = Lists.newArrayListWithCapacity(dataList.size()); // 本次需要新增的人员报送记录列表
        List<DynamicObject> updateDeclareInfos = Lists.newArrayListWithCapacity(existDeclareInfoMap.size()); // 本次需要更新的人员报送记录列表
        for (Map<String, Object> basicData : dataList) {
            String basicId = (String) basicData.get("id");
            DynamicObject declareInfo = existDeclareInfoMap.get(basicId);
            // A row with no existing record gets a new one linked to the tax file by taxfile.boid.
            // A row with a record only has its modifier and modify time updated. Both kinds then
            // get the same status, month and values from the row.
            if (declareInfo == null) {
                declareInfo = serviceHelper.generateEmptyDynamicObject();
                DynamicObject file = serviceHelper.generateEmptyDynamicObject("itc_taxfile");
                file.set("id", basicData.get("taxfile.boid"));
                declareInfo.set("taxfile", file);
                declareInfo.set("taxdatabasicid", basicId);
                declareInfo.set("creator", creator);
                newDeclareInfos.add(declareInfo);
            } else {
                declareInfo.set("modifytime", operateDate);
                declareInfo.set("modifier", creator);
                updateDeclareInfos.add(declareInfo);
            }
            declareInfo.set("changetype", basicData.get("changetype_v"));
            declareInfo.set("declaremonth", declareMonth);
            declareInfo.set("declarestatus", "1");
            declareInfo.set("declareway", "0");
            declareInfo.set("personstatus", basicData.get("personstatus_v"));
        }
        // Updates are saved before inserts, and an empty list skips its save call.
        if (!CollectionUtils.isEmpty(updateDeclareInfos)) {
            serviceHelper.save(updateDeclareInfos.toArray(new DynamicObject[0]));
        }
        if (!CollectionUtils.isEmpty(newDeclareInfos)) {
            serviceHelper.save(newDeclareInfos.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void preparedataItem() {
        BillList billList  = this.view.getControl("billlistap");
        // The filter and sort order are taken from the list's current state, so the export follows
        // what the user sees in the list.
        FilterParameter para = billList.generalFilterParameter();
        this.orderBy = TaxExportHelper.getBillListOrderBy(view, billList);
        List<QFilter> filters = getDataQfilter(para);
        this.basicIdMap = queryTaxUnitInfo(filters, this.orderBy);
        for (Map.Entry<String, List<Long>> entry : basicIdMap.entrySet()) {
            List<Long> basicIds = entry.getValue();
            // Registers one data item per tax unit with its row count and the 500-row page size;
            // queryData later receives that unit name as its key.
            addData(entry.getKey(), basicIds.size(), pageSize, 1);
        }
        //缓存个人信息排序字段
        resolveOrderBy(orderByStrs, orderBy);
    }

    /**
     * 计算排序字段并缓存
     */
    protected void resolveOrderBy(List<String> taxDataBasicFieldList, String orderBys) {
        if(StringUtils.isEmpty(orderBys)){
            return;
        }
        // Each comma-separated part must hold a space after the field name: "number asc,name desc"
        // yields number and name. A part with no space makes substring throw, and names already in
        // the list are not added again.
        String[] parts = orderBys.split("\\,");
        for(String part : parts){
            int index = part.indexOf(" ");
            String newField = part.substring(0, index);
            if (!taxDataBasicFieldList.contains(newField)) {
                taxDataBasicFieldList.add(newField);
            }
        }
    }

}
