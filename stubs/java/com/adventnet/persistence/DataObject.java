// Stand-in for the persistence framework: the rows of a read, per table (or alias), and the rows added
// or updated in it that DataAccess.add / DataAccess.update then write.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps rows per upper-cased table name or alias, and a list of pending ADD and UPDATE changes
 * that DataAccess.update writes and then clears. updateRow records a change only for a row already
 * read or written. getRows without criteria copies the list, and asking for an absent table adds
 * an empty entry to the table names.
 */
public class DataObject {
    enum Change { ADD, UPDATE }

    private final Map<String, List<Row>> tables = new LinkedHashMap<>();
    final List<Map.Entry<Change, Row>> changes = new ArrayList<>();

    private List<Row> rows(String tableName) {
        return tables.computeIfAbsent(tableName.toUpperCase(), k -> new ArrayList<>());
    }

    void addStoredRow(String tableAlias, Row row) {
        rows(tableAlias).add(row);
    }

    public Set<String> getTableNames() {
        return tables.keySet();
    }

    public boolean isEmpty() {
        return tables.values().stream().allMatch(List::isEmpty);
    }

    public boolean containsTable(String tableName) {
        return !rows(tableName).isEmpty();
    }

    public int size(String tableName) {
        return rows(tableName).size();
    }

    public Iterator getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    public Iterator getRows(String tableName, Criteria criteria) {
        List<Row> matching = new ArrayList<>();
        for (Row row : rows(tableName)) {
            if (criteria == null || criteria.matches(row)) {
                matching.add(row);
            }
        }
        return matching.iterator();
    }

    public Row getRow(String tableName) {
        return getRow(tableName, null);
    }

    public Row getRow(String tableName, Criteria criteria) {
        Iterator rows = getRows(tableName, criteria);
        return rows.hasNext() ? (Row) rows.next() : null;
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public void addRow(Row row) {
        rows(row.getTableName()).add(row);
        changes.add(Map.entry(Change.ADD, row));
    }

    public void updateRow(Row row) {
        if (row.stored != null) {
            changes.add(Map.entry(Change.UPDATE, row));
        }
    }

    public void sortRows(String tableName, SortColumn... sortColumns) {
        Comparator<Row> order = (a, b) -> 0;
        for (SortColumn sort : sortColumns) {
            Comparator<Row> byColumn = (a, b) -> compare(a.get(sort.getColumn().getColumnName()), b.get(sort.getColumn().getColumnName()));
            order = order.thenComparing(sort.isAscending() ? byColumn : byColumn.reversed());
        }
        rows(tableName).sort(order);
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareToIgnoreCase(b.toString());
    }

    public String toString() {
        return tables.toString();
    }
}
