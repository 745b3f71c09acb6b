// Stand-in for the host platform's request context (kd.bos): the user and org from the data file's context.
package kd.bos.context;

import com.alibaba.fastjson.JSONObject;

import standin.Store;

public class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();

    public static RequestContext get() {
        return INSTANCE;
    }

    public static RequestContext getOrCreate() {
        return INSTANCE;
    }

    private JSONObject ctx() {
        return Store.get().context();
    }

    public long getCurrUserId() {
        return ctx().getLongValue("userId");
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public String getUserName() {
        return ctx().getString("userName");
    }

    public long getOrgId() {
        return ctx().getLongValue("orgId");
    }

    public String getGlobalSessionId() {
        return "session-" + getCurrUserId();
    }

    public String getTraceId() {
        return "trace-" + Thread.currentThread().getId();
    }

    public String getAccountId() {
        return ctx().getString("accountId") == null ? "standin" : ctx().getString("accountId");
    }

    public String getTenantId() {
        return getAccountId();
    }
}
