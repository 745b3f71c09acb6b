package kd.sit.itc.business.taxtaskguide.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.Pair;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 撤销导入的专项附加扣除
 */
public class RollbackImportSADTask extends AbstractTaxTaskGuideTask<Pair<DynamicObject, DynamicObject>> {

    public RollbackImportSADTask(IFormView view, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
        TaxTaskGuideOpEnum opEnum) {
        super(view, taxTaskEntity, stepCaseInfo, opEnum);
    }

    @Override
    protected List<Pair<DynamicObject, DynamicObject>> queryData(String key, List<?> ids) {
        throw new UnsupportedOperationException("not yet: RollbackImportSADTask.queryData");
    }

    @Override
    protected BatchResult<Pair<DynamicObject, DynamicObject>> handleData(
        DataBatch<Pair<DynamicObject, DynamicObject>> dataBatch) {
        throw new UnsupportedOperationException("not yet: RollbackImportSADTask.handleData");
    }
}
