/*
 * Covers per-account notification rules, logger levels, the mailing list subscription, analytics
 * script settings, excluded domains and the OTP send mode through servlet calls. Several actions
 * refuse a GET with an authorization message and act only on POST, which the tests assert. Tests
 * that change GlobalConfig, the outgoing mail server table or the scheduler tables restore them in
 * finally blocks. The mailing list test serves the latest version file from a local HTTP server on
 * port 8089.
 */
package com.adventnet.mspdesk.servlet;

import static com.adventnet.mspdesk.servlet.TestServer.exec;
import static com.adventnet.mspdesk.servlet.TestServer.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.Test;

public class NotifyJobsTest {
    /**
     * Refusal text for GET requests to actions that act only on POST.
     */
    private static final String PAGE_DENIED = "You are not authorized to access this page.";
    /**
     * A strong reference keeps this logger, and the level set on it, alive, since LogManager holds
     * loggers only weakly.
     */
    private static final Logger READ = Logger.getLogger("com.n3.read");

    private static String get(String params) {
        return TestServer.get("administrator", params);
    }

    private static String post(String params) {
        // POST replies are trimmed, while GET replies are compared as they come.
        return TestServer.post("administrator", params).trim();
    }

    /**
     * True when the enabled notifications JSON marks the type as checked for that account; the
     * exact spacing after the comma is part of the match.
     */
    private static boolean on(String type, long acc) {
        return get("action=get_enabled_notifications&accountId=" + acc).contains("\"notifyname\":\"" + type + "\", \"check\":\"true\"");
    }

    @Test
    public void assignNotificationRules() {
        String assign = "action=assign_notrules_for_accounts&notificationName=N3_Assign";
        // Assigning by GET is refused; by POST it enables the rule for 3001 only, and global=false
        // then turns it off for every account.
        assertEquals(PAGE_DENIED, get(assign + "&accountIds=3001"));
        assertEquals("Success", post(assign + "&accountIds=3001"));
        assertTrue(on("N3_Assign", 3001) && !on("N3_Assign", 3002));
        post(assign + "&global=false");
        assertFalse(on("N3_Assign", 3001) || on("N3_Assign", 3002));
    }

    @Test
    public void bulkAssignNotificationRules() {
        String bulk = "action=bulk_assign_notrules_for_accounts&notificationNames=N3+bulk";
        // After onlyenable both accounts are on; both also turns off accounts not listed;
        // global=false with no ids leaves the state unchanged; and global=true turns 3002 back on.
        assertEquals("Success", post(bulk + "&accountIds=3001&mode=onlyenable"));
        assertTrue(on("N3_Bulk", 3001) && on("N3_Bulk", 3002));
        post(bulk + "&accountIds=3001&mode=both");
        assertTrue(on("N3_Bulk", 3001) && !on("N3_Bulk", 3002));
        post(bulk + "&global=false&mode=both");
        assertTrue(on("N3_Bulk", 3001) && !on("N3_Bulk", 3002));
        post(bulk + "&global=true&mode=both");
        assertTrue(on("N3_Bulk", 3002));
    }

    @Test
    public void viewAssociatedAccountsSeesWriteAfterCaching() {
        String view = "action=view_associated_accounts&notificationName=N3_View";
        assertTrue(get(view).contains("\"accountids\":\"\""));
        post("action=assign_notrules_for_accounts&notificationName=N3_View&accountIds=3001");
        String after = get(view);
        assertTrue(after.contains("N3 One") && !after.contains("N3 Two"));
    }

    @Test
    public void enabledNotifications() {
        assertTrue(on("N3_Fixed", 3002) && !on("N3_Fixed", 3001));
        assertTrue(get("action=get_enabled_notifications&accountId=3001").contains("\"notifyname\":\"NewRequest_E-Mail\", \"check\":\"false\""));
    }

    @Test
    public void checkLoginNotification() {
        // Under the MSP edition account 3001 answers false, but under SCP the same account answers
        // true; the edition row is put back afterwards.
        assertEquals("true", post("action=check_login_notification&accountId=3002"));
        assertEquals("false", post("action=check_login_notification&accountId=3001"));
        exec("UPDATE GlobalConfig SET PARAMVALUE = 'SCP' WHERE PARAMETER = 'EDITION'");
        try {
            assertEquals("true", post("action=check_login_notification&accountId=3001"));
        } finally {
            exec("UPDATE GlobalConfig SET PARAMVALUE = 'MSP' WHERE PARAMETER = 'EDITION'");
        }
    }

    @Test
    public void checkNotificationEnabled() {
        String check = "action=CheckNotificationEnabled&woId=3201&notificationName=";
        // The notify_req user gets true or false per notification for request 3201, while the
        // administrator gets the permission refusal.
        assertEquals("true", TestServer.get("notify_req", check + "N3_Fixed"));
        assertEquals("false", TestServer.get("notify_req", check + "NewRequest_E-Mail"));
        assertEquals("You do not have permission to perform this operation.", get(check + "N3_Fixed"));
    }

