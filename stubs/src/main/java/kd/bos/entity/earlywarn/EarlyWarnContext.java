// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.earlywarn;

import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;

public class EarlyWarnContext {
    private final WarnSchedule warnSchedule;

    public EarlyWarnContext(WarnSchedule warnSchedule) {
        this.warnSchedule = warnSchedule;
    }

    public WarnSchedule getWarnSchedule() {
        return warnSchedule;
    }
}
