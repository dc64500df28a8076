/*
 * Lists user groups with their account names by reading UserGroup left-joined to AccountDefinition
 * once, then pairing each group row with its account row inside that result.
 */
package com.manageengine.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** User groups of accounts (UserGroup.ACCOUNTID). */
public class MSPUserGroupUtil extends UserGroupUtil {

    /** Group id (as a String) -> group, by group name: the accounts' groups (null = every group) but the excluded ones. */
    public Map<String, UserGroupBean> getUsergroupsForAccounts(Long[] accountIds, Long[] excludeIds) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UserGroup"));
        // The left join keeps groups in the query even when no account matches them.
        sq.addJoin(new Join("UserGroup", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ACCOUNTID"}, Join.LEFT_JOIN));
        // A null exclusion list is replaced by an empty array, so the exclusion criterion is
        // always built with an array; the account criterion is added only when accountIds is
        // given.
        Criteria crit = new Criteria(Column.getColumn("UserGroup", "USERGROUPID"), excludeIds == null ? new Long[0] : excludeIds, 9);
        if (accountIds != null) {
            crit = crit.and(new Criteria(Column.getColumn("UserGroup", "ACCOUNTID"), accountIds, 8));
        }
        sq.setCriteria(crit);
        sq.addSortColumn(new SortColumn(Column.getColumn("UserGroup", "USERGROUPNAME"), true));
        DataObject dobj = DataAccess.get(sq);
        // The LinkedHashMap keeps groups in the order the DataObject returns them, keyed by the
        // string form of each id.
        Map<String, UserGroupBean> groups = new LinkedHashMap<>();
        for (Iterator it = dobj.getRows("UserGroup"); it.hasNext(); ) {
            Row ug = (Row) it.next();
            // When no AccountDefinition row matches, the bean's account name is null.
            Row acc = dobj.getRow("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ACCOUNTID"), ug.get("ACCOUNTID"), 0));
            groups.put(ug.get("USERGROUPID").toString(), new UserGroupBean((String) ug.get("USERGROUPNAME"),
                    (Long) ug.get("ACCOUNTID"), acc == null ? null : (String) acc.get("ACCOUNTNAME")));
        }
        return groups;
    }
}
