/*
 * Organisation tree reads (bos_org by parent) for the account save.
 */
package kd.fi.bd.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BDUtil {
    /**
     * 是否叶子组织（没有下级组织）
     */
    public static Boolean isLeafOrg(long orgId) {
        // An organisation is a leaf when no bos_org row names it as parent.
        return !QueryServiceHelper.exists("bos_org", new QFilter("parent", "=", orgId).toArray());
    }

    /**
     * 所有下级组织（可变集合）
     */
    public static Set<Long> listAllChildOrgs(long orgId, boolean includeSelf) {
        // The helper's result is copied into a new HashSet, so callers can change it freely. With
        // includeSelf, the organisation itself is in the set.
        return new HashSet<>(OrgUnitServiceHelper.getAllSubordinateOrgs("10", Collections.singletonList(orgId), includeSelf));
    }
}
