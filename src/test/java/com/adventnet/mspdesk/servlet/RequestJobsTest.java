/*
 * Drives the request-side actions of the AJAX servlet over HTTP as different users and checks the
 * text each reply holds. Some tests also read or change the H2 rows behind the servlet through
 * TestServer. Each test builds a query string, sends it with TestServer.get or post, and uses has
 * to require one piece of text and, when a second is given, to forbid another. Rows are written in
 * three places: one test posts new template mappings, one adds a category mapping and deletes it
 * in finally, and one points the outgoing mail server at an SMTP server inside this process.
 */
package com.adventnet.mspdesk.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import javax.mail.internet.MimeMessage;
import org.junit.Test;

// Jobs 68-80 and 93-97 (requests, templates, catalog, surveys, knowledge, purchase); data ids 5000-5999.
public class RequestJobsTest {
    /**
     * ADMIN is a login name, and TestServer signs in with the same string as the password. DENIED
     * is the start of the refusal text the tests expect when a user asks for data outside their
     * reach.
     */
    private static final String ADMIN = "administrator", DENIED = "You do not have permission";

    /**
     * Passes the query through unchanged, so callers write the action= prefix themselves, unlike
     * the helper in SiteJobsTest.
     */
    private static String get(String user, String params) throws Exception {
        return TestServer.get(user, params);
    }

    /**
     * Uses the body as the failure message, so a failing check prints the whole response. Passing
     * null for no skips the negative check.
     */
    private static void has(String body, String yes, String no) {
        assertTrue(body, body.contains(yes));
        assertFalse(body, no != null && body.contains(no));
    }

    @Test
    public void addTemplateToAccounts() throws Exception {
        // The accountIds parameter is repeated once per account. In popup mode the reply is
        // expected to carry the popup success text.
        has(TestServer.post(ADMIN, "action=add_template_to_accounts&mode=popup&module=incident_template&templateId=5305&accountIds=5001&accountIds=5002"), "Popup Success", null);
        // One mapping row must exist per account id, giving 2. No account-group mapping may be
        // made, and the template's SITEID must stay null.
        assertEquals(2L, TestServer.value("SELECT COUNT(*) FROM ReqtempAccountMapping WHERE TEMPLATEID = 5305"));
        assertEquals(0L, TestServer.value("SELECT COUNT(*) FROM ReqtempAccountGroupMapping WHERE TEMPLATEID = 5305"));
        assertEquals(null, TestServer.value("SELECT SITEID FROM RequestTemplate WHERE TEMPLATEID = 5305"));
    }

    @Test
    public void accountCategories() throws Exception {
        // Account 5001 must get its own category and not the category of the other seeded account.
        has(get(ADMIN, "action=get_associated_account_categories&accountId=5001"), "RQ Alpha Cat", "RQ Beta Cat");
    }

    @Test
    public void serviceTemplateApprovers() throws Exception {
        String body = get(ADMIN, "action=get_service_template_approvers&templateId=5301&accountId=5001");
        // The expected apprName is the approver's name followed directly by the address, with no
        // separator, so this check pins that exact format.
        has(body, "\"apprName\":\"Rq Alicealice@alpha.test\"", "Rq Bob");
        has(body, "\"stageOneAppr\":\"5102\"", null);
        // The stage-one approver depends on the template: 5102 for 5301 and 5101 for 5302, both
        // for the same account.
        has(get(ADMIN, "action=get_service_template_approvers&templateId=5302&accountId=5001"), "\"stageOneAppr\":\"5101\"", null);
    }

    @Test
    public void serviceCategoriesForAccount() throws Exception {
        String body = get(ADMIN, "action=get_service_categories_for_account&accountId=5001");
        has(body, "RQ Alpha Hardware", "RQ Beta Cloud");
        has(body, "RQ Common Software", null);
        // Category 5602 is also mapped to account 5002 here. The call for account 1 below must
        // still give an empty services list, so a mapping to another account must not show up. The
        // finally block removes the row again.
        TestServer.exec("INSERT INTO ServiceCategoryAccountMapping (CATEGORYID, ACCOUNTID) VALUES (5602, 5002)");
        try {
            assertEquals("{\"services\": []}", get(ADMIN, "action=get_service_categories_for_account&accountId=1"));
        } finally {
            TestServer.exec("DELETE FROM ServiceCategoryAccountMapping WHERE CATEGORYID = 5602");
        }
    }

