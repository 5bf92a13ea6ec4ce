/* Stand-in for the platform's BeforeSaveAuditLogArg: the data entities of the event. */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeSaveAuditLogArg extends DataEntitiesArgs {
    public BeforeSaveAuditLogArg(DynamicObject[] dataEntities) {
        super(dataEntities);
    }
}
