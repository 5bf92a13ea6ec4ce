/*
 * Stand-in for the platform's licence service: it always refuses. No key, setting or date passes it.
 */
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {

    /** The licence check of a feature group: refused, whatever the group. */
    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult();
    }

    /** The answer of a licence check. */
    public static class LicenseCheckResult {
        public boolean getHasLicense() {
            return false;
        }
    }
}
