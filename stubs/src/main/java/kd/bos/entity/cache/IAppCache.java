// Stand-in for the host platform's application cache (kd.bos): values shared by every page of an app.
package kd.bos.entity.cache;

public interface IAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
