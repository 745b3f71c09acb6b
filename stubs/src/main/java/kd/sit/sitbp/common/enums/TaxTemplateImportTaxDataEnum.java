// Stand-in for the SIT base platform's system fields of tax data import templates (kd.sit.sitbp): the entity a
// field number ("<entity>.<field>") belongs to.
package kd.sit.sitbp.common.enums;

public enum TaxTemplateImportTaxDataEnum {
    TAX_FILE("itc_taxfile"),
    TAX_DATA("itc_taxdata");

    private final String entityName;

    TaxTemplateImportTaxDataEnum(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public static TaxTemplateImportTaxDataEnum getEnumBySystemFieldNumber(String fieldNumber) {
        for (TaxTemplateImportTaxDataEnum e : values()) {
            if (fieldNumber != null && fieldNumber.startsWith(e.entityName + ".")) {
                return e;
            }
        }
        return null;
    }
}
