/*
 * Confirms tax results. queryData builds groups with the declare task's groupsOf. check rejects
 * tax data that is already confirmed or has not reached the required earlier status. change sets
 * the status that newStatus returns.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;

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

    /**
     * 不能确认的原因：已确认，或还没标记申报（本地计算任务：还没锁定）；可以确认时为null
     */
    @Override
    protected String check(DynamicObject taxData) {
        // Checks run in order: already confirmed, then the local-calculation case, which needs
        // LOCK, then the other case, which needs DECLARE.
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

    @Override
    protected void change(DynamicObject taxData) {
        taxData.set("bizstatus", newStatus().getCode());
    }

    /**
     * change writes whatever this returns, so a subclass can move tax data to another status by
     * overriding only this method.
     */
    protected TaxDataBizStatusEnum newStatus() {
        return TaxDataBizStatusEnum.CONFIRM;
    }
}
