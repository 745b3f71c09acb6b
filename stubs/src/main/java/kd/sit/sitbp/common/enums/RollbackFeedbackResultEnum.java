// Stand-in for the SIT base platform's feedback rollback failure reasons (kd.sit.sitbp): messages formatted with
// the tax file number, the person's name and the tax category.
package kd.sit.sitbp.common.enums;

import java.text.MessageFormat;

public enum RollbackFeedbackResultEnum {
    FEEDBACK_STATUS_FAIL("{0}（{1}）{2}：推送算薪状态不允许撤销推送算薪。"),
    REPORT_STATUS_FAIL("{0}（{1}）{2}：已生成申报表，无法撤销推送算薪。"),
    SRCDATA_STATUS_FAIL("{0}（{1}）{2}：税源数据已审核，无法撤销推送算薪。"),
    LOCK_STATUS_FAIL("{0}（{1}）{2}：未锁定，无法撤销推送算薪。");

    private final String message;

    RollbackFeedbackResultEnum(String message) {
        this.message = message;
    }

    public String loadKDString(Object... args) {
        return MessageFormat.format(message, args);
    }
}
