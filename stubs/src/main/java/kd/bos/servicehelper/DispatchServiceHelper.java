// Stand-in for the host platform's cross-application dispatch (kd.bos): calls the stand-in servers of
// other applications through standin.Services.
package kd.bos.servicehelper;

import standin.Services;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return Services.invoke(appId, serviceName, methodName, args);
    }
}
