/*
 * Carries out the rollback-feedback step of the tax task guide, which withdraws tax data that was
 * pushed to payroll calculation. queryData collects the tax data ids mapped to the requested tax
 * files and loads those records. handleTaxSrcData loads the source data of the files and groups it
 * by tax data id into the caller's map. It also records one error message per file when source
 * data of the linked raw calculation task fails local status checks or its payroll calculation is
 * still running. The option and raw calculation task id are published through GlobalParam before
 * loading, and both validators return an empty string when a record passes.
 */
package kd.sit.itc.formplugin.web.taskguide.task;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.business.common.model.TaxDataPersonGroup;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.model.SrcStatus;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.RollbackFeedbackResultEnum;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class TaxDataRollbackFeedbackTask extends TaxDataFeedBackAbstractClass {
    private static final Log LOGGER = LogFactory.getLog(TaxDataRollbackFeedbackTask.class);
    // Calculation statuses of the linked payroll task that block the rollback
    private static final Set<String> UN_PASS_SALARY_STATUS = ImmutableSet.of("1", "5", "13", "8", "18");
    /**
     * Only source data belonging to this raw calculation task is validated; source data of other
     * tasks is grouped but never checked.
     */
    private final Long rawCalTaskId;
    /**
     * Maps a tax file id to its tax data ids; may be null or empty, in which case queryData
     * filters on an empty id set.
     */
    private final Map<Long, Set<Long>> fileAndTaxDataIdMap;
    /**
     * Used here only by being published through GlobalParam.
     */
    private final String option;

    public TaxDataRollbackFeedbackTask(IFormView view, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, Long rawCalTaskId, String option, Map<Long, Set<Long>> fileAndTaxDataIdMap) {
        this.view = view;
        this.taxTaskEntity = taxTaskEntity;
        this.stepCaseInfo = stepCaseInfo;
        this.opEnum = TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK;
        this.title = ResManager.loadKDString("正在撤销推送算薪", "TaxDataRollbackFeedbackTask_0", "sit-itc-formplugin", new Object[0]);
        this.caption = ResManager.loadKDString("撤销推送算薪", "TaxDataRollbackFeedbackTask_1", "sit-itc-formplugin", new Object[0]);
        this.rawCalTaskId = rawCalTaskId;
        this.option = option;
        this.fileAndTaxDataIdMap = fileAndTaxDataIdMap;
    }

    protected List<TaxDataPersonGroup> queryData(String key, List<?> taxFileIds) {
        LOGGER.info("by jdoe: TaxDataRollbackFeedbackTask begin queryData");
        // Sized by file count; tax data ids shared by several files collapse into one entry.
        Set<Long> taxDataIds = Sets.newHashSetWithExpectedSize(taxFileIds.size());
        if (!CollectionUtils.isEmpty(this.fileAndTaxDataIdMap)) {
            for (Object taxFileId : taxFileIds) {
                // The lookup uses the raw list element as key. Example: files [7, 9] with map
                // {7→{101,102}} yield {101,102}, and file 9 adds nothing.
                Set<Long> oneFileTaxDataIds = this.fileAndTaxDataIdMap.get(taxFileId);
                if (!CollectionUtils.isEmpty(oneFileTaxDataIds)) {
                    taxDataIds.addAll(oneFileTaxDataIds);
                }
            }
        }
        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(new QFilter("id", "in", taxDataIds));
        return packageTaxData(TaxTaskGuideServiceHelper.loadTaxData(qFilters));
    }

    @Override
    public void handleTaxSrcData(List<Long> taxFileIds, Map<Long, String> errorTaxFileIds, Map<Long, List<DynamicObject>> srcDataMap) {
        LOGGER.info("by jdoe: TaxDataRollbackFeedbackTask begin handleTaxSrcData");
        // Set before any loading so that code run during the load and later steps can read them.
        GlobalParam.set("feedbackRollback_option", this.option);
        GlobalParam.set("feedbackRollback_rawCalTaskId", this.rawCalTaskId);
        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(new QFilter("taxfile.id", "in", taxFileIds));
        // The helper appends task-specific conditions to the same filter list.
        TaxTaskGuideServiceHelper.packageFiltersForSrcData(qFilters, this.taxTaskEntity, new Object[0]);
        LOGGER.info("TaxDataRollbackFeedbackTask handleTaxSrcData qFilters: {}", qFilters.toString());
        DynamicObject[] taxSrcDataArr = TaxTaskGuideServiceHelper.loadTaxSrcData(qFilters, "taxfile.id,taxdata");
        Map<Long, DynamicObject> taxSrcDataOfSrcDataKey = Maps.newHashMapWithExpectedSize(taxSrcDataArr.length);
        for (DynamicObject taxSrcData : taxSrcDataArr) {
            long calTaskId = taxSrcData.getLong("taxdatabasic.rawcaltask.id");
            Long taxFileId = taxSrcData.getLong("taxfile.id");
            // Every loaded record goes into srcDataMap keyed by its taxdata value, including ones
            // that later fail validation or belong to other tasks.
            List<DynamicObject> taxSrcDatas = srcDataMap.computeIfAbsent(taxSrcData.getLong("taxdata"), k -> new ArrayList<>(1));
            taxSrcDatas.add(taxSrcData);
            // Files already in errorTaxFileIds are skipped, so the first error recorded for a file
            // is kept.
            if (calTaskId == this.rawCalTaskId && !errorTaxFileIds.containsKey(taxFileId)) {
                String msg = validateTaxSrcData(taxSrcData);
                if (!StringUtils.isEmpty(msg)) {
                    errorTaxFileIds.put(taxFileId, msg);
                } else {
                    Long rawDataKey = BaseDataConverter.convert(taxSrcData.getString("taxdatabasic.rawdatakey"), Long.class);
                    // putIfAbsent keeps the first record per raw data key, so records sharing a
                    // key are checked remotely only once, under the first record's file.
                    taxSrcDataOfSrcDataKey.putIfAbsent(rawDataKey, taxSrcData);
                }
            }
        }
        // With no candidate left, the remote status call is skipped.
        if (taxSrcDataOfSrcDataKey.isEmpty()) {
            return;
        }
        // A single remote call returns the calculation status for all collected raw data keys.
        Map<String, Object> statusResult = (Map) SITMServiceUtils.invokeSWCService("hsas", "ICalPersonService", "getCalStatus", new Object[]{Lists.newArrayList(taxSrcDataOfSrcDataKey.keySet())});
        // A missing or unconvertible success flag counts as failure.
        boolean success = BaseDataConverter.convert(statusResult.get("success"), Boolean.class, Boolean.FALSE);
        if (!success) {
            String message = BaseDataConverter.toString(statusResult.get("message"));
            // On failure, every file whose record passed the local checks receives the service
            // message instead of a status check.
            for (DynamicObject taxSrcData : taxSrcDataOfSrcDataKey.values()) {
                Long taxFileId = taxSrcData.getLong("taxfile.id");
                errorTaxFileIds.put(taxFileId, message);
            }
            return;
        }
        // {0} and {1} are filled with the raw calculation task number and name below.
        String message = ResManager.loadKDString("个税任务关联的薪资核算任务：{0}{1}正在计算中，请稍后再试。", "TaxDataRollbackFeedbackTask_2", "sit-itc-formplugin", new Object[0]);
        Map<Long, Map<String, Object>> data = (Map) statusResult.get("data");
        for (Map.Entry<Long, DynamicObject> entry : taxSrcDataOfSrcDataKey.entrySet()) {
            Map<String, Object> statusMap = data.get(entry.getKey());
            // Keys that the service returns no status for are treated as passing.
            if (statusMap != null) {
                String calStatus = BaseDataConverter.toString(statusMap.get("calStatus"));
                if (UN_PASS_SALARY_STATUS.contains(calStatus)) {
                    DynamicObject taxSrcData = entry.getValue();
                    Long taxFileId = taxSrcData.getLong("taxfile.id");
                    // putIfAbsent keeps an error already recorded for the same file.
                    errorTaxFileIds.putIfAbsent(taxFileId, MessageFormat.format(message, taxSrcData.getString("taxdatabasic.rawcaltask.number"), taxSrcData.getString("taxdatabasic.rawcaltask.name")));
                }
            }
        }
    }

    @Override
    public String validateTaxData(DynamicObject taxData) {
        String msg = "";
        // A report operation record with result "1" blocks the rollback for this tax data.
        if (StringUtils.equals("1", taxData.getString("reportoprecord.result"))) {
            msg = RollbackFeedbackResultEnum.REPORT_STATUS_FAIL.loadKDString(taxData.get("taxfile.number"), taxData.get("taxfile.person.name"), taxData.get("taxcategory.name"));
        }
        return msg;
    }

    /**
     * Checks run in order and the first failure wins: a report result of "1" fails; then a source
     * status for which AUDITED.isLessEqThan holds fails; then the lock and feedback operation
     * records must both have result "1" to pass.
     */
    private String validateTaxSrcData(DynamicObject taxSrcData) {
        String msg = "";
        if (StringUtils.equals(taxSrcData.getString("reportoprecord.result"), "1")) {
            msg = RollbackFeedbackResultEnum.REPORT_STATUS_FAIL.loadKDString(taxSrcData.get("taxfile.number"), taxSrcData.get("taxfile.person.name"), taxSrcData.get("taxcategory.name"));
        } else if (SrcStatus.AUDITED.isLessEqThan(taxSrcData.getString("taxdatabasic.srcstatus"))) {
            msg = RollbackFeedbackResultEnum.SRCDATA_STATUS_FAIL.loadKDString(taxSrcData.get("taxfile.number"), taxSrcData.get("taxfile.person.name"), taxSrcData.get("taxcategory.name"));
        } else if (!StringUtils.equals(taxSrcData.getString("lockoprecord.result"), "1")) {
            msg = RollbackFeedbackResultEnum.LOCK_STATUS_FAIL.loadKDString(taxSrcData.get("taxfile.number"), taxSrcData.get("taxfile.person.name"), taxSrcData.get("taxcategory.name"));
            // Logs the lock record id and source data id so the failing record can be traced.
            LOGGER.info("TaxDataRollbackFeedbackTask validateTaxSrcData LOCK_STATUS_FAIL : {}, taxSrcData.id= {}", taxSrcData.getLong("lockoprecord.id"), taxSrcData.getLong("id"));
        } else if (!StringUtils.equals(taxSrcData.getString("feedbackoprecord.result"), "1")) {
            msg = RollbackFeedbackResultEnum.FEEDBACK_STATUS_FAIL.loadKDString(taxSrcData.get("taxfile.number"), taxSrcData.get("taxfile.person.name"), taxSrcData.get("taxcategory.name"));
        }
        return msg;
    }
}
