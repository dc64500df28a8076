/*
 * Builds a map from notification type to display name once, when the class is initialised. It
 * reads the NotificationContent rows that have no account mapping, which are the global contents.
 * A failure is logged rather than thrown, so the map then holds whatever rows were read before the
 * error, possibly none.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Default configuration of the MSP edition: the notification types it offers. */
public class MSPDefaultConfigAction
{
    private static Logger logger = Logger.getLogger(MSPDefaultConfigAction.class.getName());

    /** Notification type -> display name, read once from the global NotificationContent rows. */
    public static final HashMap<String, String> NOTIFYHASH = loadNotificationTypes();

    private static HashMap<String, String> loadNotificationTypes()
    {
        HashMap<String, String> types = new HashMap<String, String>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationContent"));
            query.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));
            query.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONNAME"));
            query.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN));
            // Comparing the left-joined ACCOUNTID with null keeps only contents that have no
            // mapping row, which leaves out account-specific copies.
            query.setCriteria(new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), null, 0));
            Iterator it = DataAccess.get(query).getRows("NotificationContent");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // If two rows share a type, the later row's name replaces the earlier one, since a
                // HashMap keeps one value per key.
                types.put((String) row.get("NOTIFICATIONTYPE"), (String) row.get("NOTIFICATIONNAME"));
            }
        } catch (Exception e) {
            // Catching here matters because an exception escaping a static initialiser would throw
            // ExceptionInInitializerError and leave the class unusable.
            logger.log(Level.SEVERE, "Notification types could not be read", e);
        }
        return types;
    }
}
