/*
 * Links a person's individual-tax file to a salary file during a cloud-collaboration run, and
 * sends the tax-file data to the tax data-sync service. afterAssembleData reads the execution
 * context from the common parameters. It then looks for a salary file made upstream or by another
 * task on the same position, falls back to querying audited salary files for that position, and
 * packs the mapped data into a task map. execute copies the common parameters, adds the flow-out
 * result, calls the sync service, and files its result rows into the context by lower-cased entity
 * number. afterCommit either publishes the collected link warnings or asks the salary service to
 * relate the new tax file to the found salary file. The three callbacks share state through
 * instance fields, so they must run in that order on one instance.
 */
package kd.sit.itc.formplugin.web.basedata.cloudcollaplugin;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.itc.business.api.DataSync;
import kd.sit.itc.business.datasync.BaseDataSync;
import kd.sit.sitbp.business.servicehelper.SITBaseDataHelper;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.vo.AbstractCloudCollaExecutePlugin;
import kd.sit.sitbp.common.vo.CollaRuleExecuteContext;

import net.sf.json.JSONObject;

import org.apache.commons.collections4.MapUtils;

/**
 * The fields carry state between callbacks: afterAssembleData fills executeInfo, commonParams,
 * taskDataMap and existSalaryFileId; execute fills executeResult; afterCommit reads both sets.
 */
public class CloudCollaTaxFileDataAssemblePlugin implements AbstractCloudCollaExecutePlugin, Serializable {
    private static final Log LOGGER = LogFactory.getLog(CloudCollaTaxFileDataAssemblePlugin.class);
    private static final long serialVersionUID = 4419972446972325097L;
    /**
     * Expected value of the code entry in the sync service result; any other value makes execute
     * throw with the returned errorMsg.
     */
    public static final int SUCCESS_CODE = 200;

    // 公共参数
    private Map<String, Object> commonParams;
    // 执行结果
    private Map<String, Object> executeResult = null;
    // 档案关联警告信息
    private List<String> relWarnMsg = new ArrayList<>(10);
    // 传给个税服务的任务数据
    private Map<String, Object> taskDataMap;
    // 已存在的薪资档案ID
    private Long existSalaryFileId;
    /**
     * Execution context taken from commonParams under executeInfo; it supplies earlier results and
     * task-center data, and it receives warnings and results.
     */
    private CollaRuleExecuteContext executeInfo;

