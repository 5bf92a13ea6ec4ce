/*
 * Tells whether a table is split across databases (horizontal sharding), from the platform's
 * sharding configuration.
 */
package kd.fi.bd.util.xdb;

import kd.bos.xdb.XDBConfig;

public class FIXDBShardingHelper {
    /**
     * 表是否已启用水平分库
     */
    public static boolean isDatabaseSharded(String table) {
        return XDBConfig.isShardingTable(table);
    }
}
