/*
 * Maps service codes to DataSync factories; getService builds a fresh instance on each call and
 * returns null for an unknown code.
 */
package kd.sit.itc.business.datasync;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.sit.itc.business.api.DataSync;

/**
 * 按服务编码取协同数据同步服务
 */
public class BaseDataSync {
    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<String, Supplier<DataSync>> SERVICES = new HashMap<>();

    static {
        SERVICES.put("ITC_TAXFILE_DATASYNC", TaxFileDataSync::new);
    }

    private BaseDataSync() {
    }

    /**
     * 编码对应的服务，不存在时为null
     */
    public static DataSync getService(String serviceCode) {
        Supplier<DataSync> service = SERVICES.get(serviceCode);
        return service == null ? null : service.get();
    }
}
