// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.db.tx;

/** Transactions (per thread). required() joins the open one or starts one. */
public class TX {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    public static TXHandle required(String name) {
        TXHandle cur = CURRENT.get();
        if (cur != null) {
            return new TXHandle(cur);
        }
        // Unlike the platform's TX.required, no database transaction opens here.
        TXHandle h = new TXHandle(null);
        CURRENT.set(h);
        return h;
    }

    /** Stand-in internal: registers how to undo a write when a transaction is open on this thread. */
    public static void onRollback(Runnable undo) {
        TXHandle cur = CURRENT.get();
        if (cur != null) {
            cur.addUndo(undo);
        }
    }

    static void end(TXHandle root) {
        if (CURRENT.get() == root) {
            CURRENT.remove();
        }
    }
}
