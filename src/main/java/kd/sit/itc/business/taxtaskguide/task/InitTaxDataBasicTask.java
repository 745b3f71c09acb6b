/*
 * Builds one `itc_taxdatabasic` record per tax file for a tax task on the multi-thread task
 * framework. `queryData` loads the tax files by id, and `handleData` looks up each file's
 * employment and declare state, then saves the batch's new records in one call.
 * `afterHandleDataBatch` tells `InitTaxDataBasicHelper.finishInit` whether the run ended with
 * status 0. With a view, a progress form is opened whose close calls back the tax task edit form
 * with that status.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxfile.TaxFileServiceHelper;
import kd.sit.itc.business.taxtask.InitTaxDataBasicHelper;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * 按个税档案初始化个税任务的人员基础信息；view 为空时不显示进度
 */
public class InitTaxDataBasicTask extends AssignMultiThreadTask<DynamicObject> {

    private final TaxTaskEntity taxTaskEntity;

    /**
     * Null for background runs; `openProcessHandler` then opens no progress form.
     */
    private final IFormView view;

    public InitTaxDataBasicTask(TaxTaskEntity taxTaskEntity, IFormView view) {
        this.taxTaskEntity = taxTaskEntity;
        this.view = view;
    }

    @Override
    protected List<DynamicObject> queryData(String key, List<?> taxFileIds) {
        // The key argument is ignored; the ids are tax file primary keys.
        return Arrays.asList(new HRBaseServiceHelper("itc_taxfile").loadDynamicObjectArray(taxFileIds.toArray()));
    }

    /**
     * 每个档案一条人员基础信息：未申报、已审核、人员正常、带档案的任职受雇信息；档案从未报送过的为新增，否则未变动
     */
    @Override
    protected BatchResult<DynamicObject> handleData(DataBatch<DynamicObject> dataBatch) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdatabasic");
        List<DynamicObject> basics = new ArrayList<>(dataBatch.getDataList().size());
        for (DynamicObject taxFile : dataBatch.getDataList()) {
            // The boId serves both lookups: employment matches the file's own id or its boId, the
            // declare check only the boId.
            long boId = TaxFileServiceHelper.boId(taxFile);
            // One query per tax file; when nothing matches, the employment field is left null.
            DynamicObject employment = new HRBaseServiceHelper("itc_employment").queryOne("id",
                new QFilter[] {new QFilter("taxfile.id", "in", Arrays.asList(taxFile.getLong("id"), boId))});
            // True when any declare record of the boId has `declarestatus` YES.
            boolean declared = new HRBaseServiceHelper("itc_persondeclarerecord").isExists(
                new QFilter("taxfile.id", "=", boId).and(new QFilter("declarestatus", "=", YesOrNoEnum.YES.getCode())));
            DynamicObject basic = helper.generateEmptyDynamicObject();
            basic.set("taxtask", taxTaskEntity.getId());
            basic.set("taxfile", taxFile.getLong("id"));
            basic.set("taxunit", taxFile.getLong("taxunit.id"));
            basic.set("number", taxFile.getString("number"));
            basic.set("person", taxFile.getLong("person.id"));
            basic.set("employment", employment == null ? null : employment.getLong("id"));
            // For example, a file with a declared record gets "0" and a never-declared one gets
            // "1".
            basic.set("changetype", declared ? "0" : "1");
            basic.set("personstatus", "1");
            basic.set("declarestatus", YesOrNoEnum.NO.getCode());
            basic.set("status", "C");
            // Records are only collected here; nothing is stored until the save below.
            basics.add(basic);
        }
        // One save for the whole batch; if it throws, none of the batch's records are counted.
        helper.save(basics.toArray(new DynamicObject[0]));
        // Every file in the batch counts as a success; no per-file failure is reported.
        return new BatchResult<>(true, basics);
    }

    @Override
    protected BaseResult<DynamicObject> afterHandleDataBatch(int status) {
        // Status 0 is passed as the success flag, so a failed run is still reported as finished.
        InitTaxDataBasicHelper.finishInit(taxTaskEntity.getId(), status == 0);
        return super.afterHandleDataBatch(status);
    }

    /**
     * 异步初始化时显示进度；进度关闭时回调个税任务界面（afterprocessclose）
     */
    @Override
    protected ProcessHandler openProcessHandler() {
        if (view == null) {
            // Returning null tells the framework there is no progress form to drive.
            return null;
        }
        ProcessHandler handler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        cond.put("closeCallBack", new CloseCallBack("kd.sit.itc.formplugin.web.taxtask.TaxTaskEdit", "afterprocessclose"));
        handler.open(view, ResManager.loadKDString("个税任务人员初始化", "InitTaxDataBasicTask_0", "sit-itc-business"), cond);
        return handler;
    }

    @Override
    protected Map<String, Object> closeParams(int status) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("status", status);
        return params;
    }
}
