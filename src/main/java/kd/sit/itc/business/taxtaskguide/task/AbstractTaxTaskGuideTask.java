package kd.sit.itc.business.taxtaskguide.task;

import kd.bos.form.IFormView;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * 任务指引中按所给id分批执行的操作任务
 */
public abstract class AbstractTaxTaskGuideTask<T> extends AssignMultiThreadTask<T> {

    protected final IFormView view;

    protected final TaxTaskEntity taxTaskEntity;

    protected final TaxTaskGuideStepCaseInfo stepCaseInfo;

    protected final TaxTaskGuideOpEnum opEnum;

    protected AbstractTaxTaskGuideTask(IFormView view, TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum) {
        this.view = view;
        this.taxTaskEntity = taxTaskEntity;
        this.stepCaseInfo = stepCaseInfo;
        this.opEnum = opEnum;
    }
}
