/*
 * Builds query filters for one tax task's tax data (itc_taxdata) and source data (itc_taxrawdata),
 * then uses them to validate and apply the guide's step operations: reference, lock, import,
 * declare, confirm, end and their rollbacks. Many checks start from taxDataFilters and return a
 * BatchResult whose success list holds ids or rows and whose fail items carry messages. checked
 * and idsOf turn empty or partial results into error or warning results. Status checks depend on
 * bizstatus codes sorting in status order as strings, both in reached and in the >=, < filters.
 * Changing methods save through HRBaseServiceHelper and may also update the task row's taskstatus,
 * endstatus or unit declare status.
 */
package kd.sit.itc.business.taxtaskguide;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxdata.TaxDataServiceHelper;
import kd.sit.itc.business.taxtask.TaxTaskServiceHelper;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.TaxTaskStatusEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.ResultItem;

/**
 * 任务指引各步骤的校验和数据处理
 */
public class TaxTaskGuideServiceHelper {

    private TaxTaskGuideServiceHelper() {
    }

    /**
     * 按条件加载个税数据
     */
    public static List<DynamicObject> loadTaxData(List<QFilter> qFilters) {
        // All filters are combined with AND. Arrays.asList gives a fixed-size list backed by the
        // array, so callers that need to add rows must copy it first, as queryStep4AllTaxData
        // does.
        DynamicObject[] taxDatas = new HRBaseServiceHelper("itc_taxdata")
            .loadDynamicObjectArray(qFilters.toArray(new QFilter[0]));
        return Arrays.asList(taxDatas);
    }

    public static DynamicObject[] loadTaxSrcData(List<QFilter> qFilters, String selectFields) {
        // 计税流水（税源数据）的整行，selectFields 为调用方要读的字段
        return new HRBaseServiceHelper("itc_taxrawdata").query(selectFields, qFilters.toArray(new QFilter[0]));
    }

    /**
     * Appends the base tax data conditions, with no tab, step or extra filter, to the caller's
     * list.
     */
    public static void packageBasicFiltersForData(List<QFilter> qFilters, TaxTaskEntity taxTaskEntity) {
        qFilters.addAll(taxDataFilters(taxTaskEntity, null, null));
    }

    public static void packageStatueFilter4Data(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
        List<QFilter> qFilters) {
        // 当前页签（计税组；引用税源数据 step40 为个税种类）的数据；申报步骤（step60）只处理已锁定的数据
        if (stepCaseInfo == null) {
            return;
        }
        if (stepCaseInfo.getTabValue() != null) {
            qFilters.add(new QFilter("step40".equals(stepCaseInfo.getStepCode()) ? "taxcategory.id" : "taxcategory.group.id",
                "=", stepCaseInfo.getTabValue()));
        }
        // The LOCK lower bound keeps every row whose code sorts at or after LOCK, including
        // declared and later rows.
        if ("step60".equals(stepCaseInfo.getStepCode())) {
            qFilters.add(new QFilter("bizstatus", ">=", TaxDataBizStatusEnum.LOCK.getCode()));
        }
    }

    public static void packageFiltersForSrcData(List<QFilter> qFilters, TaxTaskEntity taxTaskEntity) {
        packageFiltersForSrcData(qFilters, taxTaskEntity, null);
    }

    public static void packageFiltersForSrcData(List<QFilter> qFilters, TaxTaskEntity taxTaskEntity,
        Object[] srcDataIds) {
        // 个税任务中有效的计税流水（税源数据）；给了 srcDataIds 时只取这些
        qFilters.add(new QFilter("taxtask.id", "=", taxTaskEntity.getId()));
        qFilters.add(new QFilter("status", "!=", "E"));
        qFilters.add(new QFilter("taxdatabasic.status", "!=", "E"));
        // Source rows whose bizstatus code sorts below TO_DEL are left out.
        qFilters.add(new QFilter("bizstatus", ">=", TaxDataBizStatusEnum.TO_DEL.getCode()));
        if (srcDataIds != null && srcDataIds.length > 0) {
            qFilters.add(new QFilter("id", "in", srcDataIds));
        }
    }

    /**
     * Writes one operation log row and saves it at once; result is always YES, and the saved row
     * is returned as a success.
     */
    public static BaseResult<DynamicObject> createTaxTaskRecord(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum, Long taxUnitId) {
        DynamicObject record = new HRBaseServiceHelper("itc_taxtaskrecord").generateEmptyDynamicObject();
        record.set("taxtask", taxTaskEntity.getId());
        record.set("optype", opEnum.getCode());
        record.set("result", YesOrNoEnum.YES.getCode());
        record.set("stepcode", stepCaseInfo == null ? null : stepCaseInfo.getStepCode());
        // The null check must come first because comparing with 0L unboxes the Long; example:
        // taxUnitId 0 stores null, like a missing id.
        record.set("taxunit", taxUnitId == null || taxUnitId == 0L ? null : taxUnitId);
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("createtime", new Date());
        new HRBaseServiceHelper("itc_taxtaskrecord").saveOne(record);
        return BaseResult.success(record);
    }

