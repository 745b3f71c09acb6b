// Stand-in for the host platform's report filter item (kd.bos): one filter field's value.
package kd.bos.entity.report;

import java.util.Date;

import standin.Values;

public class FilterItemInfo {
    private final Object value;

    public FilterItemInfo(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public Date getDate() {
        return Values.toDate(value);
    }
}
