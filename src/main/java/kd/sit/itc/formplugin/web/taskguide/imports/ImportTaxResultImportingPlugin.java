/*
 * Runs the progress page for importing tax-result spreadsheet data into a tax task. When the page
 * opens, it builds a TaxResultImportConfig from the show parameters: the template columns matched
 * to the sheet header, the tax items common to the full item list and the task, and the step-case
 * info. It creates an import log and submits two TaxResultImportDataTask jobs before starting the
 * progress bar. Each progress tick reads a JSON status from the page cache key
 * "Cached_Import_Logger" and updates the counts, finishes the page or closes it on error. A
 * suspend button writes a key to the app cache, and completion removes that key again.
 */
package kd.sit.itc.formplugin.web.taskguide.imports;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.ImportDataTask;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.common.SitCommonServiceHelper;
import kd.sit.itc.business.common.model.TaxtemplateEntity;
import kd.sit.itc.business.taxtaskguide.imports.TaxResultImportConfig;
import kd.sit.itc.business.taxtaskguide.imports.TaxResultImportDataTask;
import kd.sit.itc.business.taxtaskguide.imports.TaxResultImportLogHelper;
import kd.sit.itc.business.taxtaskguide.imports.TaxTaskGuideImportServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * 任务模式导入-个税结果
 */
