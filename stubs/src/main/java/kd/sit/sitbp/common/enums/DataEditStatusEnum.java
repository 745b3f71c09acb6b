// Stand-in for the SIT base platform's data edit status (kd.sit.sitbp): how a tax file may be opened.
package kd.sit.sitbp.common.enums;

public enum DataEditStatusEnum {
    READ_ONLY(0),
    WRITE(1),
    CAN_WRITE(2);

    private final int code;

    DataEditStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static DataEditStatusEnum fromCode(Integer code) {
        for (DataEditStatusEnum e : values()) {
            if (code != null && e.code == code) {
                return e;
            }
        }
        return null;
    }
}
