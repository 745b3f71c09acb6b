package kd.sit.itc.business.taxtaskguide.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.sit.itc.business.taxdata.TaxDataServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 撤销导入的个税结果（按纳税单位）：去掉导入的税局值（itemvalue、diffvalue，只有导入值的项目整行去掉），
 * 个税数据及其计税流水去掉导入记录
 */
public class TaskGuideRollbackImportTask extends AbstractTaxTaskGuideTask<TaxDataSrcGroup<Long, DynamicObject>> {

    private final Long taxUnitId;

    public TaskGuideRollbackImportTask(IFormView view, TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum, Long taxUnitId) {
        super(view, taxTaskEntity, stepCaseInfo, opEnum);
        this.taxUnitId = taxUnitId;
    }

    @Override
    protected Long recordTaxUnitId() {
        return taxUnitId;
    }

    @Override
    protected List<TaxDataSrcGroup<Long, DynamicObject>> queryData(String key, List<?> ids) {
        return TaskGuideDeclareTask.groupsOf(ids);
    }

    @Override
    protected BatchResult<TaxDataSrcGroup<Long, DynamicObject>> handleData(
        DataBatch<TaxDataSrcGroup<Long, DynamicObject>> dataBatch) {
        BatchResult<TaxDataSrcGroup<Long, DynamicObject>> result = new BatchResult<>(true, null);
        List<DynamicObject> toSave = new ArrayList<>(dataBatch.getDataList().size());
        List<Long> ids = new ArrayList<>(toSave.size());
        for (TaxDataSrcGroup<Long, DynamicObject> group : dataBatch.getDataList()) {
            DynamicObject taxData = group.getSrcDatas().get(0);
            if (TaxTaskGuideServiceHelper.reached(taxData, TaxDataBizStatusEnum.DECLARE)) {
                result.addFailItem(group, ResManager.loadKDString("个税数据已标记申报，不能撤销导入。",
                    "TaskGuideRollbackImportTask_0", "sit-itc-business"));
                continue;
            }
            taxData.getDynamicObjectCollection("entryentity").removeIf(entry -> {
                entry.set("itemvalue", null);
                entry.set("diffvalue", null);
                String calValue = entry.getString("calvalue");
                return calValue == null || calValue.isEmpty();
            });
            taxData.set("hasdifference", "0");
            toSave.add(taxData);
            ids.add(taxData.getLong("id"));
            result.addSuccessResult(Collections.singletonList(group));
        }
        TaxDataServiceHelper.saveTaxData(new BatchResult<>(true, toSave), taxTaskEntity, stepCaseInfo, taxTaskRecord,
            TaxDataServiceHelper.loadSrcDataMap(ids), false);
        return result;
    }
}
