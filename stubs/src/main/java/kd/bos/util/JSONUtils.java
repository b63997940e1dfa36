// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

/** JSON through fastjson; parse errors surface as IOException like the platform's. */
public class JSONUtils {
    private JSONUtils() {
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            return JSON.parseObject(json, type);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static String toString(Object o) throws IOException {
        try {
            return JSON.toJSONString(o);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
