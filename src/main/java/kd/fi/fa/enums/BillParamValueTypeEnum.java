/*
 * Value types of a bill parameter type. A non-text type keeps the entered value in the field named
 * after its type plus "val" (booleanval, dateval, comboxval); the text type keeps it in value.
 */
package kd.fi.fa.enums;

public enum BillParamValueTypeEnum {
    TEXT("text"),
    BOOLEAN("boolean"),
    DATE("date"),
    COMBOX("combox");

    private final String type;

    BillParamValueTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The value type with that code, or null when none has it. */
    public static BillParamValueTypeEnum getEnumByType(String type) {
        for (BillParamValueTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
