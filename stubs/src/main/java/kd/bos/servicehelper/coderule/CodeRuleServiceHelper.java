// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.datastore.MemoryStore;

/**
 * Code rules saved as `bos_coderule` rows: entity, name, targetfield (empty = the number field), billtype (a bill type
 * number the rule is limited to; empty = any), prefix, length (digits), serial (last number used), enable.
 * A number is prefix + serial zero-padded to length. Installed as MemoryStore's numberer, so a bill saved
 * without a number takes one from its rule.
 */
public class CodeRuleServiceHelper {
    public static final String RULE = "bos_coderule";
    private static final Object LOCK = new Object();

    public CodeRuleServiceHelper() {
    }

    /** All enabled rules of the entity, in save order. */
    public List<CodeRuleInfo> getAllCodeRuleByEntity(String entity) {
        List<CodeRuleInfo> out = new ArrayList<>();
        for (DynamicObject r : rules(entity)) {
            out.add(info(r));
        }
        return out;
    }

    /** Makes MemoryStore number bills from their code rules (idempotent). */
    public static void installNumberer() {
        MemoryStore.numberer = (entity, obj) -> {
            DynamicObject rule = pick(entity, obj, null, true);
            return rule == null ? null : next(rule);
        };
    }

    /** Next number for the object from the rule named ruleName, or else from the rule it meets (as on save, any target field). */
    public static String nextNumber(String entity, DynamicObject obj, String ruleName) {
        DynamicObject rule = pick(entity, obj, ruleName, false);
        return rule == null ? null : next(rule);
    }

    /** Host/test side: saves a rule; targetField and billType may be null. */
    public static DynamicObject addRule(String entity, String name, String prefix, String targetField, String billType) {
        DynamicObject r = new DynamicObject(EntityMetadataCache.getDataEntityType(RULE));
        r.set("number", prefix);
        r.set("name", name);
        r.set("entity", entity);
        r.set("prefix", prefix);
        r.set("targetfield", targetField);
        r.set("billtype", billType);
        return MemoryStore.save(r);
    }

    // ---- internal ----

    private static List<DynamicObject> rules(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : MemoryStore.all(RULE)) {
            if (entity.equals(r.getString("entity")) && !"0".equals(r.getString("enable"))) {
                out.add(r);
            }
        }
        return out;
    }

    private static DynamicObject pick(String entity, DynamicObject obj, String ruleName, boolean numberFieldOnly) {
        String numberField = null;
        if (EntityMetadataCache.exists(entity)) {
            MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
            numberField = t.getNumberField();
        }
        DynamicObject unconditioned = null;
        for (DynamicObject r : rules(entity)) {
            if (ruleName != null) {
                if (ruleName.equals(r.getString("name"))) {
                    return r;
                }
                continue;
            }
            String target = r.getString("targetfield");
            if (numberFieldOnly && target != null && !target.isEmpty() && !target.equals(numberField)) {
                continue;
            }
            String billType = r.getString("billtype");
            if (billType == null || billType.isEmpty()) {
                if (unconditioned == null) {
                    unconditioned = r;
                }
            } else if (billType.equals(billTypeNumber(obj))) {
                return r;
            }
        }
        return unconditioned;
    }

    private static String billTypeNumber(DynamicObject obj) {
        if (obj == null || !obj.containsProperty("billtype")) {
            return null;
        }
        Object bt = obj.get("billtype");
        if (bt instanceof DynamicObject) {
            return ((DynamicObject) bt).getString("number");
        }
        return bt == null ? null : String.valueOf(bt);
    }

    private static String next(DynamicObject rule) {
        synchronized (LOCK) {
            DynamicObject r = MemoryStore.load(RULE, rule.getPkValue());
            int serial = r.getInt("serial") + 1;
            r.set("serial", serial);
            MemoryStore.save(r);
            int len = r.getInt("length") <= 0 ? 6 : r.getInt("length");
            String prefix = r.getString("prefix") == null ? "" : r.getString("prefix");
            return prefix + String.format("%0" + len + "d", serial);
        }
    }

    private static CodeRuleInfo info(DynamicObject r) {
        return new CodeRuleInfo(r.getString("name"));
    }
}
