/*
 * Static pass-through that writes one operation log entry for a form view via the sitbp
 * `SITLogServiceHelper`.
 */
package kd.sit.itc.business.taxtaskguide.task;

import kd.bos.form.IFormView;
import kd.sit.sitbp.business.helper.SITLogServiceHelper;

/**
 * 个税应用的操作日志
 */
public class SitLogServiceHelper {

    private SitLogServiceHelper() {
    }

    /**
     * 记录一条操作日志：操作名称和信息
     */
    public static void addLog(IFormView view, String opName, String message) {
        SITLogServiceHelper.addLog(view, opName, message);
    }
}
