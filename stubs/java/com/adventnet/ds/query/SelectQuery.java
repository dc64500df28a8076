// Stand-in for the persistence framework's query API: a select over a table and its joins.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void addSortColumn(SortColumn sortColumn);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    List<Table> getTableList();

    List<Column> getSelectColumns();

    /** The SQL of this query, its values added to params in order. */
    String toSQL(List<Column> selected, List<Object> params);
}
