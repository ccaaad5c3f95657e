// Stand-in for the Kingdee Cosmic platform (not the platform's code): runs the one SQL statement form the project issues,
// "UPDATE tk_<entity> SET <col> = <col> WHERE <col> IN (...)", on the in-memory store ("fid" is "id", "fk_<field>" is "<field>").
package kd.bos.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.DataStore;

public final class DB {

    private static final Pattern UPDATE_IN = Pattern.compile(
            "^\\s*UPDATE\\s+(\\w+)\\s+SET\\s+(\\w+)\\s*=\\s*(\\w+)\\s+WHERE\\s+(\\w+)\\s+IN\\s*\\((.*)\\)\\s*;?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final String TABLE_PREFIX = "tk_";

    private DB() {
    }

    /**
     * Runs the statement on the store: every record of the entity whose WHERE column holds one of the listed
     * values gets the SET column's value copied from the source column. Setting the id re-keys the record
     * (removed under its old id, stored under the new one). Returns true when the statement ran.
     */
    public static boolean execute(DBRoute route, SqlBuilder builder) {
        // The route argument is ignored here, while the platform uses it to pick the database.
        // Only the one UPDATE … SET … WHERE … IN (...) form is run, against the in-memory store,
        // and any other statement throws, unlike the platform, which passes the SQL on to the
        // database.
        String sql = builder.getSql();
        Matcher m = UPDATE_IN.matcher(sql);
        if (!m.matches()) {
            throw new KDException("SQL statement not supported by the stand-in: " + sql);
        }
        String table = m.group(1).toLowerCase(Locale.ROOT);
        if (!table.startsWith(TABLE_PREFIX) || table.length() == TABLE_PREFIX.length()) {
            throw new KDException("unknown table " + m.group(1));
        }
        String entity = table.substring(TABLE_PREFIX.length());
        String targetField = fieldOf(m.group(2));
        String sourceField = fieldOf(m.group(3));
        String whereField = fieldOf(m.group(4));
        List<Object> inValues = parseInList(m.group(5), builder.getParams());

        List<DynamicObject> matched = new ArrayList<DynamicObject>();
        for (DynamicObject record : DataStore.all(entity)) {
            Object value = record.get(whereField);
            for (Object candidate : inValues) {
                if (sameValue(value, candidate)) {
                    matched.add(record);
                    break;
                }
            }
        }
        for (DynamicObject record : matched) {
            Object newValue = record.get(sourceField);
            if ("id".equals(targetField)) {
                rekey(entity, record, newValue);
            } else {
                record.set(targetField, newValue);
                DataStore.put(record);
            }
        }
        return true;
    }

    private static void rekey(String entity, DynamicObject record, Object newValue) {
        Long newId = toId(newValue);
        if (newId == null) {
            throw new KDException("cannot set the primary key of " + entity + " " + record.getPkValue() + " to an empty value");
        }
        Object oldId = record.getPkValue();
        if (sameValue(oldId, newId)) {
            return;
        }
        if (DataStore.exists(entity, newId)) {
            throw new KDException("duplicate primary key " + newId + " in " + entity);
        }
        DataStore.remove(entity, oldId);
        record.set("id", newId);
        DataStore.put(record);
    }

    /** "fid" is the record's id, "fk_<field>" its field. */
    private static String fieldOf(String column) {
        String col = column.toLowerCase(Locale.ROOT);
        if ("fid".equals(col)) {
            return "id";
        }
        if (col.startsWith("fk_") && col.length() > 3) {
            return col.substring(3);
        }
        throw new KDException("unknown column " + column);
    }

    /** The IN list: "?" takes the next parameter; quoted strings, numbers and NULL are literals. */
    private static List<Object> parseInList(String list, List<Object> params) {
        List<Object> values = new ArrayList<Object>();
        int paramIndex = 0;
        for (String item : splitItems(list)) {
            String token = item.trim();
            if (token.isEmpty()) {
                continue;
            }
            if ("?".equals(token)) {
                if (paramIndex >= params.size()) {
                    throw new KDException("missing value for parameter " + (paramIndex + 1));
                }
                values.add(params.get(paramIndex++));
            } else if (token.startsWith("'") && token.endsWith("'") && token.length() >= 2) {
                values.add(token.substring(1, token.length() - 1).replace("''", "'"));
            } else if ("null".equalsIgnoreCase(token)) {
                values.add(null);
            } else {
                try {
                    values.add(new BigDecimal(token));
                } catch (NumberFormatException e) {
                    throw new KDException("unsupported value in IN list: " + token);
                }
            }
        }
        if (paramIndex != params.size()) {
            throw new KDException("statement has " + paramIndex + " placeholders but " + params.size() + " parameters");
        }
        return values;
    }

    private static List<String> splitItems(String list) {
        List<String> items = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ',' && !quoted) {
                items.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        items.add(current.toString());
        return items;
    }

    /** SQL equality: empty never matches; numbers compare as numbers, anything else as text; a reference by its id. */
    private static boolean sameValue(Object a, Object b) {
        Object left = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        Object right = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (left == null || right == null) {
            return false;
        }
        String ls = String.valueOf(left).trim();
        String rs = String.valueOf(right).trim();
        if (ls.isEmpty() || rs.isEmpty()) {
            return false;
        }
        BigDecimal ln = toNumber(left);
        BigDecimal rn = toNumber(right);
        if (ln != null && rn != null) {
            return ln.compareTo(rn) == 0;
        }
        return ls.equals(rs);
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Long toId(Object value) {
        Object v = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        BigDecimal number = v == null ? null : toNumber(v);
        if (number == null || number.signum() == 0) {
            return null;
        }
        return number.longValueExact();
    }
}