    @Test
    public void notificationDetails() {
        String details = "action=get_notification_details&notifyType=N3_Fixed&accountId=";
        assertTrue(get(details + "3002").contains("\"subject\":\"Two fixed\""));
        assertTrue(get(details + "0").contains("\"notificationcontentid\":3013"));
        // An unknown notification type answers Error.
        assertEquals("Error", post("action=get_notification_details&notifyType=N3_None&accountId=0"));
    }

    @Test
    public void getLoggerLevel() {
        // The level is set directly on the JDK logger and must be reported back when the logger is
        // asked for by name.
        READ.setLevel(Level.WARNING);
        assertTrue(get("action=getLoggerLevel&packageName=com.n3.read").contains("\"level\":\"WARNING\""));
    }

    @Test
    public void enableLoggerLevel() {
        String enable = "action=enableLoggerLevel&loggerName=com.n3.on&loggerLevel=FINE";
        // GET is refused; the POST also passes userLevel and a global level, after which the named
        // logger reports FINE.
        assertTrue(get(enable).startsWith("You are not authorized to perform this operation."));
        assertTrue(post(enable + "&userLevel=true&gLevel=INFO").contains("successfully"));
        assertTrue(get("action=getLoggerLevel&packageName=com.n3.on").contains("\"level\":\"FINE\""));
        // Resets logger levels so that FINE does not carry into later tests.
        post("action=resetLoggerLevel");
    }

    @Test
    public void resetLoggerLevel() {
        // After one logger is raised to FINE and GLOBAL is set to WARNING, a reset reports INFO,
        // returns the named logger to INFO, and lets the root's first handler pass INFO records
        // again.
        post("action=enableLoggerLevel&loggerName=com.n3.off&loggerLevel=FINE");
        post("action=enableLoggerLevel&loggerName=GLOBAL&loggerLevel=WARNING");
        assertTrue(post("action=resetLoggerLevel").contains("\"level\":\"INFO\""));
        assertTrue(get("action=getLoggerLevel&packageName=com.n3.off").contains("\"level\":\"INFO\""));
        assertTrue(Logger.getLogger("").getHandlers()[0].isLoggable(new LogRecord(Level.INFO, "after reset")));
    }

    @Test
    public void mailingListAnswersAndReadBack() throws Exception {
        String save = "action=save_mailingListEmail&mailingListEmail=";
        // An empty address means unsubscribe and is answered before any mail server check.
        assertEquals("{\"status\":\"unsubscribe\"}", post(save));
        // The mail server rows are copied to a scratch table and cleared, so the no-server answer
        // can be tested and the rows restored in finally.
        exec("CREATE TABLE N3_OMS AS SELECT * FROM OutgoingMailServer");
        exec("DELETE FROM OutgoingMailServer");
        HttpServer site = null;
        try {
            assertEquals("{\"status\":\"nooutgoing\"}", post(save + "a%40n3.test"));
            exec("INSERT INTO OutgoingMailServer (SERVERID, HOSTNAME) VALUES (3040, 'localhost')");
            // With a mail server row present but nothing listening on port 8089 yet, the save
            // answers failure.
            assertEquals("{\"status\":\"failure\"}", post(save + "a%40n3.test"));
            byte[] file = Files.readAllBytes(Paths.get("stubs/web/latest-version.txt"));
            // Once this stub site serves the version file, the save succeeds and the file's
            // trimmed content is stored as LATEST_BUILD_NO.
            site = HttpServer.create(new InetSocketAddress(8089), 0);
            site.createContext("/latest-version.txt", x -> {
                x.sendResponseHeaders(200, file.length);
                x.getResponseBody().write(file);
                x.close();
            });
            site.start();
            assertEquals("{\"status\":\"success\"}", post(save + "a%40n3.test"));
            assertEquals("a@n3.test", post("action=get_mailingListEmail"));
            assertEquals(new String(file).trim(), value("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = 'LATEST_BUILD_NO'"));
            // A successful subscribe also creates one LatestVersionCheck schedule, joined to its
            // calendar and task input rows.
            String task = "SELECT COUNT(*) FROM Schedule s JOIN Calendar c ON c.SCHEDULE_ID = s.SCHEDULE_ID JOIN Task_Input t"
                    + " ON t.SCHEDULE_ID = s.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'LatestVersionCheck' AND t.TASK_NAME = 'LatestVersionCheck'";
            assertEquals(1L, value(task));
            assertEquals("{\"status\":\"success\"}", post(save + "b%40n3.test"));
            assertEquals("b@n3.test", post("action=get_mailingListEmail"));
            // The address is stored with HTML special characters escaped, so <b>c</b> reads back
            // as entities.
            assertEquals("{\"status\":\"success\"}", post(save + "%3Cb%3Ec%3C%2Fb%3E%40n3.test"));
            assertEquals("&lt;b&gt;c&lt;/b&gt;@n3.test", post("action=get_mailingListEmail"));
            // Unsubscribing clears the address and removes every schedule, calendar and task input
            // row.
            assertEquals("{\"status\":\"unsubscribe\"}", post(save));
            assertEquals("", post("action=get_mailingListEmail"));
            assertEquals(0L, value("SELECT (SELECT COUNT(*) FROM Schedule) + (SELECT COUNT(*) FROM Calendar) + (SELECT COUNT(*) FROM Task_Input)"));
            exec("INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('LatestVersionCheck')"); // a schedule left over: the add fails
            assertEquals("{\"status\":\"failure\"}", post(save + "a%40n3.test"));
            // The failed add leaves no address stored.
            assertEquals("", post("action=get_mailingListEmail"));
        } finally {
            // Cleanup removes leftover schedules, stops the stub site, restores the mail server
            // rows from the scratch copy, and drops the copy.
            exec("DELETE FROM Schedule");
            if (site != null) {
                site.stop(0);
            }
            exec("DELETE FROM OutgoingMailServer");
            exec("INSERT INTO OutgoingMailServer SELECT * FROM N3_OMS");
            exec("DROP TABLE N3_OMS");
        }
    }

