package com.manageengine.mdh;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/** Settings of the multi-desk hosting: whether this help desk may write its own database. */
public class MDHSettings
{
    private static MDHSettings instance;

    public static synchronized MDHSettings getInstance()
    {
        if (instance == null) {
            instance = new MDHSettings();
        }
        return instance;
    }

    public boolean canAllowHelpdeskDBOperations() throws Exception
    {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOW_HELPDESK_DB_OPERATIONS", "MDH"));
    }
}
