// Stand-in for the SIT base platform's tax calculation directions (kd.sit.sitbp): ids of the basedata.
package kd.sit.sitbp.common.enums;

public enum CalTaxTypeEnum {
    RETURN(1020L);

    private final long id;

    CalTaxTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /** Whether the type works back from the tax (a return calculation). */
    public static boolean fromTaxById(Long id) {
        return id != null && id == RETURN.id;
    }
}
