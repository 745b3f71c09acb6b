package kd.sit.itc.business.taxtaskguide.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 撤销导入的个税结果（按纳税单位）
 */
public class TaskGuideRollbackImportTask extends AbstractTaxTaskGuideTask<TaxDataSrcGroup<Long, DynamicObject>> {

    private final Long taxUnitId;

    public TaskGuideRollbackImportTask(IFormView view, TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum, Long taxUnitId) {
        super(view, taxTaskEntity, stepCaseInfo, opEnum);
        this.taxUnitId = taxUnitId;
    }

    @Override
    protected List<TaxDataSrcGroup<Long, DynamicObject>> queryData(String key, List<?> ids) {
        throw new UnsupportedOperationException("not yet: TaskGuideRollbackImportTask.queryData");
    }

    @Override
    protected BatchResult<TaxDataSrcGroup<Long, DynamicObject>> handleData(
        DataBatch<TaxDataSrcGroup<Long, DynamicObject>> dataBatch) {
        throw new UnsupportedOperationException("not yet: TaskGuideRollbackImportTask.handleData");
    }
}
