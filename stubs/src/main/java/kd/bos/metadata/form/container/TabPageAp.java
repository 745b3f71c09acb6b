// Stand-in for the host platform's tab page design metadata (kd.bos): key, name and colour of a page.
package kd.bos.metadata.form.container;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class TabPageAp {
    private String key;
    private LocaleString name;
    private String backColor;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    /** The page as client control metadata. */
    public Map<String, Object> createControl() {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("key", key);
        c.put("name", name == null ? null : name.toString());
        if (backColor != null) {
            c.put("bc", backColor);
        }
        return c;
    }
}
