/*
 * Local-currency lookups made from the local-currency configurations are cached here;
 * removeCache drops them when the configurations change.
 */
package kd.fi.bd.business.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalCurrencyQueryService {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static void removeCache() {
        CACHE.clear();
    }
}
