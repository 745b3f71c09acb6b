// Stand-in for the SIT base platform's cloud collaboration run context (kd.sit.sitbp): the data of one rule run
// and the results and warnings it collects.
package kd.sit.sitbp.common.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollaRuleExecuteContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long taskCenterId;
    private String flowType;
    private Map<String, List<Object>> convertedApiDatas = new HashMap<>();
    private final List<Map<String, Object>> preExeResult = new ArrayList<>();
    private Map<String, List<Map<String, Object>>> batchTaskCenterData = new HashMap<>();
    private final Map<String, Object> exeResult = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> result = new HashMap<>();
    private final List<String> warnMsgs = new ArrayList<>();

    public Long getTaskCenterId() {
        return taskCenterId;
    }

    public void setTaskCenterId(Long taskCenterId) {
        this.taskCenterId = taskCenterId;
    }

    public String getFlowType() {
        return flowType;
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }

    public Map<String, List<Object>> getConvertedApiDatas() {
        return convertedApiDatas;
    }

    public void setConvertedApiDatas(Map<String, List<Object>> convertedApiDatas) {
        this.convertedApiDatas = convertedApiDatas;
    }

    public List<Map<String, Object>> getPreExeResult() {
        return preExeResult;
    }

    public Map<String, List<Map<String, Object>>> getBatchTaskCenterData() {
        return batchTaskCenterData;
    }

    public void setBatchTaskCenterData(Map<String, List<Map<String, Object>>> batchTaskCenterData) {
        this.batchTaskCenterData = batchTaskCenterData;
    }

    public Map<String, Object> getExeResult() {
        return exeResult;
    }

    public Map<String, List<Map<String, Object>>> getResult() {
        return result;
    }

    public List<String> getWarnMsgs() {
        return warnMsgs;
    }
}
