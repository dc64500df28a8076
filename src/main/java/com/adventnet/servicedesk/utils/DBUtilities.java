package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import java.util.Vector;

// Single values and value lists of one column of a table.
public class DBUtilities {

    private static DBUtilities instance;

    public static synchronized DBUtilities getInstance() {
        if (instance == null) {
            instance = new DBUtilities();
        }
        return instance;
    }

    /** The column's value in the first row matching the criteria, null when none. */
    public Object getResultObject(String tableName, Criteria criteria, String columnName) throws DataAccessException {
        return DataAccess.get(tableName, criteria).getFirstValue(tableName, columnName);
    }

    /** The column's values in every row matching the criteria. */
    public Vector getResultVector(String tableName, Criteria criteria, String columnName) throws DataAccessException {
        Vector values = new Vector();
        Iterator it = DataAccess.get(tableName, criteria).getRows(tableName);
        while (it.hasNext()) {
            values.add(((Row) it.next()).get(columnName));
        }
        return values;
    }

    /** resultColumn of the first row whose column equals value, as a String; null when none. */
    public String getSingleValueForField(String tableName, String columnName, String value, String resultColumn) throws DataAccessException {
        Object result = getResultObject(tableName, new Criteria(Column.getColumn(tableName, columnName), value, 0), resultColumn);
        return result == null ? null : result.toString();
    }
}
