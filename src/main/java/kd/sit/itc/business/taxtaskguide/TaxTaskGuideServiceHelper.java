package kd.sit.itc.business.taxtaskguide;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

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
        DynamicObject[] taxDatas = new HRBaseServiceHelper("itc_taxdata")
            .loadDynamicObjectArray(qFilters.toArray(new QFilter[0]));
        return Arrays.asList(taxDatas);
    }

    public static DynamicObject[] loadTaxSrcData(List<QFilter> qFilters, String selectFields) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.loadTaxSrcData");
    }

    public static void packageBasicFiltersForData(List<QFilter> qFilters, TaxTaskEntity taxTaskEntity) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.packageBasicFiltersForData");
    }

    public static void packageStatueFilter4Data(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
        List<QFilter> qFilters) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.packageStatueFilter4Data");
    }

    public static void packageFiltersForSrcData(List<QFilter> qFilters, TaxTaskEntity taxTaskEntity) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.packageFiltersForSrcData");
    }

    public static void packageFiltersForSrcData(List<QFilter> qFilters, TaxTaskEntity taxTaskEntity,
        Object[] srcDataIds) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.packageFiltersForSrcData");
    }

    public static BaseResult<DynamicObject> createTaxTaskRecord(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum, Long taxUnitId) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.createTaxTaskRecord");
    }

    public static void markPreparedStatus(TaxTaskEntity taxTaskEntity, Object[] ids, TaxTaskGuideOpEnum opEnum) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.markPreparedStatus");
    }

    public static void recoverDataFromDb(TaxTaskGuideCacheData cacheData, TaxTaskGuideOpEnum opEnum,
        ListSelectedRowCollection selectedRows) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.recoverDataFromDb");
    }

    public static Set<Long> getTaxUnitMapForRollImport(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.getTaxUnitMapForRollImport");
    }

    public static void operateTaxTask(TaxTaskEntity taxTaskEntity, String isEnd) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.operateTaxTask");
    }

    public static DynamicObject queryStep3OneTaxData(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, String opCode, QFilter filter) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.queryStep3OneTaxData");
    }

    public static DynamicObject queryStep4OneTaxData(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, QFilter filter) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.queryStep4OneTaxData");
    }

    public static BatchResult<DynamicObject> queryStep4AllTaxData(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, String opCode, QFilter filter) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.queryStep4AllTaxData");
    }

    public static Set<Long> validateCategoryComplete(TaxTaskEntity taxTaskEntity, List<QFilter> qFilters) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.validateCategoryComplete");
    }

    public static BatchResult<Long> validateReferSrcDataBasic(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Object[] ids) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.validateReferSrcDataBasic");
    }

    public static BatchResult<Long> validateRollbackReferSrcDataByPerson(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Object[] taxDataIds) {
        throw new UnsupportedOperationException(
            "not yet: TaxTaskGuideServiceHelper.validateRollbackReferSrcDataByPerson");
    }

    public static BatchResult<Long> validateRollbackReferSrcDataByTask(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Long rawCalTaskId) {
        throw new UnsupportedOperationException(
            "not yet: TaxTaskGuideServiceHelper.validateRollbackReferSrcDataByTask");
    }

    public static BatchResult<Long> validateRollbackLockByPerson(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Object[] taxDataIds) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.validateRollbackLockByPerson");
    }

    public static BatchResult<Long> validateRollbackLockByTask(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Long rawCalTaskId) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.validateRollbackLockByTask");
    }

    /**
     * 按人员撤销前的基础校验；ids为null时校验全部数据
     */
    public static BatchResult<Long> basicValidateForRollbackOpByPerson(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Object[] ids, TaxTaskGuideOpEnum opEnum) {
        throw new UnsupportedOperationException(
            "not yet: TaxTaskGuideServiceHelper.basicValidateForRollbackOpByPerson");
    }

    /**
     * 按薪资核算任务撤销推送算薪前的基础校验，并填充 个税档案id -> 个税数据id
     */
    public static BatchResult<Long> basicValidateForRollbackFeedBackByTask(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Long rawCalTaskId, Map<Long, Set<Long>> fileAndTaxDataIdMap) {
        throw new UnsupportedOperationException(
            "not yet: TaxTaskGuideServiceHelper.basicValidateForRollbackFeedBackByTask");
    }

    public static BatchResult<Long> validateRollbackImport(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Long taxUnitId) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.validateRollbackImport");
    }

    public static BatchResult<Long> validateDeclare(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Long taxUnitId) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.validateDeclare");
    }

    public static List<String> validatePrepareAndPersonDeclareForDeclare(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Long taxUnitId) {
        throw new UnsupportedOperationException(
            "not yet: TaxTaskGuideServiceHelper.validatePrepareAndPersonDeclareForDeclare");
    }

    public static BatchResult<DynamicObject> validateRollbackDeclare(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, Long taxUnitId) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.validateRollbackDeclare");
    }

    public static BatchResult<DynamicObject> rollbackDeclareData(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, BatchResult<DynamicObject> result) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.rollbackDeclareData");
    }

    public static BatchResult<Long> validateConfirm(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.validateConfirm");
    }

    public static BatchResult<Long> validateRollbackConfirm(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.validateRollbackConfirm");
    }

    /**
     * 结束任务前的校验；null表示可以结束
     */
    public static BatchResult<DynamicObject> validateEnd(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, IFormView view, IFormPlugin plugin) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.validateEnd");
    }

    public static BatchResult<DynamicObject> endData(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.endData");
    }

    public static BatchResult<DynamicObject> rollbackEndData(TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideServiceHelper.rollbackEndData");
    }
}
