/*
 * Uses the base task's per-row flow for the declare step. `groupsOf` wraps each tax data row as
 * its own group keyed by its id. `check` fails rows that have already reached DECLARE, and
 * `change` sets their biz status. `save` hands the batch to `TaxDataServiceHelper` together with
 * the rows' source data and the operation record. The record is bound to `taxUnitId` through
 * `recordTaxUnitId`.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.sit.itc.business.taxdata.TaxDataServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 标记申报（按纳税单位）：个税数据记为已申报（bizstatus），个税数据及其计税流水记下申报记录（reportoprecord），单位由操作监听记为已申报
 */
public class TaskGuideDeclareTask extends AbstractTaxTaskGuideTask<TaxDataSrcGroup<Long, DynamicObject>> {

    /**
     * Passed to the operation record's creation; the declared tax data itself is selected only by
     * id.
     */
    private final Long taxUnitId;

    public TaskGuideDeclareTask(IFormView view, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
        TaxTaskGuideOpEnum opEnum, Long taxUnitId) {
        super(view, taxTaskEntity, stepCaseInfo, opEnum);
        this.taxUnitId = taxUnitId;
    }

    @Override
    protected Long recordTaxUnitId() {
        return taxUnitId;
    }

    @Override
    protected List<TaxDataSrcGroup<Long, DynamicObject>> queryData(String key, List<?> ids) {
        // The key is ignored; `ids` are tax data ids.
        return groupsOf(ids);
    }

    /** 每条个税数据一组，键为其id */
    static List<TaxDataSrcGroup<Long, DynamicObject>> groupsOf(List<?> ids) {
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(new QFilter("id", "in", ids));
        List<TaxDataSrcGroup<Long, DynamicObject>> groups = new ArrayList<>(ids.size());
        for (DynamicObject taxData : TaxTaskGuideServiceHelper.loadTaxData(filters)) {
            // A one-element list meets the base rule that `resultData` reads element 0.
            groups.add(new TaxDataSrcGroup<>(taxData.getLong("id"), Collections.singletonList(taxData)));
        }
        return groups;
    }

    @Override
    protected String check(DynamicObject taxData) {
        // Rows already at DECLARE fail here and are left out of `change` and `save`.
        return TaxTaskGuideServiceHelper.reached(taxData, TaxDataBizStatusEnum.DECLARE)
            ? ResManager.loadKDString("个税数据已标记申报。", "TaskGuideDeclareTask_0", "sit-itc-business") : null;
    }

    @Override
    protected void change(DynamicObject taxData) {
        taxData.set("bizstatus", TaxDataBizStatusEnum.DECLARE.getCode());
    }

    /** 个税数据连同其计税流水的操作记录一起保存 */
    @Override
    protected void save(List<DynamicObject> taxDatas) {
        // The ids select the source data rows passed to `saveTaxData` with the batch.
        List<Long> ids = new ArrayList<>(taxDatas.size());
        taxDatas.forEach(taxData -> ids.add(taxData.getLong("id")));
        // The batch goes in as one successful result, carrying the record created in
        // `beforePrepareDataBatch`.
        TaxDataServiceHelper.saveTaxData(new BatchResult<>(true, taxDatas), taxTaskEntity, stepCaseInfo, taxTaskRecord,
            TaxDataServiceHelper.loadSrcDataMap(ids), false);
    }
}
