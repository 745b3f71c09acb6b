// Stand-in for the host platform's permitted-orgs answer (kd.bos): from the data file's context block,
// "permOrgs": absent = all orgs; a list of org ids; or {"<entity>": [ids]} per entity (absent entity = all).
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import standin.Store;

public class HasPermOrgResult {
    private final boolean allOrgs;
    private final List<Long> orgs;

    public HasPermOrgResult(boolean allOrgs, List<Long> orgs) {
        this.allOrgs = allOrgs;
        this.orgs = orgs == null ? new ArrayList<>() : orgs;
    }

    /** The current user's orgs on the entity, as the context block says. */
    public static HasPermOrgResult of(String entityNumber) {
        Object perm = Store.get().context().get("permOrgs");
        if (perm instanceof JSONObject) {
            perm = ((JSONObject) perm).get(entityNumber);
        }
        if (!(perm instanceof JSONArray)) {
            return new HasPermOrgResult(true, null);
        }
        return new HasPermOrgResult(false, ((JSONArray) perm).toJavaList(Long.class));
    }

    public boolean hasAllOrgPerm() {
        return allOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return orgs;
    }
}
