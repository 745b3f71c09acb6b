// Stand-in for the SIT base platform's data types (kd.sit.sitbp): ids of the data type basedata.
package kd.sit.sitbp.common.enums;

public enum SitDataTypeEnum {
    AMOUNT(1010L),
    NUMBER(1020L),
    INTEGER(1030L),
    TEXT(1040L),
    DATE(1050L),
    BOOLEAN(1060L);

    private final long id;

    SitDataTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public static SitDataTypeEnum getEnumById(long id) {
        for (SitDataTypeEnum e : values()) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    public static boolean isDecimal(Long id) {
        return id != null && (id == AMOUNT.id || id == NUMBER.id);
    }
}
