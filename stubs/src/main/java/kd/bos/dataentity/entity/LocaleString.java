// Stand-in for the host platform's LocaleString (kd.bos): a text per language; the stand-in has one language.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Map;

public class LocaleString implements Serializable {
    private static final long serialVersionUID = 1L;
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    public static LocaleString fromMap(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return new LocaleString();
        }
        // Only one text survives: zh_CN if present, else whichever value the map yields first.
        // Other languages are dropped.
        String v = map.get("zh_CN");
        return new LocaleString(v != null ? v : map.values().iterator().next());
    }

    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && java.util.Objects.equals(value, ((LocaleString) o).value);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
