/* Stand-in for the platform's delete helper: removes the records that pass the filters, with no plug-ins. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Storage;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Storage.select(entity, filters, null)) {
            Storage.delete(EntityMetadataCache.getDataEntityType(entity), obj.getPkValue());
            count++;
        }
        return count;
    }
}
