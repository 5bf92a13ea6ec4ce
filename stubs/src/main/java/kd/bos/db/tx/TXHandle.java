/* Stand-in for the platform's transaction handle: a transaction, or a savepoint inside one, on the H2 connection. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import kd.bos.orm.Storage;

public class TXHandle implements AutoCloseable {
    private static int depth;
    private final Connection conn = Storage.connection();
    private final Savepoint savepoint;
    private boolean rollback;

    /**
     * Inner handles are savepoints here, so a rollback undoes only their own work, whereas a
     * platform required handle dooms the outer transaction.
     */
    TXHandle() {
        try {
            if (depth == 0) {
                conn.setAutoCommit(false);
                savepoint = null;
            } else {
                savepoint = conn.setSavepoint();
            }
            depth++;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        try {
            depth--;
            if (rollback) {
                if (savepoint != null) {
                    conn.rollback(savepoint);
                } else {
                    conn.rollback();
                }
            } else if (depth == 0) {
                conn.commit();
            }
            if (depth == 0) {
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
