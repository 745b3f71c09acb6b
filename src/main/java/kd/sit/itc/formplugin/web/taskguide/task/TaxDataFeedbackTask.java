/*
 * Implements the feedback (push to payroll) step on top of the shared feedback flow. The
 * constructor sets the FEEDBACK operation and localized progress texts. queryData loads the tax
 * data for the requested tax files, limited by the task entity and the step's status filters, and
 * groups it per tax file. filterTaxData drops records whose feedback result is "1" and fails a
 * group left with none. handleTaxSrcData checks each source row's ref, lock and import results:
 * the first failing row marks its tax file as failed, and passing rows are kept for the save step.
 */
package kd.sit.itc.formplugin.web.taskguide.task;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.itc.business.common.model.TaxDataPersonGroup;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.FeedbackResultEnum;

/**
 * 反馈算薪流程类
 */
public class TaxDataFeedbackTask extends TaxDataFeedBackAbstractClass {

    public TaxDataFeedbackTask(IFormView view, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo) {
        this.view = view;
        this.taxTaskEntity = taxTaskEntity;
        this.stepCaseInfo = stepCaseInfo;
        this.opEnum = TaxTaskGuideOpEnum.FEEDBACK;
        this.title =
            ResManager.loadKDString("正在推送算薪", "TaxDataFeedbackTask_0", "sit-itc-formplugin");
        this.caption =
            ResManager.loadKDString("推送算薪", "TaxDataFeedbackTask_1", "sit-itc-formplugin");
    }

    /**
     * 由子类实现的查询方法
     *
     * @param key 主实体句柄
     * @param ids id集合
     * @return 查询结果
     */
    @Override
    protected List<TaxDataPersonGroup> queryData(String key, List<?> ids) {
        // 1. 确定查询条件并进行主实体的加载
        List<QFilter> qFilters = new ArrayList<>(10);
        // The ids are tax file ids. The helper calls then add the task entity's basic filters and
        // the status filter for this step.
        qFilters.add(new QFilter("taxfile.id", "in", ids));
        TaxTaskGuideServiceHelper.packageBasicFiltersForData(qFilters, this.taxTaskEntity);
        TaxTaskGuideServiceHelper.packageStatueFilter4Data(this.taxTaskEntity, this.stepCaseInfo, qFilters);
        return packageTaxData(TaxTaskGuideServiceHelper.loadTaxData(qFilters));
    }

