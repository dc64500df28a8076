/*
 * Reads a comma-separated list of table names from GlobalConfig and swaps it in whole for the list
 * it held.
 */
package com.manageengine.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The tables whose writes need a CSRF token (GlobalConfig CSRF / TABLES, comma-separated). */
public class CSRFDetectionUtil
{
    private static Logger logger = Logger.getLogger(CSRFDetectionUtil.class.getName());
    private static volatile List<String> tables = new ArrayList<String>();

    public static void loadTables() throws Exception
    {
        String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("TABLES", "CSRF");
        List<String> loaded = new ArrayList<String>();
        // A missing value counts as empty; blank pieces are dropped and the rest are trimmed, so "
        // A, ,B" gives [A, B].
        for (String table : (value == null ? "" : value).split(",")) {
            if (!table.trim().isEmpty()) {
                loaded.add(table.trim());
            }
        }
        // The finished list goes into the volatile field in one write, so other threads see either
        // the old list or the whole new one, never a half-filled list; if reading the config
        // throws, the old list stays.
        tables = loaded;
        logger.log(Level.INFO, "CSRF tables reloaded: {0}", loaded);
    }
}
