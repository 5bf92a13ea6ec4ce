/* Stand-in for the platform's query entity type: wraps a main entity type and adds fields of its own. */
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    private final MainEntityType mainEntityType;

    public QueryEntityType(MainEntityType mainEntityType, com.alibaba.fastjson.JSONObject definition) {
        super(mainEntityType.getName(), definition);
        this.mainEntityType = mainEntityType;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    /** The main entity type's property of that name, else the query type's own. */
    @Override
    public DynamicProperty getProperty(String name) {
        DynamicProperty property = mainEntityType.getProperty(name);
        return property != null ? property : super.getProperty(name);
    }
}
