// Stand-in for the HR base platform's typed page cache (kd.hr.hbp): objects kept in a view's page cache, strings
// as they are and other values as JSON (whole numbers come back as Long, objects as the type asked for).
package kd.hr.hbp.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

public class HRPageCache {
    private final IPageCache cache;

    public HRPageCache(IFormView view) {
        this.cache = view.getPageCache();
    }

    public void put(String key, Object value) {
        if (value == null) {
            cache.remove(key);
        } else {
            cache.put(key, value instanceof String ? (String) value : JSON.toJSONString(value));
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        String raw = cache.get(key);
        if (raw == null || type == String.class) {
            return (T) raw;
        }
        if (Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type)) {
            Object v = normalize(JSON.parse(raw));
            if (type.isInstance(v)) {
                return (T) v;
            }
            return (T) (Set.class.isAssignableFrom(type) ? new HashSet<>((Collection<?>) v) : v);
        }
        if (raw.startsWith("{") && !type.isInterface()) {
            return JSON.parseObject(raw, type);
        }
        return (T) ObjectConverter.convert(raw, type, true);
    }

    public void remove(String key) {
        cache.remove(key);
    }

    private static Object normalize(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> map.put(k, normalize(x)));
            return map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) v).forEach(x -> list.add(normalize(x)));
            return list;
        }
        return v;
    }
}
