/*
 * Answers org questions for the rsa app: which orgs give the current user a permission item, and
 * an org list expanded with all its subordinates under view 15. It also returns the overlap of the
 * two starting from the root org, and whether an org has no subordinates.
 */
package kd.data.rsa.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织相关查询, 下级组织均按视图 "15" 展开
 */
public final class OrgHelper {

    /** 组织视图方案 */
    private static final String ORG_VIEW = "15";

    private OrgHelper() {
    }

    /**
     * 当前用户在 rsa 应用下对该实体拥有该权限项的组织
     *
     * @param entityNumber 权限实体
     * @param permItemId 权限项
     * @return 组织id, 没有时为空列表
     */
    public static List<Long> getPermOrgList(String entityNumber, String permItemId) {
        Long userId = RequestContext.get().getCurrUserId();
        String appId = AppMetadataCache.getAppInfo("rsa").getAppId();
        List<Long> permOrgList = new ArrayList<>(10);
        // 只取可用的组织
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Permission is checked one org at a time over every enabled org, so the number of checks
        // grows with the org count.
        for (DynamicObject orgDy : QueryServiceHelper.query("bos_org", "id", new QFilter[] {enableFilter})) {
            Long orgId = orgDy.getLong("id");
            // Any result above 0 counts as granted.
            if (PermissionServiceHelper.checkPermission(userId, orgId, appId, entityNumber, permItemId) > 0) {
                permOrgList.add(orgId);
            }
        }
        return permOrgList;
    }

    /**
     * 所选组织本身及其全部下级组织
     */
    public static List<Long> getSubOrgList(List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // The LinkedHashSet keeps the given orgs first and in their order, and drops subordinates
        // that repeat an org already present.
        Set<Long> orgSet = new LinkedHashSet<>(orgIds);
        orgSet.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs(ORG_VIEW, orgIds, true));
        return new ArrayList<>(orgSet);
    }

    /**
     * 根组织下的全部组织中, 当前用户拥有该权限项的组织
     */
    public static List<Long> getPermSubOrgList(String entityNumber, String permItemId) {
        List<Long> permSubOrgList = getAllSubOrgList();
        // retainAll keeps the root tree's order and drops orgs without the permission. The
        // permitted list is wrapped in a set so that each membership test is a hash lookup.
        permSubOrgList.retainAll(new LinkedHashSet<>(getPermOrgList(entityNumber, permItemId)));
        return permSubOrgList;
    }

    /**
     * 根组织及其全部下级组织, 不做授权校验
     */
    public static List<Long> getAllSubOrgList() {
        Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // A missing root org or a 0 id gives an empty list, without querying subordinates.
        if (rootOrgId == null || rootOrgId == 0L) {
            return new ArrayList<>(0);
        }
        return getSubOrgList(Collections.singletonList(rootOrgId));
    }

    /**
     * 组织是否没有下级组织
     */
    public static boolean isLeaf(Long orgId) {
        if (orgId == null || orgId == 0L) {
            return true;
        }
        // A null or 0 org is treated as a leaf without any query.
        return OrgUnitServiceHelper.getAllSubordinateOrgs(ORG_VIEW, Collections.singletonList(orgId), false).isEmpty();
    }
}
