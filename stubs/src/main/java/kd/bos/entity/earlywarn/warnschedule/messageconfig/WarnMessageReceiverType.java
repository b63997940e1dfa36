// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.earlywarn.warnschedule.messageconfig;

/** A receiver type of a warning message (e.g. "user", "creator"). */
public class WarnMessageReceiverType {
    private final String type;

    public WarnMessageReceiverType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
