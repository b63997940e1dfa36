// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.earlywarn.warnschedule.messageconfig;

import java.util.ArrayList;
import java.util.List;

public class WarnMessageConfig {
    private List<WarnMessageReceiverType> receiverTypes = new ArrayList<>();

    public List<WarnMessageReceiverType> getReceiverTypes() {
        return receiverTypes;
    }

    public void setReceiverTypes(List<WarnMessageReceiverType> receiverTypes) {
        this.receiverTypes = receiverTypes;
    }
}
