/*
 * Answers who the signed-in user is and what he may do, and reads product-wide settings. The user
 * id comes from the HttpServletRequest held in MSPCustomThreadLocal, so the no-argument methods
 * give a user only on a thread that holds one. From there the login name maps to AaaLogin.USER_ID,
 * and type, roles and sites are each one query keyed by that id. Edition and flag checks go
 * through GlobalConfigUtil, and every lookup runs a fresh query with nothing cached. A few helpers
 * sort or invert maps, and one writes SystemLog rows.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.servlet.MSPCustomThreadLocal;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.mspdesk.mspapi.util.MSPAPIAdminUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

// The signed-in user (who he is, his type, roles and sites), the installed edition and common settings.
public class ServiceDeskUtil {

    /**
     * Shared logger; rollback writes its message here at SEVERE before undoing anything.
     */
    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
    private static ServiceDeskUtil instance;

    public static synchronized ServiceDeskUtil getInstance() {
        if (instance == null) {
            instance = new ServiceDeskUtil();
        }
        return instance;
    }

    /**
     * Builds the one-column criterion with operator 0 used by most lookups below.
     */
    private static Criteria equal(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, 0);
    }

    /**
     * Read anew on every call; an absent EDITION setting makes all three edition checks below
     * false.
     */
    private static String getEdition() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("EDITION", "Product");
    }

    public static boolean isMSPLicense() throws Exception {
        return "MSP".equals(getEdition());
    }

    public static boolean isSCPLicense() throws Exception {
        return "SCP".equals(getEdition());
    }

    /**
     * An instance method, unlike the two edition checks above, so callers need getInstance()
     * first.
     */
    public boolean isAssetBuild() throws Exception {
        return "ASSET".equals(getEdition());
    }

    public static boolean isUnapprovedRequesterEnabled() throws Exception {
        // Passes category first, the helper's own order; only the text "true" in any case counts
        // as enabled.
        return getInstance().getGlobalConfigParamValueAsBooleanLiteral("Requester", "UnapprovedRequester");
    }

    /** Rolls back the thread's open transaction. */
    public static void rollback(String message) {
        // Logs first so the message is kept even when the rollback itself fails.
        logger.log(Level.SEVERE, message);
        try {
            UserTransaction transaction = ResourcesUtil.getInstance().getUserTransaction();
            // Skips the rollback when the thread has no transaction, since
            // UserTransaction.rollback throws IllegalStateException in that state.
            if (transaction.getStatus() != Status.STATUS_NO_TRANSACTION) {
                transaction.rollback();
            }
        } catch (Exception e) {
            // Errors are logged, not rethrown, so calling this from a catch block does not replace
            // the exception being handled.
            logger.log(Level.SEVERE, "Rollback failed", e);
        }
    }

    /** The signed-in user of the request being served; null when nobody signed in. */
    public Long getUserId() throws Exception {
        // When the thread holds no "HttpServletRequest" entry, the user is null and no query is
        // made.
        HttpServletRequest request = (HttpServletRequest) MSPCustomThreadLocal.get("HttpServletRequest");
        return request == null ? null : getLoggedInUserID(request);
    }

    public Long getLoggedInUserID(HttpServletRequest request) throws Exception {
        // Maps the container's login name to USER_ID through AaaLogin.NAME; no remote user gives
        // null without a query.
        String login = request.getRemoteUser();
        return login == null ? null : (Long) DBUtilities.getInstance().getResultObject("AaaLogin", equal("AaaLogin", "NAME", login), "USER_ID");
    }

    public String getUserName() throws Exception {
        // With nobody signed in, the null id from getUserId is passed straight on.
        return getUserName(getUserId());
    }

    public String getUserName(Long userId) throws Exception {
        // Returns FIRST_NAME only, not a full name; null when no AaaUser row matches.
        return (String) DBUtilities.getInstance().getResultObject("AaaUser", equal("AaaUser", "USER_ID", userId), "FIRST_NAME");
    }

    public String getUserType() throws Exception {
        return getUserType(getUserId());
    }

    /** "Technician" when the user's PortalUsers row has a PortalTechnicians row, else "Requester". */
    public String getUserType(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers"));
        // Inner join: the PortalTechnicians table appears in the result only when a matching row
        // exists, which the type test below relies on.
        query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        query.setCriteria(equal("PortalUsers", "USERID", userId));
        // A user with no PortalUsers row is also reported as "Requester".
        return DataAccess.get(query).containsTable("PortalTechnicians") ? "Technician" : "Requester";
    }

    public boolean isTechnician() throws Exception {
        // Each of these three checks runs the join query again; a caller needing several answers
        // can call getUserType once and compare.
        return "Technician".equals(getUserType());
    }

    public boolean isLoggedInUserRequester() throws Exception {
        return "Requester".equals(getUserType());
    }

    public boolean isTechnicianCheck(Long userId) throws Exception {
        return "Technician".equals(getUserType(userId));
    }

    public boolean isSalesRepSDUserType() throws Exception {
        // SDUSERTYPE is compared as is, so a missing SDUser row gives false.
        return "SalesRep".equals(DBUtilities.getInstance().getResultObject("SDUser", equal("SDUser", "USERID", getUserId()), "SDUSERTYPE"));
    }

    public boolean isUserContainsRole(String role) throws Exception {
        // One role, any-match, for the signed-in user.
        return isUserContainsRole(new String[]{role}, getUserId(), false);
    }

    /** Whether the user holds any (or, with all, every one) of the roles. */
    public boolean isUserContainsRole(String[] roles, Long userId, boolean all) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        // Joins to AaaRole so roles are matched by NAME, not by id; all names go into one
        // criterion.
        query.setCriteria(equal("AaaAuthorizedRole", "USER_ID", userId).and(new Criteria(Column.getColumn("AaaRole", "NAME"), roles, 8)));
        // Counts matched AaaRole rows. With all set, every name must be held, e.g. roles {A, B}
        // with only A held gives 1 against 2, so false; without it one match is enough.
        int held = DataAccess.get(query).size("AaaRole");
        return all ? held == roles.length : held > 0;
    }

    /** Restricted unless the user may view every account. */
    public boolean isRestrictedAccess(String module) throws Exception {
        return !MSPAPIAdminUtil.getInstance().canUserViewAll();
    }

    /** table.column in the user's sites. */
    public Criteria getSiteCriteria(Long userId, String tableName, String columnName, String module) throws Exception {
        // Site ids are loaded first, then put into the criterion as an array; a user with no site
        // mapping yields an empty array.
        List sites = DBUtilities.getInstance().getResultVector("UserSiteMapping", equal("UserSiteMapping", "USERID", userId), "SITEID");
        return new Criteria(Column.getColumn(tableName, columnName), sites.toArray(), 8);
    }

    /** Technicians sharing a site with the user (null = the signed-in user). */
    public ArrayList<Long> getAllAssociatedTechnicians(Long userId, String purpose) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
        // Self-join: the second UserSiteMapping, aliased TechSite, finds every user mapped to any
        // of the first user's sites.
        query.addJoin(new Join("UserSiteMapping", "UserSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, "UserSiteMapping", "TechSite", Join.INNER_JOIN));
        // PortalUsers joins on TechSite, not the first alias, so the rows returned describe the
        // users found by the self-join.
        query.addJoin(new Join("UserSiteMapping", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, "TechSite", "PortalUsers", Join.INNER_JOIN));
        // The inner join to PortalTechnicians drops requesters, leaving only technicians.
        query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        query.setCriteria(equal("UserSiteMapping", "USERID", userId == null ? getUserId() : userId));
        ArrayList<Long> technicians = new ArrayList<>();
        // Ids are read from PortalUsers rows; the user himself is included when he is a technician
        // with a site.
        Iterator it = DataAccess.get(query).getRows("PortalUsers");
        while (it.hasNext()) {
            technicians.add((Long) ((Row) it.next()).get("USERID"));
        }
        return technicians;
    }

    /** The provider's own account. */
    public Long getAvailableOrganization() throws Exception {
        // Matches the account flagged ISMSPORG; if several are flagged, the first is returned.
        return (Long) DBUtilities.getInstance().getResultObject("AccountDefinition", equal("AccountDefinition", "ISMSPORG", true), "ACCOUNTID");
    }

    /** The site of the user's department, -1 when none. */
    public Long getRequesterSite(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UserDepartment"));
        query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.INNER_JOIN));
        query.setCriteria(equal("UserDepartment", "USERID", userId));
        // Takes the first department's site when the user has several departments.
        Object siteId = DataAccess.get(query).getFirstValue("DepartmentDefinition", "SITEID");
        // No department, or a department with no site, gives -1L rather than null.
        return siteId == null ? -1L : (Long) siteId;
    }

    public String getSiteName(Long siteId) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("SiteDefinition", equal("SiteDefinition", "SITEID", siteId), "SITENAME");
    }

    /** The site whose settings of that type the site uses; null when none. */
    public Long getReferedSiteID(Long siteId, int configId) throws Exception {
        // Both SITEID and CONFIGID must match; a site with no reference row gives null.
        Criteria criteria = equal("SiteConfigReference", "SITEID", siteId).and(equal("SiteConfigReference", "CONFIGID", configId));
        return (Long) DBUtilities.getInstance().getResultObject("SiteConfigReference", criteria, "REFERSITEID");
    }

    /** Site -> referred site, for every site that uses another site's settings of that type. */
    public HashMap<Long, Long> getPureReferedSites(int configId) throws Exception {
        // Rows are filtered on CONFIGID and on REFERSITEID compared with null using operator 1.
        Criteria criteria = equal("SiteConfigReference", "CONFIGID", configId).and(new Criteria(Column.getColumn("SiteConfigReference", "REFERSITEID"), null, 1));
        HashMap<Long, Long> sites = new HashMap<>();
        Iterator it = DataAccess.get("SiteConfigReference", criteria).getRows("SiteConfigReference");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // One entry per SITEID; if a site has several rows for the config, the last one read
            // wins.
            sites.put((Long) row.get("SITEID"), (Long) row.get("REFERSITEID"));
        }
        return sites;
    }

    /** The map's entries sorted by value (case-insensitive). */
    public LinkedHashMap getSortedHash(Map map) {
        List<Map.Entry> entries = new ArrayList<>(map.entrySet());
        // String.valueOf makes null values sort as the text "null", e.g. values "beta", null,
        // "Alpha" sort to Alpha, beta, null; equal values keep the map's iteration order because
        // List.sort is stable.
        entries.sort((a, b) -> String.valueOf(a.getValue()).compareToIgnoreCase(String.valueOf(b.getValue())));
        // LinkedHashMap keeps the sorted insertion order for the caller.
        LinkedHashMap sorted = new LinkedHashMap();
        for (Map.Entry entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }

    /** value -> key. */
    public TreeMap reverseMap(Map map) {
        // TreeMap orders by the original values, so they must be mutually comparable and non-null,
        // and for a repeated value only the last key iterated is kept.
        TreeMap reversed = new TreeMap();
        for (Object key : map.keySet()) {
            reversed.put(map.get(key), key);
        }
        return reversed;
    }

    public String getDefaultCurrency() throws Exception {
        // Parameter "DEFAULT" in category "Currency", in getGlobalConfigValue's
        // parameter-then-category order.
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT", "Currency");
    }

    public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws Exception {
        // Swaps to getGlobalConfigValue's parameter-then-category order; an absent setting reads
        // as false.
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category));
    }

    /** Writes a SystemLog row with the signed-in user and the time. */
    public void populateSystemLog(String module, String entity, String message, String detail, int severity, int logType) throws Exception {
        Row row = new Row("SystemLog");
        row.set("MODULE", module);
        row.set("ENTITY", entity);
        row.set("MESSAGE", message);
        row.set("DETAIL", detail);
        row.set("SEVERITY", severity);
        row.set("LOGTYPE", logType);
        // USERID is null when no request is bound to the thread.
        row.set("USERID", getUserId());
        // CREATEDTIME is in epoch milliseconds.
        row.set("CREATEDTIME", System.currentTimeMillis());
        DataObject dataObject = DataAccess.constructDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }
}
