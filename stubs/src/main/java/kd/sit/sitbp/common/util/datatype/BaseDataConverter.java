// Stand-in for the SIT base platform's value converter (kd.sit.sitbp): numbers, strings, booleans, dates
// and basedata objects (their id) to the asked type; null when there is no value.
package kd.sit.sitbp.common.util.datatype;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Values;

public final class BaseDataConverter {
    private BaseDataConverter() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type) {
        if (value == null || type.isInstance(value)) {
            return (T) value;
        }
        if (value instanceof DynamicObject && type != String.class) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (type == String.class) {
            return (T) toString(value);
        }
        if (value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        if (type == Long.class) {
            return (T) Values.toLong(value);
        }
        if (type == Integer.class) {
            return (T) Integer.valueOf(Values.toLong(value).intValue());
        }
        if (type == BigDecimal.class) {
            return (T) Values.toDecimal(value);
        }
        if (type == Boolean.class) {
            return (T) Boolean.valueOf(Values.toBoolean(value));
        }
        if (type == Date.class) {
            return (T) Values.toDate(value);
        }
        return type.cast(value);
    }

    public static <T> T convert(Object value, Class<T> type, T defaultValue) {
        T v = convert(value, type);
        return v == null ? defaultValue : v;
    }

    public static String toString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return StringConverter.toString((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }
}
