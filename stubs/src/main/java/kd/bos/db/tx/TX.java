// Stand-in for the host platform's transactions (kd.bos): the stand-in store has none, so a handle does nothing.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }
}
