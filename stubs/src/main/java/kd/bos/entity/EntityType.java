/* Stand-in for the platform's data-entity type: a main entity or an entry, with its table and properties. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

public class EntityType {
    protected final String name;
    private final String table;
    private final boolean stringPk;
    private final Map<String, DynamicProperty> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<DynamicProperty> fields = new ArrayList<>();

    public EntityType(String name, String table, boolean stringPk, JSONObject fieldDefs, boolean isEntry) {
        this.name = name;
        this.table = table;
        this.stringPk = stringPk;
        // Columns are derived from names here: fid or fentryid for the id, fseq, f<name> for a
        // plain field and f<name>id for a ref unless the JSON names one; the platform takes each
        // column from the designed metadata.
        add(new DynamicProperty("id", stringPk ? "string" : "long", null, isEntry ? "fentryid" : "fid", null));
        if (isEntry) {
            add(new DynamicProperty("seq", "int", null, "fseq", null));
        }
        if (fieldDefs == null) {
            return;
        }
        for (Map.Entry<String, Object> def : fieldDefs.entrySet()) {
            String field = def.getKey();
            if (def.getValue() instanceof JSONObject) {
                JSONObject obj = (JSONObject) def.getValue();
                if (obj.containsKey("entry")) {
                    EntityType entry = new EntityType(field, obj.getString("entry"), false, obj.getJSONObject("fields"), true);
                    add(new DynamicProperty(field, "entry", null, null, entry));
                } else {
                    String column = obj.containsKey("column") ? obj.getString("column") : "f" + field + "id";
                    add(new DynamicProperty(field, "ref", obj.getString("ref"), column, null));
                }
            } else {
                String column = "f" + field;
                add(new DynamicProperty(field, def.getValue().toString(), null, column, null));
            }
        }
    }

    private void add(DynamicProperty property) {
        properties.put(property.getName(), property);
        fields.add(property);
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return table;
    }

    public boolean isStringPk() {
        return stringPk;
    }

    /** Properties by name, matched without regard to case. */
    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    /** Properties in the order of the metadata, the id first. */
    public List<DynamicProperty> getFields() {
        return fields;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public DynamicProperty getPrimaryKey() {
        return properties.get("id");
    }
}
