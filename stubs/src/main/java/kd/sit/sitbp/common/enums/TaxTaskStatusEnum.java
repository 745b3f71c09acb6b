// Stand-in for the SIT base platform's tax task status (kd.sit.sitbp): ordered numeric codes.
package kd.sit.sitbp.common.enums;

public enum TaxTaskStatusEnum {
    DEFAULT("0"),
    INITING("1"),
    INIT_FINISH("2"),
    SAD_PREPARED("3");

    private final String code;

    TaxTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean match(String status) {
        return code.equals(status);
    }

    /** This status comes after the given one (no status counts as DEFAULT). */
    public boolean isGreaterThan(String status) {
        return Integer.parseInt(code) > order(status);
    }

    public boolean isLessEqThan(String status) {
        return Integer.parseInt(code) <= order(status);
    }

    private static int order(String status) {
        return status == null || status.trim().isEmpty() ? 0 : Integer.parseInt(status.trim());
    }
}
