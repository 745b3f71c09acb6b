package kd.sit.itc.business.taxtaskguide.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 确认个税结果：逐条检查并改个税数据的业务状态
 */
public class TaxGuideConfirmTask extends AbstractTaxTaskGuideTask<TaxDataSrcGroup<Long, DynamicObject>> {

    public TaxGuideConfirmTask(IFormView view, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
        TaxTaskGuideOpEnum opEnum) {
        super(view, taxTaskEntity, stepCaseInfo, opEnum);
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
        for (TaxDataSrcGroup<Long, DynamicObject> group : dataBatch.getDataList()) {
            DynamicObject taxData = group.getSrcDatas().get(0);
            String msg = check(taxData);
            if (msg != null) {
                result.addFailItem(group, msg);
                continue;
            }
            taxData.set("bizstatus", newStatus().getCode());
            toSave.add(taxData);
            result.addSuccessResult(Collections.singletonList(group));
        }
        new HRBaseServiceHelper("itc_taxdata").save(toSave.toArray(new DynamicObject[0]));
        return result;
    }

    /**
     * 不能确认的原因：已确认，或还没标记申报（本地计算任务：还没锁定）；可以确认时为null
     */
    protected String check(DynamicObject taxData) {
        if (TaxTaskGuideServiceHelper.reached(taxData, TaxDataBizStatusEnum.CONFIRM)) {
            return ResManager.loadKDString("个税数据已确认。", "TaxGuideConfirmTask_0", "sit-itc-business");
        }
        if (taxTaskEntity.isLocalCal() && !TaxTaskGuideServiceHelper.reached(taxData, TaxDataBizStatusEnum.LOCK)) {
            return ResManager.loadKDString("个税数据未锁定，不允许确认。", "TaxGuideConfirmTask_1", "sit-itc-business");
        }
        if (!taxTaskEntity.isLocalCal() && !TaxTaskGuideServiceHelper.reached(taxData, TaxDataBizStatusEnum.DECLARE)) {
            return ResManager.loadKDString("个税数据未标记申报，不允许确认。", "TaxGuideConfirmTask_2", "sit-itc-business");
        }
        return null;
    }

    protected TaxDataBizStatusEnum newStatus() {
        return TaxDataBizStatusEnum.CONFIRM;
    }
}
