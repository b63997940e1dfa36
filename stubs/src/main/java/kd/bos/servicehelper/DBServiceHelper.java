// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {
    private static final AtomicLong NEXT = new AtomicLong(1000000000000L);

    /** Increasing ids, thread-safe. */
    public static long genGlobalLongId() {
        return NEXT.incrementAndGet();
    }

    /** Makes later ids larger than an id given from outside (stand-in internal). */
    public static void observeId(long id) {
        long cur;
        while ((cur = NEXT.get()) < id) {
            if (NEXT.compareAndSet(cur, id)) {
                return;
            }
        }
    }
}
