// Stand-in for the Kingdee Cosmic platform (not the platform's code): builds an SQL statement text with its "?" parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<Object>();

    /** Appends SQL text as written, with the values of its "?" placeholders. */
    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            Collections.addAll(params, values);
        }
        return this;
    }

    /** Appends " column IN (?, ?, ...)" with one placeholder per value. */
    public SqlBuilder appendIn(String column, Collection<?> values) {
        sql.append(' ').append(column).append(" IN (");
        int i = 0;
        for (Object value : values) {
            if (i++ > 0) {
                sql.append(", ");
            }
            sql.append('?');
            params.add(value);
        }
        sql.append(')');
        return this;
    }

    /** Stand-in only: the statement text. */
    public String getSql() {
        return sql.toString();
    }

    /** Stand-in only: the placeholder values in order. */
    public List<Object> getParams() {
        return Collections.unmodifiableList(params);
    }

    @Override
    public String toString() {
        return sql.toString() + " " + params;
    }
}