    /**
     * 校验税款所属期合法性
     * 多个子表的校验项，前台需要全部显示，所以收集了所有的异常。
     * <p>大致步骤如下：</p>
     * <p>1. 确定查询参数
     * <p>2. 进行所有的数据的加载
     * <p>3. 数据的分组并进行校验
     *
     * @param taxFileIds      待查询的id
     * @param errorTaxFileIds 错误信息的集合
     * @param srcDataMap      计税流水和 明细子表记录的映射，子类初始化，父类使用
     */
    @Override
    public void handleTaxSrcData(List<Long> taxFileIds, Map<Long, String> errorTaxFileIds,
        Map<Long, List<DynamicObject>> srcDataMap) {
        // 1.确定查询参数
        List<QFilter> qFilters = new ArrayList<>(10);
        // Source rows are loaded only for tax files whose records passed filterTaxData and
        // validateTaxData.
        qFilters.add(new QFilter("taxfile.id", "in", taxFileIds));

        // 针对跨计算任务，收入项目和任职受雇，根据计算任务到任务指引那边进行校验
        TaxTaskGuideServiceHelper.packageFiltersForSrcData(qFilters, this.taxTaskEntity);
        // 2. 进行数据的加载
        DynamicObject[] taxSrcDataArr =
            TaxTaskGuideServiceHelper.loadTaxSrcData(qFilters, "taxdata");
        // 3. 进行校验并处理错误信息
        // 记录产生出错误的子表和主实体id
        Map<Long, Set<Long>> errorTaxCategoryIdMap = Maps.newHashMapWithExpectedSize(taxFileIds.size());
        // All three maps are keyed by tax file id: the failing income item ids, the tax file
        // object and the failure type found first.
        Map<Long, DynamicObject> errorTaxFileMap = Maps.newHashMapWithExpectedSize(taxFileIds.size());
        Map<Long, FeedbackResultEnum> errorFeedbackResultEnumMap = Maps.newHashMapWithExpectedSize(taxFileIds.size());
        for (DynamicObject taxSrcData : taxSrcDataArr) {
            // Rows whose income item taxpayer type differs from the employment's taxpayer type are
            // skipped, so they are neither validated nor kept for saving.
            Long taxFileId = taxSrcData.getLong("taxfile.id");
            // 忽略身份的计算任务类型不一致的
            if (taxSrcData.getDynamicObject("taxcategory").getLong("taxpayertype.id") != taxSrcData.getDynamicObject(
                "employment").getLong("taxpayertype.id")) {
                continue;
            }

            // Once a file has an error, every later row only adds its income item to the message,
            // even one whose feedback result is "1". Before that, rows whose feedback result is
            // "1" are skipped and never added to srcDataMap.
            Set<Long> taxCategoryIds = errorTaxCategoryIdMap.get(taxFileId);
            // 已存在错误信息时，只记录其收入项目
            if (Objects.nonNull(taxCategoryIds)) {
                taxCategoryIds.add(taxSrcData.getLong("taxcategory.id"));
                continue;
            } else if (StringUtils.equals(taxSrcData.getString("feedbackoprecord.result"), "1")) {
                continue;
            }
            // 进行校验，校验失败的信息需要生成错误描述并存入errorTaxFileIds中
            FeedbackResultEnum feedbackResultEnum = validateTaxSrcData(taxSrcData);
            if (null != feedbackResultEnum) {
                taxCategoryIds = Sets.newHashSetWithExpectedSize(taxSrcDataArr.length);
                errorTaxCategoryIdMap.put(taxFileId, taxCategoryIds);
                taxCategoryIds.add(taxSrcData.getLong("taxcategory.id"));
                errorTaxFileMap.put(taxFileId, taxSrcData.getDynamicObject("taxfile"));
                errorFeedbackResultEnumMap.put(taxFileId, feedbackResultEnum);
            } else {
                // Passing rows are keyed by their "taxdata" value, the tax data record id. Rows
                // stored here before a later row of the same file fails stay in this map.
                List<DynamicObject> taxSrcDatas =
                    srcDataMap.computeIfAbsent(taxSrcData.getLong("taxdata"), k -> new ArrayList<>(1));
                taxSrcDatas.add(taxSrcData);
            }

        }
        if (errorTaxCategoryIdMap.size() == 0) {
            return;
        }
        // 处理所有的错误信息报告
        setErrMsg(errorTaxFileIds, errorTaxCategoryIdMap, errorTaxFileMap, errorFeedbackResultEnumMap);
    }

    /**
     * 过滤掉存在错误的信息
     *
     * @param taxDataList 待过滤的信息
     * @return 若不存在过滤后的数据则提示信息
     */
    @Override
    protected String filterTaxData(List<DynamicObject> taxDataList) {
        if (CollectionUtils.isEmpty(taxDataList)) {
            return null;
        }
        // Removal edits the group's own list, so the parent's validation and saving see only the
        // records that remain. Example: two records, one with result "1", leave one record and no
        // message.
        ListIterator<DynamicObject> iterator = taxDataList.listIterator();
        DynamicObject taxData = null;
        while (iterator.hasNext()) {
            taxData = iterator.next();
            if (StringUtils.equals(taxData.getString("feedbackoprecord.result"), "1")) {
                iterator.remove();
            }
        }
        // taxData is non-null only if at least one record was read. The message uses the tax file
        // number and person name of the last record.
        if (CollectionUtils.isEmpty(taxDataList) && taxData != null) {
            return FeedbackResultEnum.FEEDBACK_STATUS_FAIL.loadKDString(taxData.get("taxfile.number"),
                taxData.get("taxfile.person.name"));
        }
        return null;
    }

