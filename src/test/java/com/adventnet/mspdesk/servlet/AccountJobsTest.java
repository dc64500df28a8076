/*
 * Drives the account servlet actions end to end through TestServer, sending each request as a
 * named user. Each test checks the reply text or reads rows back with SQL. The first group runs
 * each action as the administrator against seeded accounts, sites and users. The last group checks
 * which accounts each kind of user may act on, including the value 0 that stands for all accounts.
 * Tests that change shared state, such as global config rows or the default cookie handler,
 * restore it in a finally block so later tests see the seeded setup.
 */
package com.adventnet.mspdesk.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;
import java.net.URI;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.junit.Test;

public class AccountJobsTest {
    /**
     * Login names passed to TestServer; the last block's assertions show TECH, REQ and MGR limited
     * to one seeded account and GREQ limited to a different one.
     */
    private static final String ADMIN = "administrator", TECH = "acc_tech", REQ = "acc_req", MGR = "acc_mgr", GREQ = "acc_greq";
    /**
     * Exact refusal text returned when a permission check fails; it is compared with equals, so
     * any change of wording breaks these tests.
     */
    private static final String DENIED = "You do not have permission to perform this operation.";

    /**
     * Prepends SELECT COUNT(*) FROM to the given table and condition and returns the count as a
     * string, so it compares directly with literals such as "1".
     */
    private static Object count(String sql, Object... args) throws Exception {
        return TestServer.value("SELECT COUNT(*) FROM " + sql, args).toString();
    }

    @Test
    public void getAccounts() throws Exception {
        // With allAccounts=true the list starts with a pseudo entry whose key is 0 and whose text
        // is All accounts, ahead of the real accounts.
        String all = TestServer.get(ADMIN, "action=getAccounts&allAccounts=true");
        assertEquals("All accounts", new JSONArray(all).getJSONObject(0).getString("text"));
        assertEquals(0, new JSONArray(all).getJSONObject(0).getLong("key"));
        assertTrue(all.contains("\"text\":\"Acme Corp\"") && all.contains("\"text\":\"Globex Inc\""));
    }

    @Test
    public void accountNamePresentAndDuplicate() throws Exception {
        assertEquals("true", TestServer.get(ADMIN, "action=isMSPAccountNamePresent&accName=Acme+Corp"));
        assertEquals("false", TestServer.get(ADMIN, "action=isMSPAccountNamePresent&accName=MSP+Provider"));
        // The duplicate check ignores case and the account being edited: the upper-case name
        // clashes when checked for account 1002, but not when checked for account 1001.
        assertEquals("true", TestServer.get(ADMIN, "action=isDuplicateAccountName&accountName=ACME+CORP&accID=1002"));
        assertEquals("false", TestServer.get(ADMIN, "action=isDuplicateAccountName&accountName=Acme+Corp&accID=1001"));
    }

    @Test
    public void checkAccountNameSuggestsOtherPortals() throws Exception {
        assertTrue(TestServer.get(ADMIN, "action=checkAccountName&accountName=initech").contains("accountID=1003"));
        assertEquals("false", TestServer.get(ADMIN, "action=checkAccountName&accountName=acme"));
    }

    @Test
    public void copyAccountsToPortal() throws Exception {
        assertEquals("Success", TestServer.get(ADMIN, "action=copy_Accounts_to_Portals&accountIds=1092&portalID=3").trim());
        assertEquals("1", count("PortalAccountMapping WHERE PORTALID = 3 AND ACCOUNTID = 1002"));
    }

    @Test
    public void accountForSite() throws Exception {
        assertEquals("1002", TestServer.get(ADMIN, "action=get_account_for_site&siteId=1021"));
    }

    @Test
    public void saveAccFieldsForRequest() throws Exception {
        assertTrue(TestServer.get(ADMIN, "action=saveAccFieldsForRequest&fieldsSelected=phone,mobile").contains("success"));
        // Each name in the comma list becomes its own row, so two names give a count of 2.
        assertEquals("2", count("AccountFieldsForRequest WHERE FIELDNAME IN ('phone', 'mobile')"));
    }

    @Test
    public void saveServicesStatus() throws Exception {
        assertTrue(TestServer.post(ADMIN, "action=saveServicesStatus&accID=1002&isEnabled=false").contains("success"));
        assertEquals(true, TestServer.value("SELECT DCSERVICESENABLED FROM AccountDefinition WHERE ACCOUNTID = 1002"));
    }

