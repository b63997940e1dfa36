// Stand-in of the host platform (kd.bos); not the platform itself.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

/** A transaction scope on the current thread. Writes of the service helpers inside it are undone on rollback. */
public class TXHandle implements AutoCloseable {
    private final TXHandle root;
    private final List<Runnable> undo;
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle root) {
        this.root = root == null ? this : root;
        this.undo = root == null ? new ArrayList<Runnable>() : null;
    }

    public void markRollback() {
        root.rollback = true;
    }

    void addUndo(Runnable r) {
        root.undo.add(r);
    }

    /** Ends the scope; the outermost scope undoes its writes when rollback was marked. No checked exception. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (root != this) {
            return;
        }
        TX.end(this);
        // Only registered undo actions run; the platform rolls back the database transaction
        // instead.
        if (rollback) {
            for (int i = undo.size() - 1; i >= 0; i--) {
                undo.get(i).run();
            }
        }
        undo.clear();
    }
}
