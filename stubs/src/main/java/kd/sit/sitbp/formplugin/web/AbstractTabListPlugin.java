// Stand-in for the SIT base platform's tabbed list plug-in base (kd.sit.sitbp): a tab control "tabap" above the
// list holds the subclass's pages; the current page (the first until the user picks one) filters the list on
// tabFilterKey() = tabFilterValue(page key); picking a page builds the list's columns anew and queries it again.
package kd.sit.sitbp.formplugin.web;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;

public abstract class AbstractTabListPlugin extends AbstractListPlugin implements TabSelectListener {
    public static final String TAB_KEY = "tabap";
    private static final String CURRENT_TAB = "AbstractTabListPlugin_current";

    protected abstract TabPageAp[] getTabPage(FormShowParameter parameter);

    /** The list field the current tab's value filters. */
    protected abstract String tabFilterKey();

    protected Object tabFilterValue(String tabKey) {
        return tabKey;
    }

    /** Called when the user picks another page, before the list is refreshed. */
    protected void tabFilterChanged(TabSelectEvent event) {
    }

    @Override
    public void registerListener(EventObject e) {
        Control tab = getView().getControl(TAB_KEY);
        if (tab instanceof Tab) {
            ((Tab) tab).addTabSelectListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        TabAp tab = createTab(getView().getFormShowParameter());
        getView().updateControlMetadata(tab.getKey(), tab.createControl());
    }

    public TabAp createTab(FormShowParameter parameter) {
        TabAp tab = new TabAp();
        tab.setKey(TAB_KEY);
        for (TabPageAp page : getTabPage(parameter)) {
            tab.addPage(page);
        }
        return tab;
    }

    /** The key of the current page, or null when there is none. */
    public String currentTab() {
        String current = getPageCache().get(CURRENT_TAB);
        if (current == null) {
            TabPageAp[] pages = getTabPage(getView().getFormShowParameter());
            current = pages.length == 0 ? null : pages[0].getKey();
        }
        return current;
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        getPageCache().put(CURRENT_TAB, event.getTabKey());
        tabFilterChanged(event);
        Control list = getView().getControl("billlistap");
        if (list instanceof BillList) {
            getView().updateView();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        String tab = currentTab();
        if (tab != null) {
            e.getQFilters().add(new QFilter(tabFilterKey(), "=", tabFilterValue(tab)));
        }
    }
}
