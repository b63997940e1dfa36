// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/** Writes objects to the store (insert or update; ids, seq and bill numbers are filled). */
public class SaveServiceHelper {
    static {
        CodeRuleServiceHelper.installNumberer();
    }

    private SaveServiceHelper() {
    }

    public static void update(DynamicObject o) {
        saveOne(o);
    }

    public static void update(DynamicObject[] os) {
        save(os);
    }

    public static Object[] save(DynamicObject[] os) {
        List<Object> out = new ArrayList<>();
        if (os != null) {
            for (DynamicObject o : os) {
                if (o != null) {
                    out.add(saveOne(o));
                }
            }
        }
        return out.toArray();
    }

    /** Saves like the "save" operation: result with success pks and pk -> bill number. */
    public static OperationResult saveOperate(String entity, DynamicObject[] os, OperateOption option) {
        OperationResult r = new OperationResult();
        String numberField = EntityMetadataCache.exists(entity) ? EntityMetadataCache.getDataEntityType(entity).getNumberField() : null;
        try {
            OperationServiceHelper.succeeded(r, save(os), numberField);
        } catch (RuntimeException e) {
            r.setSuccess(false);
            r.setMessage(e.getMessage());
        }
        return r;
    }

    /** Saves one object, registering its undo with an open transaction. */
    public static DynamicObject saveOne(DynamicObject o) {
        final String entity = o.getDynamicObjectType().getName();
        Object pk = o.getPkValue();
        final DynamicObject before = pk == null ? null : MemoryStore.load(entity, pk);
        MemoryStore.save(o);
        final Object id = o.getPkValue();
        TX.onRollback(() -> {
            if (before != null) {
                MemoryStore.save(before);
            } else {
                MemoryStore.delete(entity, id);
            }
        });
        return o;
    }
}
