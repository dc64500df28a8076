// Stand-in for the persistence framework's query API: builds one SQL SELECT with ? parameters.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects select columns, joins, criteria and sort order, and toSQL writes them as SELECT, FROM,
 * joins, WHERE and ORDER BY, selecting only the columns passed to it and letting the criteria add
 * its values to params.
 */
public class SelectQueryImpl implements SelectQuery {
    private final Table table;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(table);
        for (Join join : joins) {
            tables.add(new Table(join.referencedTable, join.referencedAlias));
        }
        return tables;
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    public String toSQL(List<Column> selected, List<Object> params) {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < selected.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(selected.get(i).toSQL());
        }
        sql.append(" FROM ").append(table.getTableName()).append(' ').append(table.getTableAlias());
        for (Join join : joins) {
            sql.append(join.toSQL());
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        for (int i = 0; i < sortColumns.size(); i++) {
            SortColumn sort = sortColumns.get(i);
            sql.append(i > 0 ? ", " : " ORDER BY ").append(sort.getColumn().toSQL()).append(sort.isAscending() ? " ASC" : " DESC");
        }
        return sql.toString();
    }
}
