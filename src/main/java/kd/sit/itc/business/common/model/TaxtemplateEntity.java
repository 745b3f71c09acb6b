/*
 * Holds the settings of one tax import template field: its field key, import column, linked tax
 * item, and the uniqueness and must-input flags.
 */
package kd.sit.itc.business.common.model;

/**
 * 个税导入模板的一个字段
 */
public class TaxtemplateEntity {

    /**
     * Kept as the template's raw string, not converted to a boolean.
     */
    private String isonly;

    private long taxItemId;

    private String fieldkey;

    private String importfield;

    private boolean ismustinput;

    public TaxtemplateEntity(Long id, String isonly, long taxItemId, String fieldkey, String importfield,
        boolean ismustinput) {
        this.isonly = isonly;
        this.taxItemId = taxItemId;
        this.fieldkey = fieldkey;
        this.importfield = importfield;
        this.ismustinput = ismustinput;
    }

    public String getIsonly() {
        return isonly;
    }

    public long getTaxItemId() {
        return taxItemId;
    }

    public String getFieldkey() {
        return fieldkey;
    }

    public String getImportfield() {
        return importfield;
    }

    public boolean isIsmustinput() {
        return ismustinput;
    }
}
