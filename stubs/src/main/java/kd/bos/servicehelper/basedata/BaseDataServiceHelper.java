// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Base data visible to an org: rows whose create org (`createorg`, else `org`) is the org or one of its
 * superiors, or that have no create org. Entities without such a field are visible to all.
 */
public class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        List<Long> orgs = new ArrayList<>();
        orgs.add(orgId);
        return getBaseDataFilter(entity, orgs, true);
    }

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean flag) {
        String field = orgField(entity);
        if (field == null) {
            return new QFilter("id", QCP.is_notnull, null);
        }
        Set<Long> visible = new LinkedHashSet<>();
        if (orgIds != null) {
            for (Long org : orgIds) {
                if (org == null) {
                    continue;
                }
                visible.add(org);
                visible.addAll(OrgUnitServiceHelper.getAllSuperiorOrgs("15", org));
            }
        }
        return new QFilter(field + ".id", QCP.in, new ArrayList<>(visible)).or(new QFilter(field, QCP.is_null, null));
    }

    /** The create-org field of the entity, or null. */
    public static String orgField(String entity) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        for (String f : new String[]{"createorg", "org", "useorg"}) {
            if (t.getProperty(f) instanceof BasedataProp) {
                return f;
            }
        }
        return null;
    }
}
