/*
 * Takes imported tax bureau values back out of tax data, reusing the declare task's flow with its
 * own check and change. check rejects tax data that has already reached DECLARE. change blanks the
 * imported values of each item and clears the difference flag.
 */
package kd.sit.itc.business.taxtaskguide.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

/**
 * 撤销导入的个税结果（按纳税单位）：去掉导入的税局值（itemvalue、diffvalue，只有导入值的项目整行去掉），
 * 个税数据及其计税流水去掉导入记录
 */
public class TaskGuideRollbackImportTask extends TaskGuideDeclareTask {

    public TaskGuideRollbackImportTask(IFormView view, TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum, Long taxUnitId) {
        super(view, taxTaskEntity, stepCaseInfo, opEnum, taxUnitId);
    }

    @Override
    protected String check(DynamicObject taxData) {
        return TaxTaskGuideServiceHelper.reached(taxData, TaxDataBizStatusEnum.DECLARE) ? ResManager.loadKDString(
            "个税数据已标记申报，不能撤销导入。", "TaskGuideRollbackImportTask_0", "sit-itc-business") : null;
    }

    @Override
    protected void change(DynamicObject taxData) {
        // Both values are blanked on every entry before the predicate decides. An entry whose
        // calvalue is null or empty is removed, because only imported values remained on it.
        taxData.getDynamicObjectCollection("entryentity").removeIf(entry -> {
            entry.set("itemvalue", null);
            entry.set("diffvalue", null);
            String calValue = entry.getString("calvalue");
            return calValue == null || calValue.isEmpty();
        });
        taxData.set("hasdifference", "0");
    }
}
