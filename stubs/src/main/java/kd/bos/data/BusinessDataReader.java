/* Stand-in for the platform's data reader: one whole record by id. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.Storage;

public class BusinessDataReader {
    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return Storage.loadById(type, pk);
    }
}
