/*
 * Runs a task-guide operation over batches of ids on the multi-thread task framework.
 * `beforePrepareDataBatch` creates the operation record and `openProcessHandler` opens the
 * progress form. `handleData` passes each item through the `check`, `change` and `save` hooks.
 * `afterHandleDataBatch` then notifies the operation listeners and, when a view exists, turns
 * `finalResult` into a per-id message and status summary. Subclasses supply `queryData` and may
 * override any hook. The default `resultKey` and `resultData` assume each item is a
 * `TaxDataSrcGroup` whose first source row is the tax data, so subclasses with another item type
 * must override both.
 */
package kd.sit.itc.business.taxtaskguide.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.listener.TaxTaskGuideOpListenerFactory;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.handler.BaseProcessHandler;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.model.TaxDataSrcGroup;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * 任务指引中按所给id分批执行的操作任务：执行前记下操作记录并打开进度，执行后通知监听，
 * 把结果摘要（TaxTaskGuideCacheData）以JSON留在页面缓存 dataOfPrevRequest，关闭进度时由列表显示
 */
public abstract class AbstractTaxTaskGuideTask<T> extends AssignMultiThreadTask<T> {

    /**
     * When null, `afterHandleDataBatch` still notifies listeners but stores no summary in the page
     * cache.
     */
    protected final IFormView view;

    protected final TaxTaskEntity taxTaskEntity;

    protected final TaxTaskGuideStepCaseInfo stepCaseInfo;

    /**
     * Gives the progress title and formats every failure message in the summary.
     */
    protected final TaxTaskGuideOpEnum opEnum;

    /** 本次操作的记录 */
    protected DynamicObject taxTaskRecord;

    protected AbstractTaxTaskGuideTask(IFormView view, TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum) {
        this.view = view;
        this.taxTaskEntity = taxTaskEntity;
        this.stepCaseInfo = stepCaseInfo;
        this.opEnum = opEnum;
    }

    /** 操作记录的纳税单位，不分单位时为null */
    protected Long recordTaxUnitId() {
        // `TaskGuideDeclareTask` overrides this to tie its record to one tax unit.
        return null;
    }

    /** 结果摘要中一项数据的id：默认为分组（TaxDataSrcGroup）的键 */
    protected Long resultKey(T data) {
        // The cast fails for any item that is not a `TaxDataSrcGroup`, so `RollbackImportSADTask`
        // overrides this together with `resultData`.
        return (Long) ((TaxDataSrcGroup<?, ?>) data).getKey();
    }

    /** 结果信息里取个税档案编号和姓名的数据：默认为分组的第一行 */
    protected DynamicObject resultData(T data) {
        // A group with no source rows makes `get(0)` throw, so each group must hold at least one
        // row.
        return (DynamicObject) ((TaxDataSrcGroup<?, ?>) data).getSrcDatas().get(0);
    }

    /**
     * 默认逐条处理个税数据（resultData）：check 给出原因的记为失败，其余的 change 后记为成功，最后一起 save
     */
    @Override
    protected BatchResult<T> handleData(DataBatch<T> dataBatch) {
        // The result starts as a success and collects a success or fail entry for each item in the
        // batch.
        BatchResult<T> result = new BatchResult<>(true, null);
        List<DynamicObject> toSave = new ArrayList<>(dataBatch.getDataList().size());
        for (T data : dataBatch.getDataList()) {
            DynamicObject taxData = resultData(data);
            String msg = check(taxData);
            // A non-null reason means the row is neither changed nor saved; it appears in the
            // summary under its failure status.
            if (msg != null) {
                result.addFailItem(data, msg);
                continue;
            }
            change(taxData);
            toSave.add(taxData);
            result.addSuccessResult(Collections.singletonList(data));
        }
        // Called once per batch with only the rows that passed `check`, so one batch needs one
        // save call instead of one per row.
        save(toSave);
        return result;
    }

    /** 不能处理的原因，可以处理时为null */
    protected String check(DynamicObject taxData) {
        return null;
    }

    protected void change(DynamicObject taxData) {
    }

    protected void save(List<DynamicObject> taxDatas) {
        // The default target is the `itc_taxdata` entity; `TaskGuideDeclareTask` saves through
        // `TaxDataServiceHelper` instead.
        new HRBaseServiceHelper("itc_taxdata").save(taxDatas.toArray(new DynamicObject[0]));
    }

    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        // The record's creation result is returned to the framework, and its data is kept in
        // `taxTaskRecord` for the listeners and for subclass saves.
        BaseResult<DynamicObject> record =
            TaxTaskGuideServiceHelper.createTaxTaskRecord(taxTaskEntity, stepCaseInfo, opEnum, recordTaxUnitId());
        taxTaskRecord = record.getData();
        return record;
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        ProcessHandler handler = new BaseProcessHandler();
        // The progress form gets the operation name both as its caption and as `labelVal.title`,
        // plus the callback name `parentProcess`.
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> labelVal = new HashMap<>(2);
        labelVal.put("title", opEnum.loadKDString());
        cond.put("labelVal", labelVal);
        cond.put("callback", "parentProcess");
        handler.open(view, opEnum.loadKDString(), cond);
        return handler;
    }

    @Override
    protected BaseResult<T> afterHandleDataBatch(int status) {
        // Listeners run whether or not a view exists, so saved state reacts to the operation even
        // in headless runs.
        TaxTaskGuideOpListenerFactory.afterOperation(finalResult, taxTaskRecord, taxTaskEntity, stepCaseInfo);
        if (view != null) {
            TaxTaskGuideCacheData cacheData =
                new TaxTaskGuideCacheData().withOperation(finalResult, taxTaskEntity, stepCaseInfo, opEnum);
            // Maps each failed item's key to the operation's formatted message, built from the raw
            // message, taxfile number and person name of its tax data row.
            Map<Long, String> idMsgMap = new HashMap<>(finalResult.getFailResultOriginal().size());
            Map<Integer, List<Long>> statusIdMap = new HashMap<>(4);
            for (ResultItem<T> item : finalResult.getFailResultOriginal()) {
                DynamicObject taxData = resultData(item.getData());
                Long key = resultKey(item.getData());
                idMsgMap.put(key, opEnum.resultLoadKDString(item.getMessage(), taxData.get("taxfile.number"),
                    taxData.get("taxfile.person.name")));
                // Failed keys are grouped by the status code carried on each fail item.
                statusIdMap.computeIfAbsent(item.getStatus(), k -> new ArrayList<>()).add(key);
            }
            // Successful keys share the INFO list. For example, successes 11 and 12 plus a failure
            // 13 give `statusIdMap` {failure status: [13], INFO: [11, 12]} and `idMsgMap` {13:
            // message}.
            List<Long> successIds = statusIdMap.computeIfAbsent(ResultStatusEnum.INFO.getCode(), k -> new ArrayList<>());
            finalResult.getSuccessResult().forEach(data -> successIds.add(resultKey(data)));
            cacheData.setIdMsgMap(idMsgMap);
            cacheData.setStatusIdMap(statusIdMap);
            // The JSON is stored per page id, so only this form's page cache sees it.
            new PageCache(view.getPageId()).put("dataOfPrevRequest", SerializationUtils.toJsonString(cacheData));
        }
        return super.afterHandleDataBatch(status);
    }
}
