/*
 * Collects a risk group id together with every descendant group id. It queries the id and parent
 * of all groups once, whatever their status, and then expands level by level in memory with no
 * further queries.
 */
package kd.data.rsa.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 风险分组(rsa_riskgroup)相关查询
 */
public final class RiskGroupHelper {

    private RiskGroupHelper() {
    }

    /**
     * 分组本身及其全部下级分组 (按上级分组逐层向下查找, 不区分可用状态)
     *
     * @param groupId 分组id
     * @return 分组id列表, 第一个为分组本身
     */
    public static List<Long> getSubGroupListById(Long groupId) {
        List<Long> groupList = new ArrayList<>();
        // The starting id is always first, even if no group has it; groupId must not be null,
        // since it is later used as a parent to call equals on.
        groupList.add(groupId);
        List<DynamicObject> allGroups = QueryServiceHelper.query("rsa_riskgroup", "id,parent.id", null);
        // 逐层加入上级已在列表中的分组
        for (int i = 0; i < groupList.size(); i++) {
            // groupList grows while it is being scanned, so each appended child is later used as a
            // parent; e.g. start [1], groups 2 and 3 under 1 are appended, then the children of 2
            // and of 3. The parent links are expected to form a tree.
            Long parentId = groupList.get(i);
            for (DynamicObject groupDy : allGroups) {
                if (parentId.equals(groupDy.getLong("parent.id"))) {
                    groupList.add(groupDy.getLong("id"));
                }
            }
        }
        return groupList;
    }
}
