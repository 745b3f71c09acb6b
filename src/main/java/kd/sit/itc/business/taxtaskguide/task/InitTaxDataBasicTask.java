package kd.sit.itc.business.taxtaskguide.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * 按个税档案初始化个税任务的人员基础信息；view 为空时不显示进度
 */
public class InitTaxDataBasicTask extends AssignMultiThreadTask<DynamicObject> {

    private final TaxTaskEntity taxTaskEntity;

    private final IFormView view;

    public InitTaxDataBasicTask(TaxTaskEntity taxTaskEntity, IFormView view) {
        this.taxTaskEntity = taxTaskEntity;
        this.view = view;
    }

    @Override
    protected List<DynamicObject> queryData(String key, List<?> taxFileIds) {
        throw new UnsupportedOperationException("not yet: InitTaxDataBasicTask.queryData");
    }

    @Override
    protected BatchResult<DynamicObject> handleData(DataBatch<DynamicObject> dataBatch) {
        throw new UnsupportedOperationException("not yet: InitTaxDataBasicTask.handleData");
    }
}
