/*
 * Reads approver data in two ways: a join from the account mapping through the user's roles to
 * contact details, reshaped per user into a name and an e-mail, and a direct read of
 * ServiceApprover rows for one service, stage and account, returned as id strings.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Approvers of service templates. */
public class MSPServiceTemplateUtil {
    private static MSPServiceTemplateUtil instance;

    public static synchronized MSPServiceTemplateUtil getInstance() {
        if (instance == null) {
            instance = new MSPServiceTemplateUtil();
        }
        return instance;
    }

    /** The accounts' users holding SDApprover, sorted by name: id → {"NAME","EMAIL"}. */
    public Map getAccountApprovers(Long[] accountIds) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
        // Inner joins keep only users that are mapped to an account and hold a role, and the
        // role-name criterion then narrows them to SDApprover; the contact tables are left-joined
        // so users without contact details still appear.
        sq.addJoin(new Join("RequesterAccountMapping", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaUser", "AaaAuthorizedRole", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
        sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accountIds, 8)
                .and(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDApprover", 0)));
        sq.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
        DataObject dobj = DataAccess.get(sq);
        // The map is keyed by the user id as a String; a user put twice keeps its first position
        // and takes the last details written.
        Map<String, Map> approvers = new LinkedHashMap<String, Map>();
        for (Iterator it = dobj.getRows("AaaUser"); it.hasNext();) {
            Row user = (Row) it.next();
            Map<String, String> details = new HashMap<String, String>();
            details.put("NAME", (String) user.get("FIRST_NAME"));
            // Contact rows are looked up in the fetched result by user id; "EMAIL" is left out
            // when there is no contact row and set to null when no AaaContactInfo row matches, so
            // get returns null in both cases.
            Row contact = dobj.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), user.get("USER_ID"), 0));
            if (contact != null) {
                Row info = dobj.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contact.get("CONTACTINFO_ID"), 0));
                details.put("EMAIL", info == null ? null : (String) info.get("EMAILID"));
            }
            approvers.put(user.get("USER_ID").toString(), details);
        }
        return approvers;
    }

    /** Ids of the service's approvers at that stage for the account ("null" = the default workflow). */
    public List<String> getApproversForService(Long serviceId, int stage, String accountId) throws Exception {
        // Only the exact string "null" means no account; any other non-numeric text, or a null
        // reference, makes Long.valueOf throw NumberFormatException.
        Long account = "null".equals(accountId) ? null : Long.valueOf(accountId);
        // All three criteria must hold, and when no account is given the ACCOUNTID criterion
        // carries a null value.
        Criteria crit = new Criteria(Column.getColumn("ServiceApprover", "SERVICEID"), serviceId, 0)
                .and(new Criteria(Column.getColumn("ServiceApprover", "STAGE"), stage, 0))
                .and(new Criteria(Column.getColumn("ServiceApprover", "ACCOUNTID"), account, 0));
        DataObject dobj = DataAccess.get("ServiceApprover", crit);
        List<String> approvers = new ArrayList<String>();
        for (Iterator it = dobj.getRows("ServiceApprover"); it.hasNext();) {
            // Ids are returned through toString, in whatever order the DataObject yields the rows.
            approvers.add(((Row) it.next()).get("APPROVERID").toString());
        }
        return approvers;
    }
}
