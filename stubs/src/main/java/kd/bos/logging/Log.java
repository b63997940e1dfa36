// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void error(String msg);

    void error(String msg, Throwable t);
}
