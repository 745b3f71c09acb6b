// Stand-in for the host platform's metadata service (kd.bos): an entity's operation as JSON, from standin.Meta.
package kd.bos.service.metadata;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import standin.Meta;

public class MetadataService {
    /** {"key": opKey, "name": {"zh_CN": name}, "type": type} of the entity's operation. */
    public String loadEntityOperationMeta(String entityNumber, String opKey) {
        String[] op = Meta.form(entityNumber).operation(opKey);
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("key", opKey);
        meta.put("name", Collections.singletonMap("zh_CN", op[0]));
        meta.put("type", op[1]);
        return JSON.toJSONString(meta);
    }
}
