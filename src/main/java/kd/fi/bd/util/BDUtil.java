/* TODO(owner): placeholder until its job is written. */
package kd.fi.bd.util;

import java.util.*;

public class BDUtil {
    public static Boolean isLeafOrg(long orgId) { return true; }
    public static Set<Long> listAllChildOrgs(long orgId, boolean includeSelf) { return new HashSet<>(); }
}