public class ImportTaxResultImportingPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static Log log = LogFactory.getLog(ImportTaxResultImportingPlugin.class);

    @Override
    public void initialize() {
        // The plugin registers itself as the progress bar's listener, so onProgress runs on each
        // tick of the bar once start() is called.
        this.addClickListeners(new String[]{"btnok", "btnsuspend"});
        ProgressBar progressbar = this.getControl("progressbarap");
        progressbar.addProgressListener(this);
    }

    /**
     * Hides the result panels and buttons at the start; importProgressDone shows "buttonap", and
     * also "btnok" when rows failed.
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        log.info("ImportTaxResultImportingPlugin-----show progress");
        IFormView view = this.getView();
        this.getView().setVisible(Boolean.FALSE, new String[]{"failpanel", "successpanel", "btnclose", "btnok", "buttonap"});
        FormShowParameter showParameter = view.getFormShowParameter();
        String mainEntityId = showParameter.getCustomParam("entityid");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(mainEntityId);
        String mainEntityName = mainEntityType.getDisplayName().toString();
        LocaleString localString = new LocaleString(ResManager.loadKDString("正在将数据导入到个税任务", "ImportTaxResultImportingPlugin_9",
                "sit-itc-formplugin", new Object[0]));
        ((Label)this.getControl("title")).setText(localString.toString());
        ProgressBar progress = this.getControl("progressbarap");
        // The log is created under a key built from the entity id and this page id. detailsClick
        // later finds the log row by the same key in billno, so the two calls must build it the
        // same way.
        Object logId = ImportLogHelper.create(ImportDataTask.getCacheKey(mainEntityId, this.getView().getPageId()), mainEntityName);
        // GlobalParam.remove() runs before the config is built, and again in the catch below and
        // in importProgressError.
        GlobalParam.remove();
        try {
            // Any failure while building the config, such as a templateId that does not parse as a
            // Long or a template that does not exist, lands in the catch below.
            TaxResultImportConfig conf = setImportConfig(showParameter, logId, mainEntityId);
            RequestContext requestContext = RequestContext.get();
            // Both jobs share the same config and request context and go to different pools:
            // "resolveExcel" to the prepare pool and "importData" to the handle-data pool. Nothing
            // here orders them relative to each other.
            SITThreadPoolFactory.getImportPrepareThreadPool().execute(new TaxResultImportDataTask(requestContext, conf, "resolveExcel"));
            SITThreadPoolFactory.getImportHanddataThreadPool().execute(new TaxResultImportDataTask(requestContext, conf, "importData"));
            // Polling starts only after both jobs were submitted without error.
            progress.start();
        } catch (Throwable ex) {
            log.error(ex);
            progress.setPercent(100, ResManager.loadKDString("异常中断", "ImportTaxResultImportingPlugin_7", "sit-itc-formplugin", new Object[0]));
            view.showErrorNotification(ResManager.loadKDString("导入过程中失败，请查日志分析。", "ImportTaxResultImportingPlugin_8", "sit-itc-formplugin", new Object[0]));
            TaxResultImportLogHelper.append(logId, ImportLogger.formatException(ex));
            GlobalParam.remove();
            this.getView().close();
        }

    }

    /**
     * When the cache entry is missing, info is null and the bar is set to 0, so the page keeps
     * polling.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        int importProgress = 0;
        String cacheLogStr = this.getPageCache().get("Cached_Import_Logger");
        String logStr="Cached_Import_Logger<----" + cacheLogStr;
        log.info(logStr);
        JSONObject info = JSON.parseObject(cacheLogStr);
        if (info != null) {
            importProgress = info.getIntValue("progress");
            String err = info.getString("err");
            // Only a non-negative progress with an empty "err" takes the normal branch. A negative
            // progress or any error text goes to importProgressError, which closes the page and
            // returns before setProgress.
            if (importProgress >= 0 && !StringUtils.isNotEmpty(err)) {
                Label rowCount = this.getControl("rowcount");
                Label successLabel = this.getControl("successcount");
                Label failedLabel = this.getControl("failcount");
                // Row indexes become zero-based here. A rowindex of 0 gives row -1, so the total
                // label stays unchanged until rowindex reaches 1.
                int row = info.getIntValue("rowindex") - 1;
                int lastrow = info.getIntValue("lastrowindex") - 1;
                int total = info.getIntValue("total");
                int succeed = info.getIntValue("succeed");
                int failed = info.getIntValue("failed");
                if (row >= 0) {
                    rowCount.setText(total + "");
                }

                successLabel.setText(succeed + "");
                failedLabel.setText(failed + "");
                // A progress of 100 or more finishes the page, but setProgress still runs below
                // with that value.
                if (importProgress >= 100) {
                    this.importProgressDone(info, succeed);
                }

                // A lastrowindex of 2 or more (lastrow > 0) updates the bar's metadata. This can
                // happen on the same tick as importProgressDone.
                if (lastrow > 0) {
                    this.importProcessing();
                }
            } else {
                this.importProgressError(info);
                return;
            }
        }

        progressEvent.setProgress(importProgress);
    }

    /**
     * "btnok" first triggers the error-file download and then reopens template selection.
     * "btnsuspend" signals a stop through the app cache and swaps the visible panels.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String btKey = control.getKey();
        switch (btKey) {
            case "btnok":
                this.detailsClick();
                this.continueImport();
                break;
            case "btnsuspend":
                IFormView view = this.getView();
                // The loading mask is hidden again in importProgressDone.
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在中止导入数据，请稍等。", "ImportTaxResultImportingPlugin_6", "sit-itc-formplugin", new Object[0])));
                // The key and value are both "IMPT_SUSPEND_itc_taxdata". The cache belongs to the
                // app of itc_taxdata whatever entity id this page imports, so the key is not tied
                // to this page.
                this.getAppCache(view).put(this.getSuspendKey(), this.getSuspendKey());
                view.setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
                Map<String, Object> panelMetadata = new HashMap(16);
                panelMetadata.put("gr", 1);
                view.updateControlMetadata("suspendpanel", panelMetadata);
                IPageCache pageCache = this.getView().getPageCache();
                // The flag makes importProgressDone show the suspend-complete title; that method
                // removes it afterwards.
                pageCache.put("issuspend", "true");
        }

    }

    /**
     * Reopens template selection so the user can import again. The scene is "3" with the step's
     * tab value as tax group for itc_taxdata, and "4" with group 0 for any other entity.
     */
    private void continueImport() {
        IFormView view = this.getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        String mainEntityId = showParameter.getCustomParam("entityid");
        String stepCaseInfoJson = showParameter.getCustomParam("stepCaseInfo");
        TaxTaskGuideStepCaseInfo stepCaseInfo = JSON.parseObject(stepCaseInfoJson, TaxTaskGuideStepCaseInfo.class);
        Long taxGroupId = stepCaseInfo.getTabValue();
        String scene = "3";
        if (!"itc_taxdata".equals(mainEntityId)) {
            scene = "4";
            taxGroupId = 0L;
        }
        FormShowParameter importShowParameter = new FormShowParameter();
        importShowParameter.setFormId("itc_selectimporttpl");
        importShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        importShowParameter.setCustomParam("taxgroup", taxGroupId);
        importShowParameter.setCustomParam("scene", scene);
        String taxTaskEntityJson = showParameter.getCustomParam("taxTaskEntity");
        TaxTaskEntity taxTask = JSON.parseObject(taxTaskEntityJson, TaxTaskEntity.class);
        Long[] taxUnitIds = TaxTaskGuideImportServiceHelper.getTaxUnitIds(taxTask);
        importShowParameter.setCustomParam("taxUnitIds", taxUnitIds);
        // A single tax unit is also passed as "taxUnitId"; with zero or several units only the
        // array is passed.
        if (!ArrayUtils.isEmpty(taxUnitIds) && taxUnitIds.length == 1) {
            importShowParameter.setCustomParam("taxUnitId", taxUnitIds[0]);
        }
        // This callback is replaced at 207 by one on the same class that names
        // "taxTemplateCallback", and that later one is in effect when the form opens.
        importShowParameter.setCloseCallBack(view.getFormShowParameter().getCloseCallBack());
        // The new form is attached to this page's parent, so it opens under the same parent view.
        String pageId = view.getParentView().getPageId();
        importShowParameter.setParentPageId(pageId);
        String className = showParameter.getCloseCallBack().getClassName();
        CloseCallBack cb = new CloseCallBack(className, "taxTemplateCallback");
        importShowParameter.setCloseCallBack(cb);
        view.showForm(importShowParameter);
    }

    /**
     * The cache always comes from the app that owns itc_taxdata, so the suspend key written in
     * click is the one removed in importProgressDone.
     */
    private IAppCache getAppCache(IFormView view) {
        String appId = EntityMetadataCache.getDataEntityType("itc_taxdata").getAppId();
        return AppCache.get(appId);
    }

    /**
     * Returns the fixed key "IMPT_SUSPEND_itc_taxdata".
     */
    private String getSuspendKey() {
        String billFormId = "itc_taxdata";
        return "IMPT_SUSPEND_" + billFormId;
    }

    /**
     * Loads the import log row by the same cache key used when the log was created, reads its
     * "data" JSON and hands the "info" object to downloadDetail. A missing row or blank data shows
     * a "not found" notification. Any exception while extracting shows a message instead.
     */
    private void detailsClick() {
        String entityId = this.getView().getFormShowParameter().getCustomParam("entityid");
        DynamicObject taskData = QueryServiceHelper.queryOne("bos_importlog", "data", new QFilter[]{new QFilter("billno", "=", ImportDataTask.getCacheKey(entityId, this.getView().getPageId()))});
        String jsonData;
        if (taskData != null && !StringUtils.isBlank(jsonData = taskData.getString("data"))) {
            JSONObject data = JSON.parseObject(jsonData);
            try {
                JSONObject info = data.getJSONObject("info");
                this.downloadDetail(info);
            } catch (Exception e) {
                this.getView().showMessage(ResManager.loadKDString("从日志中提取下载地址失败，可能日志格式化太旧，请尝试从日志中手动提取到地址栏下载。", "TaxFileImportingPlugin_3", "sit-itc-formplugin", new Object[0]));
            }

        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("日志数据不存在。", "TaxFileImportingPlugin_2", "sit-itc-formplugin", new Object[0]));
        }
    }

    /**
     * Walks the entries of the info map and expects each value to be a map. The first non-empty
     * "errFile" becomes a client download action with "&a=t" appended, and the loop stops there. A
     * value that is not a map throws, and detailsClick catches that.
     */
    private void downloadDetail(Object obj) {
        JSONObject json = (JSONObject)obj;
        Map<String, Object> map = JSONObject.parseObject(json.toJSONString(), Map.class);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        if (!CollectionUtils.isEmpty(map)) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String errFile = (String)((Map)entry.getValue()).get("errFile");
                if (StringUtils.isNotEmpty(errFile)) {
                    proxy.addAction("download", errFile + "&a=t");
                    break;
                }
            }
        }
    }

    /**
     * Any failed count above zero shows a generic retry message; otherwise the logger's trimmed
     * text is shown only when it is not empty.
     */
    private void detailClickErrorShow(ImportLogger logger) {
        if (logger.getFailed() > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请稍后再试。", "TaxFileImportingPlugin_4", "sit-itc-formplugin", new Object[0]));
        } else {
            String msg = logger.toString().trim();
            if (!msg.isEmpty()) {
                this.getView().showErrorNotification(msg);
            }
        }

    }

    /**
     * Called from onProgress when progress reaches 100 or more, with the succeed count already
     * read from the same info object.
     */
    private void importProgressDone(JSONObject info, int succeed) {
        this.getView().hideLoading();
        this.getView().setVisible(Boolean.FALSE, new String[]{"btncancel", "btnsuspend"});
        int failed = info.getIntValue("failed");
        String opName = this.getView().getFormShowParameter().getCustomParam("opName");
        String msg;
        // An operation log entry is written to the parent view only when the caller passed
        // "opName". For example, succeed 5 and failed 2 give "导入数据成功5条，失败2条".
        if (!StringUtils.isEmpty(opName)) {
            msg = MessageFormat.format(ResManager.loadKDString("导入数据成功{0}条，失败{1}条", "ImportTaxResultImportingPlugin_0", "sit-itc-formplugin", new Object[0]), succeed, failed);
            SITLogServiceHelper.addLog(this.getView().getParentView(), opName, msg);
        }

        // The details/continue button appears only when at least one row failed.
        if (failed > 0) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"btnok", "buttonap"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"buttonap"});
        }

        // The suspend key is cleared whether or not a suspend was requested.
        this.getAppCache(this.getView()).remove(this.getSuspendKey());
        IPageCache pageCache = this.getView().getPageCache();
        String isSuspend = pageCache.get("issuspend");
        LocaleString title;
        if (StringUtils.isNotEmpty(isSuspend)) {
            title = new LocaleString(ResManager.loadKDString("中止完成", "PImportTaxResultImportingPlugin_1", "sit-itc-formplugin", new Object[0]));
            ((Label)this.getControl("title")).setText(title.toString());
            pageCache.remove("issuspend");
        } else {
            title = new LocaleString(ResManager.loadKDString("导入完成", "PImportTaxResultImportingPlugin_0", "sit-itc-formplugin", new Object[0]));
            ((Label)this.getControl("title")).setText(title.toString());
        }

    }

    /**
     * A missing "err" key falls back to an empty string. The bar is stopped before the page
     * closes, so no further ticks reach onProgress.
     */
    private void importProgressError(JSONObject info) {
        String err = info.containsKey("err") ? (String)info.get("err") : "";
        this.getView().showMessage(String.format(ResManager.loadKDString("导入过程异常，请联系管理员：%s", "TaxFileImportingPlugin_5", "sit-itc-formplugin", new Object[0]), err));
        ProgressBar progressbar = this.getControl("progressbarap");
        progressbar.stop();
        GlobalParam.remove();
        this.getView().close();
    }

    /**
     * Sets the progress bar's "itime" metadata to 3000 on each call.
     */
    private void importProcessing() {
        Map<String, Object> meta = new HashMap();
        meta.put("itime", 3000);
        this.getView().updateControlMetadata("progressbarap", meta);
    }

    /**
     * Collects the column indexes whose template entry has isonly other than "0", a null value
     * included. For example, {2: "1", 3: "0"} gives {2}. Empty or null input gives an empty set.
     */
    private Set<Integer> setOnlyFieldKey(Map<Integer, TaxtemplateEntity> templateMap) {
        Set<Integer> onlyColumns = new HashSet(16);
        if (CollectionUtils.isEmpty(templateMap)) {
            return onlyColumns;
        } else {
            for (Map.Entry<Integer, TaxtemplateEntity> entry : templateMap.entrySet()) {
                TaxtemplateEntity template = entry.getValue();
                String isonly = template.getIsonly();
                if (!"0".equals(isonly)) {
                    onlyColumns.add(entry.getKey());
                }
            }

            return onlyColumns;
        }
    }

    /**
     * Maps each sheet column index to the template entry whose importfield equals the header text.
     * If two entries share an importfield, the later one wins.
     */
    private Map<Integer, TaxtemplateEntity> setTemplateMap(String templateId, String head) {
        DynamicObject template = this.queryImportTemplate(Long.valueOf(templateId));
        DynamicObjectCollection entries = template.getDynamicObjectCollection("entryentity");
        // A template with no entries yields an empty map, so no column is matched.
        if (CollectionUtils.isEmpty(entries)) {
            return Maps.newHashMapWithExpectedSize(0);
        } else {
            Long id = template.getLong("id");
            Map<String, TaxtemplateEntity> templateMap = new HashMap(entries.size());
            for (DynamicObject entry : entries) {
                String importField = entry.getString("importfield");
                TaxtemplateEntity entity = new TaxtemplateEntity(id, entry.getString("isonly"), entry.getLong("taxitem.id"), entry.getString("fieldkey"), entry.getString("importfield"), entry.getBoolean("ismustinput"));
                templateMap.put(importField, entity);
            }

            Map<Integer, String> rowData = JSONObject.parseObject(head, Map.class);
            Map<Integer, TaxtemplateEntity> map = new HashMap(rowData.size());
            for (Map.Entry<Integer, String> entry : rowData.entrySet()) {
                String headValue = entry.getValue();
                // strip the required-column markers around the header text
                if (headValue.startsWith("*") || headValue.endsWith("*")) {
                    headValue = headValue.replaceAll("\\*", "");
                }

                // Blank headers and headers with no matching import field are skipped, so those
                // columns are absent from the result.
                if (!StringUtils.isBlank(headValue)) {
                    TaxtemplateEntity taxtemplateEntity = templateMap.get(headValue);
                    if (null == taxtemplateEntity) {
                        continue;
                    }

                    map.put(entry.getKey(), taxtemplateEntity);
                }
            }

            return map;
        }
    }

    /**
     * Reads a single sitbs_taxtemplate row by id with the listed properties. setTemplateMap reads
     * the entry fields taxitem.id, fieldkey, importfield, isonly and ismustinput from it.
     */
    private DynamicObject queryImportTemplate(Long templateId) {
        String selectProperties = "id, isonly, importfield, taxitem, fieldkey, ismustinput";
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxtemplate");
        QFilter qFilter = new QFilter("id", "=", templateId);
        QFilter[] qFilters = new QFilter[]{qFilter};
        return helper.queryOne(selectProperties, qFilters);
    }

    /**
     * Caches the matching tax-item objects by id in GlobalParam and returns nothing. The key is
     * "country_category_group_dy"; for example, (1000001, 0, 0) gives "1000001_0_0_dy". The query
     * runs only when that key holds nothing.
     */
    public void loadAllTaxItemsDy(long countryId, long categoryId, long groupId, QFilter... preFilter) {
        String globalKey = countryId + "_" + categoryId + "_" + groupId + "_dy";
        Map<Long, DynamicObject> result = (Map)GlobalParam.get(globalKey);
        if (result == null) {
            List<QFilter> filters = new ArrayList(5);
            filters.add(new QFilter("country.id", "=", countryId));
            // Only items with status "C" and enable "1" for the country are loaded, plus any extra
            // filters passed in.
            filters.add(new QFilter("status", "=", "C"));
            filters.add(new QFilter("enable", "=", "1"));
            if (preFilter != null) {
                filters.addAll(Arrays.asList(preFilter));
            }

            // A category or group of 0 adds no filter for that level.
            if (categoryId != 0L) {
                filters.add(new QFilter("taxcategories.fbasedataid_id", "=", categoryId));
            }

            if (groupId != 0L) {
                filters.add(new QFilter("taxcategories.fbasedataid.group.id", "=", groupId));
            }

            PropertiesQueryInfo info = PropertiesQueryInfo.special("sitbs_taxitem", new String[]{"id", "number", "name", "taxcategories", "dataround", "datatype", "datalength", "caltaxtype"}).subProp("dataprecision", new String[]{"scale"}).subProp("currency", new String[]{"amtprecision"}).subProp("splitalgo", new String[]{"implclasskey"});
            DynamicObject[] items = SitDataServiceHelper.commonQuery(info, filters.toArray(new QFilter[0]));
            result = new HashMap(items.length);

            // Items that share an id leave the later one in the map.
            for (DynamicObject item : items) {
                long id = item.getLong("id");
                result.put(id, item);
            }

            GlobalParam.set(globalKey, result);
        }

    }

    /**
     * Picks IMPORT for itc_taxdata and IMPORT_SAD otherwise, then gathers every input the import
     * jobs need into one config object.
     */
    private TaxResultImportConfig setImportConfig(FormShowParameter showParameter, Object logId, String mainEntityId) {
        TaxTaskGuideOpEnum opEnum = TaxTaskGuideOpEnum.IMPORT;
        if (!"itc_taxdata".equals(mainEntityId)) {
            opEnum = TaxTaskGuideOpEnum.IMPORT_SAD;
        }

        String head = showParameter.getCustomParam("head");
        String templateId = showParameter.getCustomParam("templateId");
        Object taxUnit = showParameter.getCustomParam("taxUnitId");
        // The url is read from the nested show parameter of this form's show parameter, not
        // directly from showParameter.
        String url = this.getView().getFormShowParameter().getShowParameter().getCustomParam("url");
        // The tax unit id stays 0 when the caller passed none.
        long taxUnitId = 0L;
        if (taxUnit != null) {
            taxUnitId = BaseDataConverter.convert(taxUnit, Long.class);
        }

        Map<Integer, TaxtemplateEntity> templateMap = this.setTemplateMap(templateId, head);
        // The full item list for country 1000001 is narrowed below to the items the task uses.
        Map<Long, TaxItemEntity> itemMap = SitCommonServiceHelper.loadAllTaxItems(1000001L, 0L, 0L, new QFilter[0]);
        this.loadAllTaxItemsDy(1000001L, 0L, 0L);
        String taxTaskEntityJson = showParameter.getCustomParam("taxTaskEntity");
        TaxTaskEntity taxTask = JSON.parseObject(taxTaskEntityJson, TaxTaskEntity.class);
        Map<Long, TaxItemEntity> taxItemMap = taxTask.getTaxItemMap();
        Map<Long, TaxItemEntity> intersectionMap = this.getIntersectionMap(itemMap, taxItemMap);
        String stepCaseInfoJson = showParameter.getCustomParam("stepCaseInfo");
        TaxTaskGuideStepCaseInfo stepCaseInfo = JSON.parseObject(stepCaseInfoJson, TaxTaskGuideStepCaseInfo.class);
        String headerLineNumber = showParameter.getCustomParam("headerLineNumber");
        // A missing header line number defaults to "0" before Integer.parseInt.
        if (StringUtils.isEmpty(headerLineNumber)) {
            headerLineNumber = "0";
        }

        return new TaxResultImportConfig(this.getView(), logId, url, mainEntityId, templateMap, intersectionMap, taxTask, null, this.setOnlyFieldKey(templateMap), stepCaseInfo, Integer.parseInt(headerLineNumber), opEnum, taxUnitId);
    }

    /**
     * Keeps the itemMap entries whose ids also appear in the task's map, taking values from
     * itemMap and dropping null ones. For example, item ids {1,2,3} and task ids {2,3,4} give
     * {2,3}.
     */
    private Map<Long, TaxItemEntity> getIntersectionMap(Map<Long, TaxItemEntity> itemMap, Map<Long, TaxItemEntity> taskItemMap) {
        Set<Long> keySet = itemMap.keySet();
        Set<Long> taskKeySet = taskItemMap.keySet();
        Sets.SetView<Long> intersection = Sets.intersection(keySet, taskKeySet);
        HashMap<Long, TaxItemEntity> result = Maps.newHashMapWithExpectedSize(keySet.size());

        for (Long taxItemId : intersection) {
            if (itemMap.get(taxItemId) != null) {
                result.put(taxItemId, itemMap.get(taxItemId));
            }
        }

        return result;
    }

}
