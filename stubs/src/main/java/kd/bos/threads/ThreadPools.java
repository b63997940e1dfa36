// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Runs tasks on real daemon threads of one shared pool. */
public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "rsa-pool");
        t.setDaemon(true);
        return t;
    });

    private ThreadPools() {
    }

    public static Future<?> executeOnce(String name, Runnable task) {
        return POOL.submit(() -> {
            String old = Thread.currentThread().getName();
            Thread.currentThread().setName(name);
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("[ERROR] ThreadPools " + name + ": " + e);
                throw e;
            } finally {
                Thread.currentThread().setName(old);
            }
        });
    }

    /** Host/test side: wait until every task submitted so far has finished (polls, max timeoutMs). */
    public static boolean awaitIdle(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        java.util.concurrent.ThreadPoolExecutor ex = (java.util.concurrent.ThreadPoolExecutor) POOL;
        while (ex.getActiveCount() > 0 || !ex.getQueue().isEmpty()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                TimeUnit.MILLISECONDS.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
