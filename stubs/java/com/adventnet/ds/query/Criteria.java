// Stand-in for the persistence framework's query API: a condition on columns, rendered as SQL with ?
// parameters, or checked in memory against a Row. Comparators: 0 equal (null = IS NULL), 1 not equal,
// 2 like (* is the wildcard), 3 not like, 4 >=, 5 >, 6 <=, 7 <, 8 in, 9 not in.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class Criteria {
    private static final String[] OPERATORS = {" = ", " <> ", " LIKE ", " NOT LIKE ", " >= ", " > ", " <= ", " < "};

    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final Criteria left;
    private final Criteria right;
    private final boolean isAnd;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, false);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this(column, value, comparator, caseSensitive, null, null, false);
    }

    private Criteria(Column column, Object value, int comparator, boolean caseSensitive, Criteria left, Criteria right, boolean isAnd) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.left = left;
        this.right = right;
        this.isAnd = isAnd;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(null, null, 0, false, this, other, true);
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(null, null, 0, false, this, other, false);
    }

    /** The first column this criteria names (its table tells the table a delete works on). */
    public Column getColumn() {
        return left != null ? left.getColumn() : column;
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private boolean folds(Object v) {
        return !caseSensitive && v instanceof String;
    }

    public String toSQL(List<Object> params) {
        if (left != null) {
            return "(" + left.toSQL(params) + (isAnd ? " AND " : " OR ") + right.toSQL(params) + ")";
        }
        String col = column.toSQL();
        boolean many = value instanceof Collection || (value != null && value.getClass().isArray());
        if (comparator == 8 || comparator == 9 || (many && comparator <= 1)) {
            List<Object> list = values(value);
            boolean in = comparator == 8 || comparator == 0;
            if (list.isEmpty()) {
                return in ? "1 = 0" : "1 = 1";
            }
            boolean fold = list.stream().allMatch(this::folds);
            StringBuilder marks = new StringBuilder();
            for (Object item : list) {
                marks.append(marks.length() > 0 ? ", " : "").append(fold ? "UPPER(?)" : "?");
                params.add(item);
            }
            String sql = (fold ? "UPPER(" + col + ")" : col) + (in ? " IN (" : " NOT IN (") + marks + ")";
            return in ? sql : "(" + sql + " OR " + col + " IS NULL)";
        }
        if (value == null) {
            return col + (comparator == 1 ? " IS NOT NULL" : " IS NULL");
        }
        if (value instanceof Column) {
            return col + OPERATORS[comparator] + ((Column) value).toSQL();
        }
        Object param = value;
        if (comparator == 2 || comparator == 3) {
            param = value.toString().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%');
        }
        params.add(param);
        String sql = folds(param) ? "UPPER(" + col + ")" + OPERATORS[comparator] + "UPPER(?)" : col + OPERATORS[comparator] + "?";
        return comparator == 1 ? "(" + sql + " OR " + col + " IS NULL)" : sql;
    }

    /** Checks this criteria against one row (columns of other tables are read from the same row). */
    public boolean matches(Row row) {
        if (left != null) {
            return isAnd ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        Object actual = row.get(column.getColumnName());
        Object expected = value instanceof Column ? row.get(((Column) value).getColumnName()) : value;
        switch (comparator) {
            case 0: case 8:
                return values(expected).stream().anyMatch(v -> compare(actual, v) == 0);
            case 1: case 9:
                return values(expected).stream().noneMatch(v -> compare(actual, v) == 0);
            case 2: case 3:
                String regex = "\\Q" + String.valueOf(expected).replace("*", "\\E.*\\Q") + "\\E";
                boolean like = actual != null && Pattern.compile(regex, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                        .matcher(actual.toString()).matches();
                return comparator == 2 ? like : !like;
            default:
                if (actual == null || expected == null) {
                    return false;
                }
                int c = compare(actual, expected);
                return comparator == 4 ? c >= 0 : comparator == 5 ? c > 0 : comparator == 6 ? c <= 0 : c < 0;
        }
    }

    private int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        String x = a.toString();
        String y = b.toString();
        return caseSensitive ? x.compareTo(y) : x.compareToIgnoreCase(y);
    }

    public String toString() {
        List<Object> params = new ArrayList<>();
        return toSQL(params) + " " + params;
    }
}
