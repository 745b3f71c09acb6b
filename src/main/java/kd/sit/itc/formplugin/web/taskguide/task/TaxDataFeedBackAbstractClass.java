/*
 * Runs a multithreaded task over batches of per-tax-file groups of tax data records, and saves the
 * records that pass the checks. beforePrepareDataBatch creates the task record. handleData then
 * passes the groups through filterTaxData, validateTaxData and the subclass's handleTaxSrcData,
 * which reports per-file errors and fills the source-row map the save step needs. Records that
 * survive are saved through TaxDataServiceHelper.saveTaxData, and any save failures are mapped
 * back onto their groups. afterHandleDataBatch notifies listeners, caches failure and success ids
 * for the page, and closes the progress handler that openProcessHandler opened. The fields view,
 * taxTaskEntity, stepCaseInfo, opEnum, title and caption are read here and are set by subclasses
 * such as the feedback task's constructor.
 */
package kd.sit.itc.formplugin.web.taskguide.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.common.model.TaxDataPersonGroup;
import kd.sit.itc.business.taxdata.TaxDataServiceHelper;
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
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * <p>实现反馈和反馈撤销的流程相同且处理逻辑有部分的相似，将较为一致的地方先实现。</p>
 */
public abstract class TaxDataFeedBackAbstractClass extends AssignMultiThreadTask<TaxDataPersonGroup> {

    private static final Log LOGGER = LogFactory.getLog(TaxDataFeedBackAbstractClass.class);

    /**
     * 用户交互的页面
     */
    protected IFormView view;

    /**
     * 任务指引主实体
     */
    protected TaxTaskEntity taxTaskEntity;

    /**
     * 当前步骤编码对应实例
     */
    protected TaxTaskGuideStepCaseInfo stepCaseInfo;

    /**
     * 任务指引插件类型
     */
    protected TaxTaskGuideOpEnum opEnum;

    /**
     * 可复用的title
     */
    protected String title;

    /**
     * 可复用的caption
     */
    protected String caption;

    /**
     * 当前操作产生的任务实体
     */
    protected DynamicObject taxTaskRecord;

    /**
     * 校验税款所属期合法性
     *
     * @param taxFileIds         待查询的id
     * @param errorTaxFileIds    错误信息的集合
     * @param srcDataMap         计税流水和 明细子表记录的映射，子类初始化，父类使用
     */
    public abstract void handleTaxSrcData(List<Long> taxFileIds, Map<Long, String> errorTaxFileIds,
        Map<Long, List<DynamicObject>> srcDataMap);

    /**
     * 验证任务实体中的税款所属期合法性
     *
     * @param dynamicObject 任务实体
     * @return 错误信息，为空代表校验通过
     */
    public abstract String validateTaxData(DynamicObject dynamicObject);

    /**
     * 执行批处理前处理。
     *
     * @return 错误的处理结果
     */
    @Override
    protected BaseResult<?> beforePrepareDataBatch() {
        // The created record is kept in taxTaskRecord so the save step and the after-operation
        // listener both refer to the same task record.
        BaseResult<DynamicObject> taxTaskRecord =
            TaxTaskGuideServiceHelper.createTaxTaskRecord(this.taxTaskEntity, this.stepCaseInfo, this.opEnum, null);
        this.taxTaskRecord = taxTaskRecord.getData();
        return taxTaskRecord;
    }

