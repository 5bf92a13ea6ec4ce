/* Stand-in for the platform's base-data save plug-in: a new record gets its id, masterid = id and useorg = createorg where empty. */
package kd.bos.form.plugin.bdctrl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.orm.Storage;

public class BaseDataSavePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        for (DynamicObject obj : e.getDataEntities()) {
            if (obj.getDataEntityState().getFromDatabase()) {
                continue;
            }
            if (obj.getLong("id") == 0) {
                obj.set("id", Storage.newId());
            }
            if (obj.getLong("masterid") == 0) {
                obj.set("masterid", obj.getPkValue());
            }
            if (obj.get("useorg") == null) {
                obj.set("useorg", obj.get("createorg"));
            }
        }
    }

    /** A field rule message for the record, or null. */
    protected String checkFieldRule(ExtendedDataEntity dataEntity, DynamicObject obj, DynamicObject objFromDb) {
        return null;
    }
}
