/*
 * Gathers help-desk lookups and updates for the multi-account edition, each built as a persistence
 * query with joins and scoped by account where accounts apply. Categories and change templates
 * share one helper that left-joins an account mapping table and can keep unmapped, global rows;
 * results become id-to-name maps or JSON. Other groups cover the product logger level,
 * item-to-account mapping rows, users and technicians by role or site, and per-account
 * notification switches. The rest cover login domains and the values rule fields may take for an
 * account. The singleton keeps no state between calls, and account and site data come from
 * AccountUtil and ServiceDeskUtil.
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
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.mspdesk.servlet.MSPCustomThreadLocal;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.action.MSPDefaultConfigAction;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/** Help-desk wide lookups of the MSP edition: categories, people on sites, notifications, login domains, rules. */
public class MSPDeskUtil {
    private static Logger logger = Logger.getLogger(MSPDeskUtil.class.getName());
    private static MSPDeskUtil instance;
    /** The product's own logger, whose level the "ServiceDeskLogger" actions read and set. */
    private static final String SD_LOGGER = "com.adventnet.servicedesk";

    public static synchronized MSPDeskUtil getInstance() {
        if (instance == null) {
            instance = new MSPDeskUtil();
        }
        return instance;
    }

    /**
     * Shorthand for a single-column criterion used throughout the class; the comparator goes
     * straight to Criteria.
     */
    private static Criteria crit(String table, String col, Object value, int comparator) {
        return new Criteria(Column.getColumn(table, col), value, comparator);
    }

    /**
     * Builds an id-to-name map in the DataObject's row order, so a sorted query stays sorted. A
     * repeated id keeps its first position but takes the last name.
     */
    private static LinkedHashMap<Long, String> toMap(DataObject dobj, String table, String idCol, String nameCol) {
        LinkedHashMap<Long, String> map = new LinkedHashMap<>();
        for (Iterator it = dobj.getRows(table); it.hasNext();) {
            Row row = (Row) it.next();
            map.put((Long) row.get(idCol), (String) row.get(nameCol));
        }
        return map;
    }

    // ---- logging ----

    public Level getServiceDeskLoggerLevel() {
        // Reads the level of the first logger LoggerUtil returns for the product logger name.
        return LoggerUtil.getLogger(SD_LOGGER).get(0).getLevel();
    }

    public void setServiceDeskLoggerLevel(String level) {
        // Level.parse accepts a level name or number and throws IllegalArgumentException for
        // anything else, so a bad string stops before the logger is touched.
        LoggerUtil.setLoggerLevel(SD_LOGGER, Level.parse(level), false);
    }

    public void resetServiceDeskLoggerLevel() {
        LoggerUtil.setLoggerLevel(SD_LOGGER, null, false);
    }

    // ---- categories, CSI model, change templates ----

