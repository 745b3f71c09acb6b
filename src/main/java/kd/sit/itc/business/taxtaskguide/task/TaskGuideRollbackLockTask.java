package kd.sit.itc.business.taxtaskguide.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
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

    private final Long rawCalTaskId;

    public TaskGuideRollbackLockTask(IFormView view, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
        TaxTaskGuideOpEnum opEnum, Long rawCalTaskId) {
        super(view, taxTaskEntity, stepCaseInfo, opEnum);
        this.rawCalTaskId = rawCalTaskId;
    }

    /** 每组：个税数据，其后是它的税源数据 */
    @Override
    protected List<TaxDataSrcGroup<Long, DynamicObject>> queryData(String key, List<?> ids) {
        List<QFilter> filters = new ArrayList<>(8);
        TaxTaskGuideServiceHelper.packageBasicFiltersForData(filters, taxTaskEntity);
        filters.add(new QFilter("id", "in", ids));
        List<TaxDataSrcGroup<Long, DynamicObject>> groups = new ArrayList<>(ids.size());
        for (DynamicObject taxData : TaxTaskGuideServiceHelper.loadTaxData(filters)) {
            List<DynamicObject> rows = new ArrayList<>(TaskGuideRawDataReferTask.srcDataOf(taxData.getLong("id")));
            rows.add(0, taxData);
            groups.add(new TaxDataSrcGroup<>(taxData.getLong("id"), rows));
        }
        return groups;
    }

    @Override
    protected BatchResult<TaxDataSrcGroup<Long, DynamicObject>> handleData(
        DataBatch<TaxDataSrcGroup<Long, DynamicObject>> dataBatch) {
        BatchResult<TaxDataSrcGroup<Long, DynamicObject>> result = new BatchResult<>(true, null);
        for (TaxDataSrcGroup<Long, DynamicObject> group : dataBatch.getDataList()) {
            List<DynamicObject> rows = group.getSrcDatas();
            DynamicObject taxData = rows.get(0);
            List<DynamicObject> srcDatas = rows.subList(1, rows.size());
            if (!TaxDataBizStatusEnum.LOCK.getCode().equals(taxData.getString("bizstatus"))) {
                result.addFailItem(group, ResManager.loadKDString("个税数据未锁定。", "TaskGuideRollbackLockTask_0", "sit-itc-business"));
                continue;
            }
            if (rawCalTaskId != null && rawCalTaskId != 0L
                && srcDatas.stream().noneMatch(src -> src.getLong("taxdatabasic.rawcaltask.id") == rawCalTaskId)) {
                result.addFailItem(group, ResManager.loadKDString("个税数据没有所选薪资核算任务的税源数据。",
                    "TaskGuideRollbackLockTask_1", "sit-itc-business"));
                continue;
            }
            taxData.set("bizstatus", TaxDataBizStatusEnum.REFER.getCode());
            taxData.set("lockoprecord", null);
            new HRBaseServiceHelper("itc_taxdata").saveOne(taxData);
            if (!srcDatas.isEmpty()) {
                TaskGuideRawDataReferTask.markSrcData(new ArrayList<>(srcDatas), taxData.getLong("id"),
                    TaxDataBizStatusEnum.REFER, "1", "lockoprecord", null);
            }
            result.addSuccessResult(Collections.singletonList(group));
        }
        return result;
    }
}
