/*
 * Answers the login page's domain look-up. It queries AaaLogin rows by login-name prefix and, when
 * account ids are given, keeps only logins tied to those accounts through a requester mapping or
 * through site mappings. It returns their distinct domain names joined with '|'. Callers reach it
 * through a lazily created shared instance, and the one-argument overload passes no account ids.
 */
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** Look-ups of the login page. */
public class AjaxUtil {
    private static AjaxUtil instance;

    /**
     * Synchronized so that concurrent first calls create only one instance; every later call
     * returns that same object.
     */
    public static synchronized AjaxUtil getInstance() {
        if (instance == null) {
            instance = new AjaxUtil();
        }
        return instance;
    }

    public String searchLocalAuthDomain(String loginName) throws Exception {
        return searchLocalAuthDomain(loginName, null);
    }

    /**
     * '|'-separated domain names of the logins whose name starts with loginName; with account ids, only the
     * logins of those accounts (a requester's account or a technician's site accounts).
     */
    public String searchLocalAuthDomain(String loginName, Object[] accountIds) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        // loginName is concatenated as it is, so a null name becomes the text "null" in the
        // pattern.
        Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName + "*", 2, false);
        if (accountIds != null) {
            // Ids arrive as arbitrary objects and are parsed through toString, so a non-numeric id
            // throws NumberFormatException before any query runs.
            Long[] ids = new Long[accountIds.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = Long.valueOf(accountIds[i].toString());
            }
            // Left joins keep a login that has only a requester mapping or only site mappings, so
            // the OR criteria below can accept a match on either path.
            sq.addJoin(new Join("AaaLogin", "RequesterAccountMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("AaaLogin", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("UserSiteMapping", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));
            crit = crit.and(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), ids, 8)
                    .or(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), ids, 8)));
        }
        sq.setCriteria(crit);
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "DOMAINNAME"), true));
        // LinkedHashSet drops repeated domains (several logins in one domain, or one login
        // repeated by the joins) and keeps the DOMAINNAME sort order; rows A, A, B give "A|B".
        Set<String> domains = new LinkedHashSet<>();
        for (Iterator it = DataAccess.get(sq).getRows("AaaLogin"); it.hasNext(); ) {
            Object domain = ((Row) it.next()).get("DOMAINNAME");
            if (domain != null) {
                domains.add(domain.toString());
            }
        }
        // When no login matches, the set is empty and the result is an empty string.
        return String.join("|", domains);
    }
}