    @Test
    public void deliveryTimeOfSiteAgainstDefault() throws Exception {
        // The same template 5302 must give a different delivery string for each site. The reply is
        // compared exactly, and zero parts are written out, as in 0 Days.
        assertEquals("0 Days 4 Hours 0 Minutes", get("rq_tech", "action=get_delivery_string&site=5011&template=5302"));
        assertEquals("1 Days 2 Hours 30 Minutes", get("rq_tech", "action=get_delivery_string&site=5012&template=5302"));
    }

    @Test
    public void fieldJSONForRule() throws Exception {
        String body = get(ADMIN, "action=get_fieldJSON_for_rule&templateId=5301&module=SERVICE");
        // Only checks that the SITEID and QUEUEID keys each open a JSON object; their contents are
        // not pinned.
        assertTrue(body, body.contains("\"SITEID\":{\"") && body.contains("\"QUEUEID\":{\""));
    }

    @Test
    public void templateRulesOfRuleAccount() throws Exception {
        // The prefix ends at sdUserType= so each call appends the user type followed by
        // ruleAccount or ruleSite.
        String p = "action=get_template_associated_rules&moduleName=SERVICE&templateId=5301&sdUserType=";
        // As Technician with account 5001, the reply must hold that account's rule, the rule for
        // any account and the technician rule, but not account 5002's rule.
        String body = get(ADMIN, p + "Technician&ruleAccount=5001");
        has(body, "RQ Alpha Rule", "RQ Beta Rule");
        has(body, "RQ Any Rule", null);
        has(body, "RQ Tech Rule", null);
        // Filtering by site 5021 instead swaps which account rule is shown.
        has(get(ADMIN, p + "Technician&ruleSite=5021"), "RQ Beta Rule", "RQ Alpha Rule");
        // As a requester, ruleAccount=5002 still yields the 5001 rule and not the 5002 one, so the
        // parameter does not decide the account here. The technician rule is left out, while the
        // any-account rule remains.
        body = get("rq_alice", p + "Requester&ruleAccount=5002");
        has(body, "RQ Alpha Rule", "RQ Beta Rule");
        has(body, "RQ Any Rule", "RQ Tech Rule");
    }

    @Test
    public void requesterRefusedOtherAccount() throws Exception {
        String p = "action=get_template_associated_rules&templateId=";
        // The same requester must be refused on three paths: the rules of template 5301, the rules
        // tied to request 5201, and mailing job sheet 5701 of request 5201.
        has(get("rq_bob", p + "5301&moduleName=SERVICE"), DENIED, null);
        has(get("rq_bob", p + "5302&moduleName=INCIDENT&entityId=5201"), DENIED, null);
        has(get("rq_bob", "action=sendJobSheetAsMail&workOrderID=5201&jobSheetId=5701&toAddress=x@y.test"), DENIED, null);
    }

    @Test
    public void templateForAllAccountsAgainstMapped() throws Exception {
        String p = "action=get_sites_for_template&userId=1&templateId=";
        // Template 5302 must list the sites of both seeded accounts but not a site of an account
        // outside them. Templates 5301 and 5304 must each give one account's sites only.
        String all = get(ADMIN, p + "5302");
        assertTrue(all, all.contains("Beta Main") && all.contains("Alpha HQ") && !all.contains("Initech Site"));
        has(get(ADMIN, p + "5301"), "Alpha HQ", "Beta Main");
        has(get(ADMIN, p + "5304"), "Beta Main", "Alpha HQ");
    }

    @Test
    public void changeTemplatesForAccount() throws Exception {
        has(get(ADMIN, "action=get_chgtplt_for_account&persistentAccountId=5001"), "RQ Alpha Change", null);
    }

    @Test
    public void projectTemplateAccounts() throws Exception {
        // Template 5981 must list its mapped account and must not report allAccounts. Template
        // 5999 must report allAccounts as true.
        has(get(ADMIN, "action=get_projtemp_acc_json&projTempId=5981"), "\"name\":\"Req Alpha\"", "\"allAccounts\":true");
        has(get(ADMIN, "action=get_projtemp_acc_json&projTempId=5982&module=Problem"), "\"name\":\"Req Beta\"", null);
        has(get(ADMIN, "action=get_projtemp_acc_json&projTempId=5999"), "\"allAccounts\":true", null);
    }

