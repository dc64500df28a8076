// Stand-in for the persistence framework's query API: an UPDATE of some columns of the rows matching a criteria.
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery {
    void setCriteria(Criteria criteria);

    void setUpdateColumn(String columnName, Object value);

    String getTableName();

    /** The SQL of this update, its values added to params in order. */
    String toSQL(List<Object> params);
}
