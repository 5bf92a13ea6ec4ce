/*
 * Renders an object as JSON for debug logs.
 */
package kd.fi.bd.util;

import kd.bos.dataentity.serialization.SerializationUtils;

public class DebugTraceHelper {
    public static String toString(Object obj) {
        return SerializationUtils.toJsonString(obj);
    }
}
