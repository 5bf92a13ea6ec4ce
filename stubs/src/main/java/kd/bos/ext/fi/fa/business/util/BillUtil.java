/* Stand-in for the finance extension's bill helper: joins property names into a dotted path. */
package kd.bos.ext.fi.fa.business.util;

public class BillUtil {

    public static String dot(String[] parts) {
        return String.join(".", parts);
    }
}
