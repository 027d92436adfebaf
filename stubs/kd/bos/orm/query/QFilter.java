// Stand-in for the host platform's query filter: "=", "in" and "not in" on an entity's properties
// (a value, a collection or an array), turned into a parameterised WHERE on columns "f" + property.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** " where " and the filters joined by "and", their values added to params in order. */
    public static String where(QFilter[] filters, List<Object> params) {
        List<String> conditions = new ArrayList<>();
        for (QFilter filter : filters) {
            conditions.add(filter.toSql(params));
        }
        return conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
    }

    private String toSql(List<Object> params) {
        StringBuilder sql = new StringBuilder("(f").append(property);
        if ("=".equals(cp)) {
            sql.append(" = ?");
            params.add(value);
        } else if ("in".equals(cp) || "not in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            if (values.isEmpty()) {
                sql = new StringBuilder("in".equals(cp) ? "(1 = 0" : "(1 = 1");
            } else {
                sql.append(' ').append(cp).append(" (").append(String.join(",", Collections.nCopies(values.size(), "?"))).append(')');
                params.addAll(values);
            }
        } else {
            throw new IllegalArgumentException("Unsupported compare type: " + cp);
        }
        for (QFilter and : ands) {
            sql.append(" and ").append(and.toSql(params));
        }
        return sql.append(')').toString();
    }
}
