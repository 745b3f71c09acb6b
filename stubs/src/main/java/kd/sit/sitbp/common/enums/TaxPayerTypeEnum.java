// Stand-in for the SIT base platform's taxpayer types (kd.sit.sitbp): ids of the basedata.
package kd.sit.sitbp.common.enums;

public enum TaxPayerTypeEnum {
    TAX_PAYER_TYPE_1010(1010L),
    TAX_PAYER_TYPE_1020(1020L);

    private final long id;

    TaxPayerTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
