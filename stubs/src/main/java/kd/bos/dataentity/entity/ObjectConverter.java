// Stand-in for the host platform's value converter (kd.bos).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

import standin.Values;

public class ObjectConverter {
    public static Object convert(Object value, Class<?> type, boolean allowNull) {
        if (value == null) {
            if (allowNull) {
                return null;
            }
            if (type == Long.class || type == long.class) {
                return 0L;
            }
            if (type == Integer.class || type == int.class) {
                return 0;
            }
            if (type == BigDecimal.class) {
                return BigDecimal.ZERO;
            }
            if (type == Boolean.class || type == boolean.class) {
                return Boolean.FALSE;
            }
            return null;
        }
        if (type == Long.class || type == long.class) {
            return Values.toLong(value);
        }
        if (type == Integer.class || type == int.class) {
            return Values.toLong(value).intValue();
        }
        if (type == BigDecimal.class) {
            return Values.toDecimal(value);
        }
        if (type == Boolean.class || type == boolean.class) {
            return Values.toBoolean(value);
        }
        if (type == String.class) {
            return value.toString();
        }
        return value;
    }
}
