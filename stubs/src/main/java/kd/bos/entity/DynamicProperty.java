/* Stand-in for the platform's entity property: one field of the metadata with its type and column. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicProperty {
    private final String name;
    private final String type;
    private final String refEntity;
    private final String column;
    private final EntityType entryType;

    public DynamicProperty(String name, String type, String refEntity, String column, EntityType entryType) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.column = column;
        this.entryType = entryType;
    }

    public String getName() {
        return name;
    }

    /** string, long, int, decimal, boolean, date, localestring, ref or entry. */
    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public String getColumn() {
        return column;
    }

    public EntityType getEntryType() {
        return entryType;
    }

    public boolean isRef() {
        return "ref".equals(type);
    }

    public boolean isEntry() {
        return "entry".equals(type);
    }

    public void setValue(DynamicObject obj, Object value) {
        obj.set(name, value);
    }

    public Object getValue(DynamicObject obj) {
        return obj.get(name);
    }
}
