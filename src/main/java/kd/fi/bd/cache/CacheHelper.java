/*
 * Gives the application's distributed cache of a module (a cache region named after the module).
 */
package kd.fi.bd.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class CacheHelper {
    public static DistributeSessionlessCache getDistributeCache(CacheModule module) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fi-bd-" + module.name());
    }
}
