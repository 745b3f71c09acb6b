// Stand-in for the host platform's report filter (kd.bos): the values of the report's filter fields, read
// from its form data; a multi-basedata field gives the referenced rows.
package kd.bos.entity.report;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.MulBasedataProp;
import standin.Values;

public class FilterInfo {
    private final DynamicObject data;

    public FilterInfo(DynamicObject data) {
        this.data = data;
    }

    private Object value(String name) {
        Object v = data.get(name);
        if (data.getDataEntityType().getProperty(name) instanceof MulBasedataProp && v != null) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (DynamicObject link : (DynamicObjectCollection) v) {
                if (link.getDynamicObject("fbasedataid") != null) {
                    rows.add(link.getDynamicObject("fbasedataid"));
                }
            }
            return rows;
        }
        return v;
    }

    public FilterItemInfo getFilterItem(String name) {
        return new FilterItemInfo(value(name));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) value(name);
    }

    public Date getDate(String name) {
        return Values.toDate(value(name));
    }
}
