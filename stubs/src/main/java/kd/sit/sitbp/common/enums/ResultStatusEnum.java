// Stand-in for the SIT base platform's result levels (kd.sit.sitbp): codes grow with severity.
package kd.sit.sitbp.common.enums;

public enum ResultStatusEnum {
    INFO(1),
    WARN(2),
    ERROR(3);

    private final int code;

    ResultStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
