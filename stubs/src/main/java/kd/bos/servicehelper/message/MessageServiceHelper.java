// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.servicehelper.message;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Sends messages: each receiver's copy is kept as a `bos_message` row, which is what the receiver reads. */
public class MessageServiceHelper {
    private MessageServiceHelper() {
    }

    public static void sendMessage(MessageInfo info) {
        for (Long userId : info.getUserIds()) {
            DynamicObject m = BusinessDataServiceHelper.newDynamicObject("bos_message");
            m.set("receiver", userId);
            m.set("title", info.getTitle());
            m.set("content", info.getContent());
            m.set("url", info.getContentUrl());
            m.set("entity", info.getEntityNumber());
            m.set("bizdataid", info.getBizDataId() == null ? null : String.valueOf(info.getBizDataId()));
            SaveServiceHelper.save(new DynamicObject[] {m});
        }
    }
}
