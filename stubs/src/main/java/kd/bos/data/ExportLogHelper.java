// Stand-in for the host platform's export log (kd.bos): a row of bos_exportlog in the store.
package kd.bos.data;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import standin.Store;

public class ExportLogHelper {
    /** A new export log of the task of the cache key, with the row total and status; returns its id. */
    public static Object create(String cacheKey, String entityName, int total, String status) {
        DynamicObject log = (DynamicObject) EntityMetadataCache.getDataEntityType("bos_exportlog").createInstance();
        log.set("billno", cacheKey);
        log.set("entityname", entityName);
        log.set("bizobject", entityName);
        log.set("total", total);
        log.set("status", status);
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        Store.get().save(log);
        return log.getPkValue();
    }
}
