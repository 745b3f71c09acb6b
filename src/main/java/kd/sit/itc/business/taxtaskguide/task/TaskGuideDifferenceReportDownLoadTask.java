package kd.sit.itc.business.taxtaskguide.task;

import java.util.List;
import java.util.Map;

import kd.bos.list.BillList;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.page.PageMultiThreadTask;

/**
 * 导出差异报告
 */
public class TaskGuideDifferenceReportDownLoadTask extends PageMultiThreadTask<Map<String, Object>> {

    private final TaxTaskEntity taxTaskEntity;

    private final BillList billList;

    private final TaxTaskGuideStepCaseInfo stepCaseInfo;

    public TaskGuideDifferenceReportDownLoadTask(TaxTaskEntity taxTaskEntity, BillList billList,
        TaxTaskGuideStepCaseInfo stepCaseInfo) {
        this.taxTaskEntity = taxTaskEntity;
        this.billList = billList;
        this.stepCaseInfo = stepCaseInfo;
    }

    /**
     * 加入要导出的 total 条数据，每页 pageSize 条
     */
    public PageMultiThreadTask<Map<String, Object>> addData(int total, int pageSize) {
        return addData("data", total, pageSize, 1);
    }

    @Override
    protected List<Map<String, Object>> queryData(String key, int pageIndex, int pageSize) {
        throw new UnsupportedOperationException("not yet: TaskGuideDifferenceReportDownLoadTask.queryData");
    }

    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        throw new UnsupportedOperationException("not yet: TaskGuideDifferenceReportDownLoadTask.handleData");
    }
}