    @Test
    public void checkAccountDomainNames() throws Exception {
        assertEquals("globex.com", TestServer.get(ADMIN, "action=checkAccountDomainNames&accountId=1001&domainNames=globex.com,new.com"));
    }

    @Test
    public void referSiteIdsAreTheDefaultSite() throws Exception {
        String json = TestServer.get(ADMIN, "action=get_refer_site_ids&persistentAccountId=1001");
        assertTrue(json.contains("\"SITEID\":1011") && json.contains("\"SITENAME\":\"Acme HQ\""));
    }

    @Test
    public void accountDetailsJson() throws Exception {
        String json = TestServer.get(ADMIN, "action=get_account_details_json&accountId=1001");
        // Details are scoped to the requested account: its site, support group and account group
        // appear, and the other account's data does not; passing accountGroupIds instead selects
        // by account group.
        assertTrue(json.contains("Acme HQ") && json.contains("Acme Desk") && json.contains("Acme VIPs"));
        assertFalse(json.contains("Globex"));
        assertTrue(TestServer.get(ADMIN, "action=get_account_details_json&accountGroupIds=[1051]").contains("Acme VIPs"));
    }

    @Test
    public void saveThemes() throws Exception {
        // input_data is the URL-encoded JSON {"header":"#123456"}; the reply is the generated CSS
        // variable line, and one AccountTheme row is stored for the account.
        String css = TestServer.post(ADMIN, "action=saveThemes&persistentAccId=1001&input_data=%7B%22header%22%3A%22%23123456%22%7D");
        assertTrue(css.contains("--header: #123456;"));
        assertEquals("1", count("AccountTheme WHERE ACCOUNTID = 1001"));
    }

    @Test
    public void addAndDeleteAccountManager() throws Exception {
        assertEquals("Success", TestServer.post(ADMIN, "action=add_accmanagers_to_account&userIds=1105&permissions=SDApprover").trim());
        // Adding the user with the SDApprover permission is expected to leave two role rows, ids 3
        // and 7; deleting the manager removes role 3.
        assertEquals("2", count("AaaAuthorizedRole WHERE USER_ID = 1105 AND ROLE_ID IN (3, 7)"));
        assertEquals("Success", TestServer.get(ADMIN, "action=delete_accmanager&userId=1105"));
        assertEquals("0", count("AaaAuthorizedRole WHERE USER_ID = 1105 AND ROLE_ID = 3"));
    }

    @Test
    public void pointOfContact() throws Exception {
        // With accId 0 the contact is found through siteId alone; once the contact is removed, the
        // account answers the literal false instead of a user id.
        assertEquals("1104", TestServer.get(ADMIN, "action=is_poc_present_for_account&accId=0&siteId=1021"));
        assertEquals("Success", TestServer.post(ADMIN, "action=add_poc_to_account&userId=1105"));
        assertEquals("1105", TestServer.get(ADMIN, "action=is_poc_present_for_account&accId=1001"));
        assertEquals("Success", TestServer.post(ADMIN, "action=remove_poc_for_account&userId=1105"));
        assertEquals("false", TestServer.get(ADMIN, "action=is_poc_present_for_account&accId=1001"));
    }

    @Test
    public void unblockRequester() throws Exception {
        assertTrue(TestServer.get(ADMIN, "action=unblockRequester&userIds=1102").contains("\"statusmessage\":\"success\""));
        // Unblocking clears the ISBLOCKED flag on the user row.
        assertEquals(false, TestServer.value("SELECT ISBLOCKED FROM SDUser WHERE USERID = 1102"));
    }

