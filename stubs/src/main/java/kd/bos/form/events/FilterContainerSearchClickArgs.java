// Stand-in for the host platform's filter panel search event (kd.bos): the values the user searches with.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Object>> filterValues = new LinkedHashMap<>();

    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }

    /** The searched values by field name. */
    public Map<String, List<Object>> getFilterValues() {
        return filterValues;
    }

}
