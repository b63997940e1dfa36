// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.logging;

/** Logs: errors and warnings go to stderr in one line; info only when -Drsa.log=true. */
public class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> c) {
        final String name = c.getSimpleName();
        return new Log() {
            @Override
            public void info(String msg) {
                if (Boolean.getBoolean("rsa.log")) {
                    System.err.println("[INFO] " + name + ": " + msg);
                }
            }

            @Override
            public void error(String msg) {
                System.err.println("[ERROR] " + name + ": " + msg);
            }

            @Override
            public void error(String msg, Throwable t) {
                System.err.println("[ERROR] " + name + ": " + msg + (t == null ? "" : " (" + t + ")"));
            }
        };
    }
}