    /**
     * 对一个批次的数据执行约定逻辑。
     *
     * @param dataBatch 数据批次
     * @return 批次处理结果，每一项的数据为子流程要执行的数据
     */
    @Override
    protected BatchResult<TaxDataPersonGroup> handleData(DataBatch<TaxDataPersonGroup> dataBatch) {
        List<TaxDataPersonGroup> dataList = dataBatch.getDataList();
        // Every group starts as a success in a copy of the batch list. Later checks call
        // successItemToFail, which shrinks successResult(), so each stage only sees groups that
        // are still passing.
        BatchResult<TaxDataPersonGroup> result = new BatchResult<>(true, new ArrayList<>(dataList));
        // 批次数据为空，无需处理
        if (CollectionUtils.isEmpty(dataList)) {
            return result;
        }
        // 接下来对人员信息集合进行筛选，过滤掉已经处于反馈成功的人员
        List<Long> taxFileIds = new ArrayList<>(dataList.size());
        Map<Long, TaxDataPersonGroup> taxFileDataMap = new HashMap<>(dataList.size());
        String msg = "";
        // The label lets the inner loop move on to the next person as soon as one record fails
        // validation.
        personLoop:
        for (TaxDataPersonGroup taxDataPersonGroup : result.successResult()) {
            // 先过滤已经成功过的数据
            List<DynamicObject> taxDataList = taxDataPersonGroup.getTaxDatas();
            // A group without records stays a success but is not added to taxFileIds or
            // taxFileDataMap, so handleTaxSrcData never checks it.
            if (CollectionUtils.isEmpty(taxDataList)) {
                continue;
            }
            // filterTaxData may remove records from the group's own list. A non-empty message
            // fails the whole group.
            msg = filterTaxData(taxDataList);
            if (!StringUtils.isEmpty(msg)) {
                result.successItemToFail(taxDataPersonGroup, msg);
                continue;
            }
            // 对所有的任务实体进行校验
            for (DynamicObject taxData : taxDataList) {
                msg = validateTaxData(taxData);
                if (!StringUtils.isEmpty(msg)) {
                    result.successItemToFail(taxDataPersonGroup, msg);
                    continue personLoop;
                }
            }

            // Only groups that pass both checks are handed to handleTaxSrcData and can later be
            // mapped back from errors.
            Long taxFileId = taxDataPersonGroup.getTaxFileId();
            taxFileIds.add(taxFileId);
            taxFileDataMap.put(taxFileId, taxDataPersonGroup);
        }
        if (CollectionUtils.isEmpty(result.successResult())) {
            return result;
        }
        // 对明细子表的数据进行校验
        Map<Long, String> errorTaxFileIds = new HashMap<>(16);
        Map<Long, List<DynamicObject>> srcDataMap = new HashMap<>(taxFileIds.size());
        handleTaxSrcData(taxFileIds, errorTaxFileIds, srcDataMap);
        // 处理异常结果
        for (Map.Entry<Long, String> entry : errorTaxFileIds.entrySet()) {
            Long taxFileId = entry.getKey();
            String errorMsg = entry.getValue();
            // Lookup is by tax file id, and only groups that passed the checks above are in this
            // map.
            TaxDataPersonGroup taxDataPersonGroup = taxFileDataMap.get(taxFileId);
            result.successItemToFail(taxDataPersonGroup, errorMsg);
        }

        if (CollectionUtils.isEmpty(result.successResult())) {
            return result;
        }
        // Flattens the surviving groups into one record list, with every record starting as a
        // success.
        BatchResult<DynamicObject> taxDataResult = buildDynamicObjectResult(result.successResult());
        // 修改任务实体
        LOGGER.info("by xyz: TaxDataRollbackFeedbackTask begin saveTaxData");
        // The final lambda is passed as a callback to the save. It does nothing unless the task
        // record's optype resolves to ROLLBACK_FEEDBACK.
        BatchResult<DynamicObject> saveResult =
            TaxDataServiceHelper.saveTaxData(taxDataResult, this.taxTaskEntity, this.stepCaseInfo, this.taxTaskRecord,
                srcDataMap, true, () -> {
                    String opType = taxTaskRecord.getString("optype");
                    if (TaxTaskGuideOpEnum.of(opType) != TaxTaskGuideOpEnum.ROLLBACK_FEEDBACK) {
                        return;
                    }
                    // A null or zero rawCalTaskId selects every source row. Otherwise only rows
                    // whose taxdatabasic.rawcaltask.id equals it are selected. Example: with 7,
                    // rows from calc tasks 7 and 9 give only the id of the row from task 7.
                    Long rawCalTaskId = (Long)GlobalParam.get("feedbackRollback_rawCalTaskId");
                    // The success list is read when the callback runs, so it reflects whatever the
                    // save has marked by then.
                    List<DynamicObject> successTaxDatas = taxDataResult.successResult();
                    // 存储计税流水的id
                    List<Long> taxSrcDataBasicIds = new ArrayList<>(successTaxDatas.size());
                    for (DynamicObject taxData : successTaxDatas) {
                        List<DynamicObject> taxSrcDatas = srcDataMap.get(taxData.getLong("id"));
                        for (DynamicObject srcData : taxSrcDatas) {
                            if (rawCalTaskId == null || rawCalTaskId == 0L
                                || srcData.getLong("taxdatabasic.rawcaltask.id") == rawCalTaskId.longValue()) {
                                // 只更新所选的计算任务的反馈状态
                                taxSrcDataBasicIds.add(srcData.getLong("taxdatabasic.id"));
                            }
                        }
                    }
                    HRBaseServiceHelper taxSrcDataHelper = new HRBaseServiceHelper("itc_taxrawdatabasic");
                    // 加载计税流水并清空其状态
                    DynamicObject[] taxSrcDataBasics = taxSrcDataHelper.loadDynamicObjectArray(taxSrcDataBasicIds.toArray());
                    // Clears srcstatus and caltaskgetdate on each loaded basic record, then saves
                    // them all in one call.
                    Arrays.stream(taxSrcDataBasics).forEach(data -> {
                        data.set("srcstatus", null);
                        data.set("caltaskgetdate", null);
                    });
                    taxSrcDataHelper.save(taxSrcDataBasics);
                });
        // Save failures are recorded per record, so they are folded back onto the person groups in
        // result.
        packageResult(taxFileDataMap, saveResult, result);
        return result;
    }