    @Test
    public void announcementAccounts() throws Exception {
        // Two lookup modes are tested: by announcement id with module, or from=account with accId.
        // Each must show only the matching account.
        has(get(ADMIN, "action=get_acc_json_for_module&id=5985&module=announcement"), "\"name\":\"Req Beta\"", "Req Alpha");
        has(get(ADMIN, "action=get_acc_json_for_module&from=account&accId=5001"), "\"name\":\"Req Alpha\"", "Req Beta");
    }

    @Test
    public void validateWOLink() throws Exception {
        // Linking 5203 under parent 5201 succeeds. Adding 5202 to the same call gives the
        // cross-account error, so one mismatched id fails the whole request.
        has(get(ADMIN, "action=ValidateWOLink&parentId=5201&woID=5203"), "success", "Cannot link");
        has(get(ADMIN, "action=ValidateWOLink&parentId=5201&woID=5203&woID=5202"), "Cannot link across accounts", null);
    }

    @Test
    public void jobSheets() throws Exception {
        // The list view renders option tags, and the second seeded sheet must not appear among
        // them.
        has(get(ADMIN, "action=getJobSheets&fromListView=true"), "<option value='5701'>RQ Sheet</option>", "RQ Hidden Sheet");
    }

    @Test
    public void sendJobSheetAsMail() throws Exception {
        // A dynamic port avoids clashing with any fixed SMTP port. The server is stopped in
        // finally even when an assert fails.
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        try {
            // MERGE with KEY makes sure row 5801 exists whether or not it was seeded. The UPDATE
            // below has no WHERE, so every outgoing server row then points at the local port with
            // no user name.
            TestServer.exec("MERGE INTO OutgoingMailServer (SERVERID, HOSTNAME) KEY (SERVERID) VALUES (5801, 'localhost')");
            TestServer.exec("UPDATE OutgoingMailServer SET HOSTNAME = 'localhost', PORT = ?, SENDERADDRESS = 'desk@rq.test', USERNAME = NULL", mail.getSmtp().getPort());
            // The user passes only a plain success reply, and exactly one message must arrive.
            assertEquals("success", get("rq_alice", "action=sendJobSheetAsMail&workOrderID=5201&jobSheetId=5701&toAddress=boss@rq.test"));
            MimeMessage[] got = mail.getReceivedMessages();
            assertEquals(1, got.length);
            // The subject is expected as the sheet name, a dash, then the request title. The body
            // is filled from request 5201.
            assertEquals("RQ Sheet - Printer jam", got[0].getSubject());
            has(GreenMailUtil.getBody(got[0]), "Job 5201: Printer jam (Tray 2)", null);
            // The first recipient must be the toAddress from the query.
            assertEquals("boss@rq.test", got[0].getAllRecipients()[0].toString());
        } finally {
            mail.stop();
        }
    }

    @Test
    public void surveyCriteriaSites() throws Exception {
        // Only the sites of account 5001 may be offered as survey criteria.
        String body = get(ADMIN, "action=get_surveycrit_values&accsList=5001");
        has(body, "Alpha Branch", "Beta Main");
    }

    @Test
    public void surveyFilterQueues() throws Exception {
        // Queues are filtered by the accList account.
        has(get(ADMIN, "action=get_survey_filter_queues&accList=5001"), "RQ Alpha Desk", "RQ Beta Desk");
    }

    @Test
    public void surveyFilterTechs() throws Exception {
        // Only a positive check: the account's technician must be listed.
        has(get(ADMIN, "action=get_survey_filter_techs&accList=5001"), "Rq Tech", null);
    }

    @Test
    public void topicGroupsOfAccount() throws Exception {
        // The reply must hold the account's own topic group and the common one, but not the other
        // account's group.
        String body = get(ADMIN, "action=get_topicgroup_account&persistentAccountId=5001");
        has(body, "RQ Alpha Topic", "RQ Beta Topic");
        has(body, "RQ Common Topic", null);
    }

    @Test
    public void similarRequestVendorsAndItems() throws Exception {
        // Vendors and items are both limited to account 5001; each list excludes the other
        // account's entry.
        String body = get(ADMIN, "action=getSimilarRequestVendorsAndItems&account=5001");
        has(body, "RQ Vendor A", "RQ Vendor B");
        has(body, "RQ Laptop", "RQ Phone");
    }
}
