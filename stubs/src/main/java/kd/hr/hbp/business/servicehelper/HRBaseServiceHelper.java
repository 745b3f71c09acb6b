// Stand-in for the HR base platform's data helper (kd.hr.hbp): load, query, save and delete rows of one
// entity in the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return generateEmptyDynamicObject(entityName);
    }

    /** An empty object of the named entity. */
    public DynamicObject generateEmptyDynamicObject(String entityName) {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    /**
     * The stub loads whole stored rows and only adds an entry under each alias, so unselected
     * fields stay filled, unlike the platform, which reads just the selected fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Query.load(entityName, filters, orderBy);
        List<String[]> select = Query.parseSelect(selectFields);
        for (DynamicObject row : rows) {
            for (String[] s : select) {
                if (!s[0].equals(s[1])) {
                    row.values().put(s[1], row.get(s[0]));
                }
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query(null, filters, null);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[] {filter});
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * selectFields is ignored here and the whole stored row comes back, unlike the platform, which
     * loads only the named fields.
     */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return Store.get().find(entityName, pk);
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.get().find(entityName, pk);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        List<DynamicObject> rows = Query.load(entityName, new QFilter[] {filter}, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Query.load(entityName, filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return Query.load(entityName, new QFilter[] {new QFilter("id", "in", pks)}, null).toArray(new DynamicObject[0]);
    }

    public boolean isExists(QFilter filter) {
        return !Query.load(entityName, new QFilter[] {filter}, null).isEmpty();
    }

    public boolean isExists(Object pk) {
        return Store.get().exists(entityName, pk);
    }

    public int count(String entity, QFilter[] filters) {
        return Query.load(entity, filters, null).size();
    }

    public Object[] save(DynamicObject[] rows) {
        Object[] ids = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            Store.get().save(rows[i]);
            ids[i] = rows[i].getPkValue();
        }
        return ids;
    }

    public Object saveOne(DynamicObject row) {
        Store.get().save(row);
        return row.getPkValue();
    }

    public void update(DynamicObject[] rows) {
        save(rows);
    }

    public void updateOne(DynamicObject row) {
        Store.get().save(row);
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject row : Query.load(entityName, filters, null)) {
            Store.get().delete(entityName, row.getPkValue());
        }
    }

    public void deleteOne(Object pk) {
        Store.get().delete(entityName, pk);
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            Store.get().delete(entityName, pk);
        }
    }
}
