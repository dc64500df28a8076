package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/** Notification settings: the content of each notification type, globally and per account. */
public class MSPNotificationConfigurationAction
{
    /**
     * The NotificationContent row of this type mapped to the account (NotifyRulesAccountMapping), or the
     * global one (no account mapped) when accountId is null.
     */
    public DataObject getNotificationDetails(String accountId, String notificationType) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationContent"));
        query.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        query.addSelectColumn(Column.getColumn("NotifyRulesAccountMapping", "*"));
        query.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONID"}, accountId == null ? Join.LEFT_JOIN : Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, 0);
        Long account = accountId == null ? null : Long.valueOf(accountId);
        query.setCriteria(criteria.and(new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), account, 0)));
        query.addSortColumn(new SortColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), true));
        return DataAccess.get(query);
    }
}
