// Stand-in for the SIT base platform's constants (kd.sit.sitbp).
package kd.sit.sitbp.common.constants;

public final class SITBaseConstants {
    /** The database route of the SIT applications' tables. */
    public static final String DB_ROUTE_SIT = "sit";
    /** The ids of the two fixed income tax items. */
    public static final Long INCOME_ITEM_1 = 1001L;
    public static final Long INCOME_ITEM_2 = 1002L;

    private SITBaseConstants() {
    }
}
