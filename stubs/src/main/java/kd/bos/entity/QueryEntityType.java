/* Stand-in for the platform's query entity type: wraps a main entity type. */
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
}
