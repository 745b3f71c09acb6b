// Stand-in for the SIT base platform's request parameters (kd.sit.sitbp): values kept for the current thread
// (one request or one worker) until removed.
package kd.sit.sitbp.common.util;

import java.util.HashMap;
import java.util.Map;

public final class GlobalParam {
    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    private GlobalParam() {
    }

    public static Object get(String key) {
        return PARAMS.get().get(key);
    }

    public static void set(String key, Object value) {
        PARAMS.get().put(key, value);
    }

    public static void remove(String key) {
        PARAMS.get().remove(key);
    }

    public static void remove() {
        PARAMS.remove();
    }
}
