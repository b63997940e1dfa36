// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.portal.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

/** JSON (fastjson) and Base64 Java serialization. */
public class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T fromJsonString(String s, Class<T> type) {
        return JSON.parseObject(s, type);
    }

    public static String serializeToBase64(Object o) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(o);
            out.flush();
            return Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("serializeToBase64 failed: " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("deSerializeFromBase64 failed: " + e.getMessage(), e);
        }
    }
}
