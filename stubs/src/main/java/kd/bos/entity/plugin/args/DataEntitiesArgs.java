/* Stand-in for the platform's operation event arguments: the data entities of the event. */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class DataEntitiesArgs {
    private final DynamicObject[] dataEntities;

    public DataEntitiesArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
