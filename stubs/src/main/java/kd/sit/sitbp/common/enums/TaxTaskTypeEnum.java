// Stand-in for the SIT base platform's tax task types (kd.sit.sitbp).
package kd.sit.sitbp.common.enums;

public enum TaxTaskTypeEnum {
    SALARY_CAL("1", "薪资核算算税"),
    LOCAL_CAL("2", "本地算税"),
    TAX_IMPORT("3", "税局数据导入");

    private final String code;
    private final String name;

    TaxTaskTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
