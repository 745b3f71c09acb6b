package kd.sit.itc.business.taxtask;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxGroupEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;

/**
 * 个税任务的服务
 */
public class TaxTaskServiceHelper {

    private TaxTaskServiceHelper() {
    }

    /**
     * 个税任务是否存在
     */
    public static boolean taskIsExist(Long taxTaskId) {
        return taxTaskId != null && new HRBaseServiceHelper("itc_taxtask").isExists(taxTaskId);
    }

    /**
     * 从库中加载个税任务；任务不存在时失败
     */
    public static BaseResult<TaxTaskEntity> loadTaxTaskEntity(Long taxTaskId) {
        DynamicObject taxTask = taxTaskId == null ? null : new HRBaseServiceHelper("itc_taxtask").loadSingle(taxTaskId);
        if (taxTask == null) {
            return BaseResult.fail(ResManager.loadKDString("个税任务已被删除。", "TaxTaskServiceHelper_0", "sit-itc-business"));
        }
        TaxTaskEntity taxTaskEntity = new TaxTaskEntity();
        taxTaskEntity.initBy(taxTask);
        return BaseResult.success(taxTaskEntity);
    }

    /**
     * 按库中最新数据重新加载个税任务
     */
    public static BaseResult<TaxTaskEntity> reInitFromBd(TaxTaskEntity taxTaskEntity) {
        return loadTaxTaskEntity(taxTaskEntity.getId());
    }

    public static List<TaxGroupEntity> loadTaxGroups(TaxTaskEntity taxTaskEntity) {
        throw new UnsupportedOperationException("not yet: TaxTaskServiceHelper.loadTaxGroups");
    }

    public static List<Long> loadRawCalTaskIds(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        throw new UnsupportedOperationException("not yet: TaxTaskServiceHelper.loadRawCalTaskIds");
    }

    public static void clearCache(Long taxTaskId) {
        throw new UnsupportedOperationException("not yet: TaxTaskServiceHelper.clearCache");
    }

    /**
     * 打开结束倒计时界面，关闭时以 sitbp_countdown 回调插件
     */
    public static void openCountDownF7(IFormPlugin plugin, IFormView view) {
        throw new UnsupportedOperationException("not yet: TaxTaskServiceHelper.openCountDownF7");
    }

    public static void openProgressView(IFormView view, Object taxTaskPkId) {
        throw new UnsupportedOperationException("not yet: TaxTaskServiceHelper.openProgressView");
    }

    public static void rollbackEndTip(IFormView view, IFormPlugin plugin) {
        throw new UnsupportedOperationException("not yet: TaxTaskServiceHelper.rollbackEndTip");
    }

    public static void viewMore(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, String actionId,
        IFormView view) {
        throw new UnsupportedOperationException("not yet: TaxTaskServiceHelper.viewMore");
    }

    /**
     * 与当前任务同期间的其他任务已使用的纳税单位
     */
    public static List<DynamicObject> checkSameTaxPeriodTaxUnit(IDataModel model) {
        throw new UnsupportedOperationException("not yet: TaxTaskServiceHelper.checkSameTaxPeriodTaxUnit");
    }

    /**
     * 校验新选的纳税单位；空表示全部通过
     */
    public static Map<Long, Set<Long>> checkTaxUnitByTaxCategoryAndTaxPeriod(Object[] newTaxUnitIds,
        IDataModel model) {
        throw new UnsupportedOperationException(
            "not yet: TaxTaskServiceHelper.checkTaxUnitByTaxCategoryAndTaxPeriod");
    }

    /**
     * 校验新选的个税种类；空表示全部通过
     */
    public static Map<Long, Set<Long>> checkTaxCategoryByTaxUnitAndTaxPeriod(Object[] newTaxCategoryIds,
        IDataModel model) {
        throw new UnsupportedOperationException(
            "not yet: TaxTaskServiceHelper.checkTaxCategoryByTaxUnitAndTaxPeriod");
    }

    public static Object[] filterTaxUnitId(Object[] newTaxUnitIds, Map<Long, Set<Long>> resultMap) {
        throw new UnsupportedOperationException("not yet: TaxTaskServiceHelper.filterTaxUnitId");
    }

    public static Object[] filterTaxCategoryId(Object[] newTaxCategoryIds, Map<Long, Set<Long>> resultMap) {
        throw new UnsupportedOperationException("not yet: TaxTaskServiceHelper.filterTaxCategoryId");
    }

    public static void showTips(Map<Long, Set<Long>> resultMap, int total, int success, IFormView view,
        String type) {
        throw new UnsupportedOperationException("not yet: TaxTaskServiceHelper.showTips");
    }

    /**
     * 个税种类id -> 计算规则bo id
     */
    public static Map<Long, Set<Long>> getCalRuleMapByTaxCategoryIdsAndOrgId(Object[] taxCategoryIds, Long orgId) {
        throw new UnsupportedOperationException(
            "not yet: TaxTaskServiceHelper.getCalRuleMapByTaxCategoryIdsAndOrgId");
    }

    public static Set<Long> getSameOrTimeOverlapTaxPeriodIds(long taxPeriodId, Date startDate, Date endDate) {
        throw new UnsupportedOperationException("not yet: TaxTaskServiceHelper.getSameOrTimeOverlapTaxPeriodIds");
    }

    public static DynamicObject[] getSrcProportionTaxItemsByTaxCategoryId(Object[] taxCategoryIds) {
        throw new UnsupportedOperationException(
            "not yet: TaxTaskServiceHelper.getSrcProportionTaxItemsByTaxCategoryId");
    }

    public static DynamicObject[] getSelectedExRate(long exRateTableId, Date exRateDate) {
        throw new UnsupportedOperationException("not yet: TaxTaskServiceHelper.getSelectedExRate");
    }

    /**
     * 校验币种，有效的币种id从 curSet 中移除
     */
    public static void validateCurrency(long exRateTableId, Date exRateDate, Set<Long> curSet) {
        throw new UnsupportedOperationException("not yet: TaxTaskServiceHelper.validateCurrency");
    }

    /**
     * 外币个税记录中已引用的币种：币种id -> 名称
     */
    public static Map<Long, String> validateCurQuoted(Long taxTaskId, Map<Long, String> foreignCurMap,
        int yearMonth) {
        throw new UnsupportedOperationException("not yet: TaxTaskServiceHelper.validateCurQuoted");
    }
}
