/*
 * Shared helpers for export tasks: a cache key builder and a writer that stores the final result
 * in a bos_exportlog row.
 */
package kd.sit.itc.business.taxfile.export;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 导出任务的公共方法
 */
public abstract class AbstractExportTask {

    /**
     * 导出日志的缓存键
     */
    public static String getCacheKey(String entityName, String suffix) {
        // Example: itc_taxfile and log give itc_taxfile_log.
        return entityName + "_" + suffix;
    }

    /**
     * 记录导出结果：日志id、文件地址、信息和已处理条数；有文件且无信息为成功（1），否则失败（2）
     */
    public static void logAll(Object exportLogId, String url, String message, int dealNum) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_exportlog");
        DynamicObject exportLog = exportLogId == null ? null : serviceHelper.loadSingle(exportLogId);
        // A null id, or a log that cannot be loaded, ends without writing anything.
        if (exportLog == null) {
            return;
        }
        // Success needs a non-empty url and an empty or null message, so a url with any message
        // still gives status 2.
        boolean success = url != null && !url.isEmpty() && (message == null || message.isEmpty());
        exportLog.set("status", success ? "1" : "2");
        exportLog.set("url", url);
        exportLog.set("message", message);
        exportLog.set("count", dealNum);
        serviceHelper.saveOne(exportLog);
    }
}