    /** Rows of table mapped to the accounts (null = every row), with the unmapped ones when includeGlobal. */
    private DataObject getMappedRows(String table, String idCol, String mapTable, Long[] accs, boolean includeGlobal, String sortCol) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        sq.addSelectColumn(Column.getColumn(table, "*"));
        // With accs null there is no join and no criteria, so every row of the table comes back.
        // With accs given, the left join keeps rows that have no mapping, so the null-ACCOUNTID
        // branch can pick global rows when includeGlobal is set.
        if (accs != null) {
            sq.addJoin(new Join(table, mapTable, new String[]{idCol}, new String[]{idCol}, Join.LEFT_JOIN));
            Criteria c = crit(mapTable, "ACCOUNTID", accs, 8);
            sq.setCriteria(includeGlobal ? c.or(crit(mapTable, "ACCOUNTID", null, 0)) : c);
        }
        // Ascending sort on sortCol; a null sortCol adds no sort to the query.
        if (sortCol != null) {
            sq.addSortColumn(new SortColumn(Column.getColumn(table, sortCol), true));
        }
        return DataAccess.get(sq);
    }

    public DataObject getCategoryDO(Long[] accs, boolean includeGlobal, boolean sorted) throws Exception {
        // The sorted flag only decides whether CATEGORYNAME is passed as the sort column.
        return getMappedRows("CategoryDefinition", "CATEGORYID", "CategoryAccountMapping", accs, includeGlobal, sorted ? "CATEGORYNAME" : null);
    }

    /** {category: {subcategory: [items]}} of the accounts' categories and the global ones. */
    public JSONObject getCSIModel(Long[] accs) throws Exception {
        // The category ids drive the subcategory query below, and the names become the model's
        // top-level keys, so two categories with one name share a key.
        Map<Long, String> cats = toMap(getCategoryDO(accs, true, true), "CategoryDefinition", "CATEGORYID", "CATEGORYNAME");
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
        sq.addJoin(new Join("SubCategoryDefinition", "ItemDefinition", new String[]{"SUBCATEGORYID"}, new String[]{"SUBCATEGORYID"}, Join.LEFT_JOIN));
        sq.setCriteria(crit("SubCategoryDefinition", "CATEGORYID", cats.keySet().toArray(), 8));
        sq.addSortColumn(new SortColumn("SubCategoryDefinition", "NAME", true));
        sq.addSortColumn(new SortColumn("ItemDefinition", "NAME", true));
        DataObject dobj = DataAccess.get(sq);
        JSONObject model = new JSONObject();
        // Every category gets an entry first, so one with no subcategories still shows up as an
        // empty object.
        for (String name : cats.values()) {
            model.put(name, new JSONObject());
        }
        for (Iterator it = dobj.getRows("SubCategoryDefinition"); it.hasNext();) {
            Row sub = (Row) it.next();
            JSONArray items = new JSONArray();
            // Items are filtered out of the DataObject already fetched, with no further query. A
            // subcategory with no items gets an empty array because the left join kept it.
            for (Iterator i = dobj.getRows("ItemDefinition", crit("ItemDefinition", "SUBCATEGORYID", sub.get("SUBCATEGORYID"), 0)); i.hasNext();) {
                items.put(((Row) i.next()).get("NAME"));
            }
            // The subcategory's CATEGORYID always has a name in cats, because the query was
            // limited to those ids.
            model.getJSONObject(cats.get(sub.get("CATEGORYID"))).put((String) sub.get("NAME"), items);
        }
        return model;
    }

    public JSONObject getChgAccountTemplates(Long acc, boolean includeGlobal) throws Exception {
        return getChgAccountTemplates(new Long[]{acc}, includeGlobal);
    }

    /** {"templates":[{"id","name"}]} of the change templates of the accounts (and the global ones). */
    public JSONObject getChgAccountTemplates(Long[] accs, boolean includeGlobal) throws Exception {
        // Sorted by TEMPLATENAME, and toMap and toJSON keep that order in the array.
        DataObject dobj = getMappedRows("ChangeTemplate", "TEMPLATEID", "ChangeTemplateAccountMapping", accs, includeGlobal, "TEMPLATENAME");
        return new JSONObject().put("templates", toJSON(toMap(dobj, "ChangeTemplate", "TEMPLATEID", "TEMPLATENAME")));
    }

    private static JSONArray toJSON(Map<Long, String> map) {
        JSONArray arr = new JSONArray();
        // Each entry becomes one {"id","name"} object, in the map's iteration order.
        map.forEach((id, name) -> arr.put(new JSONObject().put("id", id).put("name", name)));
        return arr;
    }

    // ---- item-to-account mappings ----

    /** Writes item x account rows of the mapping table (account 0 = all accounts: no row), first deleting the items' rows when replace. */
    public void addItemsToAccounts(String table, Column itemCol, Column accCol, String[] items, String[] accs, boolean replace) throws Exception {
        if (replace) {
            // With replace, every row of the listed items is deleted first, whatever its account,
            // so the accounts given become the whole new set.
            DataAccess.delete(new Criteria(itemCol, items, 8));
        }
        DataObject dobj = DataAccess.constructDataObject();
        for (String item : items) {
            // A null accs writes no rows (after any delete), so with replace the items end up
            // mapped to no account.
            for (String acc : accs == null ? new String[0] : accs) {
                // Account "0" stands for all accounts and is recorded by having no row; e.g. items
                // {"3"} with accs {"0","12"} add only (3,12).
                if (!"0".equals(acc)) {
                    Row row = new Row(table);
                    // Ids arrive as strings. A non-numeric one throws NumberFormatException before
                    // the add, though after any delete.
                    row.set(itemCol.getColumnName(), Long.valueOf(item));
                    row.set(accCol.getColumnName(), Long.valueOf(acc));
                    dobj.addRow(row);
                }
            }
        }
        DataAccess.add(dobj);
    }

    /** Clears the request template's account-bound fields. */
    public void setNullValues(Long templateId) throws Exception {
        UpdateQueryImpl uq = new UpdateQueryImpl("RequestTemplate");
        uq.setCriteria(crit("RequestTemplate", "TEMPLATEID", templateId, 0));
        uq.setUpdateColumn("SITEID", null);
        uq.setUpdateColumn("QUEUEID", null);
        uq.setUpdateColumn("TECHNICIANID", null);
        DataAccess.update(uq);
    }

    // ---- users and technicians ----

    /** Users of the account (its requesters) holding the role. */
    public ArrayList<Long> getUsersWithRole(String role, Long acc) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
        // Inner joins mean a user is listed only when the role name matches and a requester
        // mapping ties them to the account.
        sq.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaAuthorizedRole", "RequesterAccountMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        sq.setCriteria(crit("AaaRole", "NAME", role, 0).and(crit("RequesterAccountMapping", "ACCOUNTID", acc, 0)));
        ArrayList<Long> users = new ArrayList<>();
        for (Iterator it = DataAccess.get(sq).getRows("AaaAuthorizedRole"); it.hasNext();) {
            users.add((Long) ((Row) it.next()).get("USER_ID"));
        }
        return users;
    }

    /** id -> name of the technicians holding the role. */
    public LinkedHashMap<Long, String> getTechsWithRole(String role) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        // Beyond holding the role, the inner joins through PortalUsers and PortalTechnicians keep
        // only users who have a technician record.
        sq.addJoin(new Join("AaaUser", "AaaAuthorizedRole", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("AaaUser", "PortalUsers", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sq.setCriteria(crit("AaaRole", "NAME", role, 0));
        sq.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
        return toMap(DataAccess.get(sq), "AaaUser", "USER_ID", "FIRST_NAME");
    }

    public LinkedHashMap<Long, String> getTechniciansForSite(Long siteId) throws Exception {
        // Passes activeOnly as false, so inactive technicians of the site are listed too.
        return getTechniciansForSites(Arrays.asList(siteId), false);
    }

    /** id -> name (by name) of the technicians of the sites (UserSiteMapping), only ACTIVE ones when activeOnly. */
    public LinkedHashMap<Long, String> getTechniciansForSites(List sites, boolean activeOnly) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        sq.addJoin(new Join("AaaUser", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
        // sites must not be null; its elements form the site filter.
        Criteria c = crit("UserSiteMapping", "SITEID", sites.toArray(), 8);
        if (activeOnly) {
            // The SDUser join is added only for activeOnly, so only in that case are users without
            // an SDUser row dropped.
            sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
            c = c.and(crit("SDUser", "STATUS", "ACTIVE", 0));
        }
        sq.setCriteria(c);
        sq.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
        return toMap(DataAccess.get(sq), "AaaUser", "USER_ID", "FIRST_NAME");
    }

    /** The user of that name, a requester of the account when acc is given (null = any account). */
    public Long getUserID(String name, Long acc) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        // FIRST_NAME must match exactly. When several users share the name, the ascending USER_ID
        // sort makes getFirstValue return the lowest id.
        Criteria c = crit("AaaUser", "FIRST_NAME", name, 0);
        if (acc != null) {
            sq.addJoin(new Join("AaaUser", "RequesterAccountMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
            c = c.and(crit("RequesterAccountMapping", "ACCOUNTID", acc, 0));
        }
        sq.setCriteria(c);
        sq.addSortColumn(new SortColumn("AaaUser", "USER_ID", true));
        return (Long) DataAccess.get(sq).getFirstValue("AaaUser", "USER_ID");
    }

    /** A requester of the provider's own account. */
    public boolean isMSPRequester(Long userId) throws Exception {
        Long acc = AccountUtil.getInstance().getRequesterAccount(userId);
        // The provider's own account is the organization ServiceDeskUtil reports. A user with no
        // requester account is never an MSP requester.
        return acc != null && acc.equals(ServiceDeskUtil.getInstance().getAvailableOrganization());
    }

    /** The site is one the signed-in user may see. */
    public boolean isUserAllowedForSite(Long siteId) throws Exception {
        // Looks the site id up among the keys of the site map AccountUtil gives for the signed-in
        // user.
        return AccountUtil.getInstance().getSitesForAllAccounts(ServiceDeskUtil.getInstance().getUserId(), false).containsKey(siteId);
    }

    /** One of the sites is its account's default site. */
    public Boolean chkDefaultSiteforaccount(String[] siteIds) throws Exception {
        // Site ids arrive as strings; a non-numeric one throws NumberFormatException. Any matching
        // default-site row makes the answer true.
        Long[] ids = Arrays.stream(siteIds).map(Long::valueOf).toArray(Long[]::new);
        return !DataAccess.get("AccountSiteMapping", crit("AccountSiteMapping", "SITEID", ids, 8)
                .and(crit("AccountSiteMapping", "ISDEFAULT", Boolean.TRUE, 0))).isEmpty();
    }

    public Long getWOAccountId(Long woId) throws Exception {
        return (Long) DataAccess.get("WorkOrder", crit("WorkOrder", "WORKORDERID", woId, 0)).getFirstValue("WorkOrder", "ACCOUNTID");
    }

    /** The map ordered by its values (strings case-insensitively). */
    public Map sortMapByValue(Map map) {
        List<Map.Entry> entries = new ArrayList<>(map.entrySet());
        // The comparison is chosen by the first value's type: a String compares case-insensitively
        // with the other value cast to String, and any other value must be Comparable with it.
        // e.g. {1:"beta",2:"Alpha"} becomes {2:"Alpha",1:"beta"}.
        entries.sort((a, b) -> a.getValue() instanceof String ? ((String) a.getValue()).compareToIgnoreCase((String) b.getValue())
                : ((Comparable) a.getValue()).compareTo(b.getValue()));
        // A LinkedHashMap so the caller iterates in the sorted order.
        LinkedHashMap sorted = new LinkedHashMap();
        entries.forEach(e -> sorted.put(e.getKey(), e.getValue()));
        return sorted;
    }

    // ---- notifications: a type is enabled for an account when a content row of that type, mapped to the
    // account (one account a row), is ISENABLED. The global row (no mapping) is copied for a new account. ----

    private SelectQuery notificationQuery(Criteria c, int joinType) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("NotificationContent"));
        // Content rows are matched to mappings by NOTIFICATIONCONTENTID = NOTIFICATIONID. An inner
        // join drops global rows; a left join keeps them with no mapping.
        sq.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONID"}, joinType));
        sq.setCriteria(c);
        return sq;
    }

    private Criteria enabledFor(Long acc) {
        // Enabled rows mapped to exactly this account; a global row never matches because it has
        // no mapping.
        return crit("NotificationContent", "ISENABLED", Boolean.TRUE, 0).and(crit("NotifyRulesAccountMapping", "ACCOUNTID", acc, 0));
    }

    /** type -> enabled for the account, for every notification type. */
    public Hashtable getEnabledNotifications(Long acc) throws Exception {
        // Every type in MSPDefaultConfigAction.NOTIFYHASH starts as false. Types with an enabled
        // row mapped to the account are then set true, and a type found only in the query is added
        // as well.
        Hashtable<String, Boolean> enabled = new Hashtable<>();
        for (Object type : MSPDefaultConfigAction.NOTIFYHASH.keySet()) {
            enabled.put((String) type, Boolean.FALSE);
        }
        for (Iterator it = DataAccess.get(notificationQuery(enabledFor(acc), Join.INNER_JOIN)).getRows("NotificationContent"); it.hasNext();) {
            enabled.put((String) ((Row) it.next()).get("NOTIFICATIONTYPE"), Boolean.TRUE);
        }
        return enabled;
    }

    public boolean isNotificationEnabled(String type, Long acc) throws Exception {
        // True when at least one enabled content row of the type is mapped to the account.
        return !DataAccess.get(notificationQuery(enabledFor(acc).and(crit("NotificationContent", "NOTIFICATIONTYPE", type, 0)), Join.INNER_JOIN)).isEmpty();
    }

    /**
     * associate, bulkassociate: enabled for exactly these accounts; globalassociate: for these as well;
     * dissociate: for none. accs null or holding "0" = every account.
     */
    public void updateNotificationStatus(String[] types, Object[] accs, String task) throws Exception {
        boolean exact = "associate".equals(task) || "bulkassociate".equals(task);
        // Any task other than the four named ones returns without changing anything.
        if (!exact && !"globalassociate".equals(task) && !"dissociate".equals(task)) {
            return;
        }
        Set<Long> target = new LinkedHashSet<>();
        // For dissociate, target stays empty, so every mapped row below is switched off and no row
        // is created.
        if (!"dissociate".equals(task)) {
            List<String> ids = new ArrayList<>();
            // A null accs counts as {"0"}, and any "0" widens target to every account from
            // AccountUtil; e.g. {"4","0"} means all accounts, while {"4","9"} means just 4 and 9.
            for (Object acc : accs == null ? new Object[]{"0"} : accs) {
                ids.add(String.valueOf(acc));
            }
            if (ids.contains("0")) {
                target.addAll(AccountUtil.getInstance().getAllAccounts().keySet());
            } else {
                ids.forEach(id -> target.add(Long.valueOf(id)));
            }
        }
        // One query fetches all rows of the listed types, with the left join keeping global rows.
        // Everything after this works on that DataObject in memory.
        DataObject dobj = DataAccess.get(notificationQuery(crit("NotificationContent", "NOTIFICATIONTYPE", types, 8), Join.LEFT_JOIN));
        for (String type : types) {
            // Starts as the target accounts and loses each one that already has a row, leaving
            // those that need a new row.
            Set<Long> missing = new LinkedHashSet<>(target);
            Row global = null;
            for (Iterator it = dobj.getRows("NotificationContent", crit("NotificationContent", "NOTIFICATIONTYPE", type, 0)); it.hasNext();) {
                Row row = (Row) it.next();
                Row map = dobj.getRow("NotifyRulesAccountMapping", crit("NotifyRulesAccountMapping", "NOTIFICATIONID", row.get("NOTIFICATIONCONTENTID"), 0));
                // A content row with no mapping is the type's global row. It serves as the source
                // for copies and is never switched.
                if (map == null) {
                    global = row;
                    continue;
                }
                Long acc = (Long) map.get("ACCOUNTID");
                // An account in target is switched on. Outside target, exact tasks and dissociate
                // switch it off, while globalassociate keeps its current state; e.g.
                // globalassociate for {5} sets account 5 on and leaves account 7 as it was.
                boolean on = missing.remove(acc) || (!exact && !"dissociate".equals(task) && Boolean.TRUE.equals(row.get("ISENABLED")));
                // Only rows whose flag actually changes are marked for update.
                if (!Boolean.valueOf(on).equals(row.get("ISENABLED"))) {
                    row.set("ISENABLED", on);
                    dobj.updateRow(row);
                }
            }
            // New rows copy name, subject and content from the global row, or get null when the
            // type has none. They start enabled, with a mapping to the account.
            for (Long acc : missing) {
                Row row = new Row("NotificationContent");
                row.set("NOTIFICATIONTYPE", type);
                for (String col : new String[]{"NOTIFICATIONNAME", "SUBJECT", "CONTENT"}) {
                    row.set(col, global == null ? null : global.get(col));
                }
                row.set("ISENABLED", Boolean.TRUE);
                Row map = new Row("NotifyRulesAccountMapping");
                // The mapping takes its NOTIFICATIONID from the new content row, and both go into
                // the same DataObject so the one update writes them together.
                map.set("NOTIFICATIONID", row.get("NOTIFICATIONCONTENTID"));
                map.set("ACCOUNTID", acc);
                dobj.addRow(row);
                dobj.addRow(map);
            }
        }
        // One DataAccess.update writes the switched and new rows of every type together.
        DataAccess.update(dobj);
        logger.log(Level.INFO, "Notifications {0}: {1} for accounts {2}", new Object[]{task, Arrays.toString(types), target});
    }

    public ArrayList<String> getRequesterAssociationExcludedDomains() throws Exception {
        ArrayList<String> domains = new ArrayList<>();
        // Reads every row of the table, with no criteria, and keeps their DOMAINNAME values in row
        // order.
        for (Iterator it = DataAccess.get("RequesterAssociationExcludedDomains", null).getRows("RequesterAssociationExcludedDomains"); it.hasNext();) {
            domains.add((String) ((Row) it.next()).get("DOMAINNAME"));
        }
        return domains;
    }

    // ---- login domains ----

    /** AD domains, by name; those of the account (own or shared mapping) when acc != 0. */
    public SelectQueryImpl getSqlToGetAllAdDomains(Long acc) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DomainInfo"));
        sq.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINID"));
        sq.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINNAME"));
        // acc must not be null, since comparing it with 0 unboxes it. 0 means no account filter,
        // so every domain is listed.
        if (acc != 0) {
            // Left joins to both the account's own mappings and the shared ones, so a domain
            // matches through either.
            sq.addJoin(new Join("DomainInfo", "DomainAccountMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN));
            sq.addJoin(new Join("DomainInfo", "SharedDomainAccMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN));
            // acc is non-zero here, so the showDomain false passed in cannot make the criteria
            // null.
            sq.setCriteria(getAdLoginDomainsCriteria(acc, false));
        }
        sq.addSortColumn(new SortColumn("DomainInfo", "DOMAINNAME", true));
        return sq;
    }

    /** As the LDAP rule: the account's domains when acc != 0, else those of accounts without a login URL when showDomain. */
    public Criteria getAdLoginDomainsCriteria(Long acc, boolean showDomain) throws Exception {
        Object value = acc;
        int comparator = 0;
        // Account 0 has no single account to match: it gives null (no filter) unless showDomain is
        // set. With showDomain, the filter switches to the set of accounts without a login URL.
        if (acc == 0) {
            if (!showDomain) {
                return null;
            }
            value = AccountUtil.getInstance().getAccountsWithoutLoginUrl().toArray();
            comparator = 8;
        }
        // The same value and comparator go to both mapping tables, so a domain qualifies when
        // either one maps it.
        return crit("DomainAccountMapping", "ACCOUNTID", value, comparator).or(crit("SharedDomainAccMapping", "ACCOUNTID", value, comparator));
    }

    // ---- rules ----

    public JSONObject getRuleFieldJSON(String module, String templateId, JSONObject fields, HttpServletRequest request) throws Exception {
        // Passes no account, so the thread-local and all-accounts fallbacks below apply.
        return getRuleFieldJSON(null, module, templateId, fields, request);
    }

    /**
     * {field: {id: name}} of the values allowed for the account in the account-bound fields (site, group,
     * technician) present in fields (as key or value); the account is ruleAccountID when none is given, and
     * every account when neither is.
     */
    public JSONObject getRuleFieldJSON(String accountId, String module, String templateId, JSONObject fields, HttpServletRequest request) throws Exception {
        // The strings "null", "undefined" and "" count as missing, just like null.
        if (accountId == null || "null".equals(accountId) || "".equals(accountId) || "undefined".equals(accountId)) {
            Object ruleAcc = MSPCustomThreadLocal.get("ruleAccountID");
            // Falls back to the ruleAccountID value on the current thread, then to "0", which
            // stands for every account.
            accountId = ruleAcc == null ? "0" : ruleAcc.toString();
        }
        // A value that is not a number throws NumberFormatException here.
        Long acc = Long.valueOf(accountId);
        AccountUtil au = AccountUtil.getInstance();
        JSONObject result = new JSONObject();
        for (String key : fields.keySet()) {
            String field = fields.optString(key);
            // A key that is itself one of the rule fields (any case) wins over its value;
            // otherwise the value names the field. e.g. {"siteid":"x"} uses "siteid", and
            // {"f1":"QUEUEID"} uses "QUEUEID".
            field = RULE_FIELDS.contains(key.toUpperCase()) ? key : field;
            Map<Long, String> values = null;
            if ("SITEID".equalsIgnoreCase(field)) {
                values = au.getSitesForAccount(acc);
            } else if ("TECHNICIANID".equalsIgnoreCase(field)) {
                values = au.getAccountTechs(new Long[]{acc}, null);
            } else if ("QUEUEID".equalsIgnoreCase(field)) {
                values = new LinkedHashMap<>();
                // For support groups, account 0 is passed as null rather than an array holding 0.
                // The returned array of {id,name} objects is turned into a map.
                JSONArray groups = au.getSupportGroupForAccount(acc == 0 ? null : new Long[]{acc}, true);
                for (int i = 0; i < groups.length(); i++) {
                    values.put(groups.getJSONObject(i).getLong("id"), groups.getJSONObject(i).getString("name"));
                }
            }
            // Fields other than the three are left out. The result key is the field name as
            // spelled in the input.
            if (values != null) {
                result.put(field, new JSONObject(values));
            }
        }
        return result;
    }

    /**
     * Static, so it is set when the class initializes, before any instance method reads it, even
     * though it is declared last. It holds upper-case names to match key.toUpperCase().
     */
    private static final Collection<String> RULE_FIELDS = Arrays.asList("SITEID", "TECHNICIANID", "QUEUEID");
}