    /**
     * 主执行逻辑完成后，进行清理操作
     */
    @Override
    protected BaseResult<TaxDataPersonGroup> afterHandleDataBatch(int status) {
        // Wraps finalResult with the task context so the whole outcome can be serialized into the
        // page cache below.
        TaxTaskGuideCacheData cacheData = new TaxTaskGuideCacheData(finalResult, this.taxTaskEntity, this.stepCaseInfo, opEnum);
        // 监听
        TaxTaskGuideOpListenerFactory.afterOperation(finalResult, this.taxTaskRecord, this.taxTaskEntity, this.stepCaseInfo);
        // 将处理结果存入页面缓存
        List<ResultItem<TaxDataPersonGroup>> failItemList = finalResult.getFailResultOriginal();
        Map<Long, String> idMsgMap = new HashMap<>(failItemList.size());
        Map<Integer, List<Long>> statusIdMap = new HashMap<>(8);
        for (ResultItem<TaxDataPersonGroup> item : failItemList) {
            long id = item.getData().getTaxFileId();
            idMsgMap.put(id, item.getMessage());
            int errorCode = item.getStatus();
            List<Long> ids = statusIdMap.computeIfAbsent(errorCode, e -> new ArrayList<>());
            ids.add(id);
        }
        List<TaxDataPersonGroup> successResult = finalResult.getSuccessResult();
        // If a failure already used the INFO code, the success ids are appended to that same list.
        List<Long> ids = statusIdMap.computeIfAbsent(ResultStatusEnum.INFO.getCode(), e -> new ArrayList<>());
        successResult.forEach(e -> ids.add(e.getTaxFileId()));
        cacheData.setIdMsgMap(idMsgMap);
        cacheData.setStatusIdMap(statusIdMap);
        // The cache is keyed by the view's page id, so that page can read this request's result
        // under "dataOfPrevRequest".
        PageCache pageCache = new PageCache(this.view.getPageId());
        pageCache.put("dataOfPrevRequest", SerializationUtils.toJsonString(cacheData));

        // Closes the handler created in openProcessHandler, passing the parameters built by
        // closeParams.
        this.processHandler.close(this.closeParams(status));
        return BaseResult.success(null);
    }

