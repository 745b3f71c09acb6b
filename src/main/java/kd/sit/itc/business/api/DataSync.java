package kd.sit.itc.business.api;

import java.util.Map;

/**
 * 协同数据同步服务
 */
public interface DataSync {

    /**
     * 处理一次同步：参数和数据，返回处理结果
     */
    Map<String, Object> handleData(Map<String, Object> params, Map<String, Object> data);
}
