package com.adventnet.mspdesk.servlet;

import java.util.HashMap;
import java.util.Map;

// Values kept for the current thread (the request being served, the account a rule is read for).
public class MSPCustomThreadLocal {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    // Setting the request starts a new request on this (pooled) thread: the last request's values go.
    public static void set(String key, Object value) {
        if ("HttpServletRequest".equals(key)) {
            VALUES.get().clear();
        }
        VALUES.get().put(key, value);
    }

    public static Object get(String key) {
        return VALUES.get().get(key);
    }
}
