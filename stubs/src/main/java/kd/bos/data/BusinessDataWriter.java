/* Stand-in for the platform's data writer: writes whole records. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.Storage;

public class BusinessDataWriter {
    public static void update(MainEntityType type, DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Storage.save(obj);
        }
    }
}
