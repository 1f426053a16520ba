package kd.bos.db.tx;

/** Stand-in for the host platform's transactions: a new one snapshots the in-memory store. */
public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
