/*
 * Sets a handling status on risk alerts, records the change on each alert, and saves all changed
 * alerts in one call. processEvent loads the alerts by id and skips any that are closed. On each
 * remaining alert it overwrites the header status and remark, then appends a history row. The row
 * repeats that status and remark and adds the current user and one timestamp shared by the whole
 * batch.
 */
package kd.data.rsa.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.rsa.enums.RiskEventStatusEnum;

/**
 * 风险预警(rsa_riskevent)处理
 */
public final class RiskEventHelper {

    private RiskEventHelper() {
    }

    /**
     * 标注风险预警的处理状态, 并追加一条处理备注记录; 已关闭的预警不再标注
     *
     * @param eventIds 风险预警id
     * @param status 标注的状态(已处理/处理中)
     * @param remark 备注说明
     */
    public static void processEvent(Object[] eventIds, RiskEventStatusEnum status, String remark) {
        // A null or empty id array or a null status returns at once, before any load.
        if (eventIds == null || eventIds.length == 0 || status == null) {
            return;
        }
        DynamicObject[] events = BusinessDataServiceHelper.load(eventIds, MetadataServiceHelper.getDataEntityType("rsa_riskevent"));
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        List<DynamicObject> saveList = new ArrayList<>(events.length);
        for (DynamicObject event : events) {
            // Closed alerts are neither changed nor saved, so the same call can safely include
            // them.
            if (RiskEventStatusEnum.CLOSE.getCode().equals(event.getString("status"))) {
                continue;
            }
            event.set("status", status.getCode());
            event.set("remark", remark);
            // 处理备注记录: 状态、备注、时间、处理人
            DynamicObjectCollection remarkEntryEntity = event.getDynamicObjectCollection("remarkentryentity");
            // The new row is built from the entry collection's own row type, so it carries exactly
            // the entry's fields.
            DynamicObject entry = new DynamicObject(remarkEntryEntity.getDynamicObjectType());
            entry.set("remarkstatus", status.getCode());
            entry.set("processremark", remark);
            entry.set("remarkdate", now);
            entry.set("remarkuser", userId);
            remarkEntryEntity.add(entry);
            saveList.add(event);
        }
        // If every loaded alert was closed, no save is issued at all.
        if (!saveList.isEmpty()) {
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
    }
}
