/*
 * Checks the servlet's site, department, user, technician and group lookups against two seeded
 * accounts, 2001 and 2002. It also checks the account value 0, which the tests use for all
 * accounts. Each test sends an action through get, which adds the action= prefix. has then
 * requires every given text and hasNot forbids every given text. Most calls are made as the
 * administrator, and the technician and requester logins show how the same query narrows by who
 * asks. One test installs a default CookieManager so a session set by one call reaches the next,
 * and removes it again in finally.
 */
package com.adventnet.mspdesk.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;
import org.json.JSONObject;
import org.junit.Test;

public class SiteJobsTest {
    /**
     * These are login names, and TestServer uses each name as the password. TECH and REQ are
     * expected to see only part of what ADMIN sees.
     */
    private static final String ADMIN = "administrator", TECH = "site_tech", REQ = "site_req";

    private static String get(String user, String params) throws Exception {
        // Callers pass the action name first, followed by its own parameters.
        return TestServer.get(user, "action=" + params);
    }

    private static void has(String body, String... texts) {
        for (String t : texts) {
            // The failure message names the missing text and shows the whole body.
            assertTrue(t + " in " + body, body.contains(t));
        }
    }

    private static void hasNot(String body, String... texts) {
        for (String t : texts) {
            // The failure message names the text that was found.
            assertFalse(t + " in " + body, body.contains(t));
        }
    }

    @Test
    public void sitesForAccountWithTitleAndForAccounts() throws Exception {
        // Account 2001's list must hold both of its sites as JSON text values and no site of
        // account 2002.
        String one = get(ADMIN, "get_sites_for_account&persistentAccountId=2001&setInSession=false");
        has(one, "\"text\":\"SA North\"", "SA South");
        hasNot(one, "SB East");
        // The with_title variant must carry the site name under a title key.
        has(get(ADMIN, "get_sites_for_account_with_title&persistentAccountId=2001&setInSession=false"), "\"title\":\"SA South\"");
        // Several accounts are given in one comma-separated parameter, and each site comes back as
        // the site name, a comma, then the account name.
        has(get(ADMIN, "get_sites_for_accounts&persistentAccountId=2001,2002"), "SA North, Site Acct A", "SB West, Site Acct B");
    }

    @Test
    public void sitesForTemplate() throws Exception {
        // Template 2081 in the INCIDENT module must offer account 2001's second site and not
        // account 2002's site.
        String body = get(ADMIN, "get_sites_for_template&userId=1&templateId=2081&module=INCIDENT");
        has(body, "SA South, Site Acct A");
        hasNot(body, "SB East");
    }

    @Test
    public void lastOrDefaultSite() throws Exception {
        // With sites 2012 and 2011 checked, the status is -1. With 2012 alone it is 200.
        has(get(ADMIN, "check_last_or_defaultsite&checkbox=2012&checkbox=2011"), "<status>-1</status>");
        has(get(ADMIN, "check_last_or_defaultsite&checkbox=2012"), "<status>200</status>");
    }

    @Test
    public void accountAllSites() throws Exception {
        // Installs a JVM-wide cookie store so that HttpURLConnection sends the session cookie
        // back. The first call, whose reply is ignored, is made only to fill that session before
        // the checks.
        CookieHandler.setDefault(new CookieManager());
        try {
            get(ADMIN, "get_sites_for_account&persistentAccountId=2002");
            // Checking both sites of account 2002 gives 200, and checking one of them gives -1.
            has(get(ADMIN, "check_account_all_sites&checkbox=2021&checkbox=2022"), "<status>200</status>");
            has(get(ADMIN, "check_account_all_sites&checkbox=2021"), "<status>-1</status>");
        } finally {
            // Clears the default again so later tests make calls without cookies.
            CookieHandler.setDefault(null);
        }
    }

    @Test
    public void sitePersonalization() throws Exception {
        // The reply is parsed as JSON so id and name are checked as fields. Asking for site 2012
        // returns that site itself.
        JSONObject own = new JSONObject(get(ADMIN, "getBRSitePersonalization&siteId=2012&accountId=2001"));
        assertEquals(2012L, own.getLong("id"));
        assertEquals("SA South", own.getString("name"));
        // Asking for the operational-hours site of 2021 under account 2001 must give site 2011
        // instead.
        assertEquals(2011L, new JSONObject(get(ADMIN, "getOpHrSitePersonalization&siteId=2021&accountId=2001")).getLong("id"));
    }

