package kd.sit.itc.business.taxtaskguide.task;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.SitEntityTypeBillList;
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

    @Override
    protected List<Map<String, Object>> queryData(String key, int pageIndex, int pageSize) {
        throw new UnsupportedOperationException("not yet: TaskGuideRawDataDownLoadTask.queryData");
    }

    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        throw new UnsupportedOperationException("not yet: TaskGuideRawDataDownLoadTask.handleData");
    }
}
