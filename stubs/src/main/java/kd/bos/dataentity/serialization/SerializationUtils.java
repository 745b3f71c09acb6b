// Stand-in for the host platform's serialization helper (kd.bos): JSON through fastjson (dates as text), base64 through
// Java serialization.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDException;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONStringWithDateFormat(obj, "yyyy-MM-dd HH:mm:ss");
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        T value = JSON.parseObject(json, type);
        if (value instanceof Map) {
            ((Map<Object, Object>) value).replaceAll((k, v) -> plainMaps(v));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(SerializationUtils::plainMaps);
        }
        return value;
    }

    /** Nested objects as LinkedHashMaps and whole numbers as Long, as the platform's JSON reader gives them. */
    @SuppressWarnings("unchecked")
    private static Object plainMaps(Object v) {
        if (v instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>((Map<?, ?>) v);
            map.replaceAll((k, x) -> plainMaps(x));
            return map;
        }
        if (v instanceof List) {
            ((List<Object>) v).replaceAll(SerializationUtils::plainMaps);
        }
        return v instanceof Integer ? Long.valueOf((Integer) v) : v;
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    public static String serializeToBase64(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new KDException("cannot serialize " + obj.getClass().getName() + ": " + e.getMessage());
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDException("cannot deserialize: " + e.getMessage());
        }
    }
}
