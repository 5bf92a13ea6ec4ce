/*
 * Local-currency configurations (bd_localcurrencyconfig): read by the entity they configure and
 * kept in a cache until removeMulCurConfigCache drops it; initSpecificLocalCur marks one
 * initialised and enabled.
 */
package kd.fi.bd.business.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

public class LocalCurrencyConfigService {
    private static final String CONFIG_ENTITY = "bd_localcurrencyconfig";
    /** entity -> its configurations. */
    private static final Map<String, List<LocalCurrencyConfigVO>> CACHE = new ConcurrentHashMap<>();

    /**
     * Each entity's configurations are queried once, sorted by number, and then served from CACHE
     * until removeMulCurConfigCache; an entity with no configurations caches an empty list, so the
     * query is not repeated for it either.
     */
    public static List<LocalCurrencyConfigVO> getCurrencyConfigByEntityId(String entity) {
        List<LocalCurrencyConfigVO> configs = CACHE.computeIfAbsent(entity, key -> {
            List<LocalCurrencyConfigVO> list = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query(CONFIG_ENTITY, "number,currencyfield,enable",
                    new QFilter("entity", "=", key).toArray(), "number")) {
                list.add(new LocalCurrencyConfigVO(row.getString("number"), row.getString("currencyfield"), row.getBoolean("enable")));
            }
            return list;
        });
        // Callers get a new list each time, so adding or removing items never changes the cached
        // one (the VO objects themselves are shared, but they are immutable).
        return new ArrayList<>(configs);
    }

    /**
     * Every configuration with this number is set to initialised and enabled and saved in one
     * call; when none match, an empty array is saved.
     */
    public static void initSpecificLocalCur(String number) {
        DynamicObject[] configs = BusinessDataServiceHelper.load(CONFIG_ENTITY, "isinit,enable",
                new QFilter("number", "=", number).toArray());
        for (DynamicObject config : configs) {
            config.set("isinit", Boolean.TRUE);
            config.set("enable", Boolean.TRUE);
        }
        // CACHE is not touched here, so getCurrencyConfigByEntityId keeps returning the old
        // enabled flag until removeMulCurConfigCache runs.
        SaveServiceHelper.save(configs);
    }

    public static void removeMulCurConfigCache() {
        // Drops the configurations of all entities at once, so the next read of each entity
        // queries again.
        CACHE.clear();
    }
}
