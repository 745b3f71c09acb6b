package kd.sit.itc.business.taxtaskguide.task;

import java.util.List;
import java.util.Map;

import kd.bos.list.BillList;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.DataItem;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * 导出人员基础信息（含专项附加扣除项目）
 */
public class TaxDataBasicDownLoadTask extends AssignMultiThreadTask<Map<String, Object>> {

    private final TaxTaskEntity taxTaskEntity;

    private final BillList billList;

    private final String exportType;

    private TaxItemEntity[] deductionItems;

    public TaxDataBasicDownLoadTask(TaxTaskEntity taxTaskEntity, BillList billList, String exportType) {
        this.taxTaskEntity = taxTaskEntity;
        this.billList = billList;
        this.exportType = exportType;
    }

    public void setDeductionItems(TaxItemEntity[] deductionItems) {
        this.deductionItems = deductionItems;
    }

    /**
     * 以 dataKey 为名加入要导出的数据id，每批 batchSize 条，同时处理 parallel 批
     */
    public void addData(String dataKey, int batchSize, List<Object> ids, int parallel) {
        dataItemMap.put(dataKey, new DataItem<>(dataKey, ids.size(), batchSize, parallel, ids));
    }

    @Override
    protected List<Map<String, Object>> queryData(String key, List<?> ids) {
        throw new UnsupportedOperationException("not yet: TaxDataBasicDownLoadTask.queryData");
    }

    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        throw new UnsupportedOperationException("not yet: TaxDataBasicDownLoadTask.handleData");
    }
}
