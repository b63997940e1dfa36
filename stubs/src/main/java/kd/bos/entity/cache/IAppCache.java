// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.cache;

public interface IAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);
}
