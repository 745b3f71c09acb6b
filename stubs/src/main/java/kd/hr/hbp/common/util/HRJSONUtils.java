// Stand-in for the HR base platform's JSON helper (kd.hr.hbp).
package kd.hr.hbp.common.util;

import java.io.IOException;
import java.util.Collection;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public final class HRJSONUtils {
    private HRJSONUtils() {
    }

    /** Parses JSON into the type; for a collection type, its elements into the given element class. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object cast(String json, Class type, Class[] elementTypes) throws IOException {
        try {
            if (Collection.class.isAssignableFrom(type) && elementTypes != null && elementTypes.length == 1) {
                Collection result = (Collection) type.getDeclaredConstructor().newInstance();
                result.addAll(JSON.parseArray(json, elementTypes[0]));
                return result;
            }
            return JSON.parseObject(json, type);
        } catch (JSONException | ReflectiveOperationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
