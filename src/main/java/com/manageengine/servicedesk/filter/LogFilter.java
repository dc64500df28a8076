package com.manageengine.servicedesk.filter;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Log level per signed-in user: once set on the root handlers, a record is written when its level reaches
 * the level of the user whose request logs it, or the global level for everyone else.
 */
public class LogFilter implements Filter
{
    private static final Map<Long, Level> USER_LEVELS = new ConcurrentHashMap<Long, Level>();
    private static volatile Level globalLevel = Level.INFO;
    private static final ThreadLocal<Boolean> IN_FILTER = new ThreadLocal<Boolean>();

    public boolean isLoggable(LogRecord record)
    {
        Level level = globalLevel;
        if (!USER_LEVELS.isEmpty() && IN_FILTER.get() == null) {
            IN_FILTER.set(Boolean.TRUE);
            try {
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                if (userId != null && USER_LEVELS.containsKey(userId)) {
                    level = USER_LEVELS.get(userId);
                }
            } catch (Exception e) {
                // outside a request: no user, the global level applies
            } finally {
                IN_FILTER.remove();
            }
        }
        return record.getLevel().intValue() >= level.intValue();
    }

    public static void setUserLevel(Level level, Long userId)
    {
        USER_LEVELS.put(userId, level);
        install();
    }

    /** Clears the user's own level and puts everyone back at INFO; a new global level is set after it. */
    public static void resetUserLevel(Long userId)
    {
        if (userId != null) {
            USER_LEVELS.remove(userId);
        }
        globalLevel = Level.INFO;
    }

    public static void setGlobalLevel(Level level)
    {
        globalLevel = level;
        install();
    }

    private static synchronized void install()
    {
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            if (!(handler.getFilter() instanceof LogFilter)) {
                handler.setFilter(new LogFilter());
                handler.setLevel(Level.ALL);
            }
        }
    }
}
