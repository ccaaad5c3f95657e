// Stand-in for the Kingdee Cosmic platform (not the platform's code): a transaction on the in-memory store; closing it after markRollback undoes this thread's changes since it began.
package kd.bos.db.tx;

import kd.bos.orm.DataStore;

public class TXHandle implements AutoCloseable {

    private final String tag;
    private final int mark;
    private boolean rollback;
    private boolean closed;

    TXHandle(String tag) {
        this.tag = tag;
        this.mark = DataStore.mark();
    }

    public String getTag() {
        return tag;
    }

    /** Marks the transaction to be undone when it is closed. */
    public void markRollback() {
        this.rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    /** Ends the transaction: when rollback was marked, the store changes this thread made since it began are undone. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (rollback) {
            DataStore.rollbackTo(mark);
        }
    }
}
