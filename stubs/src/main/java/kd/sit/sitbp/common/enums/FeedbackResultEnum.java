// Stand-in for the SIT base platform's feedback failure reasons (kd.sit.sitbp): messages formatted with the
// tax file number, the person's name and the income items.
package kd.sit.sitbp.common.enums;

import java.text.MessageFormat;

public enum FeedbackResultEnum {
    REF_STATUS_FAIL("{0}（{1}）：{2}未引用税源数据，无法推送算薪。"),
    LOCK_STATUS_FAIL("{0}（{1}）：{2}未锁定，无法推送算薪。"),
    DECLARE_STATUS_FAIL("{0}（{1}）：{2}未导入税局数据，无法推送算薪。"),
    FEEDBACK_STATUS_FAIL("{0}（{1}）：已推送算薪，无需重复推送。");

    private final String message;

    FeedbackResultEnum(String message) {
        this.message = message;
    }

    public String loadKDString(Object... args) {
        return MessageFormat.format(message, args);
    }
}
