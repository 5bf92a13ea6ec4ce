/* Stand-in for the platform's system parameters: stack traces shown when -DshowStackTrace=true. */
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {

    public static boolean isShowStackTrace() {
        return Boolean.getBoolean("showStackTrace");
    }
}
