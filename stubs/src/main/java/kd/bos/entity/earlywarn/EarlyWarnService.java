// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.entity.earlywarn;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.warn.EarlyWarnMessageInfo;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageHandler;
import kd.bos.entity.earlywarn.warnschedule.WarnSchedule;
import kd.bos.entity.earlywarn.warnschedule.messageconfig.WarnMessageReceiverType;
import kd.bos.exception.KDBizException;

/** Host side: runs a warning message handler as the platform's warning engine does. */
public class EarlyWarnService {
    private EarlyWarnService() {
    }

    /** Builds the context of a schedule with the given receiver types (null -> none). */
    public static EarlyWarnContext newContext(String entityNumber, List<String> receiverTypes) {
        WarnSchedule schedule = new WarnSchedule();
        schedule.setEntityNumber(entityNumber);
        List<WarnMessageReceiverType> types = new ArrayList<>();
        if (receiverTypes != null) {
            for (String t : receiverTypes) {
                types.add(new WarnMessageReceiverType(t));
            }
        }
        schedule.getMessageConfig().setReceiverTypes(types);
        return new EarlyWarnContext(schedule);
    }

    /** Calls handler.singleMessageBuilder(row, ctx) for one warned row; returns its message (may be null). */
    public static EarlyWarnMessageInfo runSingle(String handlerClass, DynamicObject row, List<String> receiverTypes) {
        String entity = row == null ? null : row.getDynamicObjectType().getName();
        return newHandler(handlerClass).singleMessageBuilder(row, newContext(entity, receiverTypes));
    }

    private static IEarlyWarnMessageHandler newHandler(String handlerClass) {
        try {
            return (IEarlyWarnMessageHandler) Class.forName(handlerClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new KDBizException("Cannot create warning handler " + handlerClass + ": " + e);
        }
    }
}
