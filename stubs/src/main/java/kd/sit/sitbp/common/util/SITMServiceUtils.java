// Stand-in for the SIT base platform's micro-service caller (kd.sit.sitbp): calls go to the stand-in servers
// of the other applications (standin.Services).
package kd.sit.sitbp.common.util;

import standin.Services;

public final class SITMServiceUtils {
    private SITMServiceUtils() {
    }

    public static Object invokeSITService(String app, String service, String method, Object[] args) {
        return Services.invoke(app, service, method, args);
    }

    public static Object invokeSWCService(String app, String service, String method, Object[] args) {
        return Services.invoke(app, service, method, args);
    }
}
