// Stand-in for the HR base platform's data object helper (kd.hr.hbp).
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import standin.Store;

public final class HRDynamicObjectUtils {
    private HRDynamicObjectUtils() {
    }

    /** Copies every value of src whose property the target has (entries as copies, id included). */
    public static void copy(DynamicObject src, DynamicObject target) {
        DynamicObject detached = Store.copy(src);
        for (IDataEntityProperty p : target.getDataEntityType().getProperties()) {
            if (detached.values().containsKey(p.getName())) {
                target.set(p.getName(), detached.values().get(p.getName()));
            }
        }
    }
}
