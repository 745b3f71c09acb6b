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
 * 引用计税流水（算税数据）生成个税数据
 */
public class TaskGuideRawDataReferTask extends AbstractTaxTaskGuideTask<TaxCalUnit> {

    public TaskGuideRawDataReferTask(IFormView view, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
        TaxTaskGuideOpEnum opEnum) {
        super(view, taxTaskEntity, stepCaseInfo, opEnum);
    }

    @Override
    protected List<TaxCalUnit> queryData(String key, List<?> ids) {
        throw new UnsupportedOperationException("not yet: TaskGuideRawDataReferTask.queryData");
    }

    @Override
    protected BatchResult<TaxCalUnit> handleData(DataBatch<TaxCalUnit> dataBatch) {
        throw new UnsupportedOperationException("not yet: TaskGuideRawDataReferTask.handleData");
    }
}
