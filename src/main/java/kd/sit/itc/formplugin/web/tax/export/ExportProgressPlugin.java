/*
 * Form plugin that implements the ProgresssListener callback so it can be handed progress events
 * from a progress control.
 */
package kd.sit.itc.formplugin.web.tax.export;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 导出页面处理插件
 */
public class ExportProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    @Override
    public void onProgress(ProgressEvent event) {

    }

}
