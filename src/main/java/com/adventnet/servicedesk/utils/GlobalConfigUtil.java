/*
 * Looks up one GlobalConfig setting by category and parameter through DBUtilities, so the setting
 * is read from the database on every call, with nothing cached between calls.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;

// Settings kept in GlobalConfig (CATEGORY, PARAMETER -> PARAMVALUE).
public class GlobalConfigUtil {

    private static GlobalConfigUtil instance;

    public static synchronized GlobalConfigUtil getInstance() {
        if (instance == null) {
            instance = new GlobalConfigUtil();
        }
        return instance;
    }

    /** The setting's value, null when it is absent. */
    public String getGlobalConfigValue(String parameter, String category) throws DataAccessException {
        // Both CATEGORY and PARAMETER must match. Note the argument order, parameter before
        // category. When several rows match, PARAMVALUE of the first is returned, and the cast
        // fails if that value is not a String.
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 0));
        return (String) DBUtilities.getInstance().getResultObject("GlobalConfig", criteria, "PARAMVALUE");
    }
}
