/* Stand-in for the platform's horizontal-sharding configuration: every table counts as sharded when the setting xdb.sharding is true (off by default). */
package kd.bos.xdb;

public class XDBConfig {
    public static boolean isShardingTable(String table) {
        return Boolean.getBoolean("xdb.sharding");
    }
}
