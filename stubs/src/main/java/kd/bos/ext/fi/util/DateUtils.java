/* Stand-in for the finance extension's date helper: formats a date with a pattern. */
package kd.bos.ext.fi.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String formatString(Date d, String pattern) {
        return new SimpleDateFormat(pattern).format(d);
    }
}
