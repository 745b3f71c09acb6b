// Stand-in for the host platform's tab control (kd.bos): its pages, the current page and select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import standin.Effects;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return tabSelectListeners;
    }

    /** The page the user is on: the one selected or activated, else the first page. */
    public String getCurrentTab() {
        return currentTab != null || items.isEmpty() ? currentTab : items.get(0).getKey();
    }

    /** The user selects a page: the listeners hear it. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(evt);
        }
    }

    /** The code activates a page: it is shown, no event. */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
        Effects.line("tab " + key + " = " + tabKey);
    }
}
