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
 * 导出任务指引步骤列表中的个税数据
 */
public class TaxTaskGuideDownLoadTask extends PageMultiThreadTask<Map<String, Object>> {

    private final TaxTaskEntity taxTaskEntity;

    private final BillList billList;

    private final TaxTaskGuideStepCaseInfo stepCaseInfo;

    /** 是否同时导出计税流水（引擎基数） */
    private boolean withSrcData = true;

    public TaxTaskGuideDownLoadTask(TaxTaskEntity taxTaskEntity, BillList billList,
        TaxTaskGuideStepCaseInfo stepCaseInfo) {
        this.taxTaskEntity = taxTaskEntity;
        this.billList = billList;
        this.stepCaseInfo = stepCaseInfo;
    }

    /**
     * 不导出计税流水（引擎基数）
     */
    public void excludeSrcData() {
        this.withSrcData = false;
    }

    @Override
    protected List<Map<String, Object>> queryData(String key, int pageIndex, int pageSize) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideDownLoadTask.queryData");
    }

    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        throw new UnsupportedOperationException("not yet: TaxTaskGuideDownLoadTask.handleData");
    }
}
