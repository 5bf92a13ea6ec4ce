/*
 * Stand-in for the platform's ORM storage: one H2 database in memory (MSSQLServer mode) whose tables
 * are made from the entity metadata. Records are written whole (the row and its entry rows) and read
 * back whole; a ref is read as its id.
 */
package kd.bos.orm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class Storage {
    private static final AtomicLong IDS = new AtomicLong(1000000L);
    private static Connection conn;

    public static synchronized Connection connection() {
        if (conn == null) {
            try {
                conn = DriverManager.getConnection("jdbc:h2:mem:fi;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
                createTables();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return conn;
    }

    /** Drops every table and makes them anew from the metadata: an empty database. */
    public static synchronized void reset() {
        try (Statement st = connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
            createTables();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new id, for a record or an entry row. */
    public static long newId() {
        // Ids come from a counter in this process that starts again at 1000001 in each new JVM,
        // unlike the platform's id generator, whose ids stay unique across restarts.
        return IDS.incrementAndGet();
    }

    private static void createTables() throws SQLException {
        for (MainEntityType type : EntityMetadataCache.allTypes()) {
            createTable(type, false);
        }
    }

    private static void createTable(EntityType type, boolean entry) throws SQLException {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (");
        if (entry) {
            sql.append("fid BIGINT, ");
        }
        List<String> columns = new ArrayList<>();
        for (DynamicProperty field : type.getFields()) {
            if (field.isEntry()) {
                createTable(field.getEntryType(), true);
            } else {
                columns.add(field.getColumn() + " " + sqlType(field));
            }
        }
        sql.append(String.join(", ", columns)).append(")");
        try (Statement st = conn.createStatement()) {
            st.execute(sql.toString());
        }
    }

    private static String sqlType(DynamicProperty field) {
        switch (field.getType()) {
            case "long":
                return "BIGINT";
            case "int":
                return "INT";
            case "decimal":
                return "DECIMAL(23,10)";
            case "boolean":
                return "BOOLEAN";
            case "date":
                return "TIMESTAMP";
            case "ref":
                return EntityMetadataCache.getDataEntityType(field.getRefEntity()).isStringPk() ? "VARCHAR" : "BIGINT";
            default:
                return "VARCHAR";
        }
    }

    /** Every stored record of the entity, in id order. */
    public static List<DynamicObject> loadAll(MainEntityType type) {
        return load(type, "SELECT * FROM " + type.getAlias() + " ORDER BY fid", new Object[0]);
    }

    /** The stored records that pass the filters, sorted by "field [desc], ..." when given. */
    public static List<DynamicObject> select(String entity, QFilter[] filters, String orderBy) {
        // Every record of the entity is loaded, and the filters and the ordering are applied in
        // Java, whereas the platform's ORM turns QFilter conditions into a SQL WHERE clause run by
        // the database.
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject obj : loadAll(EntityMetadataCache.getDataEntityType(entity))) {
            if (QFilter.matchAll(obj, filters)) {
                result.add(obj);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> one = (a, b) -> {
                    Object x = QFilter.values(a, words[0]).get(0);
                    Object y = QFilter.values(b, words[0]).get(0);
                    return x == null || y == null ? (x == null ? (y == null ? 0 : -1) : 1) : QFilter.order(x, y);
                };
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    one = one.reversed();
                }
                order = order == null ? one : order.thenComparing(one);
            }
            result.sort(order);
        }
        return result;
    }

    public static DynamicObject loadById(MainEntityType type, Object id) {
        List<DynamicObject> found = load(type, "SELECT * FROM " + type.getAlias() + " WHERE fid = ?", new Object[]{id});
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<DynamicObject> load(EntityType type, String sql, Object[] params) {
        List<DynamicObject> result = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject obj = new DynamicObject(type);
                    for (DynamicProperty field : type.getFields()) {
                        if (!field.isEntry()) {
                            obj.rawValues().put(field.getName(), fromColumn(field, rs.getObject(field.getColumn())));
                        }
                    }
                    obj.getDataEntityState().setFromDatabase(true);
                    result.add(obj);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        for (DynamicObject obj : result) {
            for (DynamicProperty field : type.getFields()) {
                if (field.isEntry()) {
                    EntityType rowType = field.getEntryType();
                    DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
                    rows.addAll(load(rowType, "SELECT * FROM " + rowType.getAlias() + " WHERE fid = ? ORDER BY fseq",
                            new Object[]{obj.getPkValue()}));
                    obj.rawValues().put(field.getName(), rows);
                }
            }
        }
        return result;
    }

    private static Object fromColumn(DynamicProperty field, Object value) {
        if (value == null) {
            return null;
        }
        switch (field.getType()) {
            case "localestring":
                return LocaleString.fromJson(value.toString());
            case "date":
                return new Date(((Timestamp) value).getTime());
            case "int":
                return ((Number) value).intValue();
            default:
                return value;
        }
    }

    private static Object toColumn(DynamicProperty field, DynamicObject obj) {
        Object value = obj.rawValues().get(field.getName());
        if (value == null && !field.isRef()) {
            value = obj.get(field.getName());
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).toJson();
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return field.isRef() && value instanceof Number && ((Number) value).longValue() == 0 ? null : value;
    }

    /** Writes the record whole: a new one gets its id; its old row and entry rows are replaced. */
    public static void save(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDataEntityType();
        if (!type.isStringPk() && obj.getLong("id") == 0) {
            obj.set("id", newId());
        }
        delete(type, obj.getPkValue());
        insert(type, obj, null);
        obj.getDataEntityState().setFromDatabase(true);
    }

    private static void insert(EntityType type, DynamicObject obj, Object ownerId) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (ownerId != null) {
            columns.add("fid");
            values.add(ownerId);
        }
        for (DynamicProperty field : type.getFields()) {
            if (!field.isEntry()) {
                columns.add(field.getColumn());
                values.add(toColumn(field, obj));
            }
        }
        String marks = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
        try (PreparedStatement ps = connection().prepareStatement(
                "INSERT INTO " + type.getAlias() + " (" + String.join(",", columns) + ") VALUES (" + marks + ")")) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        for (DynamicProperty field : type.getFields()) {
            if (field.isEntry()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(field.getName());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (row.getLong("id") == 0) {
                        row.set("id", newId());
                    }
                    row.set("seq", i + 1);
                    insert(field.getEntryType(), row, obj.getPkValue());
                }
            }
        }
    }

    /** Removes the record and its entry rows. */
    public static void delete(EntityType type, Object id) {
        for (DynamicProperty field : type.getFields()) {
            if (field.isEntry()) {
                EntityType rowType = field.getEntryType();
                List<Object> rowIds = new ArrayList<>();
                for (DynamicObject row : load(rowType, "SELECT * FROM " + rowType.getAlias() + " WHERE fid = ?", new Object[]{id})) {
                    rowIds.add(row.getPkValue());
                }
                for (Object rowId : rowIds) {
                    delete(rowType, rowId);
                }
            }
        }
        String idColumn = type.getPrimaryKey().getColumn();
        try (PreparedStatement ps = connection().prepareStatement("DELETE FROM " + type.getAlias() + " WHERE " + idColumn + " = ?")) {
            ps.setObject(1, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
