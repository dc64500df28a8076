/*
 * Manages account-manager and point-of-contact status by editing role grants in AaaAuthorizedRole
 * and the AccountPointOfContact row of each account. Role names are turned into ROLE_IDs through
 * AaaRole by roleIds. addRoles inserts only the grants a user lacks, so repeated calls add no
 * duplicate rows. It also lists the technicians who hold a named role as a JSON array. Callers
 * reach it through a lazily created shared instance.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/** Account managers and points of contact of an account (requesters of it holding SDAccountManager). */
public class MSPUserAdminUtil {
    private static final Logger logger = Logger.getLogger(MSPUserAdminUtil.class.getName());
    /**
     * The role is looked up by this name on every use; its id is not cached.
     */
    private static final String ACC_MANAGER = "SDAccountManager";
    private static MSPUserAdminUtil instance;

    public static synchronized MSPUserAdminUtil getInstance() {
        if (instance == null) {
            instance = new MSPUserAdminUtil();
        }
        return instance;
    }

    /** Gives the user the account-manager role and the permission roles named. */
    public void addAsAccManager(Long userId, Vector permissions) throws Exception {
        List<String> roles = new ArrayList<>();
        // The manager role comes first. Permission names are added unchecked, and any name with no
        // AaaRole row is skipped by roleIds. Permissions ["X","Y"] give [SDAccountManager, X, Y].
        roles.add(ACC_MANAGER);
        if (permissions != null) {
            roles.addAll(permissions);
        }
        addRoles(userId, roles);
        logger.log(Level.INFO, "User {0} made account manager with {1}", new Object[]{userId, roles});
    }

    public void removeAccManagerRole(Long userId) throws Exception {
        // Only the manager-role grant is removed. Permission roles granted with it in
        // addAsAccManager remain, and so does any point-of-contact row.
        DataAccess.delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "USER_ID"), userId, 0)
                .and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleIds(List.of(ACC_MANAGER)), 8)));
    }

    /** Makes the requester his account's point of contact (one per account), an account manager too. */
    public void addAsPointOfContact(Long userId) throws Exception {
        Long accountId = AccountUtil.getInstance().getRequesterAccount(userId);
        // The account comes from the requester's own mapping. Deleting by ACCOUNTID first replaces
        // any previous contact, so each account keeps at most one.
        DataAccess.delete(new Criteria(Column.getColumn("AccountPointOfContact", "ACCOUNTID"), accountId, 0));
        Row row = new Row("AccountPointOfContact");
        row.set("ACCOUNTID", accountId);
        row.set("USERID", userId);
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(row);
        DataAccess.add(dobj);
        // A point of contact also holds the manager role; addRoles skips the grant if the user
        // already holds it.
        addRoles(userId, List.of(ACC_MANAGER));
    }

    /** A point of contact who is removed stays an account manager. */
    public void convertPointOfContactToAccMgr(Long userId) throws Exception {
        // This only makes sure the manager role is held; the AccountPointOfContact row is removed
        // separately, through removePOCFromDB.
        addRoles(userId, List.of(ACC_MANAGER));
    }

    public void removePOCFromDB(Long[] userIds) throws Exception {
        // Deletes the contact rows of all the given users in one call and leaves their manager
        // role in place.
        DataAccess.delete(new Criteria(Column.getColumn("AccountPointOfContact", "USERID"), userIds, 8));
    }

    /** [{"id", "name" when required_fields.name}] of the technicians holding role_name. */
    public JSONArray getTechniciansWithRole(JSONObject input) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        // Inner joins keep only users who are portal technicians and hold at least one role; the
        // role-name criteria then keeps the requested role.
        sq.addJoin(new Join("AaaUser", "PortalUsers", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaUser", "AaaAuthorizedRole", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        // getString throws a JSONException when role_name is absent.
        sq.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), input.getString("role_name"), 0));
        sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        // The name is added only when required_fields exists and its name flag is true.
        // {"role_name":"R"} gives [{"id":5}], while adding "required_fields":{"name":true} gives
        // [{"id":5,"name":"A"}].
        boolean withName = input.optJSONObject("required_fields") != null && input.getJSONObject("required_fields").optBoolean("name");
        JSONArray techs = new JSONArray();
        for (Iterator it = DataAccess.get(sq).getRows("AaaUser"); it.hasNext(); ) {
            Row user = (Row) it.next();
            JSONObject tech = new JSONObject().put("id", user.get("USER_ID"));
            if (withName) {
                tech.put("name", user.get("FIRST_NAME"));
            }
            techs.put(tech);
        }
        return techs;
    }

    private Object[] roleIds(List<String> names) throws Exception {
        List<Object> ids = new ArrayList<>();
        // Ids are returned only for names that exist, so unknown names drop out and an empty list
        // gives an empty array.
        DataObject roles = DataAccess.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), names.toArray(), 8));
        for (Iterator it = roles.getRows("AaaRole"); it.hasNext(); ) {
            ids.add(((Row) it.next()).get("ROLE_ID"));
        }
        return ids.toArray();
    }

    /** Adds the roles (by name) the user does not hold yet. */
    private void addRoles(Long userId, List<String> names) throws Exception {
        // The user's current grants are read once, and each wanted role id is then checked against
        // them in memory.
        DataObject held = DataAccess.get("AaaAuthorizedRole", new Criteria(Column.getColumn("AaaAuthorizedRole", "USER_ID"), userId, 0));
        DataObject dobj = DataAccess.constructDataObject();
        for (Object roleId : roleIds(names)) {
            if (held.getRow("AaaAuthorizedRole", new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleId, 0)) == null) {
                Row row = new Row("AaaAuthorizedRole");
                row.set("USER_ID", userId);
                row.set("ROLE_ID", roleId);
                dobj.addRow(row);
            }
        }
        // When the user already holds every role, an empty DataObject is passed to add.
        DataAccess.add(dobj);
    }
}
