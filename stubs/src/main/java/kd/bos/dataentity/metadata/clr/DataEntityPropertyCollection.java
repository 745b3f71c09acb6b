// Stand-in for the host platform's ordered property collection (kd.bos).
package kd.bos.dataentity.metadata.clr;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection implements Iterable<IDataEntityProperty> {
    private final Map<String, IDataEntityProperty> props = new LinkedHashMap<>();

    /** A basedata field's id column "<field>_id" counts too, as the platform keeps one per basedata field. */
    public boolean containsKey(String name) {
        return props.containsKey(name) || name.endsWith("_id")
                && props.get(name.substring(0, name.length() - 3)) instanceof kd.bos.entity.property.BasedataProp;
    }

    public IDataEntityProperty get(String name) {
        return props.get(name);
    }

    public void add(IDataEntityProperty prop) {
        props.put(prop.getName(), prop);
    }

    @Override
    public Iterator<IDataEntityProperty> iterator() {
        return props.values().iterator();
    }
}
