package kd.sit.itc.business.taxtaskguide.listener;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 任务指引操作完成后的监听
 */
public class TaxTaskGuideOpListenerFactory {

    private TaxTaskGuideOpListenerFactory() {
    }

    public static void afterOperation(BatchResult<?> result, DynamicObject taxTaskRecord, TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideOpListenerFactory.afterOperation");
    }
}
