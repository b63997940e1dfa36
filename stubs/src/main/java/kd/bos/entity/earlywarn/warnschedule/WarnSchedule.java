// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.earlywarn.warnschedule;

import kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageConfig;

/** An early-warning schedule: the monitored entity and how messages are sent. */
public class WarnSchedule {
    private String entityNumber;
    private WarnMessageConfig messageConfig = new WarnMessageConfig();

    public WarnMessageConfig getMessageConfig() {
        return messageConfig;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
