/*
 * Whether debug tracing is on: the system property fi.bd.debugtrace (off by default).
 */
package kd.fi.bd.util;

public class DebugTrace {
    public static boolean enable() {
        return Boolean.getBoolean("fi.bd.debugtrace");
    }
}