    /**
     * 验证任务实体中的税款所属期合法性
     *
     * @param dynamicObject 任务实体
     * @return 错误信息，为空代表校验通过
     */
    @Override
    public String validateTaxData(DynamicObject dynamicObject) {
        // An empty string counts as passing under the parent's isEmpty check, so no record fails
        // here.
        return "";
    }

    /**
     * 根据明细子表判断是否满足本流程中的操作引验证
     *
     * @param taxSrcData 待验证的明细子表
     * @return 返回null代表符合反馈的条件，否则为其反馈的异常类型
     */
    private FeedbackResultEnum validateTaxSrcData(DynamicObject taxSrcData) {
        // The checks run in the order ref, lock, import, and the first whose result is not "1" is
        // returned. Example: ref "1", lock "0" gives LOCK_STATUS_FAIL whatever the import result
        // is.
        if (!StringUtils.equals(taxSrcData.getString("refoprecord.result"), "1")) {
            return FeedbackResultEnum.REF_STATUS_FAIL;
        } else if (!StringUtils.equals(taxSrcData.getString("lockoprecord.result"), "1")) {
            return FeedbackResultEnum.LOCK_STATUS_FAIL;
        } else if (!StringUtils.equals(taxSrcData.getString("importoprecord.result"), "1")) {
            return FeedbackResultEnum.DECLARE_STATUS_FAIL;
        }
        return null;
    }

    /**
     * 处理所有的错误信息报告
     *
     * @param errorTaxFileIds              错误人员信息集合及其描述的集合
     * @param errorTaxCategoryIdMap        错误人员信息集合及其收入项目id
     * @param errorTaxFileMap              错误人员信息集合及其档案
     * @param errorFeedbackResultEnumMap   错误人员信息集合及其异常类型
     */
    private void setErrMsg(Map<Long, String> errorTaxFileIds, Map<Long, Set<Long>> errorTaxCategoryIdMap,
        Map<Long, DynamicObject> errorTaxFileMap,
        Map<Long, FeedbackResultEnum> errorFeedbackResultEnumMap) {
        // For each failed file, the names of the failing income items are each wrapped in the
        // localized pattern and joined with '、'. The result fills the failure type's message along
        // with the file number and person name.
        for (Map.Entry<Long, Set<Long>> entry : errorTaxCategoryIdMap.entrySet()) {
            Set<Long> taxCategoryIds = entry.getValue();
            StringBuilder stringBuilder = new StringBuilder();
            for (Long id : taxCategoryIds) {
                if (stringBuilder.length() != 0) {
                    stringBuilder.append('、');
                }
                // The income item name is looked up on the task entity by the income item id
                // collected from the source rows.
                TaxCategoryEntity taxCategory = this.taxTaskEntity.getTaxCategory(id);
                // 组装的记录为：“收入项目名称”
                String msg = ResManager.loadKDString("“{0}”", "TaxDataFeedbackTask_2", "sit-itc-formplugin",
                    taxCategory.getIncomeItemLocaleString());
                stringBuilder.append(msg);
            }
            FeedbackResultEnum feedbackResultEnum = errorFeedbackResultEnumMap.get(entry.getKey());
            DynamicObject taxFile = errorTaxFileMap.get(entry.getKey());
            // 生成错误描述
            if (null == feedbackResultEnum || null == taxFile) {
                continue;
            }
            errorTaxFileIds.put(entry.getKey(), feedbackResultEnum.loadKDString(taxFile.get("number"),
                taxFile.get("person.name"), stringBuilder.toString()));
        }
    }
}
