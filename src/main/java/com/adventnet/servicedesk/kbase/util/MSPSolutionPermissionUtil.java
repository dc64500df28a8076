/*
 * Finds the technicians who may edit solutions for the given accounts. The query joins users to
 * their sites, those sites to accounts, and users to their roles, and keeps only users holding the
 * EditSolutions role. The result has one map entry per user, in first-name order.
 */
package com.adventnet.servicedesk.kbase.util;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/** Who may edit the solutions of accounts. */
public class MSPSolutionPermissionUtil {
    private static MSPSolutionPermissionUtil instance;

    public static synchronized MSPSolutionPermissionUtil getInstance() {
        if (instance == null) {
            instance = new MSPSolutionPermissionUtil();
        }
        return instance;
    }

    /** Technicians of the accounts' sites holding EditSolutions, by name: id → {"id","name"}. */
    public LinkedHashMap<Long, HashMap> getTechniciansWithSolutionEditPermissionForAccounts(Long[] accountIds) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        sq.addJoin(new Join("AaaUser", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("UserSiteMapping", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaUser", "AaaAuthorizedRole", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
        // The account filter takes the whole id array. The role is matched by its NAME text, so a
        // role stored under another name matches no one.
        sq.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, 8)
                .and(new Criteria(Column.getColumn("AaaRole", "NAME"), "EditSolutions", 0)));
        sq.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
        DataObject dobj = DataAccess.get(sq);
        // Keyed by USER_ID, so a user reached through several sites or accounts appears only once.
        // A LinkedHashMap keeps the position of that user's first put, which preserves the
        // FIRST_NAME sort.
        LinkedHashMap<Long, HashMap> techs = new LinkedHashMap<Long, HashMap>();
        for (Iterator it = dobj.getRows("AaaUser"); it.hasNext();) {
            Row row = (Row) it.next();
            // Each value holds only the user's id and FIRST_NAME.
            HashMap<String, Object> tech = new HashMap<String, Object>();
            tech.put("id", row.get("USER_ID"));
            tech.put("name", row.get("FIRST_NAME"));
            techs.put((Long) row.get("USER_ID"), tech);
        }
        return techs;
    }
}
