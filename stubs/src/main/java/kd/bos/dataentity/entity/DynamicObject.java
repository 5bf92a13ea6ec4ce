/*
 * Stand-in for the platform's record. Values are kept by property name (matched without regard to
 * case). A ref holds a record or its id; an id is loaded into a record when the ref is read.
 * Paths: "x.y" reads y of the referenced record, "x_id" the ref's id.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {
    private final EntityType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(EntityType type) {
        this.type = type;
    }

    /** A free row, as the query helpers return: its keys are the selected names. */
    public DynamicObject() {
        this(null);
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        DynamicProperty property = type == null ? null : type.getProperty(name);
        if (property != null) {
            return read(property);
        }
        if (values.containsKey(name) || type == null) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicProperty head = type.getProperty(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head != null && head.isRef() && "id".equalsIgnoreCase(rest)) {
                return refId(head);
            }
            Object value = get(name.substring(0, dot));
            return value instanceof DynamicObject ? ((DynamicObject) value).get(rest) : null;
        }
        if (name.toLowerCase().endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null && ref.isRef()) {
                return refId(ref);
            }
        }
        // A name that is no property, dotted path or ref id gives null here, whereas the
        // platform's record throws for a name its type does not define.
        return null;
    }

    private Object refId(DynamicProperty ref) {
        Object value = values.get(ref.getName());
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return EntityMetadataCache.getDataEntityType(ref.getRefEntity()).isStringPk() ? null : (Object) 0L;
        }
        return value;
    }

    private Object read(DynamicProperty property) {
        String name = property.getName();
        Object value = values.get(name);
        switch (property.getType()) {
            case "ref":
                if (value != null && !(value instanceof DynamicObject)) {
                    boolean empty = value instanceof Number ? ((Number) value).longValue() == 0 : value.toString().isEmpty();
                    value = empty ? null : BusinessDataServiceHelper.loadSingle(value, property.getRefEntity());
                    values.put(name, value);
                }
                return value;
            case "entry":
                if (value == null) {
                    value = new DynamicObjectCollection(property.getEntryType());
                    values.put(name, value);
                }
                return value;
            case "localestring":
                if (value == null) {
                    value = new LocaleString();
                    values.put(name, value);
                }
                return value;
            default:
                return value != null ? value : defaultValue(property.getType());
        }
    }

    private static Object defaultValue(String type) {
        switch (type) {
            case "string":
                return "";
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    public void set(String name, Object value) {
        DynamicProperty property = type == null ? null : type.getProperty(name);
        if (property == null && type != null && name.toLowerCase().endsWith("_id")) {
            DynamicProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref != null && ref.isRef()) {
                values.put(ref.getName(), value);
                return;
            }
        }
        // A name that is no property is stored as given here rather than rejected as on the
        // platform, and it can then be read back only under that same name.
        if (property == null) {
            values.put(name, value);
            return;
        }
        values.put(property.getName(), convert(property.getType(), value));
    }

    private static Object convert(String type, Object value) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case "string":
                return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
            case "long":
                return value instanceof Number ? (Object) ((Number) value).longValue() : (Object) Long.parseLong(value.toString().trim());
            case "int":
                return value instanceof Number ? (Object) ((Number) value).intValue() : (Object) Integer.parseInt(value.toString().trim());
            case "decimal":
                return new BigDecimal(value.toString());
            case "boolean":
                return toBoolean(value);
            case "date":
                return toDate(value);
            case "localestring":
                return value instanceof ILocaleString ? value : LocaleString.fromJson(value.toString());
            case "ref":
                return value instanceof Number ? (Object) ((Number) value).longValue() : value;
            default:
                return value;
        }
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && toBoolean(value);
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? null : toDate(value);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value.toString());
    }

    /** The raw values: a ref's id is not loaded. */
    public Map<String, Object> rawValues() {
        return values;
    }

    /** The values as plain maps and lists, a ref as its id. */
    public Map<String, Object> toMap() {
        Map<String, Object> shown = new java.util.LinkedHashMap<>();
        values.forEach((k, v) -> {
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof DynamicObjectCollection) {
                v = ((DynamicObjectCollection) v).stream().map(DynamicObject::toMap).collect(java.util.stream.Collectors.toList());
            }
            shown.put(k, v);
        });
        return shown;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + JSON.toJSONString(toMap());
    }
}