    @Override
    public List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult, Map<String, Object> fieldRuleResult,
                                          Map<String, List<DynamicObject>> assembleSaveData, Map<String, Object> commonParams,
                                          Map<String, Object> ruleEngineData, String currentTriggerObjectName) {
        LOGGER.info("[colla] CloudCollaTaxFileDataAssemblePlugin.afterAssembleData begin");
        // The context is stored before the null check because getExistSalaryFile reads it from the
        // field; when it is missing, nothing is assembled and an empty list is returned without
        // calling the default implementation.
        this.executeInfo = (CollaRuleExecuteContext) commonParams.get("executeInfo");
        if (executeInfo == null) {
            return Collections.emptyList();
        }

        Date effectTime = (Date) commonParams.get("effectTime");
        // Converted API records keyed by entity type name; only the current-version record of
        // hsas_employee, hsas_personhr and hsas_depemp is used, and a missing record leaves an
        // empty string in the warning text.
        Map<String, List<DynamicObject>> apiConvertedData = this.getApiConvertedData(commonParams);
        Optional<DynamicObject> employeeOp = this.getCurrentEntity(apiConvertedData, "hsas_employee");
        String empNumber = employeeOp.isPresent() ? employeeOp.get().getString("empnumber") : "";
        Optional<DynamicObject> personOp = this.getCurrentEntity(apiConvertedData, "hsas_personhr");
        String personName = personOp.isPresent() ? personOp.get().getString("name") : "";
        Optional<DynamicObject> depEmpOp = this.getCurrentEntity(apiConvertedData, "hsas_depemp");
        String depEmpNumber = depEmpOp.isPresent() ? depEmpOp.get().getString("number") : "";
        // A salary file created earlier in this run takes priority over any lookup by position.
        DynamicObject existSalaryFile = this.getExistSalaryFile();

        // 如果上下游处理均不存在档案，进行人员任职关联
        if (existSalaryFile == null) {
            List<DynamicObject> matchSalaryFileObjects = new ArrayList<>(10);
            if (depEmpOp.isPresent()) {
                // Audited salary files for the position id; with no hsas_depemp record the list
                // stays empty and the first warning is recorded.
                matchSalaryFileObjects = this.getSalaryFileByDepEmp(depEmpOp.get().getLong("id"), true);
            }
            // Only exactly one match is linked; zero or several add a warning, which later makes
            // afterCommit skip the link. For example, two matches give size 2, add the second
            // warning, and leave existSalaryFile null.
            if (CollectionUtils.isEmpty(matchSalaryFileObjects)) {
                relWarnMsg.add(ResManager.loadKDString("{0}({1})的岗位({2})不存在已审核的人员薪资档案，无法关联个税档案。",
                        "CloudCollaTaxFileDataAssemblePlugin_0", "sit-itc-formplugin",
                        new Object[]{personName, empNumber, depEmpNumber}));
            }
            if (matchSalaryFileObjects.size() > 1) {
                relWarnMsg.add(ResManager.loadKDString("同一管理属地下，{0}({1})存在多个人员薪资档案，请手工关联人员个税档案。",
                        "CloudCollaTaxFileDataAssemblePlugin_3", "sit-itc-formplugin",
                        new Object[]{personName, empNumber}));
            }
            if (matchSalaryFileObjects.size() == 1) {
                existSalaryFile = matchSalaryFileObjects.get(0);
            }
        }

        // Saved for execute, which copies it into the service parameters.
        this.commonParams = commonParams;
        this.taskDataMap = new HashMap<>(10);
        taskDataMap.put("fieldMap", fieldMapResult);
        taskDataMap.put("fieldRule", fieldRuleResult);
        taskDataMap.put("ruleEngineData", ruleEngineData);
        taskDataMap.put("apiDataList", apiConvertedData);
        // Only when a salary file was found do the tax service get salaryFileBoId and afterCommit
        // get an id to relate.
        if (existSalaryFile != null) {
            this.existSalaryFileId = existSalaryFile.getLong("id");
            taskDataMap.put("salaryFileBoId", existSalaryFile.getLong("id"));
        }
        // Hands the field rule's itc_taxfile rows to the save data; if that key is absent, a null
        // list is stored.
        assembleSaveData.put("itc_taxfile", (List)fieldRuleResult.get("itc_taxfile"));
        return AbstractCloudCollaExecutePlugin.super.afterAssembleData(fieldMapResult, fieldRuleResult, assembleSaveData, commonParams, ruleEngineData, currentTriggerObjectName);
    }

    /**
     * Returns a salary file already produced in this run, or null. It first takes the first
     * hsas_salaryfile record from any non-empty earlier result map. Otherwise it finds the
     * task-center row for the current taskCenterId in the current flowType list and takes its
     * depEmpId. It then scans every row with that depEmpId for an entry whose JSON result lists
     * hsas_salaryfile, and loads the first such dataId with the selected properties.
     */
    private DynamicObject getExistSalaryFile() {
        // 上游存在了，直接返回
        List<Map<String, Object>> preExeResult = executeInfo.getPreExeResult();
        if (CollectionUtils.isEmpty(preExeResult)) {
            return null;
        }

        for (Map<String, Object> objectMap : preExeResult) {
            if (CollectionUtils.isEmpty(objectMap)) {
                continue;
            }

            List<DynamicObject> salaryFiles = (List<DynamicObject>)objectMap.get("hsas_salaryfile");
            if (!CollectionUtils.isEmpty(salaryFiles)) {
                return salaryFiles.get(0);
            }
        }

        // 从任务中心数据中查找
        Map<String, List<Map<String, Object>>> batchTaskCenterData = executeInfo.getBatchTaskCenterData();
        if (CollectionUtils.isEmpty(batchTaskCenterData)) {
            return null;
        }

        Long taskCenterId = executeInfo.getTaskCenterId();
        String flowType = executeInfo.getFlowType();

        // 任务中心数据
        List<Map<String, Object>> taskCenterList = MapUtils.getObject(
                batchTaskCenterData, flowType, Collections.emptyList());

        // 人员信息
        Optional<Long> depEmpIdOp = taskCenterList.stream()
                .filter(item -> taskCenterId.equals(MapUtils.getLong(item, "taskCenterId")))
                .findFirst()
                .map(item -> MapUtils.getLong(item, "depEmpId"));
        // No row for this task center means there is no position to match on.
        if (!depEmpIdOp.isPresent()) {
            return null;
        }
        Long depEmpId = depEmpIdOp.get();

        // 查找同一任职下已生成的薪资档案
        Long salaryFileId = null;
        for (Map<String, Object> taskCenterMap : taskCenterList) {
            // Stops the outer scan once an entry supplied an id, since the inner break only ends
            // the entry loop.
            if (salaryFileId != null) {
                break;
            }

            if (!depEmpId.equals(MapUtils.getLong(taskCenterMap, "depEmpId"))) {
                continue;
            }

            List<Map<String, Object>> entryEntity = (List<Map<String, Object>>)MapUtils.getObject(
                    taskCenterMap, "entryEntity", Collections.emptyList());
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }

            for (Map<String, Object> entryRowMap : entryEntity) {
                String result = MapUtils.getString(entryRowMap, "result");
                if (SITStringUtils.isEmpty(result)) {
                    continue;
                }

                // The result string is a JSON object keyed by entity number; only the first record
                // under hsas_salaryfile is read, and its dataId may be null, which leaves the scan
                // going.
                Map<String, Object> parseMap = JSONObject.fromObject(result);
                List<Map<String, Object>> fileMaps = (List<Map<String, Object>>)MapUtils.getObject(
                        parseMap, "hsas_salaryfile", Collections.emptyList());
                if (CollectionUtils.isEmpty(fileMaps)) {
                    continue;
                }

                salaryFileId = MapUtils.getLong(fileMaps.get(0), "dataId");
                break;
            }
        }

        if (salaryFileId == null) {
            return null;
        }

        return new HRBaseServiceHelper("hsas_salaryfile").queryOne(SITBaseDataHelper
                .getSelectProperties("hsas_salaryfile"), salaryFileId);
    }

    /**
     * Rebuilds the converted API data as lists of DynamicObject keyed by the entity type name of
     * each list's first element rather than by the original key. Non-DynamicObject elements are
     * dropped and lists left empty are skipped. If two keys hold the same entity type, the one
     * processed later replaces the earlier.
     */
    private Map<String, List<DynamicObject>> getApiConvertedData(Map<String, Object> commonParams) {
        // 接口入参
        CollaRuleExecuteContext executeInfo = (CollaRuleExecuteContext)commonParams.get("executeInfo");
        if (executeInfo == null) {
            return Collections.emptyMap();
        }

        Map<String, List<Object>> convertedApiDatas = executeInfo.getConvertedApiDatas();
        if (CollectionUtils.isEmpty(convertedApiDatas)) {
            return Collections.emptyMap();
        }

        Map<String, List<DynamicObject>> result = new HashMap<>(convertedApiDatas.size());
        convertedApiDatas.forEach((key, value) -> {
            if (CollectionUtils.isEmpty(value)) {
                return;
            }

            // 转成动态类型
            List<DynamicObject> dynamicObjects = new ArrayList<>();
            for (Object element : value) {
                if (element instanceof DynamicObject) {
                    dynamicObjects.add((DynamicObject)element);
                }
            }

            if (CollectionUtils.isEmpty(dynamicObjects)) {
                return;
            }

            String name = dynamicObjects.get(0).getDataEntityType().getName();
            result.put(name, dynamicObjects);
        });
        return result;
    }

    /**
     * Sends the assembled task data to the tax data-sync service and records its outcome. Any
     * exception before the call returns, including the empty-data and missing-service checks, is
     * logged and rethrown as KDBizException carrying its message.
     */
    @Override
    public List<String> execute(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {
        LOGGER.info("[colla] CloudCollaTaxFileDataAssemblePlugin.execute start");
        try {
            if (CollectionUtils.isEmpty(executeData)) {
                throw new KDBizException(ResManager.loadKDString("个税协作插件中没有任何可以协作的个税档案数据。", "CloudCollaTaxFileDataAssemblePlugin_4",
                        "sit-itc-formplugin"));
            }

            // 调用个税服务
            DataSync service = BaseDataSync.getService("ITC_TAXFILE_DATASYNC");
            if (service == null) {
                LOGGER.info("[colla][tax] invoke mservice service is null.");
                throw new KDBizException(ResManager.loadKDString("未找到中国个税应用，请联系管理员。",
                        "CloudCollaTaxFileDataAssemblePlugin_2", "sit-itc-formplugin"));
            }
            // 弄个公共参数副本
            Map<String, Object> taxFileParam = new HashMap<>(commonParams);
            taxFileParam.put("requestFrom", "itc");
            // 需要把任务中心结果置入
            taxFileParam.put("flowOutResult", this.getFlowOutResult(executeInfo));
            // taskDataMap, built in afterAssembleData, is passed as the task data.
            this.executeResult = service.handleData(taxFileParam, taskDataMap);
        } catch (KDException kdEx) {
            LOGGER.info("[colla][tax] invoke mservice KDBizException.", kdEx);
            throw new KDBizException(kdEx, new ErrorCode(
                    "CloudCollaTaxFileDataAssemblePluginError_1", kdEx.getMessage()));
        } catch (Exception ex) {
            LOGGER.info("[colla][tax] invoke mservice error.", ex);
            throw new KDBizException(ex, new ErrorCode(
                    "CloudCollaTaxFileDataAssemblePluginError_2", ex.getMessage()));
        }

        Integer code = MapUtils.getInteger(this.executeResult, "code");
        // The comparison unboxes code, so the service result must contain a code entry; a non-200
        // code fails the whole execution.
        if (SUCCESS_CODE != code) {
            throw new KDBizException(MapUtils.getString(this.executeResult, "errorMsg"));
        }

        // 错误提示
        String errorMsg = MapUtils.getString(this.executeResult, "errorMsg");
        if (!SITStringUtils.isEmpty(errorMsg)) {
            this.executeInfo.getWarnMsgs().add(errorMsg);
        }

        List<Map<String, Object>> resultRows = (List<Map<String, Object>>)MapUtils.getObject(
                this.executeResult, "executeResult", Collections.emptyList());
        Map<String, List<Map<String, Object>>> executeInfoResult = executeInfo.getResult();

        // Rows are grouped by entityNumber lower-cased under Locale.ROOT, so ITC_TaxFile and
        // itc_taxfile share one list; rows without entityNumber are dropped.
        for (Map<String, Object> resultRow : resultRows) {
            String entityNumber = MapUtils.getString(resultRow, "entityNumber");
            if (SITStringUtils.isEmpty(entityNumber)) {
                continue;
            }

            List<Map<String, Object>> entityRows = executeInfoResult.computeIfAbsent(
                    entityNumber.toLowerCase(Locale.ROOT), key -> new ArrayList<>(10));

            entityRows.add(resultRow);
        }

        return AbstractCloudCollaExecutePlugin.super.execute(executeData, ruleEngineData);
    }

    /**
     * flowType 为 "1" 时，按实体名称汇总任务中心 "2" 中各分录的执行结果
     */
    private Map<String, Object> getFlowOutResult(CollaRuleExecuteContext executeInfo) {
        Map<String, List<Map<String, Object>>> batchTaskCenterData = executeInfo.getBatchTaskCenterData();
        String flowType = executeInfo.getFlowType();
        if (!"1".equalsIgnoreCase(flowType)) {
            return Collections.emptyMap();
        }

        // 任务中心数据
        List<Map<String, Object>> taskCenterList = MapUtils.getObject(
                batchTaskCenterData, "2", Collections.emptyList());

        Map<String, Object> result = new HashMap<>(taskCenterList.size() * 2);
        for (Map<String, Object> taskCenter : taskCenterList) {
            List<Map<String, Object>> entryEntity = (List<Map<String, Object>>)MapUtils.getObject(
                    taskCenter, "entryEntity", Collections.emptyList());
            for (Map<String, Object> entry : entryEntity) {
                String executeResult = MapUtils.getString(entry, "result");
                if (SITStringUtils.isEmpty(executeResult)) {
                    continue;
                }

                // 转化后结果 map（实体名称-数据列表）
                Map<String, Object> parseResult = (Map<String, Object>)JSON.parse(executeResult);
                if (CollectionUtils.isEmpty(parseResult)) {
                    continue;
                }

                parseResult.forEach((entityNumber, dataMap) -> {
                    // The list is created before the emptiness check, so an entity listed with no
                    // rows still appears, with an empty list.
                    List<Map<String, Object>> entityRows = (List<Map<String, Object>>)result.computeIfAbsent(entityNumber, key -> new ArrayList<>(10));
                    if (!CollectionUtils.isEmpty((List<Map<String, Object>>)dataMap)) {
                        entityRows.addAll((Collection<? extends Map<String, Object>>)dataMap);
                    }
                });
            }
        }
        return result;
    }

    /**
     * Runs the default afterCommit first, then tries to relate the tax file to the salary file;
     * failures never propagate and are logged and added to the context warnings instead.
     */
    @Override
    public void afterCommit(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {
        AbstractCloudCollaExecutePlugin.super.afterCommit(executeData, ruleEngineData);
        try {
            // Any link warning means no single salary file was chosen, so the warnings are
            // published and no relation is attempted.
            if (!CollectionUtils.isEmpty(relWarnMsg)) {
                executeInfo.getWarnMsgs().addAll(relWarnMsg);
                return;
            }

            Map<String, Object> dataMap = (Map<String, Object>) MapUtils.getMap(this.executeResult, "data");
            if (CollectionUtils.isEmpty(dataMap)) {
                LOGGER.info("[colla][tax] result->data is null.");
                return;
            }

            // 个税档案BO ID
            Long itcTaxFileBoId = (Long)dataMap.get("itcTaxFileBoId");
            // The tax file BO id is published to the execution result even when it is null or
            // zero.
            executeInfo.getExeResult().put("itcTaxFileBoId", itcTaxFileBoId);
            if (itcTaxFileBoId == null || itcTaxFileBoId == 0L) {
                return;
            }
            // existSalaryFileId is set only when afterAssembleData settled on one salary file.
            if (this.existSalaryFileId == null || this.existSalaryFileId == 0L) {
                return;
            }

            // 关联
            Map<String, Object> relResult = (Map<String, Object>)SITMServiceUtils.invokeSWCService("hsas",
                    "IHSASService", "relateSalaryTaxFile",
                    new Object[]{itcTaxFileBoId, this.existSalaryFileId});

            // 如果关联失败，则报警告，
            Boolean isSuccess = MapUtils.getBoolean(relResult, "success", true);
            if (!isSuccess) {
                executeInfo.getWarnMsgs().add(MapUtils.getString(relResult, "errorMsg"));
            }
        } catch (Exception ex) {
            LOGGER.info("[colla][tax] add file relation error.", ex);
            if (executeInfo != null) {
                executeInfo.getWarnMsgs().add(ex.getMessage());
            }
        }
    }

    /**
     * Picks the first record flagged iscurrentversion. A null map, a missing key, an empty list,
     * or a list with no current version all give an empty Optional.
     */
    private Optional<DynamicObject> getCurrentEntity(Map<String, List<DynamicObject>> commonDatas, String entityName) {
        if (commonDatas == null) {
            return Optional.empty();
        }

        List<DynamicObject> datas = commonDatas.get(entityName);
        if (datas == null || datas.size() == 0) {
            return Optional.empty();
        }

        return datas.stream().filter(item -> item.getBoolean("iscurrentversion")).findFirst();
    }

    /**
     * Queries salary files for one position with no end date and returns the matchSalaryFileVers
     * list of the first result, or an empty list when either is empty.
     */
    public List<DynamicObject> getSalaryFileByDepEmp(Long depEmpId, boolean isAudited) {
        List<Map<String, Object>> result = this.getSalaryFile(depEmpId, null, isAudited);
        if (CollectionUtils.isEmpty(result)) {
            return Collections.emptyList();
        }

        List<DynamicObject> resultList = (List<DynamicObject>)result.get(0).get("matchSalaryFileVers");
        if (CollectionUtils.isEmpty(resultList)) {
            return Collections.emptyList();
        }

        return resultList;
    }

    /**
     * Builds a single request for the matchSalaryFile call of the hsas ISalaryFileService.
     * isAudited limits status to C, otherwise A, B and C are accepted, and effectTime is passed as
     * endDate even when null.
     */
    private List<Map<String, Object>> getSalaryFile(Long depEmpId, Date effectTime, boolean isAudited) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("depEmpId", depEmpId);
        params.put("endDate", effectTime);
        params.put("status", isAudited ? Collections.singletonList("C") : Arrays.asList("A", "B", "C"));
        return (List<Map<String, Object>>)SITMServiceUtils.invokeSWCService("hsas",
                "ISalaryFileService", "matchSalaryFile",
                new Object[]{Collections.singletonList(params)});
    }
}
