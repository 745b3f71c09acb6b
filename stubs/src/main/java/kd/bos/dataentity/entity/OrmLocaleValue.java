// Stand-in for the host platform's stored multi-language value (kd.bos): read as a map of language to text,
// one language (zh_CN) in the stand-in.
package kd.bos.dataentity.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class OrmLocaleValue extends LocaleString implements Map<String, String> {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue(String value) {
        super(value);
    }

    private Map<String, String> map() {
        return getLocaleValue() == null ? Collections.emptyMap() : Collections.singletonMap("zh_CN", getLocaleValue());
    }

    @Override
    public int size() {
        return map().size();
    }

    @Override
    public boolean isEmpty() {
        return map().isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return map().containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return map().containsValue(value);
    }

    @Override
    public String get(Object key) {
        return map().get(key);
    }

    @Override
    public String put(String key, String value) {
        // The key is ignored, so any language's text replaces the single stored text; the platform
        // keeps one text per language.
        String old = getLocaleValue();
        setLocaleValue(value);
        return old;
    }

    @Override
    public String remove(Object key) {
        // Any key clears the whole text.
        return put(null, null);
    }

    @Override
    public void putAll(Map<? extends String, ? extends String> m) {
        m.forEach(this::put);
    }

    @Override
    public void clear() {
        setLocaleValue(null);
    }

    @Override
    public Set<String> keySet() {
        return map().keySet();
    }

    @Override
    public Collection<String> values() {
        return map().values();
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        return map().entrySet();
    }
}
