// Stand-in for the SIT base platform's tax data business status (kd.sit.sitbp): ordered codes.
package kd.sit.sitbp.business.enums;

public enum TaxDataBizStatusEnum {
    TO_DEL("10"),
    NEW("20"),
    REFER("30"),
    LOCK("40"),
    DECLARE("60"),
    CONFIRM("70"),
    END("80");

    private final String code;

    TaxDataBizStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
