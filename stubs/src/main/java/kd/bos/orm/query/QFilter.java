// Stand-in for the Kingdee Cosmic platform (not the platform's code): a filter on a field path, and-ed with others.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private static final Pattern TERM = Pattern.compile("\\s*([\\w.]+)\\s*(!=|<>|>=|<=|=|>|<|\\s+like\\s+|\\s+in\\s+)\\s*(.+?)\\s*",
            Pattern.CASE_INSENSITIVE);

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter of(String expression, Object... params) {
        QFilter first = null;
        int param = 0;
        for (String part : expression.split("(?i)\\s+and\\s+")) {
            Matcher m = TERM.matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("unsupported filter: " + part);
            }
            String text = m.group(3);
            Object value;
            if ("?".equals(text)) {
                value = params[param++];
            } else if (text.startsWith("'") && text.endsWith("'")) {
                value = text.substring(1, text.length() - 1);
            } else {
                value = new BigDecimal(text);
            }
            QFilter filter = new QFilter(m.group(1), m.group(2), value);
            if (first == null) {
                first = filter;
            } else {
                first.and(filter);
            }
        }
        return first;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Stand-in only: every filter (null entries and a null array pass) matches the record. */
    public static boolean testAll(QFilter[] filters, DynamicObject record) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Stand-in only: this filter and the ones and-ed to it match the record. */
    public boolean test(DynamicObject record) {
        boolean hit = false;
        for (Object candidate : values(record, property)) {
            if (compare(candidate)) {
                hit = true;
                break;
            }
        }
        if (!hit) {
            return false;
        }
        for (QFilter f : ands) {
            if (!f.test(record)) {
                return false;
            }
        }
        return true;
    }

    /** The values a path reaches; through a collection every row's. */
    private static List<Object> values(Object node, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object v;
        if (node instanceof DynamicObject) {
            v = ((DynamicObject) node).getValues().get(head);
        } else if (node instanceof Number && "id".equals(head)) {
            v = node;
        } else {
            return Collections.emptyList();
        }
        if (dot < 0) {
            if (v instanceof DynamicObjectCollection) {
                return new ArrayList<>((DynamicObjectCollection) v);
            }
            return Collections.singletonList(v);
        }
        String rest = path.substring(dot + 1);
        if (v instanceof DynamicObjectCollection) {
            List<Object> all = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                all.addAll(values(row, rest));
            }
            return all;
        }
        return values(v, rest);
    }

    /**
     * Filters are matched in memory here, with these loose type rules; the platform turns them
     * into SQL conditions that the database evaluates.
     */
    private boolean compare(Object candidate) {
        switch (cp) {
            case "=":
                // a null value is SQL's "= null": it matches no record
                return value != null && same(candidate, value);
            case "!=":
            case "<>":
                return !same(candidate, value);
            case "in":
                for (Object v : asCollection(value)) {
                    if (same(candidate, v)) {
                        return true;
                    }
                }
                return false;
            case "like":
                // Only % is a wildcard here; in SQL LIKE, which the platform runs, _ also matches
                // any single character.
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q");
                return candidate != null && plain(candidate).toString().matches("(?s)" + regex);
            default:
                Integer order = order(candidate, value);
                if (order == null) {
                    return false;
                }
                switch (cp) {
                    case ">=":
                        return order >= 0;
                    case ">":
                        return order > 0;
                    case "<=":
                        return order <= 0;
                    default:
                        return order < 0;
                }
        }
    }

    private static Collection<?> asCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    /** A reference compared with a non-reference is compared by its id. */
    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
            b = ((DynamicObject) b).getPkValue();
        }
        a = plain(a);
        b = plain(b);
        boolean aEmpty = a == null || "".equals(a);
        boolean bEmpty = b == null || "".equals(b);
        if (aEmpty || bEmpty) {
            return aEmpty && bEmpty;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        Integer order = order(a, b);
        return order != null ? order == 0 : a.toString().equals(b.toString());
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    /** Numbers as numbers, dates as instants; null when the two cannot be ordered that way. */
    private static Integer order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null || "".equals(a) || "".equals(b)) {
            return null;
        }
        try {
            if (a instanceof Date || b instanceof Date) {
                return Long.compare(instant(a), instant(b));
            }
            if (a instanceof Number || b instanceof Number) {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return null;
    }

    private static long instant(Object v) {
        return v instanceof Date ? ((Date) v).getTime() : DynamicObject.parseDate(v.toString()).getTime();
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}
