// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Per-app in-memory cache shared by all threads. */
public class AppCache {
    private static final Map<String, MapCache> CACHES = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appKey) {
        // Each app key gets a plain map held in this JVM's memory, unlike the platform, whose app
        // cache is a distributed cache shared by its servers.
        return CACHES.computeIfAbsent(appKey, k -> new MapCache());
    }

    /** Host/test side: forget every app cache. */
    public static void clearAll() {
        CACHES.clear();
    }

    private static final class MapCache implements IAppCache {
        private final Map<String, Object> map = new ConcurrentHashMap<>();

        @Override
        public <T> T get(String key, Class<T> type) {
            Object v = map.get(key);
            if (v == null) {
                return null;
            }
            if (type.isInstance(v)) {
                return type.cast(v);
            }
            String s = v.toString();
            if (type == String.class) {
                return type.cast(s);
            }
            if (type == Integer.class) {
                return type.cast(Integer.valueOf(s));
            }
            if (type == Long.class) {
                return type.cast(Long.valueOf(s));
            }
            return com.alibaba.fastjson.JSON.parseObject(s, type);
        }

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                map.remove(key);
            } else {
                map.put(key, value);
            }
        }
    }
}
