/*
 * Reads bill parameters (fa_billparam) by their param key: the value of the record whose app is
 * the given one (by id or number), else of one with no app; else the caller's default. Values found
 * are kept in a cache by key until removeKeyFromCache drops the key (the bill parameter save does).
 */
package kd.fi.bd.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class BillParamUtil {
    /** key -> (app -> value). */
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    public static String getStringValue(String app, String key, String defaultValue) {
        Map<String, String> byApp = CACHE.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
        String value = byApp.get(String.valueOf(app));
        if (value == null) {
            value = queryValue(app, key);
            // A parameter not stored is not cached, so one saved later is read.
            if (StringUtils.isEmpty(value)) {
                return defaultValue;
            }
            byApp.put(String.valueOf(app), value);
        }
        return value;
    }

    public static Integer getIntegerValue(String app, String key, int defaultValue) {
        String value = getStringValue(app, key, null);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getBooleanValue(String app, String key, boolean defaultValue) {
        String value = getStringValue(app, key, null);
        return value == null ? defaultValue : "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim());
    }

    public static void removeKeyFromCache(String key) {
        if (key != null) {
            CACHE.remove(key);
        }
    }

    private static String queryValue(String app, String key) {
        String noAppValue = null;
        for (DynamicObject row : QueryServiceHelper.query("fa_billparam", "value,bizapp.id,bizapp.number",
                new QFilter("param", "=", key).toArray(), "id")) {
            String appNumber = row.getString("bizapp.number");
            if (StringUtils.isEmpty(appNumber)) {
                noAppValue = noAppValue == null ? row.getString("value") : noAppValue;
            } else if (appNumber.equals(app) || row.getString("bizapp.id").equals(app)) {
                return row.getString("value");
            }
        }
        return noAppValue;
    }
}
