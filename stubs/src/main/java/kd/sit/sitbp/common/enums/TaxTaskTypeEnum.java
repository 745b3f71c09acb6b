// Stand-in for the SIT base platform's tax task types (kd.sit.sitbp).
package kd.sit.sitbp.common.enums;

public enum TaxTaskTypeEnum {
    LOCAL_CAL("2"),
    TAX_IMPORT("3");

    private final String code;

    TaxTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
