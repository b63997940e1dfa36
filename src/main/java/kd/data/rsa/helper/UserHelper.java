/*
 * Maps each user to a main department: the department of the first post row that is not part-time
 * and has a department. Users are loaded with their post entries in one query, and users with no
 * such row are left out of the map.
 */
package kd.data.rsa.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 用户(bos_user)相关查询
 */
public final class UserHelper {

    private UserHelper() {
    }

    /**
     * 用户的主职部门: 任职分录中第一条非兼职的部门
     *
     * @param userIds 用户id
     * @return 用户id -> 主职部门id, 没有主职部门的用户不在其中
     */
    public static Map<Long, Long> getUserMainOrgMap(Set<Long> userIds) {
        // userIds must not be null, since its size is read before the empty check.
        Map<Long, Long> mainOrgMap = new HashMap<>(userIds.size());
        if (userIds.isEmpty()) {
            return mainOrgMap;
        }
        QFilter idFilter = new QFilter("id", "in", userIds);
        for (DynamicObject userDy : BusinessDataServiceHelper.load("bos_user", "id, entryentity", new QFilter[] {idFilter})) {
            for (DynamicObject postDy : userDy.getDynamicObjectCollection("entryentity")) {
                long dptId = postDy.getLong("dpt_id");
                // A dpt_id of 0 means the row has no department and is passed over. The break
                // keeps the first match in entry order; e.g. posts [part-time D1, main D2, main
                // D3] give D2.
                if (!postDy.getBoolean("ispartjob") && dptId != 0L) {
                    mainOrgMap.put(userDy.getLong("id"), dptId);
                    break;
                }
            }
        }
        return mainOrgMap;
    }
}
