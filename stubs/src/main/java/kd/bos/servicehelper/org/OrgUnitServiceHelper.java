/* Stand-in for the platform's organisation service: the organisation tree of bos_org (its parent refs). */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Storage;

public class OrgUnitServiceHelper {
    /**
     * This stub ignores viewType and walks the one bos_org parent tree, unlike the platform, which
     * uses the view given.
     */
    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        List<DynamicObject> orgs = Storage.select("bos_org", null, null);
        List<Long> result = new ArrayList<>();
        List<Long> level = new ArrayList<>(orgIds);
        if (includeSelf) {
            result.addAll(orgIds);
        }
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : orgs) {
                long id = org.getLong("id");
                if (level.contains(org.getLong("parent_id")) && !result.contains(id) && !orgIds.contains(id)) {
                    next.add(id);
                }
            }
            result.addAll(next);
            level = next;
        }
        return result;
    }
}
