// Stand-in for the persistence framework's query API: builds one SQL UPDATE with ? parameters.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes UPDATE with one ? per set column, in first-set order, adding those values and then the
 * criteria's to params.
 */
public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    public String getTableName() {
        return tableName;
    }

    public String toSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(tableName).append(" SET ");
        String separator = "";
        for (Map.Entry<String, Object> entry : updateColumns.entrySet()) {
            sql.append(separator).append(entry.getKey()).append(" = ?");
            params.add(entry.getValue());
            separator = ", ";
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        return sql.toString();
    }
}
