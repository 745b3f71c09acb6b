package kd.sit.itc.business.taxtaskguide.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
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
 * 标记申报（按纳税单位）：个税数据记为已申报（bizstatus），个税数据及其计税流水记下申报记录（reportoprecord），单位由操作监听记为已申报
 */
public class TaskGuideDeclareTask extends AbstractTaxTaskGuideTask<TaxDataSrcGroup<Long, DynamicObject>> {

    private final Long taxUnitId;

    public TaskGuideDeclareTask(IFormView view, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
        TaxTaskGuideOpEnum opEnum, Long taxUnitId) {
        super(view, taxTaskEntity, stepCaseInfo, opEnum);
        this.taxUnitId = taxUnitId;
    }

    @Override
    protected Long recordTaxUnitId() {
        return taxUnitId;
    }

    @Override
    protected List<TaxDataSrcGroup<Long, DynamicObject>> queryData(String key, List<?> ids) {
        return groupsOf(ids);
    }

    /** 每条个税数据一组，键为其id */
    static List<TaxDataSrcGroup<Long, DynamicObject>> groupsOf(List<?> ids) {
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(new QFilter("id", "in", ids));
        List<TaxDataSrcGroup<Long, DynamicObject>> groups = new ArrayList<>(ids.size());
        for (DynamicObject taxData : TaxTaskGuideServiceHelper.loadTaxData(filters)) {
            groups.add(new TaxDataSrcGroup<>(taxData.getLong("id"), Collections.singletonList(taxData)));
        }
        return groups;
    }

    @Override
    protected BatchResult<TaxDataSrcGroup<Long, DynamicObject>> handleData(
        DataBatch<TaxDataSrcGroup<Long, DynamicObject>> dataBatch) {
        BatchResult<TaxDataSrcGroup<Long, DynamicObject>> result = new BatchResult<>(true, null);
        List<DynamicObject> toSave = new ArrayList<>(dataBatch.getDataList().size());
        List<Long> ids = new ArrayList<>(dataBatch.getDataList().size());
        for (TaxDataSrcGroup<Long, DynamicObject> group : dataBatch.getDataList()) {
            DynamicObject taxData = group.getSrcDatas().get(0);
            if (TaxTaskGuideServiceHelper.reached(taxData, TaxDataBizStatusEnum.DECLARE)) {
                result.addFailItem(group, ResManager.loadKDString("个税数据已标记申报。", "TaskGuideDeclareTask_0",
                    "sit-itc-business"));
                continue;
            }
            taxData.set("bizstatus", TaxDataBizStatusEnum.DECLARE.getCode());
            toSave.add(taxData);
            ids.add(taxData.getLong("id"));
            result.addSuccessResult(Collections.singletonList(group));
        }
        TaxDataServiceHelper.saveTaxData(new BatchResult<>(true, toSave), taxTaskEntity, stepCaseInfo, taxTaskRecord,
            TaxDataServiceHelper.loadSrcDataMap(ids), false);
        return result;
    }
}
