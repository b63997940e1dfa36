// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.PropUtil;
import kd.bos.orm.datastore.MemoryStore;

/**
 * The org tree from the `bos_org` rows in the store (field `parent`; disabled orgs, enable = "0", are left out).
 * There is one tree, so every view scheme ("15", ...) gives the same answer.
 */
public class OrgUnitServiceHelper {
    public static final String ORG = "bos_org";

    private OrgUnitServiceHelper() {
    }

    /** The given orgs (when includeSelf) and all their subordinates, each once; a new mutable list. */
    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> children = childrenMap();
        Set<Long> out = new LinkedHashSet<>();
        if (orgIds != null) {
            for (Long org : orgIds) {
                if (org == null) {
                    continue;
                }
                if (includeSelf) {
                    out.add(org);
                }
                Set<Long> seen = new LinkedHashSet<>();
                seen.add(org);
                Deque<Long> todo = new ArrayDeque<>(children.getOrDefault(org, new ArrayList<Long>()));
                while (!todo.isEmpty()) {
                    Long c = todo.poll();
                    if (seen.add(c)) {
                        out.add(c);
                        todo.addAll(children.getOrDefault(c, new ArrayList<Long>()));
                    }
                }
            }
        }
        return new ArrayList<>(out);
    }

    /** Superiors of the org, nearest first, without the org itself; a new mutable list. */
    public static List<Long> getAllSuperiorOrgs(String viewType, long orgId) {
        Map<Long, Long> parents = parentMap();
        List<Long> out = new ArrayList<>();
        Long p = parents.get(orgId);
        while (p != null && !out.contains(p) && p != orgId) {
            out.add(p);
            p = parents.get(p);
        }
        return out;
    }

    /** Id of the (first saved) enabled org without parent, or null when there is none. */
    public static Long getRootOrgId() {
        for (DynamicObject o : MemoryStore.all(ORG)) {
            if (enabled(o) && parentId(o) == null) {
                return PropUtil.toLong(o.getPkValue());
            }
        }
        return null;
    }

    // ---- internal ----

    private static boolean enabled(DynamicObject o) {
        return !o.containsProperty("enable") || !"0".equals(o.getString("enable")) && !"false".equals(o.getString("enable"));
    }

    private static Long parentId(DynamicObject o) {
        return o.containsProperty("parent") ? (Long) PropUtil.normId(o.get("parent_id")) : null;
    }

    private static Map<Long, Long> parentMap() {
        Map<Long, Long> m = new HashMap<>();
        for (DynamicObject o : MemoryStore.all(ORG)) {
            if (enabled(o)) {
                m.put(PropUtil.toLong(o.getPkValue()), parentId(o));
            }
        }
        return m;
    }

    private static Map<Long, List<Long>> childrenMap() {
        Map<Long, List<Long>> m = new LinkedHashMap<>();
        for (DynamicObject o : MemoryStore.all(ORG)) {
            Long parent = parentId(o);
            if (enabled(o) && parent != null) {
                m.computeIfAbsent(parent, k -> new ArrayList<>()).add(PropUtil.toLong(o.getPkValue()));
            }
        }
        return m;
    }
}
