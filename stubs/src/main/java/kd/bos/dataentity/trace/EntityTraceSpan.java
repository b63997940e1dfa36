// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {
    @Override
    public void close() {
    }
}
