// Part of the host stand-in: the in-memory database. One table per entity number, rows keyed by a long id,
// seeded from a JSON data file ({"context": {...}, "<entity>": [rows]}). Reads hand out copies; basedata
// values are kept as ids and resolved through the entity metadata when read.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Store {
    private static volatile Store current = new Store();
    private final Map<String, LinkedHashMap<Long, DynamicObject>> tables = new LinkedHashMap<>();
    /**
     * Generated ids start above 2147483647. Ids met in data files or saved rows raise the counter
     * through assignIds, so later generated ids are always larger than any id already held.
     */
    private final AtomicLong ids = new AtomicLong(Integer.MAX_VALUE);
    private JSONObject context = new JSONObject();

    public static Store get() {
        return current;
    }

    public static Store reset() {
        current = new Store();
        return current;
    }

    public JSONObject context() {
        return context;
    }

    public long newId() {
        return ids.incrementAndGet();
    }

    /** A JSON file (a data file, a rule), its keys in the file's order. */
    static JSONObject readJson(Path file) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    public synchronized void load(Path file) throws IOException {
        JSONObject data = readJson(file);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if ("context".equals(e.getKey())) {
                context = (JSONObject) e.getValue();
                continue;
            }
            DynamicObjectType type = Meta.form(e.getKey()).entityType();
            for (Object row : (JSONArray) e.getValue()) {
                DynamicObject obj = fromJson(type, (JSONObject) row);
                table(e.getKey()).put((Long) obj.getPkValue(), obj);
            }
        }
    }

    private DynamicObject fromJson(DynamicObjectType type, JSONObject row) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> v : row.entrySet()) {
            IDataEntityProperty p = type.getProperty(v.getKey());
            if (p == null) {
                throw new IllegalArgumentException("entity " + type.getName() + " has no field " + v.getKey());
            }
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(v.getKey());
                for (Object r : (JSONArray) v.getValue()) {
                    rows.add(fromJson(((EntryProp) p).getItemType(), (JSONObject) r));
                }
            } else {
                // JSON arrays are stored as Object[] values, e.g. a multi-basedata field given as
                // [1, 2].
                obj.set(v.getKey(), v.getValue() instanceof JSONArray ? ((JSONArray) v.getValue()).toArray() : v.getValue());
            }
        }
        assignIds(obj);
        return obj;
    }

    private LinkedHashMap<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The entities that have a table. */
    public synchronized List<String> entities() {
        return new ArrayList<>(tables.keySet());
    }

    /** Copies of every row of the entity, in insertion order. */
    public synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            list.add(copy(row));
        }
        return list;
    }

    /** A copy of one row, or null. */
    public synchronized DynamicObject find(String entity, Object id) {
        Long key = Values.toLong(id);
        DynamicObject row = key == null ? null : table(entity).get(key);
        return row == null ? null : copy(row);
    }

    public DynamicObject ref(String entity, Long id) {
        return id == null || id == 0L ? null : find(entity, id);
    }

    public synchronized boolean exists(String entity, Object id) {
        Long key = Values.toLong(id);
        return key != null && table(entity).containsKey(key);
    }

    /** Saves the row (new ids for new rows and entry rows) and prints the change. */
    public void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        synchronized (this) {
            assignIds(obj);
            table(entity).put((Long) obj.getPkValue(), copy(obj));
        }
        Effects.line("store save " + entity + " " + obj.getPkValue());
    }

    public boolean delete(String entity, Object id) {
        DynamicObject removed;
        synchronized (this) {
            removed = table(entity).remove(Values.toLong(id));
        }
        if (removed != null) {
            Effects.line("store delete " + entity + " " + id);
        }
        return removed != null;
    }

    private void assignIds(DynamicObject obj) {
        Object pk = obj.values().get("id");
        // A row with no id, or id 0, gets a fresh one. Entry rows are handled the same way below.
        if (pk == null || Values.toLong(pk) == 0L) {
            obj.setPkValue(newId());
        } else {
            long id = Values.toLong(pk);
            ids.accumulateAndGet(id, Math::max);
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    /** A detached copy: basedata values as ids, entries copied row by row. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObjectType type = src.getDataEntityType();
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            // A basedata field holding a loaded object is kept as that object's pk only. The store
            // never holds the referenced row itself.
            if (p instanceof BasedataProp && v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), copy);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = copy((DynamicObject) v);
            }
            copy.values().put(e.getKey(), v);
        }
        return copy;
    }
}
