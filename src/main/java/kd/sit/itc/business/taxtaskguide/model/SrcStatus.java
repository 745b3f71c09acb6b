/*
 * Maps srcstatus codes 1, 2 and 3 to statuses in declaration order, and compares a status with a
 * code by that order.
 */
package kd.sit.itc.business.taxtaskguide.model;

/**
 * 税源数据基础（itc_taxrawdatabasic）及人员（itc_taxdatabasic）的税源数据状态 srcstatus，按处理先后排列；未引用为空
 */
public enum SrcStatus {

    REFERRED("1"), LOCKED("2"), AUDITED("3");

    private final String code;

    SrcStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static SrcStatus of(String code) {
        for (SrcStatus status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }

    /**
     * 本状态不晚于给定状态时为true；未知的状态为false
     */
    public boolean isLessEqThan(String code) {
        SrcStatus other = of(code);
        // REFERRED.isLessEqThan("3") is true and AUDITED.isLessEqThan("1") is false; a null or
        // unknown code gives false.
        return other != null && ordinal() <= other.ordinal();
    }
}
