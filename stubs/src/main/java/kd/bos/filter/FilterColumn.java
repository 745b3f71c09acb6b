// Stand-in for the host platform's list filter column (kd.bos): a field of the filter panel with its defaults.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterField;
import kd.bos.form.control.Control;

public class FilterColumn extends Control {
    private String fieldName;
    private String defaultValue;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
        this.key = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public FilterField getFilterField() {
        return new FilterField(fieldName);
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues == null ? new ArrayList<>() : defaultValues;
    }
}
