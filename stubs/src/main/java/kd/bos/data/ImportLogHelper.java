// Stand-in for the host platform's import log (kd.bos): a row of bos_importlog in the store.
package kd.bos.data;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import standin.Store;

public class ImportLogHelper {
    /** A new import log for the task of the cache key; returns its id. */
    public static Object create(String cacheKey, String entityName) {
        DynamicObject log = (DynamicObject) EntityMetadataCache.getDataEntityType("bos_importlog").createInstance();
        log.set("billno", cacheKey);
        log.set("entityname", entityName);
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        Store.get().save(log);
        return log.getPkValue();
    }
}
