/*
 * Stand-in for the platform's base-data control. An organisation may use what it created, what is
 * shared (control strategy "5"; "6" within its creator's subtree), or what is assigned to it, and
 * not what is excluded from it. Assignments and exclusions are rows of bos_basedata_userange.
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Storage;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class BaseDataServiceHelper {
    private static final String USE_RANGE = "bos_basedata_userange";

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        List<Object> ids = new ArrayList<>();
        List<DynamicObject> ranges = Storage.select(USE_RANGE, new QFilter("entity", "=", entity).and("org", "=", orgId).toArray(), null);
        for (DynamicObject data : Storage.select(entity, null, null)) {
            Object id = data.getPkValue();
            if (ranges.stream().anyMatch(r -> r.getBoolean("excluded") && id.equals(r.get("dataid")))) {
                continue;
            }
            long createOrg = data.getLong("createorg_id");
            String strategy = data.getString("ctrlstrategy");
            if (createOrg == orgId || "5".equals(strategy)
                    || "6".equals(strategy) && OrgUnitServiceHelper.getAllSubordinateOrgs("10", Collections.singletonList(createOrg), true).contains(orgId)
                    || ranges.stream().anyMatch(r -> !r.getBoolean("excluded") && id.equals(r.get("dataid")))) {
                ids.add(id);
            }
        }
        return new QFilter("id", "in", ids);
    }

    /** Stores one use-range row (an assignment, or an exclusion), replacing the row of that data and org. */
    public static void saveUseRange(String entity, long dataId, long orgId, boolean excluded) {
        QFilter[] same = new QFilter("entity", "=", entity).and("dataid", "=", dataId).and("org", "=", orgId).toArray();
        for (DynamicObject row : Storage.select(USE_RANGE, same, null)) {
            Storage.delete(row.getDataEntityType(), row.getPkValue());
        }
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(USE_RANGE));
        row.set("entity", entity);
        row.set("dataid", dataId);
        row.set("org", orgId);
        row.set("excluded", excluded);
        Storage.save(row);
    }

    /** Nothing is cached here (orgIds null: every organisation). */
    public static void clearCache(String entity, Set<Long> orgIds) {
    }

    /** The use range is worked out when it is asked for, so there is nothing to rebuild. */
    public static void refreshBaseDataUseRange(String entity, List<Long> orgIds) {
    }
}
