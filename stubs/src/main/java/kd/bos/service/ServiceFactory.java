// Stand-in for the host platform's service factory (kd.bos): the platform services the plug-ins ask for.
package kd.bos.service;

import kd.bos.exception.KDBizException;
import kd.bos.service.metadata.MetadataService;

public class ServiceFactory {
    public static Object getService(Class<?> type) {
        if (type == MetadataService.class) {
            return new MetadataService();
        }
        throw new KDBizException("no platform service " + type.getName());
    }
}