    @Test
    public void searchLocalAuthDomain() throws Exception {
        String domains = TestServer.get(ADMIN, "action=searchLocalAuthDomain&search=acc_");
        assertTrue(domains.contains("ACMEDOM") && domains.contains("GLOBEXDOM"));
        // Every request then carries the cookie, and cookies set by responses are dropped, so the
        // unsigned search returns only the domain of the account named in the cookie.
        CookieHandler.setDefault(new CookieHandler() { // the login page: not signed in, the account in the cli cookie
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                return Map.of("Cookie", List.of("cli=1002"));
            }
            public void put(URI uri, Map<String, List<String>> headers) { }
        });
        try {
            assertEquals("GLOBEXDOM", TestServer.get(null, "action=searchLocalAuthDomain&search=acc_"));
        } finally {
            // Resets the process-wide default handler, which would otherwise send the cookie with
            // every later test's requests.
            CookieHandler.setDefault(null);
        }
    }

    @Test
    public void searchDomain() throws Exception {
        assertEquals("ACMEDOM", TestServer.get(ADMIN, "action=searchDomain&search=acc_req&persistentAccountId=1001"));
        // With AD authentication off and the login page set to non-reference accounts, a search
        // without persistentAccountId is still expected to find the same domain.
        TestServer.exec("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'ADAuthentication'");
        TestServer.exec("UPDATE GlobalConfig SET PARAMVALUE = 'Non_Reference_Accounts' WHERE CATEGORY = 'LOGINPAGE'");
        try {
            assertEquals("ACMEDOM", TestServer.get(ADMIN, "action=searchDomain&search=acc_req"));
        } finally {
            // Puts back the seeded config values that the other tests rely on.
            TestServer.exec("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'ADAuthentication'");
            TestServer.exec("UPDATE GlobalConfig SET PARAMVALUE = 'All_Accounts' WHERE CATEGORY = 'LOGINPAGE'");
        }
    }

    @Test
    public void accountDomainsAndLdap() throws Exception {
        assertTrue(TestServer.get(ADMIN, "action=get_associated_account_domains&accountId=1001").contains("ACMEDOM"));
        assertTrue(TestServer.get(ADMIN, "action=get_associated_account_ldap&accountId=1001").contains("\"domainname\":\"ACMELDAP\""));
    }

    @Test
    public void ousOfOtherAccounts() throws Exception {
        assertEquals("OU Shared", TestServer.get(ADMIN, "action=loadOusofaccount&domainName=ACMEDOM&persistentAccountId=1001"));
    }

    // ---- rules: which accounts a user may use ----

    @Test
    public void accountsOfEachKindOfUser() throws Exception {
        // Each user's account list is matched by name: TECH, MGR and REQ must see the first
        // account and GREQ the second, and none may see the other one.
        String tech = TestServer.get(TECH, "action=getAccounts"), mgr = TestServer.get(MGR, "action=getAccounts");
        String req = TestServer.get(REQ, "action=getAccounts"), greq = TestServer.get(GREQ, "action=getAccounts");
        assertTrue(tech.contains("Acme Corp") && mgr.contains("Acme Corp") && req.contains("Acme Corp") && greq.contains("Globex Inc"));
        assertFalse(tech.contains("Globex") || mgr.contains("Globex") || req.contains("Globex") || greq.contains("Acme"));
    }

    @Test
    public void refusalForAnAccountNotOfTheUser() throws Exception {
        // Refusals differ by action: most return DENIED, while get_associated_account_domains has
        // its own error text, compared after trimming.
        assertEquals(DENIED, TestServer.post(TECH, "action=saveServicesStatus&accID=1002&isEnabled=true"));
        assertEquals("Error -- The user does not have the permissions for this account.",
                TestServer.get(TECH, "action=get_associated_account_domains&accountId=1002").trim());
        assertEquals(DENIED, TestServer.get(TECH, "action=get_account_details_json&accountId=1002"));
        assertTrue(TestServer.get(TECH, "action=get_account_details_json&accountId=1001").contains("Acme HQ"));
    }

    @Test
    public void technicianMayUseTheProvidersOwnAccount() throws Exception {
        // Account 1 is open to the technician; its details carry an empty site array but still
        // list support groups.
        String json = TestServer.get(TECH, "action=get_account_details_json&accountId=1");
        assertTrue(json.contains("\"site\":[]") && json.contains("support_groups"));
    }

    @Test
    public void allAccountsValueZeroOnlyForViewAll() throws Exception {
        // Account 0 means all accounts: the administrator gets sites of both accounts, while the
        // technician is refused a read and the manager is refused a write.
        String all = TestServer.get(ADMIN, "action=get_account_details_json&accountId=0");
        assertTrue(all.contains("Acme HQ") && all.contains("Globex Main"));
        assertEquals(DENIED, TestServer.get(TECH, "action=get_account_details_json&accountId=0"));
        assertTrue(TestServer.post(ADMIN, "action=saveServicesStatus&accID=0&isEnabled=true").contains("success"));
        assertEquals(DENIED, TestServer.post(MGR, "action=saveServicesStatus&accID=0&isEnabled=true"));
    }
}
