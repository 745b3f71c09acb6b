/*
 * Exports the tax data rows shown in a guide step's list to a file, page by page, on the
 * multi-threaded page task. beforePrepareDataBatch creates one GuideListExport, with a log object
 * of entity plus task id and a file name of caption plus task number. queryData, handleData and
 * afterHandleDataBatch all delegate to that export, so it must exist before any page is queried.
 * Source data rows are included unless excludeSrcData is called before the run.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.BillList;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.page.PageMultiThreadTask;

/**
 * 导出任务指引步骤列表中的个税数据（及其税源数据行），记入业务对象 itc_taxdata + 任务id 的导出日志
 */
public class TaxTaskGuideDownLoadTask extends PageMultiThreadTask<Map<String, Object>> {

    private final TaxTaskEntity taxTaskEntity;

    private final BillList billList;

    /** 导出日志的业务对象为 entity + 任务id，文件名为 caption_任务编号 */
    private final String entity;

    private final String caption;

    /** 是否同时导出计税流水（引擎基数） */
    private boolean withSrcData = true;

    public TaxTaskGuideDownLoadTask(TaxTaskEntity taxTaskEntity, BillList billList,
        TaxTaskGuideStepCaseInfo stepCaseInfo) {
        // Fixes the entity to itc_taxdata with the localized caption; the protected constructor
        // lets a subclass pass its own.
        this(taxTaskEntity, billList, "itc_taxdata",
            ResManager.loadKDString("个税数据", "TaxTaskGuideDownLoadTask_0", "sit-itc-business"));
    }

    protected TaxTaskGuideDownLoadTask(TaxTaskEntity taxTaskEntity, BillList billList, String entity, String caption) {
        this.taxTaskEntity = taxTaskEntity;
        this.billList = billList;
        this.entity = entity;
        this.caption = caption;
    }

    /**
     * 不导出计税流水（引擎基数）
     */
    public void excludeSrcData() {
        this.withSrcData = false;
    }

    /**
     * Null until beforePrepareDataBatch runs, and every later hook uses it.
     */
    private GuideListExport export;

    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        // For task id 5 and number T01, the log object is itc_taxdata5 and the file name is
        // 个税数据_T01; the request's trace id is passed along too.
        export = new GuideListExport(billList, entity + taxTaskEntity.getId(), caption + "_" + taxTaskEntity.getNumber(),
            dataItemMap.values(), RequestContext.get().getTraceId());
        return BaseResult.success(null);
    }

    @Override
    protected List<Map<String, Object>> queryData(String key, int pageIndex, int pageSize) {
        // withSrcData is read here at query time, so excludeSrcData only takes effect if called
        // before pages are queried.
        return export.shownRows(pageIndex, pageSize, withSrcData);
    }

    @Override
    protected BatchResult<Map<String, Object>> handleData(DataBatch<Map<String, Object>> dataBatch) {
        return export.write(dataBatch);
    }

    @Override
    protected BaseResult<Map<String, Object>> afterHandleDataBatch(int status) {
        // Closes the export with the final result and the processed count before the base class
        // finishes the run.
        export.finish(finalResult, dealNum());
        return super.afterHandleDataBatch(status);
    }
}
