// Stand-in for the SIT base platform's tax data business status (kd.sit.sitbp): ordered codes.
package kd.sit.sitbp.business.enums;

public enum TaxDataBizStatusEnum {
    TO_DEL("10", "待删除"),
    NEW("20", "未引用"),
    REFER("30", "已引用"),
    LOCK("40", "已锁定"),
    DECLARE("60", "已申报"),
    CONFIRM("70", "已确认"),
    END("80", "已结束");

    private final String code;
    private final String name;

    TaxDataBizStatusEnum(String code, String name) {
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
