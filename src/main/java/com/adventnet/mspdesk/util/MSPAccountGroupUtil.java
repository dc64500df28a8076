/*
 * Answers two questions about sets of account groups from the database: whether any of them is
 * flagged ISALLACCOUNTS, and which accounts belong to them through AccountGroupMapping. A lazily
 * created singleton serves both; it keeps no data, so each call reads the tables afresh.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** Account groups (AccountGroup) and the accounts in them (AccountGroupMapping). */
public class MSPAccountGroupUtil {
    private static MSPAccountGroupUtil instance;

    public static synchronized MSPAccountGroupUtil getInstance() {
        if (instance == null) {
            instance = new MSPAccountGroupUtil();
        }
        return instance;
    }

    /** One of the groups is the all-accounts group. */
    public boolean isContainsAllAccAgs(Long[] groupIds) throws Exception {
        // The group-id filter is combined with ISALLACCOUNTS true, so any row coming back means at
        // least one listed group is an all-accounts group.
        Criteria crit = new Criteria(Column.getColumn("AccountGroup", "ACCOUNTGROUPID"), groupIds, 8)
                .and(new Criteria(Column.getColumn("AccountGroup", "ISALLACCOUNTS"), Boolean.TRUE, 0));
        return !DataAccess.get("AccountGroup", crit).isEmpty();
    }

    public Long[] getAccountIdsOfAccountGroups(Long[] groupIds) throws Exception {
        // The set drops an account that sits in several of the groups and keeps the order the rows
        // came back in; e.g. mappings (g1,4),(g2,4),(g2,6) give [4,6].
        Set<Long> accs = new LinkedHashSet<>();
        Iterator it = DataAccess.get("AccountGroupMapping", new Criteria(Column.getColumn("AccountGroupMapping", "ACCOUNTGROUPID"), groupIds, 8))
                .getRows("AccountGroupMapping");
        while (it.hasNext()) {
            accs.add((Long) ((Row) it.next()).get("ACCOUNTID"));
        }
        return accs.toArray(new Long[0]);
    }
}
