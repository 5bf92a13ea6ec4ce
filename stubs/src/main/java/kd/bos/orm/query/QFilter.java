/*
 * Stand-in for the platform's query filter, tested on whole records in Java. A path may name a
 * value, a ref (its id), "x.id" / "x_id", a field of the referenced record, or an entry's field
 * (true when some row matches). Operators: = != <> > >= < <= in, not in, like; joined by and / or.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.DynamicProperty;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the record passes every filter given (null filters are left out). */
    public static boolean matchAll(DynamicObject obj, QFilter[] filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null && !filter.test(obj)) {
                return false;
            }
        }
        return true;
    }

    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(obj);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(DynamicObject obj) {
        List<Object> found = values(obj, property);
        if (found.isEmpty()) {
            found = Collections.singletonList(null);
        }
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp);
        for (Object actual : found) {
            if (compare(actual)) {
                return !negative;
            }
        }
        return negative;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return same(actual, value);
            case "in":
            case "not in":
                for (Object candidate : candidates(value)) {
                    if (same(actual, candidate)) {
                        return true;
                    }
                }
                return false;
            case "like":
                return actual != null && like(actual.toString(), value.toString());
            // Any other operator, "is null" among them (which the platform's filter supports), is
            // handled as <= here; with "is null" the value is null, so the test is false for every
            // record, including one whose field is empty.
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int c = order(actual, value);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private static Collection<?> candidates(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        }
        return Collections.singletonList(value);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return (a == null || "".equals(a)) && (b == null || "".equals(b));
        }
        return order(a, b) == 0;
    }

    /** Orders two values as the database would: numbers, dates, booleans, then text. */
    public static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return value.toString();
        }
        return value;
    }

    private static boolean bool(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
    }

    private static BigDecimal number(Object value) {
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length()) {
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** The values a path reaches in a record: a ref gives its id, an entry gives one value per row. */
    public static List<Object> values(DynamicObject obj, String path) {
        List<Object> result = new ArrayList<>();
        collect(obj, path, result);
        return result;
    }

    private static void collect(DynamicObject obj, String path, List<Object> result) {
        if (obj == null) {
            result.add(null);
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        DynamicProperty property = obj.getDataEntityType() == null ? null : obj.getDataEntityType().getProperty(head);
        if (property == null) {
            result.add(obj.get(path));
        } else if (property.isEntry()) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(head);
            for (DynamicObject row : rows) {
                if (rest == null) {
                    result.add(row.getPkValue());
                } else {
                    collect(row, rest, result);
                }
            }
        } else if (property.isRef() && (rest == null || "id".equalsIgnoreCase(rest))) {
            result.add(obj.get(head + "_id"));
        } else if (property.isRef()) {
            collect(obj.getDynamicObject(head), rest, result);
        } else {
            result.add(obj.get(head));
        }
    }
}
