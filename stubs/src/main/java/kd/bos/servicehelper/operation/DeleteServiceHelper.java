// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.datastore.MemoryStore;

/** Deletes stored objects (no reference check; that is the delete operation's job). */
public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    /** Number of objects deleted. */
    public static int delete(MainEntityType type, Object[] pks) {
        return delete(type.getName(), pks);
    }

    public static int delete(String entity, Object[] pks) {
        int n = 0;
        if (pks != null) {
            for (Object pk : pks) {
                final DynamicObject before = pk == null ? null : MemoryStore.load(entity, pk);
                if (before != null && MemoryStore.delete(entity, pk)) {
                    n++;
                    TX.onRollback(() -> MemoryStore.save(before));
                }
            }
        }
        return n;
    }
}
