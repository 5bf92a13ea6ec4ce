/* Stand-in for the platform's save helper: writes whole records, with no operation plug-ins. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Storage;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Storage.save(obj);
        }
        return dataEntities;
    }
}
