/*
 * Stand-in for the platform's conversion of imported JSON into a record: plain values are set as
 * given, a ref is given as its id or as {"number": ...} / {"id": ...}, an entry as an array of rows.
 * Keys that are not fields of the entity (rowNum, flags) are kept as they are.
 */
package kd.bos.form.plugin.impt;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.DynamicProperty;
import kd.bos.orm.Storage;
import kd.bos.orm.query.QFilter;

public class ImportData {
    public static DynamicObject fill(DynamicObject target, JSONObject data) {
        for (Map.Entry<String, Object> item : data.entrySet()) {
            DynamicProperty property = target.getDataEntityType().getProperty(item.getKey());
            Object value = item.getValue();
            if (property != null && property.isEntry() && value instanceof JSONArray) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(property.getName());
                rows.clear();
                for (Object row : (JSONArray) value) {
                    rows.add(fill(new DynamicObject(property.getEntryType()), (JSONObject) row));
                }
            } else if (property != null && property.isRef() && value instanceof JSONObject) {
                target.set(property.getName(), refId(property.getRefEntity(), (JSONObject) value));
            } else if (property != null && property.getType().equals("localestring") && value instanceof JSONObject) {
                target.set(property.getName(), ((JSONObject) value).toJSONString());
            } else {
                target.set(property == null ? item.getKey() : property.getName(), value);
            }
        }
        return target;
    }

    private static Object refId(String entity, JSONObject ref) {
        if (ref.containsKey("id")) {
            return ref.get("id");
        }
        QFilter[] byNumber = new QFilter("number", "=", ref.getString("number")).toArray();
        return Storage.select(entity, byNumber, null).stream().findFirst().map(DynamicObject::getPkValue).orElse(null);
    }
}
