// Stand-in for the host platform's tab design metadata (kd.bos): a tab and its pages.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TabAp {
    private String key;
    private final List<TabPageAp> items = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void addPage(TabPageAp page) {
        items.add(page);
    }

    /** The tab as client control metadata: its key and its pages. */
    public Map<String, Object> createControl() {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("key", key);
        List<Map<String, Object>> pages = new ArrayList<>();
        for (TabPageAp p : items) {
            pages.add(p.createControl());
        }
        c.put("items", pages);
        return c;
    }
}
