/*
 * Exports the tax source data list, entity "itc_taxrawdata", by passing the task entity, the bill
 * list, the entity id and a localized title to the parent download task.
 */
package kd.sit.itc.business.taxtaskguide.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.SitEntityTypeBillList;

/**
 * 导出计税流水列表数据
 */
public class TaskGuideRawDataDownLoadTask extends TaxTaskGuideDownLoadTask {

    public TaskGuideRawDataDownLoadTask(TaxTaskEntity taxTaskEntity, IFormView view, SitEntityTypeBillList billList) {
        // The localized text is the export's title; the other two arguments are its resource key
        // and the module the text is loaded from.
        super(taxTaskEntity, billList, "itc_taxrawdata",
            ResManager.loadKDString("个税源数据", "TaskGuideRawDataDownLoadTask_0", "sit-itc-business"));
    }
}
