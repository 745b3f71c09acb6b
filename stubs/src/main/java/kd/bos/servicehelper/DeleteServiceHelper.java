// Stand-in for the host platform's delete service (kd.bos): removes rows from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject row : Query.load(entity, filters, null)) {
            n += Store.get().delete(entity, row.getPkValue()) ? 1 : 0;
        }
        return n;
    }
}
