/*
 * Carries the current guide step code and the selected tab. It is Serializable, and both fields
 * stay null until set.
 */
package kd.sit.itc.common.model;

import java.io.Serializable;

/**
 * 任务指引当前步骤的选择信息：步骤编码和所选页签（计税组）
 */
public class TaxTaskGuideStepCaseInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String stepCode;

    /**
     * A boxed Long, so it is null until a tab value is set.
     */
    private Long tabValue;

    public TaxTaskGuideStepCaseInfo() {
    }

    public String getStepCode() {
        return stepCode;
    }

    public void setStepCode(String stepCode) {
        this.stepCode = stepCode;
    }

    public Long getTabValue() {
        return tabValue;
    }

    public void setTabValue(Long tabValue) {
        this.tabValue = tabValue;
    }
}
