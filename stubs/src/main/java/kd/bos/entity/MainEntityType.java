/* Stand-in for the platform's main entity type: an entity's metadata with its operations. */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

public class MainEntityType extends EntityType {
    private final JSONObject definition;

    public MainEntityType(String name, JSONObject definition) {
        super(name, definition.getString("table"), "string".equals(definition.getString("pk")),
                definition.getJSONObject("fields"), false);
        this.definition = definition;
    }

    /** The operation's definition (type, plugins, validators), or null when the metadata has none. */
    public JSONObject getOperation(String operationKey) {
        JSONObject operations = definition.getJSONObject("operations");
        return operations == null ? null : operations.getJSONObject(operationKey);
    }

    /** The import plug-in's class name, or null. */
    public String getImportPlugin() {
        return definition.getString("import");
    }
}
