/*
 * Turns user group ids into the set of member user ids whose user is enabled, using one query on
 * group membership rows.
 */
package kd.data.rsa.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户组(bos_usergroup)相关查询
 */
public final class UserGroupHelper {

    private UserGroupHelper() {
    }

    /**
     * 用户组中可用的成员
     *
     * @param userGroupIds 用户组id
     * @return 成员用户id, 没有时为空集合
     */
    public static Set<Long> getUsersIdByUsrGrpIds(List<Long> userGroupIds) {
        Set<Long> userIdSet = new HashSet<>();
        // A null or empty list returns an empty, mutable set without querying.
        if (userGroupIds == null || userGroupIds.isEmpty()) {
            return userIdSet;
        }
        // 用户组成员中只取可用的用户
        QFilter groupFilter = new QFilter("usergroup", "in", userGroupIds).and("user.enable", "=", "1");
        // The filter on the user's enable flag drops disabled members in the query itself.
        for (DynamicObject staffDy : QueryServiceHelper.query("bos_usergroupstaff", "user", new QFilter[] {groupFilter})) {
            // The set collapses a user who belongs to several of the groups into one id.
            userIdSet.add(staffDy.getLong("user"));
        }
        return userIdSet;
    }
}
