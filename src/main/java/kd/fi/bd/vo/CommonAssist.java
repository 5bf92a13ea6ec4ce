/*
 * One common-dimension row of an account table, as the save checks compare them: two rows are equal
 * when all their settings are, so a changed or reordered row counts as a change.
 */
package kd.fi.bd.vo;

import java.util.Objects;

/**
 * Instances are immutable. Equality compares every field, and the hash is taken over the same
 * fields, so equal rows always hash alike in a set or map.
 */
public class CommonAssist {
    private final long comAssistId;
    private final String number;
    private final String name;
    private final String valueSourceType;
    /**
     * This field is compared with Objects.equals, so its runtime type matters: a Long 5 and an
     * Integer 5 are unequal even though they print the same.
     */
    private final Object valueSource;
    private final boolean balance;
    private final boolean require;
    private final boolean acCheck;

    public CommonAssist(long comAssistId, String number, String name, String valueSourceType, Object valueSource,
            boolean balance, boolean require, boolean acCheck) {
        this.comAssistId = comAssistId;
        this.number = number;
        this.name = name;
        this.valueSourceType = valueSourceType;
        this.valueSource = valueSource;
        this.balance = balance;
        this.require = require;
        this.acCheck = acCheck;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** 值来源或辅助值来源 */
    public Object getValueSource() {
        return valueSource;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also returns false for null, so comparing with null never throws.
        if (!(o instanceof CommonAssist)) {
            return false;
        }
        CommonAssist other = (CommonAssist) o;
        // The id and the three flags are compared by value. The strings are compared null-safely,
        // so two null names are equal and a null never equals a non-null one.
        return comAssistId == other.comAssistId && Objects.equals(number, other.number) && Objects.equals(name, other.name)
                && Objects.equals(valueSourceType, other.valueSourceType) && Objects.equals(valueSource, other.valueSource)
                && balance == other.balance && require == other.require && acCheck == other.acCheck;
    }

    @Override
    public int hashCode() {
        // The hash uses the same eight fields that equals compares, so two equal rows always get
        // the same hash. Null fields are allowed.
        return Objects.hash(comAssistId, number, name, valueSourceType, valueSource, balance, require, acCheck);
    }
}
