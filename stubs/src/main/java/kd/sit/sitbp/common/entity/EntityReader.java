// Stand-in for the SIT base platform's entity models (kd.sit.sitbp): reads an optional value of a store row
// (null when the row or its metadata has no such field).
package kd.sit.sitbp.common.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import standin.Values;

final class EntityReader {
    private EntityReader() {
    }

    static Object get(DynamicObject row, String path) {
        if (row == null) {
            return null;
        }
        try {
            Object v = row.get(path);
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        } catch (KDBizException e) {
            return null;
        }
    }

    static String str(DynamicObject row, String path) {
        Object v = get(row, path);
        return v == null ? null : v.toString();
    }

    static Long id(DynamicObject row, String path) {
        Long v = Values.toLong(get(row, path));
        return v == null || v == 0L ? null : v;
    }

    static DynamicObject obj(DynamicObject row, String path) {
        try {
            Object v = row == null ? null : row.get(path);
            return v instanceof DynamicObject ? (DynamicObject) v : null;
        } catch (KDBizException e) {
            return null;
        }
    }

    static DynamicObjectCollection rows(DynamicObject row, String path) {
        try {
            Object v = row == null ? null : row.get(path);
            return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : new DynamicObjectCollection();
        } catch (KDBizException e) {
            return new DynamicObjectCollection();
        }
    }
}
