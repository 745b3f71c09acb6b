// Stand-in for the host platform's control filters (kd.bos): the filter values of a list, by field.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, new ControlFilter(values));
    }
}