    @Test
    public void saveGoogleAnalyticsAddThenEdit() {
        String save = "action=save_googleanalytics&items=";
        // Counts audit rows by operation, field name and old and new values, for entity 1 and user
        // 1.
        String audit = "SELECT COUNT(*) FROM AdminAuditHistory WHERE MODULE = 'googleanalytics' AND ENTITYID = 1 AND USERID = 1"
                + " AND OPERATION = ? AND FIELDNAME = ? AND OLDVALUE = ? AND NEWVALUE = ?";
        exec("DELETE FROM GoogleAnalytics");
        assertEquals(PAGE_DENIED, get(save + ga("UA-3")));
        assertEquals("true", post(save + ga("UA-3")));
        // Adding records both fields with empty old values, while editing records only the changed
        // script code because Enabled stayed true.
        assertEquals(1L, value(audit, "add", "Script code", "", "UA-3"));
        assertEquals(1L, value(audit, "add", "Enabled", "", "true"));
        assertEquals("true", post(save + ga("UA-4")));
        assertEquals(1L, value(audit, "edit", "Script code", "UA-3", "UA-4"));
        assertEquals(0L, value("SELECT COUNT(*) FROM AdminAuditHistory WHERE OPERATION = 'edit' AND FIELDNAME = 'Enabled'"));
        assertEquals("UA-4", value("SELECT SCRIPT_CODE FROM GoogleAnalytics WHERE ISENABLED"));
    }

    private static String ga(String code) {
        // Builds the items JSON with is_enabled true and the given script code, URL-encoded as
        // UTF-8 for the query string.
        return URLEncoder.encode("{\"is_enabled\":\"true\",\"script_code\":\"" + code + "\"}", StandardCharsets.UTF_8);
    }

    @Test
    public void requesterAssociationExcludedDomains() {
        // The list is split on commas with the surrounding spaces dropped, and old.n3.test, which
        // is not in the new list, is removed.
        assertEquals("success", get("action=updateRequesterAssociatonExcludedDomains&excludedDomains=keep.n3.test,+new.n3.test"));
        String domains = "SELECT COUNT(*) FROM RequesterAssociationExcludedDomains WHERE DOMAINNAME IN ('keep.n3.test', 'new.n3.test')";
        assertEquals(2L, value(domains));
        assertEquals(0L, value("SELECT COUNT(*) FROM RequesterAssociationExcludedDomains WHERE DOMAINNAME = 'old.n3.test'"));
    }

    @Test
    public void reloadCSRFTables() {
        assertEquals("success", get("action=reloadCSRFTables"));
    }

    @Test
    public void mailOtpLoginEnabled() {
        // Login OTP by mail is reported as enabled while ModeToSend is e-mail and as disabled when
        // it is sms.
        assertEquals("{\"is_mail_otp_login_enabled\":true}", get("action=is_mail_otp_login_enabled"));
        exec("UPDATE GlobalConfig SET PARAMVALUE = 'sms' WHERE PARAMETER = 'ModeToSend'");
        try {
            assertEquals("{\"is_mail_otp_login_enabled\":false}", get("action=is_mail_otp_login_enabled"));
        } finally {
            exec("UPDATE GlobalConfig SET PARAMVALUE = 'e-mail' WHERE PARAMETER = 'ModeToSend'");
        }
    }
}
