/*
 * Answers account questions: which accounts the current portal has, which sites, technicians and
 * groups belong to them, and which accounts a user may act on. Access is decided in two places.
 * getUserAccounts lists permitted account ids by user kind, and isAllowed adds the rule for the
 * all-accounts id 0; the authorization and technician-list methods use isAllowed. Site queries
 * join SiteDefinition, AccountSiteMapping and AccountDefinition and narrow them by the same user
 * rules. Most results pass through toMap, which turns rows into an id-to-name map ordered by name
 * ignoring case, and toJSON gives the [{"id","name"}] form. Beyond the lazily created shared
 * instance the class holds no state.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.mspdesk.mspapi.util.MSPAPIAdminUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accounts (AccountDefinition rows of the current portal), their sites and people, and which of them a
 * user may use: all of them when he can view all accounts, a technician the accounts of his sites, a
 * requester (an account manager too) the account he belongs to. Account id 0 stands for all accounts.
 */
public class AccountUtil {
    private static final Logger logger = Logger.getLogger(AccountUtil.class.getName());
    private static AccountUtil instance;

    public static synchronized AccountUtil getInstance() {
        if (instance == null) {
            instance = new AccountUtil();
        }
        return instance;
    }

    // ---- accounts ----

    /** id -> name of the current portal's accounts, by name; inactive ones only when asked. */
    public LinkedHashMap<Long, String> getAllAccounts(boolean includeInactive) throws Exception {
        // The current portal id is read from global config as a string; a non-numeric value throws
        // NumberFormatException.
        Long portal = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("CURRENTPORTAL", "Portal"));
        SelectQuery sq = accountQuery();
        // Inner join, so accounts with no PortalAccountMapping row never appear.
        sq.addJoin(new Join("AccountDefinition", "PortalAccountMapping", new String[]{"ACCOUNTID"}, new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
        Criteria crit = new Criteria(Column.getColumn("PortalAccountMapping", "PORTALID"), portal, 0);
        if (!includeInactive) {
            // An account counts as active when INACTIVE is null or false, so rows that never set
            // the flag are included.
            crit = crit.and(new Criteria(Column.getColumn("AccountDefinition", "INACTIVE"), null, 0)
                    .or(new Criteria(Column.getColumn("AccountDefinition", "INACTIVE"), Boolean.FALSE, 0)));
        }
        sq.setCriteria(crit);
        return toMap(DataAccess.get(sq), "AccountDefinition", "ACCOUNTID", "ACCOUNTNAME");
    }

    public LinkedHashMap<Long, String> getAllAccounts() throws Exception {
        return getAllAccounts(false);
    }

    /** id -> name of the accounts of every portal. */
    public HashMap<Long, String> getAllPortalAccounts() throws Exception {
        SelectQuery sq = accountQuery();
        sq.addJoin(new Join("AccountDefinition", "PortalAccountMapping", new String[]{"ACCOUNTID"}, new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
        // With no portal condition, an account mapped to several portals yields several rows;
        // toMap keeps one entry per id, and the HashMap copy drops the name order.
        return new HashMap<>(toMap(DataAccess.get(sq), "AccountDefinition", "ACCOUNTID", "ACCOUNTNAME"));
    }

    /** The signed-in user's accounts as [{"key":id,"text":name}], by name. */
    public JSONArray getAccountsAsJSON() throws Exception {
        List<Long> mine = getUserAccounts();
        JSONArray arr = new JSONArray();
        // Walks every current-portal account, inactive included, and keeps the user's. The array
        // therefore follows name order, and a user account that is not on the current portal is
        // left out.
        for (Map.Entry<Long, String> e : getAllAccounts(true).entrySet()) {
            if (mine.contains(e.getKey())) {
                arr.put(new JSONObject().put("key", e.getKey()).put("text", e.getValue()));
            }
        }
        return arr;
    }

    public String getAccountName(Long accountId) throws Exception {
        return (String) value("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ACCOUNTID"), accountId, 0), "ACCOUNTNAME");
    }

    public JSONObject getAccountJSON(Long accountId) throws Exception {
        return new JSONObject().put("id", accountId).put("name", getAccountName(accountId));
    }

    public boolean isInactiveAccount(Long accountId) throws Exception {
        // Only an INACTIVE of exactly TRUE counts; null or false means active, and a null id is
        // never inactive.
        return accountId != null && Boolean.TRUE.equals(value("AccountDefinition",
                new Criteria(Column.getColumn("AccountDefinition", "ACCOUNTID"), accountId, 0), "INACTIVE"));
    }

    /** The provider's own account. */
    public Long getMSPOrganization() throws Exception {
        return (Long) value("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ISMSPORG"), Boolean.TRUE, 0), "ACCOUNTID");
    }

    /** Ids of the accounts with no login URL of their own (read where no checked exception may pass). */
    public ArrayList<Long> getAccountsWithoutLoginUrl() {
        // Null and empty LOGINURL both count as having no URL of its own.
        Criteria crit = new Criteria(Column.getColumn("AccountDefinition", "LOGINURL"), null, 0)
                .or(new Criteria(Column.getColumn("AccountDefinition", "LOGINURL"), "", 0));
        try {
            return new ArrayList<>(toMap(DataAccess.get("AccountDefinition", crit), "AccountDefinition", "ACCOUNTID", "ACCOUNTNAME").keySet());
        } catch (DataAccessException e) {
            // The checked DataAccessException is wrapped in an unchecked one so the method needs
            // no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Another account (not exceptId) already has this name, whatever its case. */
    public boolean checkDuplicateAccName(String name, String exceptId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("AccountDefinition", "ACCOUNTNAME"), name, 0, false);
        // An exceptId that is null or not a number adds no exclusion, so every account with the
        // name counts.
        Long except = toLong(exceptId);
        if (except != null) {
            crit = crit.and(new Criteria(Column.getColumn("AccountDefinition", "ACCOUNTID"), except, 1));
        }
        return !DataAccess.get("AccountDefinition", crit).isEmpty();
    }

    /** Maps the accounts to the portal as well (those not yet on it). */
    public void copyAccToPortals(Long[] accountIds, Long portalId) throws Exception {
        Criteria onPortal = new Criteria(Column.getColumn("PortalAccountMapping", "PORTALID"), portalId, 0);
        // All current mappings of the portal are loaded once, so each account is checked in memory
        // instead of by one query per id.
        DataObject existing = DataAccess.get("PortalAccountMapping", onPortal);
        DataObject dobj = DataAccess.constructDataObject();
        for (Long acc : accountIds) {
            if (existing.getRow("PortalAccountMapping", new Criteria(Column.getColumn("PortalAccountMapping", "ACCOUNTID"), acc, 0)) == null) {
                Row row = new Row("PortalAccountMapping");
                row.set("PORTALID", portalId);
                row.set("ACCOUNTID", acc);
                dobj.addRow(row);
            }
        }
        // Only accounts found without a mapping were added; when all were already mapped, the data
        // object holds no rows.
        DataAccess.add(dobj);
        logger.log(Level.INFO, "Accounts {0} copied to portal {1}", new Object[]{Arrays.toString(accountIds), portalId});
    }

    /** Account ids of the accounts' CIs (AccountCI). */
    public List<Long> getAccsforciids(String[] ciIds) throws Exception {
        List<Long> ids = new ArrayList<>();
        if (ciIds != null) {
            // toLongs drops ids that do not parse before the lookup; a null array gives an empty
            // list without any query.
            DataObject dobj = DataAccess.get("AccountCI", new Criteria(Column.getColumn("AccountCI", "CIID"), toLongs(ciIds), 8));
            for (Iterator it = dobj.getRows("AccountCI"); it.hasNext(); ) {
                // One entry per AccountCI row, so an account holding several of the CIs appears
                // several times.
                ids.add((Long) ((Row) it.next()).get("ACCOUNTID"));
            }
        }
        return ids;
    }

    // ---- who may use which account ----

    public ArrayList<Long> getUserAccounts() throws Exception {
        return getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
    }

    /** All accounts for one who can view all, a technician's site accounts, a requester's own account. */
    public ArrayList<Long> getUserAccounts(Long userId) throws Exception {
        ArrayList<Long> accs = new ArrayList<>();
        // A null user may use no account.
        if (userId == null) {
            return accs;
        }
        if (MSPAPIAdminUtil.getInstance().canUserViewAll(userId)) {
            // View-all users get every current-portal account, inactive ones too.
            accs.addAll(getAllAccounts(true).keySet());
        } else if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
            // siteIdsOf gives the sites the technician is mapped to. Each account mapped to any of
            // them is taken once, in row order, because several of his sites can share an account.
            Criteria onSites = new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteIdsOf(userId), 8);
            for (Iterator it = DataAccess.get("AccountSiteMapping", onSites).getRows("AccountSiteMapping"); it.hasNext(); ) {
                Long acc = (Long) ((Row) it.next()).get("ACCOUNTID");
                if (!accs.contains(acc)) {
                    accs.add(acc);
                }
            }
        } else {
            // Anyone else is treated as a requester: at most one account, from
            // RequesterAccountMapping.
            Long acc = getRequesterAccount(userId);
            if (acc != null) {
                accs.add(acc);
            }
        }
        return accs;
    }

    /** The user may use the account; 0 (all accounts) only when he can view all. */
    private boolean isAllowed(Long accountId, Long userId) throws Exception {
        if (accountId == null || userId == null) {
            return false;
        }
        // A view-all user asking for 0 gets true; a technician asking for 0 gets false even when
        // he has accounts.
        if (accountId == 0) {
            return MSPAPIAdminUtil.getInstance().canUserViewAll(userId);
        }
        // Other ids go through getUserAccounts, which runs its queries again on every call.
        return getUserAccounts(userId).contains(accountId);
    }

    public boolean isUserAuthorizedForAccount(String accountId) throws Exception {
        // An id that is null or not a number gives false.
        return isAllowed(toLong(accountId), ServiceDeskUtil.getInstance().getUserId());
    }

    /** As isUserAuthorizedForAccount; a technician may also use the provider's own account. */
    public boolean isLoggedInUserPermittedForAccount(String accountId) throws Exception {
        Long acc = toLong(accountId);
        // The provider-account exception applies only to the signed-in technician, and only after
        // the normal rule has said no.
        return isUserAuthorizedForAccount(accountId) || (acc != null && ServiceDeskUtil.getInstance().isTechnician()
                && acc.equals(getMSPOrganization()));
    }

    public boolean isTechRestrictedForAccount(Long accountId, Long userId) throws Exception {
        // The negation of isAllowed, so a null account or user counts as restricted.
        return !isAllowed(accountId, userId);
    }

    // ---- sites ----

    public LinkedHashMap<Long, String> getSitesForAccount(Long accountId) throws Exception {
        // No user means no visibility narrowing; configId 0 means no site is left out.
        return getSitesForAccounts(new Long[]{accountId}, null, false, 0);
    }

    public LinkedHashMap<Long, String> getSitesForAccount(Long accountId, Long userId) throws Exception {
        return getSitesForAccounts(new Long[]{accountId}, userId, false, 0);
    }

    public LinkedHashMap<Long, String> getSitesForAccount(Long accountId, Long userId, boolean appendAccountName) throws Exception {
        return getSitesForAccounts(new Long[]{accountId}, userId, appendAccountName, 0);
    }

    public LinkedHashMap<Long, String> getSitesForAllAccounts(Long userId, boolean appendAccountName) throws Exception {
        // Id 0 expands inside getSitesForAccounts to every current-portal account.
        return getSitesForAccounts(new Long[]{0L}, userId, appendAccountName, 0);
    }

    public LinkedHashMap<Long, String> getSitesForAccounts(Long[] accountIds, Long userId, boolean appendAccountName) throws Exception {
        return getSitesForAccounts(accountIds, userId, appendAccountName, 0);
    }

    /**
     * id -> name ("Site, Account" when appendAccountName) of the accounts' sites, by name; account 0 = every
     * account of the current portal. With a user, only the sites he may see; configId != 0 leaves out sites that take that type
     * of settings from elsewhere (a SiteConfigReference row).
     */
    public LinkedHashMap<Long, String> getSitesForAccounts(Long[] accountIds, Long userId, boolean appendAccountName, int configId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        sq.addJoin(new Join("SiteDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AccountSiteMapping", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
        Criteria crit = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), null, 1);
        // If any id is 0, the whole array is replaced by every current-portal account, inactive
        // ones included; other ids given alongside it change nothing.
        Object[] accs = Arrays.asList(accountIds).contains(0L) ? getAllAccounts(true).keySet().toArray() : accountIds;
        crit = crit.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accs, 8));
        // View-all users and calls with no user skip the narrowing below.
        if (userId != null && !MSPAPIAdminUtil.getInstance().canUserViewAll(userId)) {
            if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
                // A technician sees only the sites he is mapped to, within the accounts asked for.
                crit = crit.and(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteIdsOf(userId), 8));
            } else {
                // A requester sees only sites of his own account, so asking for another account
                // returns nothing.
                crit = crit.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), getRequesterAccount(userId), 0));
            }
        }
        if (configId != 0) {
            // Collects the sites that have a SiteConfigReference row for this config id; the
            // condition after the loop removes them from the result.
            DataObject refs = DataAccess.get("SiteConfigReference", new Criteria(Column.getColumn("SiteConfigReference", "CONFIGID"), configId, 0));
            List<Object> referring = new ArrayList<>();
            for (Iterator it = refs.getRows("SiteConfigReference"); it.hasNext(); ) {
                referring.add(((Row) it.next()).get("SITEID"));
            }
            crit = crit.and(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), referring.toArray(), 9));
        }
        sq.setCriteria(crit);
        // toMap re-sorts the rows by name ignoring case, so this sort does not decide the final
        // order.
        sq.addSortColumn(new SortColumn(Column.getColumn("SiteDefinition", "SITENAME"), true));
        DataObject dobj = DataAccess.get(sq);
        LinkedHashMap<Long, String> sites = toMap(dobj, "SiteDefinition", "SITEID", "SITENAME");
        if (appendAccountName) {
            // Each AccountSiteMapping row of the result appends its account's name: site "HQ" of
            // account "Acme" becomes "HQ, Acme", and a site mapped to two returned accounts gets
            // both names.
            for (Iterator it = dobj.getRows("AccountSiteMapping"); it.hasNext(); ) {
                Row map = (Row) it.next();
                Long site = (Long) map.get("SITEID");
                if (sites.containsKey(site)) {
                    // The account row is taken from the data object already fetched, not from a
                    // new query.
                    Row acc = dobj.getRow("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ACCOUNTID"), map.get("ACCOUNTID"), 0));
                    sites.put(site, sites.get(site) + ", " + acc.get("ACCOUNTNAME"));
                }
            }
        }
        return sites;
    }

    private Object[] siteIdsOf(Long userId) throws Exception {
        // An empty array comes back when the user has no site mapping.
        DataObject dobj = DataAccess.get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, 0));
        List<Object> ids = new ArrayList<>();
        for (Iterator it = dobj.getRows("UserSiteMapping"); it.hasNext(); ) {
            ids.add(((Row) it.next()).get("SITEID"));
        }
        return ids.toArray();
    }

    public Long getAccountForSite(Long siteId) throws Exception {
        return (Long) value("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteId, 0), "ACCOUNTID");
    }

    public Long getDefaultSiteForAccount(Long accountId) throws Exception {
        // Picks the account's site mapping that is flagged ISDEFAULT.
        return (Long) value("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, 0)
                .and(new Criteria(Column.getColumn("AccountSiteMapping", "ISDEFAULT"), Boolean.TRUE, 0)), "SITEID");
    }

    /** [{"id","name"}] of the accounts' sites, only the signed-in user's when restrictToUser. */
    public JSONArray getSiteJSONForAccount(Long[] accountIds, boolean restrictToUser) throws Exception {
        // A null user makes getSitesForAccounts apply no user narrowing.
        Long userId = restrictToUser ? ServiceDeskUtil.getInstance().getUserId() : null;
        return toJSON(getSitesForAccounts(accountIds, userId, false));
    }

    /** SITEID and SITENAME of the account's default site. */
    public HashMap getReferAccountsDefaultSiteSettings(Long accountId) throws Exception {
        HashMap<String, Object> site = new HashMap<>();
        Long siteId = getDefaultSiteForAccount(accountId);
        // With no default site the map comes back empty, not null.
        if (siteId != null) {
            site.put("SITEID", siteId);
            site.put("SITENAME", value("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, 0), "SITENAME"));
        }
        return site;
    }

    // ---- people ----

    public Long getRequesterAccount(Long userId) throws Exception {
        return (Long) value("RequesterAccountMapping", new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userId, 0), "ACCOUNTID");
    }

    public String getRequesterAccountName(Long userId) throws Exception {
        Long acc = getRequesterAccount(userId);
        // Null when the user has no requester account mapping.
        return acc == null ? null : getAccountName(acc);
    }

    public Long getPointOfContactForAccount(Long accountId) throws Exception {
        return (Long) value("AccountPointOfContact", new Criteria(Column.getColumn("AccountPointOfContact", "ACCOUNTID"), accountId, 0), "USERID");
    }

    /** id -> name of the technicians on the accounts' sites, the accounts limited to those userId may use. */
    public LinkedHashMap<Long, String> getAccountTechs(Long[] accountIds, Long userId) throws Exception {
        List<Long> accs = new ArrayList<>();
        for (Long acc : accountIds) {
            // Id 0 expands to every current-portal account when there is no user, else to that
            // user's accounts. Other ids are kept as given with no user, else only when isAllowed
            // passes, so a null id is skipped when a user is given.
            if (acc != null && acc == 0) {
                accs.addAll(userId == null ? getAllAccounts(true).keySet() : getUserAccounts(userId));
            } else if (userId == null || isAllowed(acc, userId)) {
                accs.add(acc);
            }
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        // Technicians are reached through their site mappings: user, his sites, then those sites'
        // accounts.
        sq.addJoin(new Join("AaaUser", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("UserSiteMapping", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accs.toArray(), 8));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        // A technician on several matching sites gives several rows; toMap keeps one entry per
        // USER_ID, ordered by first name ignoring case.
        return toMap(DataAccess.get(sq), "AaaUser", "USER_ID", "FIRST_NAME");
    }

    public List<Long> getAccountTechIds(Long[] accountIds, Long userId) throws Exception {
        return new ArrayList<>(getAccountTechs(accountIds, userId).keySet());
    }

    /** [{"id","name"}] of the groups on the accounts' sites (null = every account), and site-less ones when isGlobal. */
    public JSONArray getSupportGroupForAccount(Long[] accountIds, boolean isGlobal) throws Exception {
        // With accountIds given, the condition takes the groups on the sites of those accounts,
        // and id 0 expands as in getSitesForAccounts; a null array stands for every account.
        Criteria crit = accountIds == null ? new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, 1)
                : new Criteria(Column.getColumn("QueueDefinition", "SITEID"), getSitesForAccounts(accountIds, null, false).keySet().toArray(), 8);
        if (isGlobal) {
            // Joined with or, so site-less groups come in whatever the account condition.
            crit = crit.or(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, 0));
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        sq.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
        sq.setCriteria(crit);
        sq.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));
        return toJSON(toMap(DataAccess.get(sq), "QueueDefinition", "QUEUEID", "QUEUENAME"));
    }

    /** [{"id","name"}] of the accounts' user groups (null = every account). */
    public JSONArray getUserGroupsForAccount(Long[] accountIds) throws Exception {
        // A null criteria leaves the query unfiltered, so every user group is returned.
        Criteria crit = accountIds == null ? null : new Criteria(Column.getColumn("UserGroup", "ACCOUNTID"), accountIds, 8);
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UserGroup"));
        sq.addSelectColumn(Column.getColumn("UserGroup", "*"));
        sq.setCriteria(crit);
        sq.addSortColumn(new SortColumn(Column.getColumn("UserGroup", "USERGROUPNAME"), true));
        return toJSON(toMap(DataAccess.get(sq), "UserGroup", "USERGROUPID", "USERGROUPNAME"));
    }

    /** Accounts a template of the module is mapped to (Solution: SolutionAccountMapping). */
    public ArrayList<Long> getAccountsForTemplates(Long templateId, String module) throws Exception {
        // Any module other than "Solution", null included, reads the request template mapping.
        String table = "Solution".equals(module) ? "SolutionAccountMapping" : "ReqtempAccountMapping";
        String col = "Solution".equals(module) ? "SOLUTIONID" : "TEMPLATEID";
        ArrayList<Long> accs = new ArrayList<>();
        for (Iterator it = DataAccess.get(table, new Criteria(Column.getColumn(table, col), templateId, 0)).getRows(table); it.hasNext(); ) {
            accs.add((Long) ((Row) it.next()).get("ACCOUNTID"));
        }
        return accs;
    }

    // ---- settings ----

    /** Replaces the fields asked for when an account raises a request. */
    public void saveAccFieldsForRequest(String[] fields) throws Exception {
        // Every existing field row is removed before the new list is written, so the call replaces
        // the list rather than merging. Entries are trimmed, blank ones are skipped, and
        // duplicates are written as given.
        DataAccess.delete(new Criteria(Column.getColumn("AccountFieldsForRequest", "FIELDNAME"), null, 1));
        DataObject dobj = DataAccess.constructDataObject();
        for (String field : fields) {
            if (!field.trim().isEmpty()) {
                Row row = new Row("AccountFieldsForRequest");
                row.set("FIELDNAME", field.trim());
                dobj.addRow(row);
            }
        }
        DataAccess.add(dobj);
    }

    public void saveServicesStatus(Long accountId, boolean enabled) throws Exception {
        UpdateQueryImpl uq = new UpdateQueryImpl("AccountDefinition");
        uq.setCriteria(new Criteria(Column.getColumn("AccountDefinition", "ACCOUNTID"), accountId, 0));
        uq.setUpdateColumn("DCSERVICESENABLED", enabled);
        DataAccess.update(uq);
    }

    /** The e-mail domains already held by another account, comma-separated ("" when none). */
    public String fetchInvalidDomainNames(Long accountId, String[] domains) throws Exception {
        List<String> names = new ArrayList<>();
        for (String d : domains) {
            // Trimmed so that " a.com" matches a stored "a.com".
            names.add(d.trim());
        }
        // Domains this account already holds are excluded, so re-saving its own domains reports
        // none.
        Criteria crit = new Criteria(Column.getColumn("AccountDomain", "DOMAINNAME"), names.toArray(), 8)
                .and(new Criteria(Column.getColumn("AccountDomain", "ACCOUNTID"), accountId, 1));
        return joinColumn(DataAccess.get("AccountDomain", crit), "AccountDomain", "DOMAINNAME");
    }

    /** Names of the domain's OUs that belong to other accounts, comma-separated. */
    public String getSharedOusForAllOtherAccount(String accountId, Long domainId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("DomainOU", "DOMAINID"), domainId, 0)
                .and(new Criteria(Column.getColumn("DomainOU", "ACCOUNTID"), toLong(accountId), 1));
        // The account's own OUs are excluded; every other OU of the domain is reported.
        return joinColumn(DataAccess.get("DomainOU", crit), "DomainOU", "OUNAME");
    }

    // ---- helpers ----

    private SelectQuery accountQuery() {
        // Selects only the id and name columns, which is all toMap reads.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AccountDefinition"));
        sq.addSelectColumn(Column.getColumn("AccountDefinition", "ACCOUNTID"));
        sq.addSelectColumn(Column.getColumn("AccountDefinition", "ACCOUNTNAME"));
        return sq;
    }

    private static Object value(String table, Criteria crit, String col) throws Exception {
        // Reads the column from the first matching row; any further matches are ignored.
        return DataAccess.get(table, crit).getFirstValue(table, col);
    }

    /** id -> name of the table's rows, sorted by name whatever its case. */
    private static LinkedHashMap<Long, String> toMap(DataObject dobj, String table, String idCol, String nameCol) {
        List<Row> rows = new ArrayList<>();
        dobj.getRows(table).forEachRemaining(r -> rows.add((Row) r));
        // String.valueOf makes a null name compare as "null"; names "beta" and "Alpha" come out as
        // Alpha, beta. A repeated id overwrites the name but keeps its first position.
        rows.sort((a, b) -> String.valueOf(a.get(nameCol)).compareToIgnoreCase(String.valueOf(b.get(nameCol))));
        LinkedHashMap<Long, String> map = new LinkedHashMap<>();
        for (Row row : rows) {
            map.put((Long) row.get(idCol), (String) row.get(nameCol));
        }
        return map;
    }

    private static JSONArray toJSON(Map<Long, String> map) {
        JSONArray arr = new JSONArray();
        map.forEach((id, name) -> arr.put(new JSONObject().put("id", id).put("name", name)));
        return arr;
    }

    private static String joinColumn(DataObject dobj, String table, String col) {
        List<String> names = new ArrayList<>();
        for (Iterator it = dobj.getRows(table); it.hasNext(); ) {
            // A null column value is written as the text "null".
            names.add(String.valueOf(((Row) it.next()).get(col)));
        }
        return String.join(",", names);
    }

    private static Long toLong(String s) {
        try {
            // Trimmed before parsing: " 12 " gives 12, while "abc" gives null.
            return s == null ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Long[] toLongs(String[] ids) {
        // Unparsable ids are dropped, so the array can be shorter than the input.
        return Arrays.stream(ids).map(AccountUtil::toLong).filter(id -> id != null).toArray(Long[]::new);
    }
}
