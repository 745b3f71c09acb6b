/*
 * After a guide operation, stores the outcome on the task record. For a successful declare on one
 * tax unit, it also marks that unit as declared on the task. The record is saved first, so its
 * result is kept even when the declare update is skipped.
 */
package kd.sit.itc.business.taxtaskguide.listener;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 任务指引操作完成后的监听
 */
public class TaxTaskGuideOpListenerFactory {

    private TaxTaskGuideOpListenerFactory() {
    }

    /**
     * 操作记录记下结果（有成功的数据为成功）；标记申报成功后，操作的纳税单位在任务中记为已申报
     */
    public static void afterOperation(BatchResult<?> result, DynamicObject taxTaskRecord, TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo) {
        if (taxTaskRecord == null) {
            return;
        }
        // Any non-empty success list counts as done, even if other items failed; 3 successes and 2
        // failures store YES.
        boolean done = !result.getSuccessResult().isEmpty();
        taxTaskRecord.set("result", done ? YesOrNoEnum.YES.getCode() : YesOrNoEnum.NO.getCode());
        new HRBaseServiceHelper("itc_taxtaskrecord").saveOne(taxTaskRecord);
        long taxUnitId = taxTaskRecord.getLong("taxunit.id");
        // Stops when nothing succeeded, when the record has no tax unit (id 0), or when the
        // operation type is not DECLARE.
        if (!done || taxUnitId == 0L
            || TaxTaskGuideOpEnum.of(taxTaskRecord.getString("optype")) != TaxTaskGuideOpEnum.DECLARE) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxtask");
        DynamicObject taxTask = helper.loadSingle(taxTaskEntity.getId());
        // Every unit entry with a matching tax unit id is marked, and the whole task is saved once
        // after the loop.
        for (DynamicObject unitEntry : taxTask.getDynamicObjectCollection("taxtaskunitentry")) {
            if (unitEntry.getLong("taxunit.id") == taxUnitId) {
                unitEntry.set("declarestatus", YesOrNoEnum.YES.getCode());
            }
        }
        helper.saveOne(taxTask);
    }
}
