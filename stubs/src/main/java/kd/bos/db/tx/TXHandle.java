// Stand-in for the host platform's transaction handle (kd.bos): a no-op, the stand-in store has no transactions.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
        // nothing to roll back
    }

    @Override
    public void close() {
        // nothing to commit or roll back
    }
}
