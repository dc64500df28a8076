// Stand-in for the persistence framework's query API: an inner (2) or left outer (1) join of a
// referenced table to a base table on pairs of columns, each table with an optional alias.
package com.adventnet.ds.query;

public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    final String baseAlias;
    final String referencedTable;
    final String referencedAlias;
    final String[] baseColumns;
    final String[] referencedColumns;
    final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable, referencedTable, baseColumns, referencedColumns, baseTable, referencedTable, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns,
                String baseAlias, String referencedAlias, int joinType) {
        this.baseAlias = baseAlias;
        this.referencedTable = referencedTable;
        this.referencedAlias = referencedAlias;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    String toSQL() {
        StringBuilder sql = new StringBuilder(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
        sql.append(referencedTable).append(' ').append(referencedAlias).append(" ON ");
        for (int i = 0; i < baseColumns.length; i++) {
            sql.append(i > 0 ? " AND " : "").append(baseAlias).append('.').append(baseColumns[i])
               .append(" = ").append(referencedAlias).append('.').append(referencedColumns[i]);
        }
        return sql.toString();
    }
}
