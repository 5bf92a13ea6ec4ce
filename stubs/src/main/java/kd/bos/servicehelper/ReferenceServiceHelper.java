/*
 * Stand-in for the platform's reference check: scans the metadata for ref fields (also in entries)
 * to the given entity and tells which entities have stored records referring to any of the ids.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ReferenceServiceHelper {
    /** The names of the entities whose records refer to any of the ids, in metadata order. */
    public static Set<String> getReferringEntities(String entity, List<Object> ids) {
        Set<String> found = new LinkedHashSet<>();
        for (MainEntityType type : EntityMetadataCache.allTypes()) {
            if (!ids.isEmpty() && refers(type, type, "", entity, ids)) {
                found.add(type.getName());
            }
        }
        return found;
    }

    private static boolean refers(MainEntityType main, EntityType type, String prefix, String entity, List<Object> ids) {
        for (DynamicProperty field : type.getFields()) {
            String path = prefix + field.getName();
            if (field.isEntry() ? refers(main, field.getEntryType(), path + ".", entity, ids)
                    : field.isRef() && entity.equals(field.getRefEntity())
                    && QueryServiceHelper.exists(main.getName(), new QFilter(path, "in", ids).toArray())) {
                return true;
            }
        }
        return false;
    }
}
