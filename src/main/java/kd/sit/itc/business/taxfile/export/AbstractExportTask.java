package kd.sit.itc.business.taxfile.export;

/**
 * 导出任务的公共方法
 */
public abstract class AbstractExportTask {

    /**
     * 导出日志的缓存键
     */
    public static String getCacheKey(String entityName, String suffix) {
        return entityName + "_" + suffix;
    }

    /**
     * 记录导出结果：日志id、文件地址、信息和已处理条数
     */
    public static void logAll(Object exportLogId, String url, String message, int dealNum) {
        throw new UnsupportedOperationException("not yet: AbstractExportTask.logAll");
    }
}
