// Stand-in for the host platform's save service (kd.bos): writes rows to the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] rows) {
        Object[] ids = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            Store.get().save(rows[i]);
            ids[i] = rows[i].getPkValue();
        }
        return ids;
    }

    public static void update(DynamicObject[] rows) {
        save(rows);
    }
}
