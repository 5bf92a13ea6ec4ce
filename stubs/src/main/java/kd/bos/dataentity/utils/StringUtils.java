/* Stand-in for the platform's data-entity string helper: emptiness checks and joining. */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String join(Object[] arr, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            sb.append(i > 0 ? sep : "").append(arr[i] == null ? "" : String.valueOf(arr[i]));
        }
        return sb.toString();
    }
}
