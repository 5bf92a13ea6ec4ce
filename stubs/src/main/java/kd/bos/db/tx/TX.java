/* Stand-in for the platform's transactions: nested ones are savepoints of the one H2 connection. */
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
