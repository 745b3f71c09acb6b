// Stand-in for the SIT base platform's cloud collaboration rule plug-in (kd.sit.sitbp): the steps a rule runs
// (assemble, execute, commit); by default they add no messages and do nothing.
package kd.sit.sitbp.common.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface AbstractCloudCollaExecutePlugin {
    default List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult, Map<String, Object> fieldRuleResult,
            Map<String, List<DynamicObject>> assembleSaveData, Map<String, Object> commonParams,
            Map<String, Object> ruleEngineData, String currentTriggerObjectName) {
        return new ArrayList<>();
    }

    default List<String> execute(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {
        return new ArrayList<>();
    }

    default void afterCommit(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {
    }
}
