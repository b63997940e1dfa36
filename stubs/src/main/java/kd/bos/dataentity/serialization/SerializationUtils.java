// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T fromJsonString(String json, Class<T> c) {
        return JSON.parseObject(json, c);
    }
}
