// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.earlywarn.warn.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.EarlyWarnMessageInfo;

public interface IEarlyWarnMessageHandler {
    EarlyWarnMessageInfo singleMessageBuilder(DynamicObject data, EarlyWarnContext ctx);

    EarlyWarnMessageInfo mergeMessageBuilder(EarlyWarnContext ctx);
}
