/*
 * Undoes confirmation of tax data by reusing the confirm task's flow with its own check and target
 * status. check rejects ended data and any data not in the confirmed status, and returns a message
 * for each. newStatus sends the remaining rows back to locked for a local-calculation task and to
 * declared otherwise.
 */
package kd.sit.itc.business.taxtaskguide.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

/**
 * 撤销确认个税结果：已确认的数据回到确认前的状态（本地计算任务：锁定；其他：已申报）
 */
public class TaxGuideRollbackConfirmTask extends TaxGuideConfirmTask {

    public TaxGuideRollbackConfirmTask(IFormView view, TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum) {
        super(view, taxTaskEntity, stepCaseInfo, opEnum);
    }

    @Override
    protected String check(DynamicObject taxData) {
        // This runs before the confirmed test, so ended data reports this message instead of the
        // not-confirmed one.
        if (TaxDataBizStatusEnum.END.getCode().equals(taxData.getString("bizstatus"))) {
            return ResManager.loadKDString("个税数据已结束，不允许撤销确认。", "TaxGuideRollbackConfirmTask_0", "sit-itc-business");
        }
        if (!TaxDataBizStatusEnum.CONFIRM.getCode().equals(taxData.getString("bizstatus"))) {
            return ResManager.loadKDString("个税数据未确认，不允许撤销确认。", "TaxGuideRollbackConfirmTask_1", "sit-itc-business");
        }
        // No message is returned only when the row is confirmed and not ended.
        return null;
    }

    @Override
    protected TaxDataBizStatusEnum newStatus() {
        return taxTaskEntity.isLocalCal() ? TaxDataBizStatusEnum.LOCK : TaxDataBizStatusEnum.DECLARE;
    }
}
