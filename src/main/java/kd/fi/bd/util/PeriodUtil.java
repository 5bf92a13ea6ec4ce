/*
 * Period helpers: the id of a bd_period record derived from its period type, year, period number and
 * adjustment flag, and the reference check of stored records.
 */
package kd.fi.bd.util;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import kd.bos.servicehelper.ReferenceServiceHelper;

public class PeriodUtil {
    /** The same positive id for the same four values; a name-based hash keeps different ones apart. */
    public static long getPkId(long typeId, int year, int periodNumber, boolean isAdjust) {
        String key = typeId + "|" + year + "|" + periodNumber + "|" + (isAdjust ? "T" : "F");
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & Long.MAX_VALUE;
    }

    /** The entities whose stored records refer to any of the records, joined with ","; empty when none. */
    public static String isReferenced(List<Object> ids, String entity) {
        return String.join(",", ReferenceServiceHelper.getReferringEntities(entity, ids));
    }
}