    @Test
    public void accountDepts() throws Exception {
        // appendSiteName adds each department's site after a comma. A department of the other
        // account and the one named Gone must be missing.
        String body = get(ADMIN, "get_associated_account_depts&persistentAccountId=2001&appendSiteName=true");
        has(body, "Dept North, SA North", "Dept South, SA South");
        hasNot(body, "Dept East", "Dept Gone");
    }

    @Test
    public void siteDepts() throws Exception {
        // siteId=0 together with an account lists the departments of the whole account, again with
        // the site name appended.
        String one = get(ADMIN, "get_associated_site_depts&siteId=2011");
        has(one, "\"Dept North\"");
        hasNot(one, "Dept South", "Dept Gone");
        has(get(ADMIN, "get_associated_site_depts&siteId=0&persistentAccountId=2001"), "Dept South, SA South");
    }

    @Test
    public void accountRequesters() throws Exception {
        // Only requesters of account 2001 are listed.
        String body = get(ADMIN, "get_associated_account_requesters&persistentAccountId=2001");
        has(body, "Rita Req", "Rob Req");
        hasNot(body, "Bea Req");
    }

    @Test
    public void deptUsers() throws Exception {
        // Department 2031 must list one of account 2001's requesters and not the other.
        String body = get(ADMIN, "get_associated_dept_users&deptId=2031");
        has(body, "Rita Req");
        hasNot(body, "Rob Req");
    }

    @Test
    public void siteUsers() throws Exception {
        // The same two requesters swap places between sites 2012 and 2011, and the user named Gone
        // must not appear.
        String body = get(ADMIN, "get_associated_site_users&siteId=2012");
        has(body, "Rob Req");
        hasNot(body, "Rita Req");
        body = get(ADMIN, "get_associated_site_users&siteId=2011");
        has(body, "Rita Req");
        hasNot(body, "Gil Gone");
    }

    @Test
    public void techsAndRequestersOfSiteActiveOnly() throws Exception {
        String body = get(ADMIN, "get_associated_techs_and_requesters&persistentAccountId=2001&siteId=2011");
        // The reply maps each display name to a user id. Only the site's active users may appear,
        // so one technician and the requester of the account's other site must be missing.
        has(body, "\"Sam Tech\":2101", "\"Tia Tech\":2102", "\"Rita Req\":2111");
        hasNot(body, "Ina Tech", "Rob Req");
        // For account 2002 and site 2021, only the ids are checked: 2101, 2104, 2113 and 2115.
        has(get(ADMIN, "get_associated_techs_and_requesters&persistentAccountId=2002&siteId=2021"), ":2101", ":2104", ":2113", ":2115");
    }

    @Test
    public void techsForSites() throws Exception {
        // Technicians can be looked up by siteId or by persistentAccountId. Each lookup must name
        // one of the two technicians and not the other.
        String site = get(ADMIN, "get_techs_for_Sites&siteId=2012");
        has(site, "Tia Tech");
        hasNot(site, "Sam Tech");
        String acc = get(ADMIN, "get_techs_for_Sites&persistentAccountId=2002");
        has(acc, "Sam Tech");
        hasNot(acc, "Tia Tech");
        has(get(ADMIN, "get_techs_for_Sites&siteId=2021"), ":2101", ":2104");
    }

    @Test
    public void techniciansForAccount() throws Exception {
        // Each technician carries a numeric techId; a technician of account 2001 must be missing.
        String body = get(ADMIN, "get_technicians_for_account&persistentAccountId=2002");
        has(body, "\"techId\":2101");
        hasNot(body, "Tia Tech");
    }

    @Test
    public void changeManagersForSiteOnlyToItsTechnicians() throws Exception {
        // Signed in as the technician, only the site's technician is listed. The administrator
        // gets no such entry for the same site. Without siteID, the technician gets an empty techs
        // array.
        String body = get(TECH, "get_changemanagers_for_site&siteID=2011");
        has(body, "Sam Tech");
        hasNot(body, "Tia Tech", "Ina Tech");
        hasNot(get(ADMIN, "get_changemanagers_for_site&siteID=2011"), "Sam Tech");
        assertEquals("{\"techs\":[]}", get(TECH, "get_changemanagers_for_site"));
    }

