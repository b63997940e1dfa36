// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

/**
 * Runs an entity's operations without a view. Bill status: save keeps it or sets "A" when empty,
 * submit "B", audit "C", unaudit "A". Base data: status "A"/"C" likewise, enable "1"/"0".
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return execute(typeOf(type, opKey), type, BusinessDataServiceHelper.load(pks, type));
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return execute(typeOf(type, opKey), type, objs);
    }

    private static String typeOf(MainEntityType type, String opKey) {
        String t = getOperationType(type, opKey, true);
        if (t == null) throw new IllegalArgumentException(type.getName() + " has no operation " + opKey);
        return t;
    }

    /** Internal: the type of an operation key, from the schema (see getOperationTypes) or the defaults of the form kind; null when none. */
    public static String getOperationType(MainEntityType type, String opKey, boolean billKind) {
        String t = type.getOperationTypes().get(opKey);
        if (t != null) return t;
        String[] defaults = billKind
                ? new String[] { "save", "submit", "audit", "unaudit", "delete", "enable", "disable", "refresh", "new" }
                : new String[] { "refresh", "donothing" };
        for (String d : defaults) if (d.equals(opKey)) return d;
        return null;
    }

    /** Internal: runs an entity operation of the given type on the objects and saves them. */
    public static OperationResult execute(String opType, MainEntityType type, DynamicObject[] objs) {
        OperationResult r = new OperationResult();
        try {
            if ("delete".equals(opType)) return delete(type, objs, r);
            boolean entityOp = false;
            for (DynamicObject o : objs) {
                switch (opType) {
                    case "save": setStatus(o, null); setLongNumber(o, type); entityOp = true; break;
                    case "submit": setStatus(o, "B"); setLongNumber(o, type); entityOp = true; break;
                    case "audit": setStatus(o, "C"); entityOp = true; break;
                    case "unaudit": setStatus(o, "A"); entityOp = true; break;
                    case "enable": setIf(o, "enable", "1"); entityOp = true; break;
                    case "disable": setIf(o, "enable", "0"); entityOp = true; break;
                    default: break;
                }
            }
            if (entityOp && objs.length > 0) SaveServiceHelper.save(objs);
            succeeded(r, objs, type.getNumberField());
        } catch (RuntimeException e) {
            r.setSuccess(false);
            r.setMessage(e.getMessage());
        }
        return r;
    }

    /**
     * Deletes the objects that no stored object references; a referenced one stays and the result fails
     * with a message. References among the objects themselves go as their holders are deleted first.
     */
    private static OperationResult delete(MainEntityType type, DynamicObject[] objs, OperationResult r) {
        List<DynamicObject> left = new ArrayList<>(Arrays.asList(objs));
        for (boolean progress = true; progress; ) {
            progress = false;
            for (Iterator<DynamicObject> it = left.iterator(); it.hasNext(); ) {
                Object pk = it.next().getPkValue();
                if (BaseDataRefrenceHelper.getAllRefs(type, pk).isEmpty()) {
                    DeleteServiceHelper.delete(type, new Object[] { pk });
                    r.getSuccessPkIds().add(pk);
                    it.remove();
                    progress = true;
                }
            }
        }
        List<String> refused = new ArrayList<>();
        for (DynamicObject o : left) {
            String by = BaseDataRefrenceHelper.getAllRefs(type, o.getPkValue()).get(0).getRefEntityKey();
            Object no = type.getNumberField() != null && has(o, type.getNumberField()) ? o.getString(type.getNumberField()) : o.getPkValue();
            refused.add("“" + no + "”已被“" + EntityMetadataCache.getDataEntityType(by).getDisplayName() + "”引用，不能删除。");
        }
        if (!refused.isEmpty()) {
            r.setSuccess(false);
            r.setMessage(String.join("\n", refused));
        }
        return r;
    }

    /** Records the objects as done: their pks and, with a number field, pk -> number. */
    static void succeeded(OperationResult r, Object[] objs, String numberField) {
        for (Object x : objs) {
            DynamicObject o = (DynamicObject) x;
            r.getSuccessPkIds().add(o.getPkValue());
            if (numberField != null && has(o, numberField)) r.getBillNos().put(String.valueOf(o.getPkValue()), o.getString(numberField));
        }
    }

    /** A tree base data's long number: the parent's long number, the separator, its own number. */
    private static void setLongNumber(DynamicObject o, MainEntityType type) {
        if (!has(o, "longnumber") || type.getNumberField() == null) return;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ParentBasedataProp) {
                DynamicObject parent = o.getDynamicObject(p.getName());
                String own = o.getString(type.getNumberField());
                o.set("longnumber", parent == null ? own : parent.getString("longnumber") + ((ParentBasedataProp) p).getLongNumberDLM() + own);
                return;
            }
        }
    }

    private static boolean has(DynamicObject o, String f) {
        return o.getDynamicObjectType().getProperty(f) != null;
    }

    private static void setIf(DynamicObject o, String f, Object v) {
        if (has(o, f)) o.set(f, v);
    }

    /** status null: keep it, or "A" when empty. */
    private static void setStatus(DynamicObject o, String status) {
        for (String f : new String[] { "billstatus", "status" }) {
            if (!has(o, f)) continue;
            if (status != null) o.set(f, status);
            else if (StringUtils.isEmpty(o.getString(f))) o.set(f, "A");
            return;
        }
    }
}
