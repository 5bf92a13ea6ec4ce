/* TODO(owner): placeholder until its job is written. */
package kd.fi.bd.util;

import java.util.Set;

public class BizHappenUtils {
    public static boolean exist(Long accountId, Set<Long> orgIds) { return false; }
    public static boolean existsOnOrgDomain(long masterId, long orgId, Set<Long> accountIds) { return false; }
}
