// Stand-in for the host platform's DynamicObjectCollection (kd.bos): the rows of an entry or a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;

    public DynamicObjectCollection() {
    }

    /** The parent row is not kept: nothing reads it. */
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Adds and returns a new row; entry rows get the next seq. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row.containsProperty("seq") && (row.get("seq") == null || ((Number) row.get("seq")).intValue() == 0)) {
            row.set("seq", size() + 1);
        }
        return super.add(row);
    }
}
