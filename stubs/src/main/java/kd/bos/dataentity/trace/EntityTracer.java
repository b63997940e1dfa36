// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.dataentity.trace;

public class EntityTracer {
    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan();
    }
}