    /**
     * 标记（撤销）人员的数据准备完成。撤销时已引用税源数据的、未完成准备的人员不处理，分别放入
     * GlobalParam unPassSrcRefTaxDataBasicDys、unPassPreStatusTaxDataBasicDys；任务的人员都准备完成时任务为数据准备完成
     */
    public static void markPreparedStatus(TaxTaskEntity taxTaskEntity, Object[] ids, TaxTaskGuideOpEnum opEnum) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdatabasic");
        // Restricting to both the given ids and the task means ids belonging to another task are
        // ignored.
        DynamicObject[] basics = helper.query("id,preparestatus,srcstatus,taxfile.number,taxfile.person.name as taxperson.name",
            new QFilter[] {new QFilter("id", "in", ids), new QFilter("taxtask.id", "=", taxTaskEntity.getId())});
        // Only SAD_PREPARED marks; any other op is handled as an undo.
        boolean mark = TaxTaskGuideOpEnum.SAD_PREPARED == opEnum;
        List<DynamicObject> unPassSrcRef = new ArrayList<>();
        List<DynamicObject> unPassPreStatus = new ArrayList<>();
        List<DynamicObject> toSave = new ArrayList<>(basics.length);
        for (DynamicObject basic : basics) {
            // When undoing, a person is skipped if srcstatus is non-blank or any non-E tax data
            // still points to this basic row; this runs one tax data query per person.
            if (!mark && (basic.getString("srcstatus") != null && !basic.getString("srcstatus").trim().isEmpty() || !loadTaxData(Arrays.asList(
                new QFilter("taxdatabasic.id", "=", basic.getLong("id")), new QFilter("status", "!=", "E"))).isEmpty())) {
                unPassSrcRef.add(basic);
            } else if (!mark && !YesOrNoEnum.isYes(basic.getString("preparestatus"))) {
                unPassPreStatus.add(basic);
            } else {
                basic.set("preparestatus", mark ? YesOrNoEnum.YES.getCode() : YesOrNoEnum.NO.getCode());
                toSave.add(basic);
            }
        }
        // Saved even when nothing qualified; the array may be empty.
        helper.save(toSave.toArray(new DynamicObject[0]));
        // The two lists are published only on undo, so after a mark the previous GlobalParam
        // values stay as they were.
        if (!mark) {
            GlobalParam.set("unPassSrcRefTaxDataBasicDys", unPassSrcRef);
            GlobalParam.set("unPassPreStatusTaxDataBasicDys", unPassPreStatus);
        }
        // allPrepared is true when no non-E basic row of the task has preparestatus other than
        // YES. Example: 5 rows with one NO give INIT_FINISH, and a task with no rows counts as all
        // prepared.
        boolean allPrepared = !helper.isExists(new QFilter("taxtask.id", "=", taxTaskEntity.getId())
            .and(new QFilter("status", "!=", "E")).and(new QFilter("preparestatus", "!=", YesOrNoEnum.YES.getCode())));
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("itc_taxtask");
        DynamicObject taxTask = taskHelper.loadSingle(taxTaskEntity.getId());
        String status = allPrepared ? TaxTaskStatusEnum.SAD_PREPARED.getCode() : TaxTaskStatusEnum.INIT_FINISH.getCode();
        // The task row is saved only when its status actually changes.
        if (!status.equals(taxTask.getString("taskstatus"))) {
            taxTask.set("taskstatus", status);
            taskHelper.saveOne(taxTask);
        }
    }

    public static void recoverDataFromDb(TaxTaskGuideCacheData cacheData, TaxTaskGuideOpEnum opEnum,
        ListSelectedRowCollection selectedRows) {
        // 两次请求之间数据可能被他人改变：任务取库中最新的，个税数据取当前所选的行
        BaseResult<TaxTaskEntity> taxTask = TaxTaskServiceHelper.reInitFromBd(cacheData.getTaxTaskEntity());
        // If the reload fails, the cached entity is kept as it was.
        if (taxTask.isSuccess()) {
            cacheData.setTaxTaskEntity(taxTask.getData());
        }
        // Primary keys are converted through their string form to Long; with no selection the
        // cached ids stay unchanged.
        if (selectedRows != null && !selectedRows.isEmpty()) {
            List<Long> ids = new ArrayList<>(selectedRows.size());
            for (Object pk : selectedRows.getPrimaryKeyValues()) {
                ids.add(Long.valueOf(String.valueOf(pk)));
            }
            cacheData.setTaxDataIds(ids);
        }
    }

    public static Set<Long> getTaxUnitMapForRollImport(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo) {
        // 当前页签下有已导入税局数据（且未申报）的纳税单位
        Set<Long> taxUnitIds = new HashSet<>();
        // The set removes duplicates. Example: 40 imported rows across two units give two ids.
        for (DynamicObject taxData : loadTaxData(taxDataFilters(taxTaskEntity, stepCaseInfo, importedFilter()))) {
            taxUnitIds.add(taxData.getLong("taxfile.taxunit.id"));
        }
        return taxUnitIds;
    }

    public static void operateTaxTask(TaxTaskEntity taxTaskEntity, String isEnd) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtask");
        DynamicObject taxTask = helper.loadSingle(taxTaskEntity.getId());
        // A deleted task throws a business exception instead of saving.
        if (taxTask == null) {
            throw new KDBizException(ResManager.loadKDString("个税任务已被删除。", "TaxTaskGuideServiceHelper_0",
                "sit-itc-business"));
        }
        taxTask.set("endstatus", isEnd);
        helper.saveOne(taxTask);
        // The in-memory entity is updated too, so later checks in the same request see the new end
        // flag without a reload.
        taxTaskEntity.endFlag = isEnd;
    }

    public static DynamicObject queryStep3OneTaxData(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, String opCode, QFilter filter) {
        // 有一条可操作的数据即可：锁定（LOCK）时为已锁定未申报的数据，本地算税的任务还要已导入税局数据
        List<QFilter> filters = taxDataFilters(taxTaskEntity, stepCaseInfo, filter);
        // Only the LOCK op adds these conditions; any other op code returns the first row under
        // the base filters.
        if (TaxTaskGuideOpEnum.LOCK.getCode().equals(opCode)) {
            filters.add(new QFilter("bizstatus", "=", TaxDataBizStatusEnum.LOCK.getCode()));
            if (taxTaskEntity.isLocalCal()) {
                filters.add(new QFilter("importoprecord.result", "=", YesOrNoEnum.YES.getCode()));
            }
        }
        List<DynamicObject> taxDatas = loadTaxData(filters);
        // Only whether one row exists matters; the first loaded row is returned, or null when none
        // match.
        return taxDatas.isEmpty() ? null : taxDatas.get(0);
    }

    public static DynamicObject queryStep4OneTaxData(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, QFilter filter) {
        List<DynamicObject> taxDatas = loadTaxData(taxDataFilters(taxTaskEntity, stepCaseInfo, filter));
        return taxDatas.isEmpty() ? null : taxDatas.get(0);
    }

    public static BatchResult<DynamicObject> queryStep4AllTaxData(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, String opCode, QFilter filter) {
        // 已确认的个税数据不能再撤销之前的操作：结果带警告，由调用方拒绝
        List<DynamicObject> taxDatas = loadTaxData(taxDataFilters(taxTaskEntity, stepCaseInfo, filter));
        // Copied into a new list because the loaded list is fixed-size.
        BatchResult<DynamicObject> result = new BatchResult<>(true, new ArrayList<>(taxDatas));
        for (DynamicObject taxData : taxDatas) {
            // The first row at CONFIRM or later returns a WARN at once; success stays true and the
            // success list still holds every loaded row.
            if (reached(taxData, TaxDataBizStatusEnum.CONFIRM)) {
                return result.ofStatus(ResultStatusEnum.WARN.getCode()).ofMessage(ResManager.loadKDString(
                    "存在已确认的个税数据。", "TaxTaskGuideServiceHelper_1", "sit-itc-business"));
            }
        }
        return result;
    }

    /**
     * 待引用的税源数据（qFilters 之内）中个税任务没有的个税种类
     */
    public static Set<Long> validateCategoryComplete(TaxTaskEntity taxTaskEntity, List<QFilter> qFilters) {
        // The LinkedHashSet keeps first-seen order and lists each missing category once, however
        // many source rows carry it.
        Set<Long> categoryIds = new LinkedHashSet<>();
        for (DynamicObject srcData : loadTaxSrcData(referableSrcFilters(taxTaskEntity, qFilters), "taxcategory.id")) {
            long categoryId = srcData.getLong("taxcategory.id");
            if (taxTaskEntity.getTaxCategory(categoryId) == null) {
                categoryIds.add(categoryId);
            }
        }
        return categoryIds;
    }

    /**
     * 可引用的税源数据id（ids 为空时任务的全部）：未引用的有效税源数据，其人员该个税种类的个税数据未锁定
     */
    public static BatchResult<Long> validateReferSrcDataBasic(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Object[] ids) {
        List<QFilter> filters = new ArrayList<>(2);
        if (ids != null && ids.length > 0) {
            filters.add(new QFilter("id", "in", ids));
        }
        Set<String> locked = new HashSet<>();
        // Locked rows are collected across the whole task, not just the current tab, because null
        // is passed for the step info.
        for (DynamicObject taxData : loadTaxData(taxDataFilters(taxTaskEntity, null,
            new QFilter("bizstatus", ">=", TaxDataBizStatusEnum.LOCK.getCode())))) {
            // The key joins tax file and tax category, for example "101_7", so a lock blocks only
            // that person's source rows of that category.
            locked.add(taxData.getLong("taxfile.id") + "_" + taxData.getLong("taxcategory.id"));
        }
        BatchResult<Long> result = new BatchResult<>(true, null);
        for (DynamicObject srcData : loadTaxSrcData(referableSrcFilters(taxTaskEntity, filters), "id")) {
            if (locked.contains(srcData.getLong("taxfile.id") + "_" + srcData.getLong("taxcategory.id"))) {
                result.addFailItem(srcData.getLong("id"), msg("个税数据已锁定，不能引用税源数据。", 10));
            } else {
                result.getSuccessResult().add(srcData.getLong("id"));
            }
        }
        // Passing no warning text means a partial failure stays a plain success; no success at all
        // gives an error with the first fail message, or the empty message when nothing was
        // loaded.
        return checked(result, msg("当前没有可引用的税源数据。", 11), null);
    }

    /**
     * 可撤销引用的个税数据：所选的已引用、未锁定的个税数据
     */
    public static BatchResult<Long> validateRollbackReferSrcDataByPerson(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Object[] taxDataIds) {
        return validateSelected(taxTaskEntity, taxDataIds, TaxDataBizStatusEnum.REFER,
            msg("所选数据中有{0}条不能撤销引用，是否继续撤销其余{1}条？", 12));
    }

    /**
     * 可撤销引用的个税档案id：当前页签下来自所选薪资核算任务的已引用（未锁定）的税源数据的个税档案
     */
    public static BatchResult<Long> validateRollbackReferSrcDataByTask(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Long rawCalTaskId) {
        List<QFilter> filters = new ArrayList<>(8);
        packageFiltersForSrcData(filters, taxTaskEntity);
        packageStatueFilter4Data(taxTaskEntity, stepCaseInfo, filters);
        filters.add(new QFilter("taxdatabasic.rawcaltask.id", "=", rawCalTaskId));
        // Rows below REFER are excluded, so each remaining person has at least one referenced row.
        filters.add(new QFilter("bizstatus", ">=", TaxDataBizStatusEnum.REFER.getCode()));
        // 人员的个税数据有锁定（或更后的状态）时整个人不能撤销
        Map<Long, String> fileStatus = new LinkedHashMap<>();
        for (DynamicObject srcData : loadTaxSrcData(filters, "taxfile.id")) {
            // The merge keeps the code that sorts highest per person. Example: file 101 with one
            // REFER row and one LOCK row keeps LOCK, so the whole person fails.
            fileStatus.merge(srcData.getLong("taxfile.id"), srcData.getString("bizstatus"), (a, b) -> a.compareTo(b) >= 0 ? a : b);
        }
        BatchResult<Long> result = new BatchResult<>(true, null);
        fileStatus.forEach((taxFileId, status) -> {
            // Only an exact REFER match succeeds; any later status fails with the notAllowed text
            // for that status.
            if (TaxDataBizStatusEnum.REFER.getCode().equals(status)) {
                result.getSuccessResult().add(taxFileId);
            } else {
                result.addFailItem(taxFileId, notAllowed(status));
            }
        });
        return checked(result, msg("所选薪资核算任务没有已引用的税源数据。", 13), null);
    }

    /**
     * 可撤销锁定的个税数据：所选的已锁定（未申报）的个税数据
     */
    public static BatchResult<Long> validateRollbackLockByPerson(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Object[] taxDataIds) {
        return validateSelected(taxTaskEntity, taxDataIds, TaxDataBizStatusEnum.LOCK,
            msg("所选数据中有{0}条不能撤销锁定，是否继续撤销其余{1}条？", 14));
    }

    /** 有效、未引用、本期、（本地算税）已计算的税源数据，再加上 filters */
    private static List<QFilter> referableSrcFilters(TaxTaskEntity taxTaskEntity, List<QFilter> filters) {
        // Copied so the caller's list is not changed by the added conditions.
        List<QFilter> srcFilters = new ArrayList<>(filters);
        packageFiltersForSrcData(srcFilters, taxTaskEntity);
        srcFilters.add(new QFilter("yearmonth", "=", taxTaskEntity.yearMonth()));
        // Only NEW source rows are referable; rows already referenced or further on are skipped.
        srcFilters.add(new QFilter("bizstatus", "=", TaxDataBizStatusEnum.NEW.getCode()));
        // For local-calculation tasks the source row's basic record must also be calculated.
        if (taxTaskEntity.isLocalCal()) {
            srcFilters.add(new QFilter("taxdatabasic.calstatus", "=", YesOrNoEnum.YES.getCode()));
        }
        return srcFilters;
    }

    /** 所选个税数据（源数据行的负数id除外）中业务状态为 status 的，其余的失败 */
    private static BatchResult<Long> validateSelected(TaxTaskEntity taxTaskEntity, Object[] taxDataIds,
        TaxDataBizStatusEnum status, String warnMsg) {
        List<Long> ids = new ArrayList<>();
        // A null array is handled as an empty selection.
        for (Object id : taxDataIds == null ? new Object[0] : taxDataIds) {
            // Each id is parsed from its string form, and zero and negative values are dropped.
            if (Long.parseLong(String.valueOf(id)) > 0L) {
                ids.add(Long.parseLong(String.valueOf(id)));
            }
        }
        // Returns early with only a message, and no error status is set.
        if (ids.isEmpty()) {
            return new BatchResult<Long>(false, null).ofMessage(msg("请选择要操作的个税数据。", 15));
        }
        BatchResult<Long> result = new BatchResult<>(true, null);
        // Selected rows that are outside the task, its units or validity, or that were deleted,
        // are neither success nor fail; if none remain, the result is the no-longer-exists error.
        for (DynamicObject taxData : loadTaxData(taxDataFilters(taxTaskEntity, null, new QFilter("id", "in", ids)))) {
            if (status.getCode().equals(taxData.getString("bizstatus"))) {
                result.getSuccessResult().add(taxData.getLong("id"));
            } else {
                result.addFailItem(taxData.getLong("id"), notAllowed(taxData.getString("bizstatus")));
            }
        }
        return checked(result, msg("所选数据已不存在。", 16), warnMsg);
    }

    /** 没有成功的数据时失败（信息为第一条失败信息或 emptyMsg），部分失败时为警告（warnMsg：失败数、成功数） */
    private static BatchResult<Long> checked(BatchResult<Long> result, String emptyMsg, String warnMsg) {
        List<ResultItem<Long>> fails = result.getFailResultOriginal();
        // With no success, the success flag is cleared and the status becomes ERROR, even if some
        // rows failed.
        if (result.getSuccessResult().isEmpty()) {
            result.setSuccess(false);
            return result.ofStatus(ResultStatusEnum.ERROR.getCode())
                .ofMessage(fails.isEmpty() ? emptyMsg : fails.get(0).getMessage());
        }
        // Example: 2 fails and 6 successes format the warning with 2 and 6; a null warning text
        // leaves partial failures unreported.
        if (!fails.isEmpty() && warnMsg != null) {
            result.ofStatus(ResultStatusEnum.WARN.getCode())
                .ofMessage(MessageFormat.format(warnMsg, fails.size(), result.getSuccessResult().size()));
        }
        return result;
    }

    private static String notAllowed(String bizStatus) {
        // LOCK gives the locked text and REFER the not-locked text; any other code, null included,
        // gives the declared text.
        if (TaxDataBizStatusEnum.LOCK.getCode().equals(bizStatus)) {
            return msg("个税数据已锁定。", 17);
        }
        if (TaxDataBizStatusEnum.REFER.getCode().equals(bizStatus)) {
            return msg("个税数据未锁定。", 18);
        }
        return msg("个税数据已申报。", 19);
    }

    private static String msg(String text, int no) {
        return ResManager.loadKDString(text, "TaxTaskGuideServiceHelper_" + no, "sit-itc-business");
    }

    public static BatchResult<Long> validateRollbackLockByTask(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Long rawCalTaskId) {
        // 可撤销锁定的个税数据id：当前页签下有所选薪资核算任务税源数据的已锁定个税数据
        List<QFilter> filters = new ArrayList<>(8);
        packageFiltersForSrcData(filters, taxTaskEntity);
        packageStatueFilter4Data(taxTaskEntity, stepCaseInfo, filters);
        filters.add(new QFilter("taxdatabasic.rawcaltask.id", "=", rawCalTaskId));
        Set<Long> taxDataIds = new LinkedHashSet<>();
        // Collects each tax data id referenced by the task's source rows once, keeping their
        // order.
        for (DynamicObject srcData : loadTaxSrcData(filters, "taxdata")) {
            taxDataIds.add(srcData.getLong("taxdata"));
        }
        // Of those, only tax data at exactly LOCK in the current step are returned; if none match,
        // the result fails with the no-locked-data message.
        return idsOf(taxTaskEntity, stepCaseInfo, new QFilter("id", "in", taxDataIds)
            .and(new QFilter("bizstatus", "=", TaxDataBizStatusEnum.LOCK.getCode())), ResManager.loadKDString(
            "所选薪资核算任务没有已锁定的个税数据。", "TaxTaskGuideServiceHelper_86", "sit-itc-business"));
    }

    /**
     * 按人员撤销前的基础校验；ids为null时校验全部数据
     */
    public static BatchResult<Long> basicValidateForRollbackOpByPerson(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Object[] ids, TaxTaskGuideOpEnum opEnum) {
        // 当前步骤中的个税数据（ids 为所选的个税数据），返回其个税档案id
        Set<Long> taxFileIds = new LinkedHashSet<>();
        // A null ids array applies no id filter, so every row of the current step is checked.
        for (DynamicObject taxData : loadTaxData(taxDataFilters(taxTaskEntity, stepCaseInfo,
            ids == null ? null : new QFilter("id", "in", ids)))) {
            // Returns distinct tax file ids, one per person, not tax data ids.
            taxFileIds.add(taxData.getLong("taxfile.id"));
        }
        if (taxFileIds.isEmpty()) {
            // The message names the operation through the op enum's own text.
            return new BatchResult<Long>(false, null).ofMessage(ResManager.loadKDString("当前没有可{0}的个税数据。",
                "TaxTaskGuideServiceHelper_80", "sit-itc-business", opEnum.loadKDString()));
        }
        return new BatchResult<>(true, new ArrayList<>(taxFileIds));
    }

    /**
     * 按薪资核算任务撤销推送算薪前的基础校验，并填充 个税档案id -> 个税数据id
     */
    public static BatchResult<Long> basicValidateForRollbackFeedBackByTask(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Long rawCalTaskId, Map<Long, Set<Long>> fileAndTaxDataIdMap) {
        // 该薪资核算任务的已推送算薪的计税流水，按个税档案汇总其个税数据
        List<QFilter> filters = new ArrayList<>(8);
        packageFiltersForSrcData(filters, taxTaskEntity);
        // Unlike packageStatueFilter4Data, the tab here always filters on the category group id.
        filters.add(new QFilter("taxdatabasic.rawcaltask.id", "=", rawCalTaskId));
        filters.add(new QFilter("feedbackoprecord.result", "=", YesOrNoEnum.YES.getCode()));
        if (stepCaseInfo != null && stepCaseInfo.getTabValue() != null) {
            filters.add(new QFilter("taxcategory.group.id", "=", stepCaseInfo.getTabValue()));
        }
        for (DynamicObject srcData : loadTaxSrcData(filters, "taxfile.id,taxdata")) {
            // Source rows that have no tax data (id 0) are not added to the map.
            if (srcData.getLong("taxdata") != 0L) {
                fileAndTaxDataIdMap.computeIfAbsent(srcData.getLong("taxfile.id"), k -> new HashSet<>())
                    .add(srcData.getLong("taxdata"));
            }
        }
        // Emptiness is checked on the whole caller-supplied map after filling, and its keys become
        // the success list.
        if (fileAndTaxDataIdMap.isEmpty()) {
            return new BatchResult<Long>(false, null).ofMessage(ResManager.loadKDString(
                "所选薪资核算任务没有已推送算薪的个税数据。", "TaxTaskGuideServiceHelper_81", "sit-itc-business"));
        }
        return new BatchResult<>(true, new ArrayList<>(fileAndTaxDataIdMap.keySet()));
    }

    public static BatchResult<Long> validateRollbackImport(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Long taxUnitId) {
        // Rows that were imported and not declared, limited to the given tax unit and the current
        // step.
        QFilter filter = importedFilter().and(new QFilter("taxfile.taxunit.id", "=", taxUnitId));
        return idsOf(taxTaskEntity, stepCaseInfo, filter, ResManager.loadKDString("所选纳税单位没有可撤销导入的个税数据。",
            "TaxTaskGuideServiceHelper_82", "sit-itc-business"));
    }

    public static BatchResult<Long> validateDeclare(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Long taxUnitId) {
        // 按纳税单位标记申报：单位下（不分页签）已锁定未申报的个税数据；本地算税的任务要全部导入了税局数据
        QFilter filter = new QFilter("taxfile.taxunit.id", "=", taxUnitId)
            .and(new QFilter("bizstatus", "=", TaxDataBizStatusEnum.LOCK.getCode()));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject taxData : loadTaxData(taxDataFilters(taxTaskEntity, null, filter))) {
            // In a local-calculation task, a single unimported row fails the whole unit and no ids
            // are returned.
            if (taxTaskEntity.isLocalCal() && !YesOrNoEnum.YES.getCode().equals(taxData.getString("importoprecord.result"))) {
                return new BatchResult<Long>(false, null).ofMessage(ResManager.loadKDString("未导入税局数据不可标记申报。",
                    "TaxTaskGuideServiceHelper_84", "sit-itc-business"));
            }
            ids.add(taxData.getLong("id"));
        }
        // No matching rows gives a failure with the nothing-to-declare message.
        return ids.isEmpty() ? new BatchResult<Long>(false, null).ofMessage(ResManager.loadKDString(
            "所选纳税单位没有可标记申报的个税数据。", "TaxTaskGuideServiceHelper_83", "sit-itc-business"))
            : new BatchResult<>(true, ids);
    }

    public static List<String> validatePrepareAndPersonDeclareForDeclare(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Long taxUnitId) {
        // 单位下待申报的个税数据中，人员信息（个税数据基础）未报送的人员；本地算税的任务还有算税数据未准备完成的人员
        boolean localCal = TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskEntity.getTaxTaskType());
        QFilter notDeclared = new QFilter("taxdatabasic.declarestatus", "!=", YesOrNoEnum.YES.getCode());
        // For local-calculation tasks the OR loads rows that fail either check, so both kinds of
        // message below can come from the same query.
        QFilter filter = new QFilter("taxfile.taxunit.id", "=", taxUnitId)
            .and(new QFilter("bizstatus", "=", TaxDataBizStatusEnum.LOCK.getCode()))
            .and(localCal ? notDeclared.or(new QFilter("taxdatabasic.preparestatus", "!=", YesOrNoEnum.YES.getCode())) : notDeclared);
        // The LinkedHashSet lists each identical message once in first-seen order; one person can
        // appear twice, once per reason. An empty result means nothing blocks declaring.
        Set<String> messages = new LinkedHashSet<>();
        for (DynamicObject taxData : loadTaxData(taxDataFilters(taxTaskEntity, null, filter))) {
            if (!YesOrNoEnum.isYes(taxData.getString("taxdatabasic.declarestatus"))) {
                messages.add(TaxTaskGuideOpEnum.DECLARE.resultLoadKDString(ResManager.loadKDString("人员未报送。",
                    "TaxTaskGuideServiceHelper_85", "sit-itc-business"), taxData.get("taxfile.number"),
                    taxData.get("taxfile.person.name")));
            }
            if (localCal && !YesOrNoEnum.isYes(taxData.getString("taxdatabasic.preparestatus"))) {
                messages.add(TaxTaskGuideOpEnum.DECLARE.resultLoadKDString(ResManager.loadKDString("算税数据未准备完成。",
                    "TaxTaskGuideServiceHelper_90", "sit-itc-business"), taxData.get("taxfile.number"),
                    taxData.get("taxfile.person.name")));
            }
        }
        return new ArrayList<>(messages);
    }

    public static BatchResult<DynamicObject> validateRollbackDeclare(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Long taxUnitId) {
        // Rows whose report record is a DECLARE operation; a null unit id means every unit of the
        // task.
        QFilter filter = new QFilter("reportoprecord.optype", "=", TaxTaskGuideOpEnum.DECLARE.getCode());
        if (taxUnitId != null) {
            filter.and(new QFilter("taxfile.taxunit.id", "=", taxUnitId));
        }
        return queryStep4AllTaxData(taxTaskEntity, stepCaseInfo, TaxTaskGuideOpEnum.ROLLBACK_DECLARE.getCode(), filter);
    }

    public static BatchResult<DynamicObject> rollbackDeclareData(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, BatchResult<DynamicObject> result) {
        // 撤销申报：回到锁定状态，个税数据及其计税流水去掉申报记录；纳税单位下不再有申报数据时，单位的申报状态也撤销
        BatchResult<DynamicObject> rollbackResult = new BatchResult<>(true, null);
        List<DynamicObject> toSave = new ArrayList<>(result.getSuccessResult().size());
        Set<Long> taxUnitIds = new HashSet<>();
        List<Long> taxDataIds = new ArrayList<>(result.getSuccessResult().size());
        for (DynamicObject taxData : result.getSuccessResult()) {
            // Confirmed rows cannot be reverted; they become fail items and are not saved.
            if (reached(taxData, TaxDataBizStatusEnum.CONFIRM)) {
                rollbackResult.addFailItem(taxData, ResManager.loadKDString("个税数据已确认，不允许撤销标记申报。",
                    "TaxTaskGuideServiceHelper_2", "sit-itc-business"));
                continue;
            }
            // The row goes back to LOCK and its report record is cleared.
            taxData.set("bizstatus", TaxDataBizStatusEnum.LOCK.getCode());
            taxData.set("reportoprecord", null);
            toSave.add(taxData);
            taxDataIds.add(taxData.getLong("id"));
            taxUnitIds.add(taxData.getLong("taxfile.taxunit.id"));
        }
        // Reverted tax data is saved before the query below, so reverted rows no longer count as
        // declared there.
        new HRBaseServiceHelper("itc_taxdata").save(toSave.toArray(new DynamicObject[0]));
        List<DynamicObject> srcDatas = new ArrayList<>();
        // The source rows of the reverted tax data also lose their report record, keeping both
        // tables consistent.
        TaxDataServiceHelper.loadSrcDataMap(taxDataIds).values().forEach(srcDatas::addAll);
        srcDatas.forEach(srcData -> srcData.set("reportoprecord", null));
        new HRBaseServiceHelper("itc_taxrawdata").save(srcDatas.toArray(new DynamicObject[0]));
        rollbackResult.addSuccessResult(toSave);
        // The task row is touched only when at least one row was reverted.
        if (!taxUnitIds.isEmpty()) {
            HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("itc_taxtask");
            DynamicObject taxTask = taskHelper.loadSingle(taxTaskEntity.getId());
            for (DynamicObject unitEntry : taxTask.getDynamicObjectCollection("taxtaskunitentry")) {
                long taxUnitId = unitEntry.getLong("taxunit.id");
                QFilter declared = new QFilter("reportoprecord.optype", "=", TaxTaskGuideOpEnum.DECLARE.getCode());
                declared.and(new QFilter("taxfile.taxunit.id", "=", taxUnitId));
                // A unit is reset only if it was touched and no declared row is left in it.
                // Example: a unit with 3 declared rows, 2 of them reverted, keeps its declare
                // status.
                if (taxUnitIds.contains(taxUnitId) && loadTaxData(taxDataFilters(taxTaskEntity, null, declared)).isEmpty()) {
                    unitEntry.set("declarestatus", YesOrNoEnum.NO.getCode());
                }
            }
            taskHelper.saveOne(taxTask);
        }
        return rollbackResult;
    }

    public static BatchResult<Long> validateConfirm(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo) {
        // Every row below CONFIRM in the current step is a candidate for confirming.
        return idsOf(taxTaskEntity, stepCaseInfo, new QFilter("bizstatus", "<", TaxDataBizStatusEnum.CONFIRM.getCode()),
            ResManager.loadKDString("当前没有待确认的个税数据。", "TaxTaskGuideServiceHelper_3", "sit-itc-business"));
    }

    public static BatchResult<Long> validateRollbackConfirm(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo) {
        // Only rows at exactly CONFIRM can be unconfirmed.
        return idsOf(taxTaskEntity, stepCaseInfo, new QFilter("bizstatus", "=", TaxDataBizStatusEnum.CONFIRM.getCode()),
            ResManager.loadKDString("当前没有已确认的个税数据。", "TaxTaskGuideServiceHelper_4", "sit-itc-business"));
    }

    /**
     * 结束任务前的校验；null表示可以结束
     */
    public static BatchResult<DynamicObject> validateEnd(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, IFormView view, IFormPlugin plugin) {
        // 任务中的个税数据都确认、税源数据都已引用才能结束；否则列出挡住结束的数据，可再查看更多
        if (taxTaskEntity.isEnd()) {
            String msg = ResManager.loadKDString("个税任务已结束。", "TaxTaskGuideServiceHelper_5", "sit-itc-business");
            view.showErrorNotification(msg);
            return new BatchResult<DynamicObject>(false, null).ofMessage(msg);
        }
        // Each row holds the entity, the title pattern for the count, and the label used for each
        // listed person.
        String[][] checks = {
            {"itc_taxdata", ResManager.loadKDString("存在{0}条未确认的个税数据，不允许结束个税任务。", "TaxTaskGuideServiceHelper_6",
                "sit-itc-business"), ResManager.loadKDString("未确认", "TaxTaskGuideServiceHelper_7", "sit-itc-business")},
            {"itc_taxrawdata", ResManager.loadKDString("存在{0}条未引用的税源数据，不允许结束个税任务。", "TaxTaskGuideServiceHelper_8",
                "sit-itc-business"), ResManager.loadKDString("未引用", "TaxTaskGuideServiceHelper_9", "sit-itc-business")}};
        // Tax data is checked first; the first entity with blocking rows shows its list and
        // returns, so source data is checked only once all tax data is confirmed.
        for (String[] check : checks) {
            DynamicObject[] blocking = new HRBaseServiceHelper(check[0]).loadDynamicObjectArray(
                endBlockingFilters(taxTaskEntity, check[0]).toArray(new QFilter[0]));
            if (blocking.length == 0) {
                continue;
            }
            List<String> messages = new ArrayList<>(blocking.length);
            for (DynamicObject data : blocking) {
                messages.add(TaxTaskGuideOpEnum.END.resultLoadKDString(check[2], data.get("taxfile.number"),
                    data.get("taxfile.person.name")));
            }
            String title = MessageFormat.format(check[1], blocking.length);
            FormShowParameter parameter = SITShowFormServiceHelper.getOperationResultParameter(
                TaxTaskGuideOpEnum.END.loadKDString(), title, messages);
            // The callback action id is the entity name, so the plugin can tell which list was
            // closed.
            parameter.setCloseCallBack(new CloseCallBack(plugin, check[0]));
            view.showForm(parameter);
            // The blocking rows are returned as data with success false.
            return new BatchResult<DynamicObject>(false, Arrays.asList(blocking)).ofMessage(title);
        }
        return null;
    }

    public static BatchResult<DynamicObject> endData(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo) {
        BatchResult<DynamicObject> result = markStatus(taxDataFilters(taxTaskEntity, null,
            new QFilter("bizstatus", "=", TaxDataBizStatusEnum.CONFIRM.getCode())), TaxDataBizStatusEnum.END);
        // The task is marked ended whether or not any rows changed.
        operateTaxTask(taxTaskEntity, YesOrNoEnum.YES.getCode());
        return result;
    }

    public static BatchResult<DynamicObject> rollbackEndData(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo) {
        // Only rows at END go back to CONFIRM; the task's end status is not changed here.
        return markStatus(taxDataFilters(taxTaskEntity, null,
            new QFilter("bizstatus", "=", TaxDataBizStatusEnum.END.getCode())), TaxDataBizStatusEnum.CONFIRM);
    }

    /**
     * 个税任务中有效的个税数据：任务的纳税单位下、未作废；有页签（计税组）时只取该组，再加上 filter
     */
    public static List<QFilter> taxDataFilters(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
        QFilter filter) {
        List<QFilter> filters = new ArrayList<>(6);
        filters.add(new QFilter("taxtask.id", "=", taxTaskEntity.getId()));
        // Only rows whose tax file belongs to one of the task's tax units are kept.
        filters.add(new QFilter("taxfile.taxunit.id", "in", taxTaskEntity.taxUnitIds()));
        filters.add(new QFilter("status", "!=", "E"));
        filters.add(new QFilter("taxdatabasic.status", "!=", "E"));
        // The tab and step conditions are added only when step info is given.
        packageStatueFilter4Data(taxTaskEntity, stepCaseInfo, filters);
        if (filter != null) {
            filters.add(filter);
        }
        // A new mutable list is returned each time, so callers can add more conditions.
        return filters;
    }

    /**
     * 挡住任务结束的数据：未确认的个税数据（itc_taxdata），或未被引用的税源数据（itc_taxrawdata）
     */
    public static List<QFilter> endBlockingFilters(TaxTaskEntity taxTaskEntity, String entity) {
        // Any entity other than itc_taxdata gets the source data filters.
        if ("itc_taxdata".equals(entity)) {
            return taxDataFilters(taxTaskEntity, null,
                new QFilter("bizstatus", "<", TaxDataBizStatusEnum.CONFIRM.getCode()));
        }
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("taxtask.id", "=", taxTaskEntity.getId()));
        filters.add(new QFilter("status", "!=", "E"));
        filters.add(new QFilter("taxdatabasic.status", "!=", "E"));
        // A source row counts as not referenced when its taxdata link is 0 or null; these filters
        // have no tax unit condition.
        filters.add(new QFilter("taxdata", "=", 0L).or(QFilter.isNull("taxdata")));
        return filters;
    }

    /** 个税数据的业务状态已到（或过了）status */
    public static boolean reached(DynamicObject taxData, TaxDataBizStatusEnum status) {
        String bizStatus = taxData.getString("bizstatus");
        // A null status never counts as reached; otherwise the codes are compared as strings.
        return bizStatus != null && bizStatus.compareTo(status.getCode()) >= 0;
    }

    private static BatchResult<Long> idsOf(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
        QFilter filter, String emptyMsg) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject taxData : loadTaxData(taxDataFilters(taxTaskEntity, stepCaseInfo, filter))) {
            ids.add(taxData.getLong("id"));
        }
        // No match gives a failure that carries only emptyMsg.
        return ids.isEmpty() ? new BatchResult<Long>(false, null).ofMessage(emptyMsg) : new BatchResult<>(true, ids);
    }

    private static BatchResult<DynamicObject> markStatus(List<QFilter> filters, TaxDataBizStatusEnum status) {
        List<DynamicObject> taxDatas = loadTaxData(filters);
        for (DynamicObject taxData : taxDatas) {
            // Every loaded row is set to the target status without checking its current one.
            taxData.set("bizstatus", status.getCode());
        }
        new HRBaseServiceHelper("itc_taxdata").save(taxDatas.toArray(new DynamicObject[0]));
        // Always a success, even when no rows matched.
        return new BatchResult<>(true, new ArrayList<>(taxDatas));
    }

    /** 已导入税局数据且未申报的个税数据 */
    private static QFilter importedFilter() {
        // Imported rows whose status code sorts below DECLARE.
        return new QFilter("importoprecord.result", "=", YesOrNoEnum.YES.getCode())
            .and(new QFilter("bizstatus", "<", TaxDataBizStatusEnum.DECLARE.getCode()));
    }
}
