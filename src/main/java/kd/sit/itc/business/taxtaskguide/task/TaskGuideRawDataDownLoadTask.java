package kd.sit.itc.business.taxtaskguide.task;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.SitEntityTypeBillList;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.page.PageMultiThreadTask;

/**
 * 导出计税流水列表数据
 */
public class TaskGuideRawDataDownLoadTask extends PageMultiThreadTask<Map<String, Object>> {

    private final TaxTaskEntity taxTaskEntity;

    private final IFormView view;

    private final SitEntityTypeBillList billList;

    public TaskGuideRawDataDownLoadTask(TaxTaskEntity taxTaskEntity, IFormView view, SitEntityTypeBillList billList) {
        this.taxTaskEntity = taxTaskEntity;
        this.view = view;
        this.billList = billList;
    }

    private GuideListExport export;

    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        int total = dataItemMap.values().stream().mapToInt(item -> item.getTotal()).sum();
        export = new GuideListExport(billList, "itc_taxrawdata" + taxTaskEntity.getId(),
            ResManager.loadKDString("个税源数据", "TaskGuideRawDataDownLoadTask_0", "sit-itc-business") + "_" + taxTaskEntity.getNumber(), total);
        return BaseResult.success(null);
    }

    @Override
    protected List<Map<String, Object>> queryData(String key, int pageIndex, int pageSize) {
        return export.shownRows(pageIndex, pageSize, true);
    }

    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        return export.write(dataBatch);
    }

    @Override
    protected BaseResult<Map<String, Object>> afterHandleDataBatch(int status) {
        export.finish(finalResult, dealNum());
        return super.afterHandleDataBatch(status);
    }
}
