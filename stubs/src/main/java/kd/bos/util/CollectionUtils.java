// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
