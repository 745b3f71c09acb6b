package kd.sit.itc.business.taxtaskguide.task;

import java.util.List;

import kd.bos.form.IFormView;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 撤销引用计税流水；rawCalTaskId 为0时按所给个税数据撤销
 */
public class TaskGuideRawDataReferRollbackTask extends AbstractTaxTaskGuideTask<TaxCalUnit> {

    private final Long rawCalTaskId;

    public TaskGuideRawDataReferRollbackTask(IFormView view, TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum, Long rawCalTaskId) {
        super(view, taxTaskEntity, stepCaseInfo, opEnum);
        this.rawCalTaskId = rawCalTaskId;
    }

    @Override
    protected List<TaxCalUnit> queryData(String key, List<?> ids) {
        throw new UnsupportedOperationException("not yet: TaskGuideRawDataReferRollbackTask.queryData");
    }

    @Override
    protected BatchResult<TaxCalUnit> handleData(DataBatch<TaxCalUnit> dataBatch) {
        throw new UnsupportedOperationException("not yet: TaskGuideRawDataReferRollbackTask.handleData");
    }
}
