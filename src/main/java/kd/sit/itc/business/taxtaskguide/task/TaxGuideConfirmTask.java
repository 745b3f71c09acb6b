package kd.sit.itc.business.taxtaskguide.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideServiceHelper;
import kd.sit.itc.business.taxtaskguide.model.TaxTaskGuideCacheData;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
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

/**
 * 确认个税结果：逐条改个税数据的业务状态；结果摘要留在页面缓存，进度关闭后由列表显示
 */
public class TaxGuideConfirmTask extends AbstractTaxTaskGuideTask<TaxDataSrcGroup<Long, DynamicObject>> {

    public TaxGuideConfirmTask(IFormView view, TaxTaskEntity taxTaskEntity, TaxTaskGuideStepCaseInfo stepCaseInfo,
        TaxTaskGuideOpEnum opEnum) {
        super(view, taxTaskEntity, stepCaseInfo, opEnum);
    }

    @Override
    protected List<TaxDataSrcGroup<Long, DynamicObject>> queryData(String key, List<?> ids) {
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(new QFilter("id", "in", ids));
        List<TaxDataSrcGroup<Long, DynamicObject>> groups = new ArrayList<>(ids.size());
        for (DynamicObject taxData : TaxTaskGuideServiceHelper.loadTaxData(filters)) {
            groups.add(new TaxDataSrcGroup<>(taxData.getLong("id"), Collections.singletonList(taxData)));
        }
        return groups;
    }

    @Override
    protected BatchResult<TaxDataSrcGroup<Long, DynamicObject>> handleData(
        DataBatch<TaxDataSrcGroup<Long, DynamicObject>> dataBatch) {
        BatchResult<TaxDataSrcGroup<Long, DynamicObject>> result = new BatchResult<>(true, null);
        List<DynamicObject> toSave = new ArrayList<>(dataBatch.getDataList().size());
        for (TaxDataSrcGroup<Long, DynamicObject> group : dataBatch.getDataList()) {
            DynamicObject taxData = group.getSrcDatas().get(0);
            String msg = check(taxData);
            if (msg != null) {
                result.addFailItem(group, msg);
                continue;
            }
            taxData.set("bizstatus", newStatus().getCode());
            toSave.add(taxData);
            result.addSuccessResult(Collections.singletonList(group));
        }
        new HRBaseServiceHelper("itc_taxdata").save(toSave.toArray(new DynamicObject[0]));
        return result;
    }

    /**
     * 不能确认的原因：已确认，或还没标记申报（本地计算任务：还没锁定）；可以确认时为null
     */
    protected String check(DynamicObject taxData) {
        if (TaxTaskGuideServiceHelper.reached(taxData, TaxDataBizStatusEnum.CONFIRM)) {
            return ResManager.loadKDString("个税数据已确认。", "TaxGuideConfirmTask_0", "sit-itc-business");
        }
        if (taxTaskEntity.isLocalCal() && !TaxTaskGuideServiceHelper.reached(taxData, TaxDataBizStatusEnum.LOCK)) {
            return ResManager.loadKDString("个税数据未锁定，不允许确认。", "TaxGuideConfirmTask_1", "sit-itc-business");
        }
        if (!taxTaskEntity.isLocalCal() && !TaxTaskGuideServiceHelper.reached(taxData, TaxDataBizStatusEnum.DECLARE)) {
            return ResManager.loadKDString("个税数据未标记申报，不允许确认。", "TaxGuideConfirmTask_2", "sit-itc-business");
        }
        return null;
    }

    protected TaxDataBizStatusEnum newStatus() {
        return TaxDataBizStatusEnum.CONFIRM;
    }

    @Override
    protected ProcessHandler openProcessHandler() {
        ProcessHandler handler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> labelVal = new HashMap<>(2);
        labelVal.put("title", opEnum.loadKDString());
        cond.put("labelVal", labelVal);
        cond.put("callback", "parentProcess");
        handler.open(view, opEnum.loadKDString(), cond);
        return handler;
    }

    @Override
    protected BaseResult<TaxDataSrcGroup<Long, DynamicObject>> afterHandleDataBatch(int status) {
        TaxTaskGuideCacheData cacheData = new TaxTaskGuideCacheData();
        cacheData.setTaxTaskEntity(taxTaskEntity);
        cacheData.setStepCaseInfo(stepCaseInfo);
        cacheData.setOpName(opEnum.getCode());
        cacheData.setToContinue(finalResult.isContinue());
        if (!finalResult.isContinue()) {
            cacheData.setFatalMsg(finalResult.getMessage());
        }
        Map<Long, String> idMsgMap = new HashMap<>(finalResult.getFailResultOriginal().size());
        Map<Integer, List<Long>> statusIdMap = new HashMap<>(4);
        for (ResultItem<TaxDataSrcGroup<Long, DynamicObject>> item : finalResult.getFailResultOriginal()) {
            DynamicObject taxData = item.getData().getSrcDatas().get(0);
            idMsgMap.put(item.getData().getKey(), opEnum.resultLoadKDString(item.getMessage(),
                taxData.get("taxfile.number"), taxData.get("taxfile.person.name")));
            statusIdMap.computeIfAbsent(item.getStatus(), k -> new ArrayList<>()).add(item.getData().getKey());
        }
        List<Long> successIds = statusIdMap.computeIfAbsent(ResultStatusEnum.INFO.getCode(), k -> new ArrayList<>());
        finalResult.getSuccessResult().forEach(group -> successIds.add(group.getKey()));
        cacheData.setIdMsgMap(idMsgMap);
        cacheData.setStatusIdMap(statusIdMap);
        new PageCache(view.getPageId()).put("dataOfPrevRequest", SerializationUtils.toJsonString(cacheData));
        return super.afterHandleDataBatch(status);
    }
}
