/*
 * Holds one column of an import template: its title and bound property, plus a column number, a
 * required flag, a field code and a tax item id that are set through setters after construction.
 * Only name, column number and the required flag can be read back here.
 */
package kd.sit.itc.common.model;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 导入模板的一列
 */
public class ImportField {

    private String name;

    private DynamicProperty property;

    /**
     * Primitive fields stay at zero or false until their setters run.
     */
    private int colNum;

    private boolean mustInput;

    private String fieldCode;

    private long taxitemId;

    public ImportField(String name, DynamicProperty property) {
        this.name = name;
        this.property = property;
    }

    public String getName() {
        return name;
    }

    public void setProperty(DynamicProperty property) {
        this.property = property;
    }

    public int getColNum() {
        return colNum;
    }

    public void setColNum(int colNum) {
        this.colNum = colNum;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public void setTaxitemId(long taxitemId) {
        this.taxitemId = taxitemId;
    }
}
