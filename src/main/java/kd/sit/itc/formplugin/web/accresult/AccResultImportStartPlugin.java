/*
 * When OK is clicked on the accumulation result import start page, the EntryHasNoId page cache
 * entry is blanked, and then the base import handling runs for every click.
 */
package kd.sit.itc.formplugin.web.accresult;

import java.util.EventObject;

import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.ImportStartPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * 累加结果引入界面辅助插件
 *
 */
public class AccResultImportStartPlugin extends ImportStartPlugin {

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if (StringUtils.equals(key, "btnok")) {
            // 点击确定时清空页面缓存中的EntryHasNoId
            IPageCache cache = this.getView().getPageCache();
            cache.put("EntryHasNoId", "");
        }
        // The cache is reset before super.click, so the base handler already sees the emptied
        // value.
        super.click(evt);
    }

}
