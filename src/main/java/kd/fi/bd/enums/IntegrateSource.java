/*
 * Where an integration's data comes from.
 */
package kd.fi.bd.enums;

public enum IntegrateSource {
    /**
     * 中间表迁移
     */
    MIDDLE_TABLE_MIGRATE
}