    /**
     * 打开流程缺省处理
     *
     * @return 缺省处理器
     */
    @Override
    protected ProcessHandler openProcessHandler() {
        // The open condition carries an empty fieldVal, the "parentProcess" callback and the title
        // label, and the caption is passed separately.
        this.processHandler = new BaseProcessHandler();
        Map<String, Object> cond = new HashMap<>(2);
        Map<String, Object> fieldVal = new HashMap<>(2);
        cond.put("fieldVal", fieldVal);
        cond.put("callback", "parentProcess");
        Map<String, Object> labelVal = new HashMap<>(2);
        cond.put("labelVal", labelVal);
        labelVal.put("title", this.title);
        this.processHandler.open(this.view, this.caption, cond);
        return this.processHandler;
    }

    /**
     * 将任务实体按人员信息集合分组包装
     */
    public List<TaxDataPersonGroup> packageTaxData(List<DynamicObject> taxDatas) {
        // Groups records by taxfile.id. Groups come out in HashMap order, not input order, and
        // each keeps its records in input order.
        Map<Long, List<DynamicObject>> taxFileDataMap = new HashMap<>(taxDatas.size());
        // 将数据按照人员信息集合id进行分组
        for (DynamicObject taxData : taxDatas) {
            List<DynamicObject> taxDataList =
                taxFileDataMap.computeIfAbsent(taxData.getLong("taxfile.id"), k -> new ArrayList<>(10));
            taxDataList.add(taxData);
        }
        // 按照算薪人员分别处理
        List<TaxDataPersonGroup> dataList = new ArrayList<>(taxFileDataMap.size());
        taxFileDataMap.entrySet().forEach(entry -> {
            dataList.add(new TaxDataPersonGroup(entry.getKey(), entry.getValue()));
        });
        return dataList;
    }

    /**
     * All records from the given groups go into one list, and each starts as a success.
     */
    private BatchResult<DynamicObject> buildDynamicObjectResult(List<TaxDataPersonGroup> successDatas) {
        List<DynamicObject> taxDatas = new ArrayList<>(successDatas.size());
        successDatas.forEach(group -> {
            taxDatas.addAll(group.getTaxDatas());
        });
        return new BatchResult<>(true, taxDatas);
    }

    /**
     * 将DynamicObject结果转换为TaxDataPersonGroup结果
     *
     * @param taxFileDataMap 人员信息集合id与其分组数据的映射
     * @param saveResult 修改实体结果为DynamicObject结果
     * @param finalResult 最终需要返回的TaxDataPersonGroup结果
     */
    private void packageResult(Map<Long, TaxDataPersonGroup> taxFileDataMap,
        BatchResult<DynamicObject> saveResult, BatchResult<TaxDataPersonGroup> finalResult) {
        // 统计失败的结果，以DynamicObject的失败结果为准
        List<ResultItem<DynamicObject>> failResultOriginal = saveResult.getFailResultOriginal();
        // Messages for the same tax file are joined with ';'. Example: failed records of file 5
        // with "A" and "B" give "A;B;".
        Map<Long, StringBuilder> msgMap = new HashMap<>(failResultOriginal.size());
        for (ResultItem<DynamicObject> dynamicObjectFailItem : failResultOriginal) {
            long taxFileId = dynamicObjectFailItem.getData().getLong("taxfile.id");
            StringBuilder msgBuilder = msgMap.computeIfAbsent(taxFileId, k -> new StringBuilder());
            msgBuilder.append(dynamicObjectFailItem.getMessage()).append(';');
        }
        // 将异常信息填充到finalResult中
        for (Map.Entry<Long, StringBuilder> msgEntry : msgMap.entrySet()) {
            // Each affected group is moved to fail once, carrying the joined message of all its
            // failed records.
            finalResult.successItemToFail(taxFileDataMap.get(msgEntry.getKey()), msgEntry.getValue().toString());
        }
    }

    /**
     * The status argument is not used here, and only the process callback operation name is
     * returned.
     */
    protected Map<String, Object> closeParams(int status) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("processCallbackOp", "afterProcessClose");
        return result;
    }

    /**
     * 过滤掉存在错误的信息
     *
     * @param data 待过滤的任务实体
     * @return 错误信息，为空代表无需剔除该人员
     */
    protected String filterTaxData(List<DynamicObject> data) {
        // By default nothing is filtered and no group is failed, and subclasses override this.
        return null;
    }
}
