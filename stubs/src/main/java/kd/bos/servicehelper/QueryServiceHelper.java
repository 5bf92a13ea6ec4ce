/*
 * Stand-in for the platform's query helper: flat rows keyed by the selected names as written. A ref
 * gives its id, a multi-language text its default text; selecting an entry (or its field) gives one
 * row per entry row, and a record with no rows gives one row whose entry values are empty.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.Storage;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> names = new ArrayList<>();
        for (String name : selectFields.split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        DynamicProperty entry = null;
        for (String name : names) {
            DynamicProperty head = type.getProperty(name.split("\\.")[0]);
            if (head != null && head.isEntry()) {
                entry = head;
                break;
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(null);
        // Rows are built from the records Storage.select returns, filtered and ordered there,
        // rather than from SQL run on the database as on the platform.
        for (DynamicObject obj : Storage.select(entity, filters, orderBy)) {
            List<DynamicObject> rows = entry == null ? Collections.singletonList(null) : obj.getDynamicObjectCollection(entry.getName());
            for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
                if (top >= 0 && result.size() >= top) {
                    return result;
                }
                DynamicObject flat = new DynamicObject();
                for (String name : names) {
                    flat.set(name, flatValue(type, entry, obj, row, name));
                }
                result.add(flat);
            }
        }
        return result;
    }

    private static Object flatValue(MainEntityType type, DynamicProperty entry, DynamicObject obj, DynamicObject row, String name) {
        int dot = name.indexOf('.');
        String head = dot < 0 ? name : name.substring(0, dot);
        Object value;
        if (entry != null && entry.getName().equalsIgnoreCase(head)) {
            value = row == null ? (dot < 0 ? 0L : null) : dot < 0 ? row.getPkValue() : QFilter.values(row, name.substring(dot + 1)).get(0);
        } else if (type.getProperty(head) != null || row == null || entry.getEntryType().getProperty(head) == null) {
            value = QFilter.values(obj, name).get(0);
        } else {
            value = QFilter.values(row, name).get(0);
        }
        return value instanceof ILocaleString ? value.toString() : value;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Storage.select(entity, filters, null).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject flat : query(entity, selectFields, filters, orderBy, top)) {
            rows.add(new Row(flat.rawValues()));
        }
        return new DataSet(rows);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject obj : Storage.select(entity, filters, orderBy)) {
            if (top >= 0 && ids.size() >= top) {
                break;
            }
            ids.add(obj.getPkValue());
        }
        return ids;
    }
}
