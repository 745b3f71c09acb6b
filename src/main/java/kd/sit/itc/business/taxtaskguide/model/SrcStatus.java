package kd.sit.itc.business.taxtaskguide.model;

/**
 * 计税流水（引擎基数）的状态，按处理先后排列
 */
public enum SrcStatus {

    SAVED("A"), SUBMITTED("B"), AUDITED("C");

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
        return other != null && ordinal() <= other.ordinal();
    }
}
