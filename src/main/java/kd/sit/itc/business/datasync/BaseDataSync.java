package kd.sit.itc.business.datasync;

import kd.sit.itc.business.api.DataSync;

/**
 * 按服务编码取协同数据同步服务
 */
public class BaseDataSync {

    private BaseDataSync() {
    }

    /**
     * 编码对应的服务，不存在时为null
     */
    public static DataSync getService(String serviceCode) {
        throw new UnsupportedOperationException("not yet: BaseDataSync.getService");
    }
}
