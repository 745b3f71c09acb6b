/*
 * Provides tax-task services: loading and existence checks, reads used by the guide pages, dialog
 * openers, and checks run when tax units, tax categories and currencies are added. The central
 * rule is in clashes. It finds every tax period overlapping the task's period through
 * getSameOrTimeOverlapTaxPeriodIds and collects the unit × category pairs of the other tasks in
 * those periods. It then reports new ids that would repeat a pair already on this task.
 * filterTaxUnitId drops the reported ids and showTips explains them.
 */
package kd.sit.itc.business.taxtask;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITShowFormServiceHelper;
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
        // A null id returns false without a query.
        return taxTaskId != null && new HRBaseServiceHelper("itc_taxtask").isExists(taxTaskId);
    }

    /**
     * 从库中加载个税任务；任务不存在时失败
     */
    public static BaseResult<TaxTaskEntity> loadTaxTaskEntity(Long taxTaskId) {
        // A null id fails with the same deleted-task message as a missing row.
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
        // The reload is by id only; the passed entity itself is not changed.
        return loadTaxTaskEntity(taxTaskEntity.getId());
    }

    /**
     * 任务中个税种类所属的计税组，按个税种类的顺序，不重复
     */
    public static List<TaxGroupEntity> loadTaxGroups(TaxTaskEntity taxTaskEntity) {
        Map<Long, TaxGroupEntity> groups = new LinkedHashMap<>();
        for (kd.sit.sitbp.common.entity.TaxCategoryEntity category : taxTaskEntity.getTaxCategoryEntityList()) {
            if (category.getGroupId() != null) {
                // Categories without a group id are skipped, and computeIfAbsent stores nothing
                // when getTaxGroup returns null. Each group therefore appears once, in first-seen
                // order.
                groups.computeIfAbsent(category.getGroupId(), id -> taxTaskEntity.getTaxGroup(id));
            }
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * 当前页签下任务的有效税源数据来自的薪资核算任务id
     */
    public static List<Long> loadRawCalTaskIds(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        List<QFilter> filters = new ArrayList<>(8);
        TaxTaskGuideServiceHelper.packageFiltersForSrcData(filters, taxTaskEntity);
        TaxTaskGuideServiceHelper.packageStatueFilter4Data(taxTaskEntity, stepCaseInfo, filters);
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject srcData : TaxTaskGuideServiceHelper.loadTaxSrcData(filters, "taxdatabasic.rawcaltask.id")) {
            long id = srcData.getLong("taxdatabasic.rawcaltask.id");
            // Source rows whose payroll task id is 0 are skipped. The set drops duplicates and
            // keeps first-seen order.
            if (id != 0L) {
                ids.add(id);
            }
        }
        return new ArrayList<>(ids);
    }

    /**
     * 清除个税任务在应用缓存（sitcs）中的数据：任务已变更的标记
     */
    public static void clearCache(Long taxTaskId) {
        // The key is built from the id as text, so a null id removes the key ending in "null".
        kd.bos.entity.cache.AppCache.get("sitcs").remove("TASK_CHANGED_" + taxTaskId);
    }

    /**
     * 打开结束倒计时界面，关闭时以 sitbp_countdown 回调插件
     */
    public static void openCountDownF7(IFormPlugin plugin, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sitbp_countdown");
        parameter.setCaption(ResManager.loadKDString("结束个税任务", "TaxTaskServiceHelper_1", "sit-itc-business"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The plugin's close handler must match the callback action id sitbp_countdown.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "sitbp_countdown"));
        view.showForm(parameter);
    }

    /**
     * 个税任务进度：任务中已初始化的人员数，其中已申报、未申报的人数（作废的人员不计）
     */
    public static void openProgressView(IFormView view, Object taxTaskPkId) {
        // Going through String lets the primary key arrive as a Long or as a numeric String.
        QFilter filter = new QFilter("taxtask.id", "=", Long.valueOf(String.valueOf(taxTaskPkId)));
        filter.and("status", "!=", "E");
        DynamicObject[] basics = new HRBaseServiceHelper("itc_taxdatabasic").query("id,declarestatus",
            new QFilter[] {filter});
        // Only declarestatus "1" counts as declared; every other value counts as not declared.
        // Example: 10 rows, 3 of them "1", give finishedNum 10, declaredNum 3 and notdeclaredNum
        // 7.
        int declared = (int) Arrays.stream(basics).filter(dy -> "1".equals(dy.getString("declarestatus"))).count();
        Map<String, Integer> resultMap = new HashMap<>(4);
        resultMap.put("finishedNum", basics.length);
        resultMap.put("declaredNum", declared);
        resultMap.put("notdeclaredNum", basics.length - declared);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("itc_taxtaskprocessview");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("resultMap", resultMap);
        view.showForm(parameter);
    }

    /**
     * 询问是否撤销结束，回答以 rollbackend 回调插件
     */
    public static void rollbackEndTip(IFormView view, IFormPlugin plugin) {
        view.showConfirm(ResManager.loadKDString("是否撤销结束个税任务？", "TaxTaskServiceHelper_2", "sit-itc-business"),
            MessageBoxOptions.YesNo, new ConfirmCallBackListener(TaxTaskGuideOpEnum.ROLLBACK_END.getCode(), plugin));
    }

    /**
     * Opens the list in a new main tab using the blocking-data filters from endBlockingFilters.
     * actionId serves both as the list form id and as the entity queried for the first row.
     */
    public static void viewMore(TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, String actionId,
        IFormView view) {
        // actionId 是挡住结束的数据所在的实体，列出其全部这类数据；税源数据列表按其中首条数据的税种显示项目列
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(actionId);
        parameter.setCustomParam("taxTaskId", taxTaskEntity.getId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<QFilter> filters = TaxTaskGuideServiceHelper.endBlockingFilters(taxTaskEntity, actionId);
        if ("itc_taxrawdata".equals(actionId)) {
            DynamicObject first = new HRBaseServiceHelper(actionId).queryOne("taxcategory.id", filters.toArray(new QFilter[0]));
            // When no row matches the filters, the category parameter is null.
            parameter.setCustomParam("taxCategoryId", first == null ? null : first.getLong("taxcategory.id"));
        }
        parameter.getListFilterParameter().getQFilters().addAll(filters);
        view.showForm(parameter);
    }

    /**
     * 与当前任务同期间的其他任务已使用的纳税单位
     */
    public static List<DynamicObject> checkSameTaxPeriodTaxUnit(IDataModel model) {
        DynamicObject taxTask = model.getDataEntity();
        // Unlike clashes, this check matches other tasks only on identical start and end dates,
        // not on overlapping ones.
        Date startDate = taxTask.getDate("taxstartdate");
        Date endDate = taxTask.getDate("taxenddate");
        Map<Long, DynamicObject> units = new LinkedHashMap<>(16);
        for (DynamicObject entry : taxTask.getDynamicObjectCollection("taxtaskunitentry")) {
            if (entry.getDynamicObject("taxunit") != null) {
                // Entries without a tax unit are ignored, and repeated units collapse into one
                // entry.
                units.put(entry.getLong("taxunit.id"), entry.getDynamicObject("taxunit"));
            }
        }
        // Missing dates or no units return an empty list without a query.
        if (startDate == null || endDate == null || units.isEmpty()) {
            return new ArrayList<>();
        }
        QFilter filter = new QFilter("taxstartdate", "=", startDate);
        filter.and("taxenddate", "=", endDate);
        // Excluding the task's own id keeps it from matching itself.
        filter.and("id", "!=", taxTask.getLong("id"));
        Set<Long> used = new LinkedHashSet<>();
        for (DynamicObject other : new HRBaseServiceHelper("itc_taxtask").loadDynamicObjectArray(new QFilter[] {filter})) {
            other.getDynamicObjectCollection("taxtaskunitentry").forEach(dy -> used.add(dy.getLong("taxunit.id")));
        }
        // The result keeps this task's entry order and holds only units that some other task with
        // the same dates also lists.
        return units.entrySet().stream().filter(e -> used.contains(e.getKey())).map(Map.Entry::getValue)
            .collect(Collectors.toList());
    }

    /**
     * 校验新选的纳税单位；空表示全部通过
     */
    public static Map<Long, Set<Long>> checkTaxUnitByTaxCategoryAndTaxPeriod(Object[] newTaxUnitIds,
        IDataModel model) {
        return clashes(newTaxUnitIds, model, true);
    }

    /**
     * 校验新选的个税种类；空表示全部通过
     */
    public static Map<Long, Set<Long>> checkTaxCategoryByTaxUnitAndTaxPeriod(Object[] newTaxCategoryIds,
        IDataModel model) {
        return clashes(newTaxCategoryIds, model, false);
    }

    /**
     * 同一纳税单位的同一个税种类，在期间相同或重叠的个税任务中只能有一个。
     * 新选的纳税单位（byUnit）或个税种类 -> 本任务中与之冲突的个税种类或纳税单位
     */
    private static Map<Long, Set<Long>> clashes(Object[] newIds, IDataModel model, boolean byUnit) {
        Map<Long, Set<Long>> result = new LinkedHashMap<>(16);
        DynamicObject taxTask = model.getDataEntity();
        long taxPeriodId = taxTask.getLong("taxperiod.id");
        Set<Long> mine = new LinkedHashSet<>();
        // mine holds the other dimension already on this task: category ids when checking units,
        // unit ids when checking categories.
        for (DynamicObject entry : taxTask.getDynamicObjectCollection(byUnit ? "taxtaskcatgentry" : "taxtaskunitentry")) {
            long id = entry.getLong(byUnit ? "taxcategory.id" : "taxunit.id");
            if (id != 0L) {
                mine.add(id);
            }
        }
        Date startDate = taxTask.getDate("taxperiod.startdate");
        Date endDate = taxTask.getDate("taxperiod.enddate");
        // With no period id, no period dates or nothing in mine, the map is returned empty.
        if (taxPeriodId == 0L || startDate == null || endDate == null || mine.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("taxperiod.id", "in", getSameOrTimeOverlapTaxPeriodIds(taxPeriodId, startDate, endDate));
        filter.and("id", "!=", taxTask.getLong("id"));
        // 其他任务已占用的 纳税单位 -> 个税种类（byUnit 为假时反过来）
        Map<Long, Set<Long>> used = new HashMap<>(16);
        // Every unit of another task is paired with every one of its categories, so a task with 2
        // units and 3 categories contributes 6 pairs.
        for (DynamicObject other : new HRBaseServiceHelper("itc_taxtask").loadDynamicObjectArray(new QFilter[] {filter})) {
            for (DynamicObject unit : other.getDynamicObjectCollection("taxtaskunitentry")) {
                for (DynamicObject cat : other.getDynamicObjectCollection("taxtaskcatgentry")) {
                    long unitId = unit.getLong("taxunit.id");
                    long catId = cat.getLong("taxcategory.id");
                    used.computeIfAbsent(byUnit ? unitId : catId, k -> new LinkedHashSet<>()).add(byUnit ? catId : unitId);
                }
            }
        }
        for (Object newId : newIds) {
            Long id = Long.valueOf(String.valueOf(newId));
            // A copy is taken because retainAll changes its set, which would otherwise alter used.
            // Example with byUnit: this task has categories 1 and 2, and an overlapping task has
            // unit 100 with categories 2 and 3. Adding unit 100 gives {2,3} ∩ {1,2} = {2}, so the
            // result is 100 → [2]. A unit no other task uses passes.
            Set<Long> clash = new LinkedHashSet<>(used.getOrDefault(id, new LinkedHashSet<>()));
            clash.retainAll(mine);
            if (!clash.isEmpty()) {
                result.put(id, clash);
            }
        }
        return result;
    }

    /**
     * Keeps, in their original order, the ids that have no key in the clash map; each id is
     * compared as a Long after going through String.
     */
    public static Object[] filterTaxUnitId(Object[] newTaxUnitIds, Map<Long, Set<Long>> resultMap) {
        return Arrays.stream(newTaxUnitIds).filter(id -> !resultMap.containsKey(Long.valueOf(String.valueOf(id))))
            .toArray();
    }

    public static Object[] filterTaxCategoryId(Object[] newTaxCategoryIds, Map<Long, Set<Long>> resultMap) {
        // Categories use the same filtering, since their clash map is keyed by the new ids in the
        // same way.
        return filterTaxUnitId(newTaxCategoryIds, resultMap);
    }

    /**
     * 展示未能添加的纳税单位（type addTaxUnit）或个税种类，及与之冲突的个税种类或纳税单位
     */
    public static void showTips(Map<Long, Set<Long>> resultMap, int total, int success, IFormView view,
        String type) {
        // Any type other than addTaxUnit is handled as adding tax categories.
        boolean byUnit = "addTaxUnit".equals(type);
        Set<Long> otherIds = new LinkedHashSet<>();
        resultMap.values().forEach(otherIds::addAll);
        Map<Long, String> names = names(byUnit ? "hbss_taxunit" : "sitbs_taxcategory", resultMap.keySet());
        Map<Long, String> otherNames = names(byUnit ? "sitbs_taxcategory" : "hbss_taxunit", otherIds);
        String msg = byUnit
            ? ResManager.loadKDString("{0}在同期间的其他个税任务中已有个税种类：{1}，无法添加。", "TaxTaskServiceHelper_3", "sit-itc-business")
            : ResManager.loadKDString("{0}在同期间的其他个税任务中已有纳税单位：{1}，无法添加。", "TaxTaskServiceHelper_4", "sit-itc-business");
        List<String> messages = new ArrayList<>(resultMap.size());
        // Builds one message per rejected id, naming it and its clashing counterparts joined with
        // "、".
        resultMap.forEach((id, others) -> messages.add(MessageFormat.format(msg, names.get(id),
            others.stream().map(otherNames::get).collect(Collectors.joining("、")))));
        // The failure count is total minus success, so 5 and 3 give 2.
        String tip = MessageFormat.format(ResManager.loadKDString("操作完成，共{0}条记录，成功{1}条，失败{2}条。",
            "TaxTaskServiceHelper_5", "sit-itc-business"), total, success, total - success);
        String opName = byUnit ? ResManager.loadKDString("添加纳税单位", "TaxTaskServiceHelper_6", "sit-itc-business")
            : ResManager.loadKDString("添加个税种类", "TaxTaskServiceHelper_7", "sit-itc-business");
        view.showForm(SITShowFormServiceHelper.getOperationResultParameter(opName, tip, messages));
    }

    private static Map<Long, String> names(String entity, Set<Long> ids) {
        Map<Long, String> names = new HashMap<>(16);
        // All names are fetched in one query; ids with no row get no entry.
        for (DynamicObject dy : new HRBaseServiceHelper(entity).query("id,name", new QFilter[] {new QFilter("id", "in", ids)})) {
            names.put(dy.getLong("id"), dy.getString("name"));
        }
        return names;
    }

    /**
     * 个税种类id -> 计算规则bo id
     */
    public static Map<Long, Set<Long>> getCalRuleMapByTaxCategoryIdsAndOrgId(Object[] taxCategoryIds, Long orgId) {
        // 与计算规则F7相同：组织可用、当前版本，另须已审核、可用
        QFilter filter = SITPermissionServiceHelper.getBaseDataFilter("sitbs_calrule", orgId == null ? 0L : orgId);
        // A null orgId is passed to the base-data filter as 0.
        filter.and("taxcategory.id", "in", Arrays.asList(taxCategoryIds));
        filter.and("iscurrentversion", "=", "1");
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        Map<Long, Set<Long>> map = new HashMap<>(16);
        for (DynamicObject rule : new HRBaseServiceHelper("sitbs_calrule").query("id,taxcategory",
            new QFilter[] {filter}, "number asc")) {
            // Only categories with at least one matching rule appear as keys, and each key's rule
            // ids follow number order.
            map.computeIfAbsent(rule.getLong("taxcategory.id"), k -> new LinkedHashSet<>()).add(rule.getLong("id"));
        }
        return map;
    }

    /**
     * 与所给期间相同或起止日期有重叠的个税期间
     */
    public static Set<Long> getSameOrTimeOverlapTaxPeriodIds(long taxPeriodId, Date startDate, Date endDate) {
        // The overlap test is inclusive: a period starting on or before the given end and ending
        // on or after the given start. Example: Jan 1–31 overlaps Jan 31–Feb 28 through the shared
        // day.
        QFilter filter = new QFilter("startdate", "<=", endDate);
        filter.and("enddate", ">=", startDate);
        Set<Long> ids = new LinkedHashSet<>();
        // The given period is added first, so it is in the set even if its stored dates would not
        // pass the filter.
        ids.add(taxPeriodId);
        for (DynamicObject period : new HRBaseServiceHelper("sitbs_taxperiod").query("id", new QFilter[] {filter})) {
            ids.add(period.getLong("id"));
        }
        return ids;
    }

    /**
     * 个税种类下按源数据比例分摊的个税项目：设有分摊算法的项目
     */
    public static DynamicObject[] getSrcProportionTaxItemsByTaxCategoryId(Object[] taxCategoryIds) {
        QFilter filter = new QFilter("taxcategories.fbasedataid.id", "in", Arrays.asList(taxCategoryIds));
        // Only items with a split algorithm are returned, in number order.
        filter.and(QFilter.isNotNull("splitalgo"));
        return new HRBaseServiceHelper("sitbs_taxitem").query("id,taxcategories,splitalgo", new QFilter[] {filter},
            "number asc");
    }

    /**
     * 汇率表在汇率日期有效的汇率
     */
    public static DynamicObject[] getSelectedExRate(long exRateTableId, Date exRateDate) {
        // Without a date, an empty array is returned without a query.
        if (exRateDate == null) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("exratetable.id", "=", exRateTableId);
        // Both bounds are inclusive, so a rate whose effect or expiry date equals the given date
        // counts.
        filter.and("effectdate", "<=", exRateDate);
        filter.and("expirydate", ">=", exRateDate);
        return new HRBaseServiceHelper("bd_exrate").query("id,orgcur,cur", new QFilter[] {filter});
    }

    /**
     * 校验币种，有效的币种id从 curSet 中移除
     */
    public static void validateCurrency(long exRateTableId, Date exRateDate, Set<Long> curSet) {
        // 与本位币（id 1）之间有汇率的币种有效
        for (DynamicObject exRate : getSelectedExRate(exRateTableId, exRateDate)) {
            long orgCur = exRate.getLong("orgcur.id");
            long cur = exRate.getLong("cur.id");
            // A pair validates its other side only when currency 1 is on one side; a pair of two
            // other currencies removes nothing. Example: {2,3} with rates (orgcur 1, cur 2) and
            // (orgcur 3, cur 4) leaves {3}.
            if (cur == 1L) {
                curSet.remove(orgCur);
            } else if (orgCur == 1L) {
                curSet.remove(cur);
            }
        }
    }

    /**
     * 外币个税记录中已引用的币种：币种id -> 名称
     */
    public static Map<Long, String> validateCurQuoted(Long taxTaskId, Map<Long, String> foreignCurMap,
        int yearMonth) {
        // 任务的税源数据用到、却已不在可选币种中的外币
        QFilter filter = new QFilter("taxtask.id", "=", taxTaskId);
        // Matches raw data of this task and year-month whose status is not E and whose currency is
        // set, is not 1 and is not a key of foreignCurMap.
        filter.and("yearmonth", "=", yearMonth);
        filter.and("status", "!=", "E");
        filter.and(QFilter.isNotNull("currency"));
        filter.and("currency.id", "!=", 1L);
        filter.and("currency.id", "not in", foreignCurMap.keySet());
        Map<Long, String> failCurMap = new LinkedHashMap<>(4);
        for (DynamicObject rawData : new HRBaseServiceHelper("itc_taxrawdata").query("id,currency", new QFilter[] {filter})) {
            // Entries are keyed by currency id, so many rows of one currency give one entry; the
            // names come from the raw data, not from foreignCurMap.
            failCurMap.put(rawData.getLong("currency.id"), rawData.getString("currency.name"));
        }
        return failCurMap;
    }
}
