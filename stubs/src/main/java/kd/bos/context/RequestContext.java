// Stand-in for the host platform's request context (kd.bos): the user from the data file's context.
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

    public String getGlobalSessionId() {
        return "session-" + getCurrUserId();
    }

    public String getTraceId() {
        return "trace-" + Thread.currentThread().getId();
    }
}
