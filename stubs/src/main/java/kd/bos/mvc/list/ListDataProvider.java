// Stand-in for the host platform's list data provider (kd.bos): queries the list's rows from the store.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Query;
import standin.Store;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    private List<ListField> listFields = new ArrayList<>();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    /** The rows from start, at most limit of them: id plus each list field. */
    public DynamicObjectCollection getData(int start, int limit) {
        StringBuilder select = new StringBuilder("id");
        for (ListField f : getListFields()) {
            // a list field the entity does not store (a plug-in's computed column) is left to the plug-in's provider
            if (!"id".equals(f.getListFieldKey())
                    && Meta.form(entityId).entityType().getProperty(f.getListFieldKey().split("\\.")[0]) != null) {
                select.append(',').append(f);
            }
        }
        DynamicObjectCollection all = Query.query(entityId, select.toString(), getQFilters().toArray(new QFilter[0]),
                getOrderByExpr(), -1);
        // rows typed by (a copy of) the entity's type, as the platform hands them: basedata values resolve to
        // their rows; the flat values of the list fields ("taxfile.number") ride along
        DynamicObjectType type;
        try {
            type = (DynamicObjectType) Meta.form(entityId).entityType().clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        DynamicObjectCollection page = new DynamicObjectCollection(type, null);
        for (int i = start; i < all.size() && (limit <= 0 || i < start + limit); i++) {
            DynamicObject flat = all.get(i);
            DynamicObject stored = Store.get().find(entityId, flat.getPkValue());
            DynamicObject row = new DynamicObject(type);
            if (stored != null) {
                row.values().putAll(stored.values());
            }
            flat.values().forEach((k, v) -> {
                if (type.getProperty(k) == null) {
                    row.values().put(k, v);
                }
            });
            row.setPkValue(flat.getPkValue());
            page.add(row);
        }
        return page;
    }
}
