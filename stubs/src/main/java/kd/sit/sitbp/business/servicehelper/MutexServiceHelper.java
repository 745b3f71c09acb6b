// Stand-in for the SIT base platform's mutex service (kd.sit.sitbp): in-memory locks on one datum of an entity,
// held for an operation by the current user until released; a new store starts with the locks its context lists.
package kd.sit.sitbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import standin.Store;

public final class MutexServiceHelper {
    private static final Map<Store, Map<String, MutexLockInfo>> LOCKS = new WeakHashMap<>();

    private MutexServiceHelper() {
    }

    /** The store's locks; those other sessions hold come from the context block:
     *  "locks": [{"entity", "dataId", "opKey", "userId"}]. */
    private static Map<String, MutexLockInfo> locks() {
        return LOCKS.computeIfAbsent(Store.get(), k -> {
            Map<String, MutexLockInfo> held = new HashMap<>();
            JSONArray seeded = k.context().getJSONArray("locks");
            for (int i = 0; seeded != null && i < seeded.size(); i++) {
                JSONObject l = seeded.getJSONObject(i);
                held.put(l.getString("entity") + "#" + l.getString("dataId"), new MutexLockInfo(l.getString("entity"),
                        l.getString("opKey"), l.getLongValue("userId")));
            }
            return held;
        });
    }

    /** Takes the lock on the datum for the operation; fails with the holder's info when the datum is locked. */
    public static synchronized BaseResult<MutexLockInfo> require(String entityNumber, String dataId, String opKey) {
        String key = entityNumber + "#" + dataId;
        MutexLockInfo held = locks().get(key);
        if (held != null) {
            return new BaseResult<>(false, ResManager.loadKDString(
                    "数据正在进行“{0}”操作，已被锁定，请稍后再试。", "MutexServiceHelper_0", "sit-sitbp-business", held.getOpKey()), held);
        }
        MutexLockInfo info = new MutexLockInfo(entityNumber, opKey, RequestContext.get().getCurrUserId());
        locks().put(key, info);
        return BaseResult.success(info);
    }

    /** Releases the datum's lock if it is held for the operation. */
    public static synchronized BaseResult<MutexLockInfo> release(String entityNumber, String dataId, String opKey) {
        String key = entityNumber + "#" + dataId;
        MutexLockInfo held = locks().get(key);
        if (held != null && held.getOpKey().equals(opKey)) {
            locks().remove(key);
        }
        return BaseResult.success(held);
    }
}
