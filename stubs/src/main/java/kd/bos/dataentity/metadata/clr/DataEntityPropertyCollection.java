// Stand-in for the host platform's ordered property collection (kd.bos).
package kd.bos.dataentity.metadata.clr;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection implements Iterable<IDataEntityProperty> {
    private final Map<String, IDataEntityProperty> props = new LinkedHashMap<>();

    public boolean containsKey(String name) {
        return props.containsKey(name);
    }

    public IDataEntityProperty get(String name) {
        return props.get(name);
    }

    public void add(IDataEntityProperty prop) {
        props.put(prop.getName(), prop);
    }

    public int size() {
        return props.size();
    }

    @Override
    public Iterator<IDataEntityProperty> iterator() {
        return props.values().iterator();
    }
}
