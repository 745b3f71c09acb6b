// Stand-in for the HR base platform's list plug-in base (kd.hr.hbp): lists of history-versioned HR data
// show the current version only.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class HRDataBaseList extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        if (getView().getModel().getDataEntityType().getProperty("iscurrentversion") != null) {
            e.getQFilters().add(new QFilter("iscurrentversion", "=", "1"));
        }
    }
}
