// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.PropUtil;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Permissions from grants saved as `perm_grant` rows: user, org (empty = every org), app, entity and permitem
 * (empty or "*" = any), includesub (the grant also covers the org's subordinates). Super users
 * (`bos_user.issuperuser`) hold every permission.
 */
public class PermissionServiceHelper {
    public static final String GRANT = "perm_grant";

    private PermissionServiceHelper() {
    }

    /** 1 when granted, 0 when not. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entity, String permItemId) {
        if (userId == null) {
            return 0;
        }
        if (isSuperUser(userId)) {
            return 1;
        }
        for (DynamicObject g : grants(userId, appId, entity, permItemId)) {
            Long org = (Long) PropUtil.normId(g.get("org_id"));
            if (org == null || org.equals(orgId)) {
                return 1;
            }
            if (orgId != null && g.getBoolean("includesub")
                    && OrgUnitServiceHelper.getAllSuperiorOrgs("15", orgId).contains(org)) {
                return 1;
            }
        }
        return 0;
    }

    /** True when the user holds the item on any org. */
    public static boolean checkPermission(Long userId, String appId, String entity, String permItemId) {
        return userId != null && (isSuperUser(userId) || !grants(userId, appId, entity, permItemId).isEmpty());
    }

    public static boolean isSuperUser(long userId) {
        DynamicObject u = MemoryStore.load("bos_user", userId);
        return u != null && u.containsProperty("issuperuser") && u.getBoolean("issuperuser");
    }

    /** Host/test side: saves a grant (orgId null = every org; entity/permItem null or "*" = any). */
    public static DynamicObject grant(long userId, Long orgId, String entity, String permItemId, boolean includeSub) {
        DynamicObject g = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(GRANT));
        g.set("user", userId);
        if (orgId != null) {
            g.set("org", orgId);
        }
        g.set("entity", entity);
        g.set("permitem", permItemId);
        g.set("includesub", includeSub);
        return MemoryStore.save(g);
    }

    private static List<DynamicObject> grants(long userId, String appId, String entity, String permItemId) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject g : MemoryStore.all(GRANT)) {
            Long u = PropUtil.toLong(g.get("user_id"));
            if (u != null && u == userId && any(g.getString("app"), appId) && any(g.getString("entity"), entity)
                    && any(g.getString("permitem"), permItemId)) {
                out.add(g);
            }
        }
        return out;
    }

    private static boolean any(String granted, String asked) {
        return granted == null || granted.isEmpty() || "*".equals(granted) || granted.equals(asked);
    }
}
