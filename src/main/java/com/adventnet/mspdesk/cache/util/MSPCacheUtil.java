package com.adventnet.mspdesk.cache.util;

import com.adventnet.persistence.DataAccess;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Values cached under a key, each with the tables it was read from; a write to one of them drops it. */
public class MSPCacheUtil
{
    private static Logger logger = Logger.getLogger(MSPCacheUtil.class.getName());

    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<String, Object[]>();

    static {
        DataAccess.addWriteListener(MSPCacheUtil::tableWritten);
    }

    private static void tableWritten(String tableName)
    {
        CACHE.values().removeIf(entry -> {
            for (Object table : (List) entry[1]) {
                if (tableName.equalsIgnoreCase(table.toString())) {
                    logger.log(Level.FINE, "{0} written: cache entry dropped", tableName);
                    return true;
                }
            }
            return false;
        });
    }

    /** The value cached under key for these tables, or null (none, or dropped by a write). */
    public static Object getFromCache(String key, List tables, boolean checkTables)
    {
        Object[] entry = CACHE.get(key);
        if (entry == null || (checkTables && !entry[1].equals(tables))) {
            return null;
        }
        return entry[0];
    }

    public static void addToCache(String key, Object value, List tables)
    {
        CACHE.put(key, new Object[]{value, tables});
    }
}
