// Part of the host stand-in: the servers of other applications. A call by app, service and method name
// (DispatchServiceHelper, SITMServiceUtils) runs the public static method of that name and argument count
// on the class standin.service.<app>.<Service>, which does the service's work on the store.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public final class Services {
    private Services() {
    }

    public static Object invoke(String appId, String serviceName, String methodName, Object... args) {
        String cls = "standin.service." + appId.toLowerCase() + "." + serviceName;
        Class<?> type;
        try {
            type = Class.forName(cls);
        } catch (ClassNotFoundException e) {
            throw new KDBizException("no service " + appId + "." + serviceName);
        }
        int n = args == null ? 0 : args.length;
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == n
                    && java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new KDBizException(String.valueOf(e.getCause()));
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new KDBizException("bad call of " + serviceName + "." + methodName + ": " + e);
                }
            }
        }
        throw new KDBizException("no method " + serviceName + "." + methodName + " with " + n + " arguments");
    }
}
