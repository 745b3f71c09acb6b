package kd.sit.itc.business.taxdata;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.api.CustomFunction;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 个税数据（itc_taxdata）的保存
 */
public class TaxDataServiceHelper {

    private TaxDataServiceHelper() {
    }

    /**
     * 保存个税数据并记录到任务操作记录；callbacks 在同一事务中于保存后执行
     */
    public static BatchResult<DynamicObject> saveTaxData(BatchResult<DynamicObject> taxDataResult,
        TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo, DynamicObject taxTaskRecord,
        Map<Long, List<DynamicObject>> srcDataMap, boolean checkVersion, CustomFunction... callbacks) {
        throw new UnsupportedOperationException("not yet: TaxDataServiceHelper.saveTaxData");
    }
}
