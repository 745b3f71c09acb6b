/*
 * Holds what the task guide keeps between requests: the task, the step, the operation code,
 * whether the flow may continue along with its fatal message, and the ids the operation produced.
 * withOperation fills the shared part from any BatchResult. from takes each DynamicObject's id
 * into taxDataIds. fromV1 routes ids into srcDataIds for the two refer-source operations and into
 * taxDataIds otherwise. The public no-argument constructor and getter/setter pairs fit bean-style
 * JSON mapping.
 */
package kd.sit.itc.business.taxtaskguide.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.itc.business.common.model.TaxDataPersonGroup;
import kd.sit.itc.common.model.TaxTaskGuideStepCaseInfo;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * 任务指引两次请求之间（确认前后、任务结束后）缓存在页面中的数据，以JSON保存
 */
public class TaxTaskGuideCacheData {

    private TaxTaskEntity taxTaskEntity;

    private TaxTaskGuideStepCaseInfo stepCaseInfo;

    private String opName;

    /**
     * Defaults to true, so an instance made by the no-argument constructor counts as able to
     * continue until withOperation sets the real value.
     */
    private boolean toContinue = true;

    private String fatalMsg;

    /** 源数据（计税流水）id */
    private List<Long> srcDataIds;

    /** 个税数据id */
    private List<Long> taxDataIds;

    /** 失败的个税档案id -> 信息 */
    private Map<Long, String> idMsgMap;

    /** 结果状态编码 -> 个税档案id */
    private Map<Integer, List<Long>> statusIdMap;

    public TaxTaskGuideCacheData() {
    }

    /**
     * Fills only the shared fields; no ids are taken from the person groups in the result.
     */
    public TaxTaskGuideCacheData(BatchResult<TaxDataPersonGroup> result, TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum) {
        withOperation(result, taxTaskEntity, stepCaseInfo, opEnum);
    }

    /** 记下操作的任务、步骤和名称，能否继续及不能继续的信息 */
    public TaxTaskGuideCacheData withOperation(BatchResult<?> result, TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum) {
        this.taxTaskEntity = taxTaskEntity;
        this.stepCaseInfo = stepCaseInfo;
        // Stores the enum's code, not a display name.
        this.opName = opEnum.getCode();
        this.toContinue = result.isContinue();
        // When the flow can continue, any earlier fatal message is reset to null.
        this.fatalMsg = toContinue ? null : result.getMessage();
        return this;
    }

    public static TaxTaskGuideCacheData from(BatchResult<DynamicObject> result, TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum) {
        TaxTaskGuideCacheData cacheData =
            new TaxTaskGuideCacheData().withOperation(result, taxTaskEntity, stepCaseInfo, opEnum);
        // Sized to the success list. An empty list gives an empty, not null, taxDataIds, while
        // srcDataIds stays null.
        cacheData.taxDataIds = new ArrayList<>(result.getSuccessResult().size());
        for (DynamicObject taxData : result.getSuccessResult()) {
            cacheData.taxDataIds.add(taxData.getLong("id"));
        }
        return cacheData;
    }

    public static TaxTaskGuideCacheData fromV1(BatchResult<Long> result, TaxTaskEntity taxTaskEntity,
        TaxTaskGuideStepCaseInfo stepCaseInfo, TaxTaskGuideOpEnum opEnum) {
        // 引用税源数据的结果是税源数据id，其他操作的是个税数据id
        TaxTaskGuideCacheData cacheData =
            new TaxTaskGuideCacheData().withOperation(result, taxTaskEntity, stepCaseInfo, opEnum);
        // The ids are copied into a new ArrayList, so later changes to the result's list do not
        // reach the cache.
        List<Long> ids = new ArrayList<>(result.getSuccessResult());
        // For REFER_ALL_SRC_DATA with ids [1, 2], srcDataIds is [1, 2] and taxDataIds stays null;
        // for other operations the reverse holds.
        if (TaxTaskGuideOpEnum.REFER_ALL_SRC_DATA == opEnum || TaxTaskGuideOpEnum.REFER_SPECIAL_SRC_DATA == opEnum) {
            cacheData.srcDataIds = ids;
        } else {
            cacheData.taxDataIds = ids;
        }
        return cacheData;
    }

    public TaxTaskEntity getTaxTaskEntity() {
        return taxTaskEntity;
    }

    public void setTaxTaskEntity(TaxTaskEntity taxTaskEntity) {
        this.taxTaskEntity = taxTaskEntity;
    }

    public TaxTaskGuideStepCaseInfo getStepCaseInfo() {
        return stepCaseInfo;
    }

    public void setStepCaseInfo(TaxTaskGuideStepCaseInfo stepCaseInfo) {
        this.stepCaseInfo = stepCaseInfo;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public boolean isToContinue() {
        return toContinue;
    }

    public void setToContinue(boolean toContinue) {
        this.toContinue = toContinue;
    }

    public String getFatalMsg() {
        return fatalMsg;
    }

    public void setFatalMsg(String fatalMsg) {
        this.fatalMsg = fatalMsg;
    }

    public List<Long> getSrcDataIds() {
        return srcDataIds;
    }

    public void setSrcDataIds(List<Long> srcDataIds) {
        this.srcDataIds = srcDataIds;
    }

    public List<Long> getTaxDataIds() {
        return taxDataIds;
    }

    public void setTaxDataIds(List<Long> taxDataIds) {
        this.taxDataIds = taxDataIds;
    }

    public Map<Long, String> getIdMsgMap() {
        return idMsgMap;
    }

    public void setIdMsgMap(Map<Long, String> idMsgMap) {
        this.idMsgMap = idMsgMap;
    }

    public Map<Integer, List<Long>> getStatusIdMap() {
        return statusIdMap;
    }

    public void setStatusIdMap(Map<Integer, List<Long>> statusIdMap) {
        this.statusIdMap = statusIdMap;
    }
}
