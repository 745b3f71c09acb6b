// Stand-in for the host platform's application cache (kd.bos): an in-memory map per app id.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

public class AppCache implements IAppCache {
    private static final Map<String, AppCache> APPS = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return APPS.computeIfAbsent(String.valueOf(appId), k -> new AppCache());
    }

    public static void clearAll() {
        APPS.clear();
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return TypeUtils.cast(values.get(key), type, ParserConfig.getGlobalInstance());
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
