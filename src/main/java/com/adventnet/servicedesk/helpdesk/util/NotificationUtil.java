package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.setup.action.MSPNotificationConfigurationAction;
import com.adventnet.persistence.DataObject;

/** Notifications of the help desk as a whole (the global NotificationContent rows). */
public class NotificationUtil
{
    private static NotificationUtil instance;

    public static synchronized NotificationUtil getInstance()
    {
        if (instance == null) {
            instance = new NotificationUtil();
        }
        return instance;
    }

    /** Whether the global notification of this type is enabled (false when there is none). */
    public boolean isNotificationEnabled(String notificationType) throws Exception
    {
        DataObject dataObject = new MSPNotificationConfigurationAction().getNotificationDetails(null, notificationType);
        return Boolean.TRUE.equals(dataObject.getFirstValue("NotificationContent", "ISENABLED"));
    }
}
