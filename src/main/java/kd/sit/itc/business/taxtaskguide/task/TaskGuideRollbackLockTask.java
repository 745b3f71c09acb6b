/*
 * Moves locked tax data back to REFER. queryData builds one group per tax data: the tax data
 * first, then its source rows. handleData checks that each group is at LOCK and, if rawCalTaskId
 * is set, that one of its source rows came from that calculation task. markLock then saves the new
 * status on the tax data and its source rows. groupsWithSrcData and markLock are static and
 * package-visible, so other tasks can build and mark groups the same way.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxdata.TaxDataServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 撤销锁定：所给的已锁定个税数据（及其锁定的税源数据）回到已引用；rawCalTaskId 非0时只撤销有该薪资核算任务税源数据的个税数据
 */
public class TaskGuideRollbackLockTask extends AbstractTaxTaskGuideTask<TaxDataSrcGroup<Long, DynamicObject>> {

    /**
     * Null or 0 disables the calculation-task check in handleData.
     */
    private final Long rawCalTaskId;

    public TaskGuideRollbackLockTask(IFormView view, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
        TaxTaskGuideOpEnum opEnum, Long rawCalTaskId) {
        super(view, taxTaskEntity, stepCaseInfo, opEnum);
        this.rawCalTaskId = rawCalTaskId;
    }

    /** 每组：个税数据，其后是它的税源数据 */
    @Override
    protected List<TaxDataSrcGroup<Long, DynamicObject>> queryData(String key, List<?> ids) {
        return groupsWithSrcData(taxTaskEntity, ids);
    }

    /** 任务中所给id的个税数据，每条一组：个税数据，其后是它的税源数据 */
    static List<TaxDataSrcGroup<Long, DynamicObject>> groupsWithSrcData(TaxTaskEntity taxTaskEntity, List<?> ids) {
        // Only tax data passing the task filters is kept, so ids outside the task produce no
        // group.
        List<DynamicObject> taxDatas = TaxTaskGuideServiceHelper.loadTaxData(
            TaxTaskGuideServiceHelper.taxDataFilters(taxTaskEntity, null, new QFilter("id", "in", ids)));
        Map<Long, List<DynamicObject>> srcDataMap =
            TaxDataServiceHelper.loadSrcDataMap(taxDatas.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()));
        List<TaxDataSrcGroup<Long, DynamicObject>> groups = new ArrayList<>(taxDatas.size());
        for (DynamicObject taxData : taxDatas) {
            List<DynamicObject> rows = new ArrayList<>(Collections.singletonList(taxData));
            // Tax data without source rows still gets a one-row group, holding just the tax data.
            rows.addAll(srcDataMap.getOrDefault(taxData.getLong("id"), Collections.emptyList()));
            groups.add(new TaxDataSrcGroup<>(taxData.getLong("id"), rows));
        }
        return groups;
    }

    /** 组中的个税数据及其税源数据记为 status（税源数据基础为 srcStatus）和锁定记录 record，并保存 */
    static void markLock(TaxDataSrcGroup<Long, DynamicObject> group, TaxDataBizStatusEnum status, String srcStatus,
        DynamicObject record) {
        // Row 0 of a group is always the tax data, and the rows after it are its source data.
        DynamicObject taxData = group.getSrcDatas().get(0);
        taxData.set("bizstatus", status.getCode());
        taxData.set("lockoprecord", record);
        new HRBaseServiceHelper("itc_taxdata").saveOne(taxData);
        // The subList is copied so markSrcData works on its own list, not on a view of the group's
        // rows.
        List<DynamicObject> srcDatas = new ArrayList<>(group.getSrcDatas().subList(1, group.getSrcDatas().size()));
        if (!srcDatas.isEmpty()) {
            TaskGuideRawDataReferTask.markSrcData(srcDatas, taxData.getLong("id"), status, srcStatus, "lockoprecord", record);
        }
    }

    @Override
    protected BatchResult<TaxDataSrcGroup<Long, DynamicObject>> handleData(
        DataBatch<TaxDataSrcGroup<Long, DynamicObject>> dataBatch) {
        BatchResult<TaxDataSrcGroup<Long, DynamicObject>> result = new BatchResult<>(true, null);
        for (TaxDataSrcGroup<Long, DynamicObject> group : dataBatch.getDataList()) {
            List<DynamicObject> rows = group.getSrcDatas();
            DynamicObject taxData = rows.get(0);
            List<DynamicObject> srcDatas = rows.subList(1, rows.size());
            // The tax data must be exactly at LOCK; a later status is rejected just like an
            // earlier one.
            if (!TaxDataBizStatusEnum.LOCK.getCode().equals(taxData.getString("bizstatus"))) {
                result.addFailItem(group, ResManager.loadKDString("个税数据未锁定。", "TaskGuideRollbackLockTask_0", "sit-itc-business"));
                continue;
            }
            // The rawCalTaskId Long is unboxed and compared with each row's calculation task id.
            // For example, with rawCalTaskId 5 and rows from tasks 3 and 4, the group fails.
            if (rawCalTaskId != null && rawCalTaskId != 0L
                && srcDatas.stream().noneMatch(src -> src.getLong("taxdatabasic.rawcaltask.id") == rawCalTaskId)) {
                result.addFailItem(group, ResManager.loadKDString("个税数据没有所选薪资核算任务的税源数据。",
                    "TaskGuideRollbackLockTask_1", "sit-itc-business"));
                continue;
            }
            // The reference flag "1" is kept and the lock record is cleared.
            markLock(group, TaxDataBizStatusEnum.REFER, "1", null);
            result.addSuccessResult(Collections.singletonList(group));
        }
        return result;
    }
}