    @Test
    public void changeDefaultUsers() throws Exception {
        // The default list is filtered to ids valid for site 2011 and of the kind named by
        // techOnly. For example, 2101,2103,2111,2112 with technician keeps 2101,2103, in the given
        // order.
        assertEquals("2101,2103", get(ADMIN, "get_chgdefault_users&siteId=2011&techOnly=technician&defaultUserList=2101,2103,2111,2112"));
        assertEquals("2111", get(ADMIN, "get_chgdefault_users&siteId=2011&techOnly=user&defaultUserList=2111,2113"));
        // Seen by the technician, user 2111 is not kept for site 2012.
        hasNot(get(TECH, "get_chgdefault_users&siteId=2012&techOnly=user&defaultUserList=2111"), "2111");
    }

    @Test
    public void approveReqTechList() throws Exception {
        // The approver list must include the administrator login and exclude one of the
        // technicians.
        String body = get(ADMIN, "approveReqTechList");
        has(body, "Tia Tech", "administrator");
        hasNot(body, "Sam Tech");
    }

    @Test
    public void techniciansForSolutionOwner() throws Exception {
        // The same technician is offered as solution owner for account 2001 but not for account
        // 2002.
        has(get(ADMIN, "getTechniciansForSolOwner&accIDs=2001"), "Tia Tech");
        hasNot(get(ADMIN, "getTechniciansForSolOwner&accIDs=2002"), "Tia Tech");
    }

    @Test
    public void accountUserGroups() throws Exception {
        // An empty selectUGs is sent on purpose, and only account 2001's user group may come back.
        String body = get(ADMIN, "get_account_usergroups&accId=2001&selectUGs=");
        has(body, "\"text\":\"UG Alpha\"");
        hasNot(body, "UG Beta");
    }

    @Test
    public void surveyUserGroups() throws Exception {
        // Survey user groups come back with the account name appended after a comma.
        String body = get(ADMIN, "get_survey_usergroups&accsList=2002");
        has(body, "UG Beta, Site Acct B");
        hasNot(body, "UG Alpha");
    }

    @Test
    public void accountSupportGroups() throws Exception {
        // Only support groups of account 2001 are listed.
        String body = get(ADMIN, "get_account_groups&accountids=2001");
        has(body, "Q North");
        hasNot(body, "Q East");
    }

    @Test
    public void sitesPerUserAndAllAccountsValueZero() throws Exception {
        // persistentAccountId=0 stands for all accounts, and the result narrows per user. The
        // administrator sees sites of both seeded accounts but not a site outside them. The
        // technician sees one site of each account. The requester sees both sites of one account.
        String all = "get_sites_for_account&persistentAccountId=0&setInSession=false";
        String admin = get(ADMIN, all);
        has(admin, "SA South, Site Acct A", "SB West, Site Acct B");
        hasNot(admin, "Initech Site");
        String tech = get(TECH, all);
        has(tech, "SA North", "SB East");
        hasNot(tech, "SA South", "SB West");
        String req = get(REQ, all);
        has(req, "SA North", "SA South");
        hasNot(req, "SB East");
    }

    @Test
    public void settingsTypeLeavesOutReferringSites() throws Exception {
        // With configId=5, the second site of account 2001 is dropped from the list.
        String body = get(ADMIN, "get_sites_for_account&persistentAccountId=2001&setInSession=false&configId=5");
        has(body, "SA North");
        hasNot(body, "SA South");
    }

    @Test
    public void categoriesOfAccountAndOfAllAccounts() throws Exception {
        // The list for one account holds its own category and the global one. accountId=0 must
        // give the categories of both accounts.
        String one = get(ADMIN, "get_associated_account_categories&accountId=2001");
        has(one, "Cat A Only", "Cat Global");
        hasNot(one, "Cat B Only");
        has(get(ADMIN, "get_associated_account_categories&accountId=0"), "Cat A Only", "Cat B Only");
    }
}
