// Stand-in for the Kingdee Cosmic platform (not the platform's code): begins transactions on the in-memory store.
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    /** Begins a transaction for the current thread; close the handle to end it. */
    public static TXHandle required(String tag) {
        return new TXHandle(tag);
    }
}
