// Stand-in for the host platform's batch import plug-in (kd.bos): saves the rows read from an import
// file into the entity; an application's import plug-in extends it.
package kd.bos.form.plugin.impt;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Store;

public class BatchImportPlugin {
    protected String entityId;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /**
     * Saves each row (column title -> cell text; rows start at line 2, under the title line) as a new
     * row of the entity; a row that fails is logged and the others go on.
     */
    public void save(List<Map<String, Object>> rows, ImportLogger logger) {
        for (int i = 0; i < rows.size(); i++) {
            try {
                DynamicObject obj = (DynamicObject) EntityMetadataCache.getDataEntityType(entityId).createInstance();
                for (Map.Entry<String, Object> cell : rows.get(i).entrySet()) {
                    IDataEntityProperty p = property(obj, cell.getKey());
                    obj.set(p.getName(), p instanceof BasedataProp ? refId((BasedataProp) p, cell.getValue()) : cell.getValue());
                }
                Store.get().save(obj);
                logger.success();
            } catch (RuntimeException e) {
                logger.fail(i + 2, e.getMessage());
            }
        }
    }

    /** The field of a column title: its key or its caption. */
    protected IDataEntityProperty property(DynamicObject obj, String title) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p.getName().equals(title) || p instanceof FieldProp && title.equals(((FieldProp) p).getDisplayName().toString())) {
                return p;
            }
        }
        throw new KDBizException("未知的列：" + title);
    }

    /** The id of the referenced row whose number or name is the text. */
    protected Object refId(BasedataProp p, Object text) {
        if (text == null) {
            return null;
        }
        QFilter f = new QFilter("number", "=", text).or(new QFilter("name", "=", text));
        DynamicObject ref = QueryServiceHelper.queryOne(p.getBaseEntityId(), "id", new QFilter[] {f});
        if (ref == null) {
            throw new KDBizException(p.getName() + "：" + text + "不存在");
        }
        return ref.get("id");
    }
}
