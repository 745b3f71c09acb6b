package kd.sit.itc.business.taxtaskguide.task;

import java.util.List;
import java.util.Map;

import kd.bos.list.BillList;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.page.PageMultiThreadTask;

/**
 * 导出第一步的人员列表数据
 */
public class TaskGuideStep0RawDataDownLoadTask extends PageMultiThreadTask<Map<String, Object>> {

    private final TaxTaskEntity taxTaskEntity;

    private final BillList billList;

    public TaskGuideStep0RawDataDownLoadTask(TaxTaskEntity taxTaskEntity, BillList billList) {
        this.taxTaskEntity = taxTaskEntity;
        this.billList = billList;
    }

    @Override
    protected List<Map<String, Object>> queryData(String key, int pageIndex, int pageSize) {
        throw new UnsupportedOperationException("not yet: TaskGuideStep0RawDataDownLoadTask.queryData");
    }

    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        throw new UnsupportedOperationException("not yet: TaskGuideStep0RawDataDownLoadTask.handleData");
    }
}
