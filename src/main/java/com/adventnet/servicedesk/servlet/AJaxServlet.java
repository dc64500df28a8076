/*
 * Answers AJAX lookups from the help desk UI. GET and POST both go to handle, which picks a branch
 * by the action parameter, runs a user, department or site query, and writes either an HTML list
 * sent as text/xml or a small JSON object. The search text is read from the raw query string by
 * getFromParam, not from the request parameters. The protected hooks at the end return plain
 * defaults (no site restriction, queries unchanged), so a subclass can narrow the searches to the
 * caller's sites without changing handle. Text taken from rows is escaped with XSSEncoder or
 * WebClientUtil before it is written.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.servlet.MSPCustomThreadLocal;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.servicedesk.security.XSSEncoder;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

// The help desk's AJAX servlet: user search and lookup shared by every edition, with hooks an edition's
// servlet overrides to restrict them. Its actions only read; any other action writes nothing.
public class AJaxServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        handle(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        handle(request, response);
    }

    private void handle(HttpServletRequest request, HttpServletResponse response) {
        try {
            String action = request.getParameter("action");
            // Because search comes from the raw query string, a search value sent only in a POST
            // body is not seen and search is null.
            String search = getFromParam(request.getQueryString(), "search");
            String value;
            if ("checkUser".equals(action)) {
                // Resolves the name by exact FIRST_NAME match with no account (null), then lets
                // the getValueForCheckUser hook format the answer.
                value = getValueForCheckUser(search, getUserIdToFetchUserDetails(search, null), request);
            } else if ("searchUser".equals(action) && ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
                value = getMatchingUsers(search, false, false);
            } else if ("searchEditors".equals(action)) {
                SelectQuery query = getUserSearchQuery(search);
                // The inner join to PortalTechnicians narrows the search to portal users who are
                // also technicians.
                query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
                if (isRestrictedAccess()) {
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    Criteria sites = getSiteCriteria(userId, request, "DepartmentDefinition", "SITEID", request.getParameter("module"));
                    // ANDing onto getCriteria() keeps the name and ACTIVE filters. Setting the
                    // site criteria alone would replace them.
                    query.setCriteria(query.getCriteria().and(sites));
                }
                value = getUserList(query);
            } else if ("searchReportingTo".equals(action)) {
                // Boolean.valueOf gives false for anything other than "true" (in any case),
                // including a missing parameter.
                SelectQuery query = getReportingTOSQL(search, Boolean.valueOf(request.getParameter("isTechReportingTo")));
                value = getAsString(getNames(DataAccessUtil.getInstance().get(query), "AaaUser", "USER_ID", "FIRST_NAME"));
            } else if ("searchDeptSite".equals(action)) {
                value = getAsString(getDepartmentsWithSite(search));
            } else if ("checkReferSite".equals(action)) {
                JSONObject referSite = checkReferSite(request);
                // A site with no reference row gets an empty JSON object instead of the text null.
                value = referSite == null ? "{}" : referSite.toString();
            } else {
                // An unknown action ends here, and no content type or body is written.
                return;
            }
            // Only the two JSON-producing actions are sent as application/json; the HTML list
            // answers are labelled text/xml.
            response.setContentType("checkUser".equals(action) || "checkReferSite".equals(action) ? "application/json" : "text/xml");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
        } catch (Exception e) {
            // Any failure, such as a non-numeric id in checkReferSite, is only logged; this method
            // sets no error status.
            logger.log(Level.SEVERE, "Exception in AJaxServlet", e);
        }
    }

    /** The URL-decoded value of the parameter; null when absent or when there is no query string. */
    protected String getFromParam(String queryString, String name) {
        if (queryString == null) {
            return null;
        }
        for (String pair : queryString.split("&")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips pairs with no '=' and pairs with an empty name. The first matching pair
            // wins, so search=a&search=b yields a.
            if (eq > 0 && name.equals(pair.substring(0, eq))) {
                // Decoding turns '+' into a space and %XX sequences into UTF-8 characters. A
                // malformed escape throws IllegalArgumentException, which handle catches.
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static Criteria startsWith(String table, String column, String text) {
        // A null text becomes "" before "*" is appended, so the criteria can still be built when
        // no search was sent.
        return new Criteria(Column.getColumn(table, column), (text == null ? "" : text) + "*", 2, false);
    }

    private static void addContactJoins(SelectQuery query) {
        // Both joins are left joins, so users with no contact info still appear, with a null
        // e-mail.
        query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
    }

    /** Users whose first name starts with name, with their e-mail address. */
    public SelectQuery constructSQL(String name) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        // The inner join to SDUser limits the results to users that have an SDUser row.
        query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        addContactJoins(query);
        query.setCriteria(startsWith("AaaUser", "FIRST_NAME", name));
        return query;
    }

    protected SelectQuery getMatchingUsersSQL(String search) throws Exception {
        return constructSQL(search);
    }

    /** Active users of the portal whose name starts with search, with their department. */
    private SelectQuery getUserSearchQuery(String search) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
        query.addJoin(new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        // The department joins are left joins, so a user without a department can still match the
        // name and status filters.
        query.addJoin(new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN));
        addContactJoins(query);
        query.setCriteria(startsWith("AaaUser", "FIRST_NAME", search)
                .and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0)));
        return query;
    }

    /** Users matching search; a requester gets the users he may raise requests for. The flags are unused. */
    protected String getMatchingUsers(String search, boolean techniciansOnly, boolean requestersOnly) throws Exception {
        SelectQuery query = getMatchingUsersSQL(search);
        // Only requesters pass through the OBO hook, with the filter text "All". The default hook
        // returns the query unchanged.
        if (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
            query = getModifiedQueryForOBOUserSearch(query, ServiceDeskUtil.getInstance().getUserId(), "All");
        }
        return getUserList(query);
    }

    /** Users matching search for the module the search comes from, restricted to the user's sites. */
    protected String getMatchingUsers(String search, boolean techniciansOnly, boolean requestersOnly, String requestFrom) throws Exception {
        SelectQuery query = getUserSearchQuery(search);
        // Sites are restricted only when isRestrictedAccess is true. The request comes from
        // MSPCustomThreadLocal because this overload has no request parameter.
        if (isRestrictedAccess()) {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            HttpServletRequest request = (HttpServletRequest) MSPCustomThreadLocal.get("HttpServletRequest");
            Criteria siteCriteria = getSiteCriteria(userId, request, "DepartmentDefinition", "SITEID", requestFrom);
            query = getModifiedQueryForUserSearch(query, siteCriteria, userId, requestFrom, false);
        }
        return getUserList(query);
    }

    /** Technicians and requesters matching search, for the module named by the request's requestFrom. */
    protected String getAllMatchingUsers(String search, HttpServletRequest request) throws Exception {
        return getMatchingUsers(search, false, false, request.getParameter("requestFrom"));
    }

    /** One item a user, by name: name, e-mail address and department; "<ul><li></li></ul>" when none. */
    private String getUserList(SelectQuery query) throws Exception {
        DataObject users = DataAccessUtil.getInstance().get(query);
        // The rows are sorted in memory on FIRST_NAME because the queries built in this class set
        // no sort column.
        users.sortRows("AaaUser", new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        StringBuilder items = new StringBuilder();
        Iterator it = users.getRows("AaaUser");
        while (it.hasNext()) {
            Row user = (Row) it.next();
            Long userId = (Long) user.get("USER_ID");
            String name = (String) user.get("FIRST_NAME");
            // getLinked goes from the mapping row to the linked row inside the same DataObject, so
            // a user with several contact or department rows shows only one of them.
            String mail = (String) getLinked(users, "AaaUserContactInfo", "USER_ID", userId, "CONTACTINFO_ID", "AaaContactInfo", "EMAILID");
            String dept = (String) getLinked(users, "UserDepartment", "USERID", userId, "DEPTID", "DepartmentDefinition", "DEPTNAME");
            // The name, e-mail and department are HTML-encoded before they go into the markup.
            // informal wraps the last two in a span and adds nothing when they are null.
            String item = "<li>" + XSSEncoder.getInstance().encodeHTML(name) + informal(mail) + informal(dept) + "</li>";
            // The default hook returns the item unchanged; a subclass can rebuild each item from
            // the raw values.
            items.append(getModifiedUserDetails(item, name, mail, dept, userId));
        }
        return "<ul>" + (items.length() == 0 ? "<li></li>" : items) + "</ul>";
    }

    private static String informal(String text) {
        return text == null ? "" : "<span class=\"informal\">" + XSSEncoder.getInstance().encodeHTML(text) + "</span>";
    }

    /** Through a mapping row (mapTable.userColumn = userId) to the linked row's column; null when none. */
    private static Object getLinked(DataObject dataObject, String mapTable, String userColumn, Long userId, String linkColumn, String table, String column) throws Exception {
        Row map = dataObject.getRow(mapTable, new Criteria(Column.getColumn(mapTable, userColumn), userId, 0));
        Row row = map == null ? null : dataObject.getRow(table, new Criteria(Column.getColumn(table, linkColumn), map.get(linkColumn), 0));
        return row == null ? null : row.get(column);
    }

    private static Map getNames(DataObject dataObject, String table, String idColumn, String nameColumn) {
        // A LinkedHashMap keeps the DataObject's row order. A repeated id keeps its first position
        // but takes the last name.
        Map names = new LinkedHashMap();
        Iterator it = dataObject.getRows(table);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            names.put(row.get(idColumn), row.get(nameColumn));
        }
        return names;
    }

    /** Departments whose name starts with search, as "department, site". */
    private Map getDepartmentsWithSite(String search) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        // Both joins are inner joins, so a department is listed only if its site is in
        // SiteDefinition and is mapped to an account in AccountSiteMapping.
        query.addJoin(new Join("DepartmentDefinition", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
        query.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
        // The hook receives the name-prefix and not-deleted criteria already combined; the default
        // returns them unchanged.
        query.setCriteria(getModifiedCriteriaForDeptSiteList(startsWith("DepartmentDefinition", "DEPTNAME", search)
                .and(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.TRUE, 1))));
        query.addSortColumn(new SortColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"), true));
        DataObject depts = DataAccessUtil.getInstance().get(query);
        Map items = new LinkedHashMap();
        Iterator it = depts.getRows("DepartmentDefinition");
        while (it.hasNext()) {
            Row dept = (Row) it.next();
            Row site = depts.getRow("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), dept.get("SITEID"), 0));
            // Each value reads like "Support, Main Office": the department name, a comma, then the
            // site name.
            items.put(dept.get("DEPTID"), dept.get("DEPTNAME") + ", " + site.get("SITENAME"));
        }
        return items;
    }

    /** E-mail addresses that start with search. */
    protected String getMatchingMailId(String search) throws Exception {
        // A case-insensitive TreeMap both sorts the addresses and merges those that differ only in
        // case. The first spelling stays as the key and the last one becomes the value that is
        // listed.
        Map mails = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        Iterator it = DataAccessUtil.getInstance().get("AaaContactInfo", startsWith("AaaContactInfo", "EMAILID", search)).getRows("AaaContactInfo");
        while (it.hasNext()) {
            String mail = (String) ((Row) it.next()).get("EMAILID");
            mails.put(mail, mail);
        }
        return getAsString(mails);
    }

    /** The map's values as an HTML list; "<ul><li></li></ul>" when empty. */
    protected String getAsString(Map map) {
        StringBuilder list = new StringBuilder("<ul>");
        for (Object value : map.values()) {
            list.append("<li>").append(XSSEncoder.getInstance().encodeHTML(String.valueOf(value))).append("</li>");
        }
        return list.append(map.isEmpty() ? "<li></li></ul>" : "</ul>").toString();
    }

    /** The named user's id, name, e-mail address, department and site; USER_PRESENT false when none. */
    protected String getUserDetails(String name, String mappedId, String reqId, Long accId, boolean isForOBOUser) throws Exception {
        // The user is found by exact FIRST_NAME. mappedId, reqId and isForOBOUser are not read
        // here, and accId is only passed on to the lookup hook.
        Long userId = getUserIdToFetchUserDetails(name, accId);
        if (userId == null) {
            // The reply is a JavaScript object literal with unquoted keys, not strict JSON.
            return "{USER_PRESENT: \"false\"}";
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        addContactJoins(query);
        query.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
        DataObject user = DataAccessUtil.getInstance().get(query);
        // Only one department row is used, even if the user belongs to several departments.
        Row dept = user.getRow("DepartmentDefinition");
        // Each value goes through quoted, which escapes it with WebClientUtil for use inside the
        // double quotes. A missing value is handed to the escaper as null.
        return "{USER_USERID: \"" + userId + "\", USER_NAME: \"" + quoted(user.getFirstValue("AaaUser", "FIRST_NAME"))
                + "\", USER_EMAIL: \"" + quoted(user.getFirstValue("AaaContactInfo", "EMAILID"))
                + "\", USER_DEPTNAME: \"" + quoted(dept == null ? null : dept.get("DEPTNAME"))
                + "\", USER_SITEID: \"" + quoted(dept == null ? null : dept.get("SITEID")) + "\"}";
    }

    private static String quoted(Object value) {
        return WebClientUtil.getEscapedStringForForm(value == null ? null : value.toString());
    }

    /** The id of the user of that name. */
    protected Long getUserIdToFetchUserDetails(String name, Long accId) throws Exception {
        // Reads USER_ID from an AaaUser row whose FIRST_NAME equals the name exactly. If several
        // users share that name, DBUtilities decides which id comes back. accId is unused by this
        // default.
        return (Long) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, 0), "USER_ID");
    }

    protected String getModifiedUserDetails(String item, String name, String mail, String dept, Long userId) throws Exception {
        return item;
    }

    /** {"SITEREFERID": site} whose settings of type configId the site uses, -1 for the default settings; null when it has no reference. */
    public JSONObject checkReferSite(HttpServletRequest request) throws Exception {
        // Both parameters are parsed directly, so a missing or non-numeric value throws
        // NumberFormatException, which handle only logs.
        Criteria criteria = new Criteria(Column.getColumn("SiteConfigReference", "SITEID"), Long.valueOf(request.getParameter("siteId")), 0)
                .and(new Criteria(Column.getColumn("SiteConfigReference", "CONFIGID"), Integer.valueOf(request.getParameter("configId")), 0));
        Row reference = DataAccessUtil.getInstance().get("SiteConfigReference", criteria).getRow("SiteConfigReference");
        if (reference == null) {
            return null;
        }
        Object referSite = reference.get("REFERSITEID");
        // A reference row with a null REFERSITEID yields {"SITEREFERID":-1}.
        return new JSONObject().put("SITEREFERID", referSite == null ? -1L : referSite);
    }

    // Hooks with plain defaults; an edition's servlet overrides them.

    protected Criteria getSiteCriteria(Long loggedUserID, HttpServletRequest req, String tableName, String columnName, String module) throws Exception {
        // null means no site restriction. The callers consult this hook only when
        // isRestrictedAccess returns true.
        return null;
    }

    protected boolean isRestrictedAccess() throws Exception {
        // Returns false here, so the site branches in handle and getMatchingUsers run only in a
        // subclass that overrides this.
        return false;
    }

    protected SelectQuery getModifiedQueryForUserSearch(SelectQuery sq, Criteria siteCriteria, Long loggedUserID, String module, boolean isForTech) throws Exception {
        // ANDs the site criteria onto the criteria already on the query and returns the same query
        // object.
        sq.setCriteria(sq.getCriteria().and(siteCriteria));
        return sq;
    }

    protected SelectQuery getModifiedQueryForOBOUserSearch(SelectQuery sq, Long loggedUserID, String userSearchFltr) throws Exception {
        return sq;
    }

    protected SelectQuery getReportingTOSQL(String str, boolean isFortech) throws Exception {
        // Reporting-to searches default to the plain first-name query; isFortech is not used here.
        return constructSQL(str);
    }

    protected Criteria getModifiedCriteriaForDeptSiteList(Criteria searchCri) throws Exception {
        return searchCri;
    }

    protected String getValueForCheckUser(String search, Long userID, HttpServletRequest request) throws Exception {
        // Answers {"USER_PRESENT": "true"} when an id was found, else "false"; search and request
        // are not used by this default.
        return "{ \"USER_PRESENT\": \"" + (userID != null) + "\" }";
    }
}
