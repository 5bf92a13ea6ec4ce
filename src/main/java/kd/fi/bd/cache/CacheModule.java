/*
 * The cache regions of the application.
 */
package kd.fi.bd.cache;

public enum CacheModule {
    report
}
