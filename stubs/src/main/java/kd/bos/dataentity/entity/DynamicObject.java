// Stand-in for the host platform's DynamicObject (kd.bos): the values of one data entity row, typed by
// its DynamicObjectType. Basedata values are kept as ids and resolved from the store when read; dotted
// paths (taxunit.name, entry.field) walk through references and entries.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import standin.Store;
import standin.Values;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getItemType(), this));
            } else if (p instanceof DynamicProperty) {
                values.put(p.getName(), ((DynamicProperty) p).getDefValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public void setPkValue(Object pk) {
        values.put("id", Values.toLong(pk));
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object get(String name) {
        if (containsProperty(name)) {
            return read(name);
        }
        if (name.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            if (type.getProperty(base) instanceof BasedataProp) {
                return refId(values.get(base));
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            if (containsProperty(head) || head.endsWith("_id")) {
                Object raw = values.get(head);
                if ("id".equals(rest) && type.getProperty(head) instanceof BasedataProp) {
                    return refId(raw);
                }
                Object v = get(head);
                if (v instanceof DynamicObject) {
                    return ((DynamicObject) v).get(rest);
                }
                if (v instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) v;
                    return rows.isEmpty() ? null : rows.get(0).get(rest);
                }
                return null;
            }
        }
        throw new KDBizException("实体" + type.getName() + "不存在属性" + name);
    }

    private static Object refId(Object raw) {
        if (raw instanceof DynamicObject) {
            return ((DynamicObject) raw).getPkValue();
        }
        return raw == null ? 0L : raw;
    }

    private Object read(String name) {
        Object v = values.get(name);
        IDataEntityProperty p = type.getProperty(name);
        // Basedata is held as an id, looked up in the store on first read, and then kept in place
        // of the id. A platform load gives the referenced row as a DynamicObject already.
        if (v != null && !(v instanceof DynamicObject) && p instanceof BasedataProp) {
            DynamicObject ref = Store.get().ref(((BasedataProp) p).getBaseEntityId(), Values.toLong(v));
            values.put(name, ref);
            return ref;
        }
        if (v == null && p instanceof EntryProp) {
            v = new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
            values.put(name, v);
        }
        return v;
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            if (type.getProperty(base) instanceof BasedataProp) {
                values.put(base, ((BasedataProp) type.getProperty(base)).convert(value));
                return;
            }
        }
        if (p instanceof MulBasedataProp && value != null && !(value instanceof DynamicObjectCollection)) {
            value = mulBasedata((MulBasedataProp) p, value);
        } else if (p instanceof DynamicProperty) {
            value = ((DynamicProperty) p).convert(value);
        }
        values.put(name, value);
    }

    private DynamicObjectCollection mulBasedata(MulBasedataProp p, Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType(), this);
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                : java.util.Collections.singletonList(value);
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                item = ((DynamicObject) item).get("fbasedataid");
            }
            rows.addNew().set("fbasedataid", item);
        }
        return rows;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return Values.toLong(((DynamicObject) v).getPkValue());
        }
        Long l = Values.toLong(v);
        return l == null ? 0L : l;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = Values.toDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && Values.toBoolean(v);
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The raw stored values, basedata as ids or resolved rows (stand-in access for the host). */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + Values.format(values);
    }
}
