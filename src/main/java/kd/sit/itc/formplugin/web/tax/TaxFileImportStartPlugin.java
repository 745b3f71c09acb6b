/*
 * Lets the inherited history import start dialog handle clicks, except that pressing btnok first
 * stores an empty string under EntryHasNoId in the page cache, before the parent processes it.
 */
package kd.sit.itc.formplugin.web.tax;

import java.util.EventObject;

import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.hr.hbp.formplugin.web.newhismodel.impt.HisImportStartPlugin;

import org.apache.commons.lang.StringUtils;

public class TaxFileImportStartPlugin extends HisImportStartPlugin {

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if (StringUtils.equals(key, "btnok")) {
            IPageCache cache =  getView().getPageCache();
            cache.put("EntryHasNoId", "");
        }
        super.click(evt);
    }
}
