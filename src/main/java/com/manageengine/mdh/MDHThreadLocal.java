package com.manageengine.mdh;

import java.util.HashMap;

/** Extra facts about the work the current thread does, kept for that thread only. */
public class MDHThreadLocal
{
    private static final ThreadLocal<HashMap<String, String>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

    public static void setAdditionalInfo(String key, String value)
    {
        ADDITIONAL_INFO.get().put(key, value);
    }
}
