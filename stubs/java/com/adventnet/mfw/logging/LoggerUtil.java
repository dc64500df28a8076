// Stand-in for the product framework's logging utility (outside code that cannot be had): named
// java.util.logging loggers and their levels. It keeps the loggers it hands out, so a level set stays set.
package com.adventnet.mfw.logging;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggerUtil {

    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();

    private static Logger logger(String name) {
        return LOGGERS.computeIfAbsent(name, Logger::getLogger);
    }

    /** The logger of that name ("" is the root logger). */
    public static List<Logger> getLogger(String name) {
        return Collections.singletonList(logger(name));
    }

    /** Sets the named logger's level; null makes it inherit its parent's again. */
    public static void setLoggerLevel(String name, Level level, boolean persist) {
        logger(name).setLevel(level);
    }
}
