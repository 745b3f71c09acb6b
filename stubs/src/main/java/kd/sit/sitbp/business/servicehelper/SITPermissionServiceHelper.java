// Stand-in for the SIT base platform's permission service (kd.sit.sitbp). The answers come from the data file's
// context block: "superUser" (absent = false); "permItems": {"<entity>": [permission item ids]} (absent, or
// entity absent = every item); "permTaxUnits" / "permEmpGroups": [ids] or {"<entity>": [ids]} (absent = no
// restriction); "permOrgs" (see HasPermOrgResult); "dataRules": {"<entity>": {"<basedata field>": [ids]}};
// "empGroups": {"<app number>": [ids]} (the employee groups an application uses).
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import standin.Store;

public final class SITPermissionServiceHelper {
    private SITPermissionServiceHelper() {
    }

    private static JSONObject ctx() {
        return Store.get().context();
    }

    public static boolean isSuperUser() {
        return ctx().getBooleanValue("superUser");
    }

    public static boolean hasPerm(long userId, String appId, String entityNumber, String permItemId) {
        Object items = ctx().get("permItems");
        if (isSuperUser() || !(items instanceof JSONObject)) {
            return true;
        }
        Object granted = ((JSONObject) items).get(entityNumber);
        return !(granted instanceof JSONArray) || ((JSONArray) granted).contains(permItemId);
    }

    public static Set<Long> getTaxUnitSetByPermItem(long userId, String appId, String entityNumber, String permItemId) {
        return idSet("permTaxUnits", entityNumber);
    }

    public static Set<Long> getEmpgrpSetByPermItem(String appId, String entityNumber, String permItemId) {
        return idSet("permEmpGroups", entityNumber);
    }

    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        JSONObject groups = ctx().getJSONObject("empGroups");
        JSONArray ids = groups == null ? null : groups.getJSONArray(appNumber);
        return ids == null ? new ArrayList<>() : ids.toJavaList(Long.class);
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber, String permItemId) {
        return HasPermOrgResult.of(entityNumber);
    }

    public static HasPermOrgResult getPermOrgs(String orgViewType, String appId, String entityNumber, String permItemId) {
        return HasPermOrgResult.of(entityNumber);
    }

    /** The data rule on a basedata field of the entity as an id filter on the basedata, or null when none. */
    public static QFilter getDataRuleForBdProp(String appId, String entityNumber, String propName) {
        JSONObject rules = ctx().getJSONObject("dataRules");
        JSONObject entityRules = rules == null ? null : rules.getJSONObject(entityNumber);
        JSONArray ids = entityRules == null ? null : entityRules.getJSONArray(propName);
        return ids == null ? null : new QFilter("id", "in", ids.toJavaList(Long.class));
    }

    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String propName, String permItemId) {
        return getDataRuleForBdProp(appId, entityNumber, propName);
    }

    /** The basedata of the entity that the org may use: the rows it created. */
    public static QFilter getBaseDataFilter(String entityNumber, long orgId) {
        return new QFilter("createorg.id", "=", orgId);
    }

    private static Set<Long> idSet(String key, String entityNumber) {
        Object v = ctx().get(key);
        if (v instanceof JSONObject) {
            v = ((JSONObject) v).get(entityNumber);
        }
        return v instanceof JSONArray ? new LinkedHashSet<>(((JSONArray) v).toJavaList(Long.class)) : null;
    }
}
