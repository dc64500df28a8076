/*
 * Exercises the user search and lookup actions through TestServer as a technician and a requester,
 * matching exact HTML or JSON-like fragments of the replies. The assertions pin down which users
 * each role sees. The technician sees users within the given account, narrowed to his own site
 * when the search comes from a change. The requester sees only users he may raise requests for.
 */
package com.adventnet.mspdesk.servlet;

import static com.adventnet.mspdesk.servlet.TestServer.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Jobs 39-46: user search and lookup (servlet + base class). base_tech: technician of site Base North;
// base_req: requester of Base Acme (sites North, South).
public class BaseJobsTest {
    /**
     * ACC appends persistentAccountId=100, the account most queries run under.
     */
    private static final String T = "base_tech", ACC = "&persistentAccountId=100";

    @Test
    public void searchUserTechnicianSeesAccountUsers() {
        String out = get(T, "action=searchUser&search=Qreq" + ACC);
        // Each hit is an HTML list item with the mail address in an informal span, followed by the
        // account and site names.
        assertTrue(out, out.contains("Qreq North<span class=\"informal\">qreq.north@base.test</span>"));
        assertTrue(out, out.contains("Base Acme, Base North</span></li>") && out.contains("Qreq South"));
        assertFalse(out, out.contains("Qreq Far"));
        // Switching to account 101 does not reveal the hidden user either.
        out = get(T, "action=searchUser&search=Qreq&persistentAccountId=101");
        assertFalse(out, out.contains("Qreq Far"));
    }

    @Test
    public void searchUserRequesterGetsUsersHeMayRaiseRequestsFor() {
        String out = get("base_req", "action=searchUser&search=Qreq");
        assertTrue(out, out.startsWith("<ul><li>Qreq North") && out.contains("Qreq South"));
        assertFalse(out, out.contains("Qreq Far"));
    }

    @Test
    public void technicianSearchIsRestrictedToHisSites() {
        // requestFrom=Change narrows the technician's search to his own site, so the South user
        // drops out.
        String out = get(T, "action=searchUser&search=Qreq&requestFrom=Change" + ACC);
        assertTrue(out, out.contains("Qreq North"));
        assertFalse(out, out.contains("Qreq South"));
    }

    @Test
    public void wrongSignInIsRefusedAndNoSignInIsAnsweredUnsigned() {
        // An unknown user name gets a 401 answer, while a request with no user at all gets an
        // empty JSON array.
        assertTrue(get("nobody", "action=getAccounts").contains("401"));
        assertEquals("[]", get(null, "action=getAccounts"));
    }

    @Test
    public void searchMailId() {
        // Only the last comma-separated fragment of the to field is completed, and the match comes
        // back as a single list item.
        assertEquals("<ul id='reqList'><li>qreq.north@base.test</li></ul>", get(T, "action=searchMailId&to=x@y.z,qreq.n" + ACC));
    }

    @Test
    public void checkUser() {
        String out = get(T, "action=checkUser&search=Qreq%20North&accountId=100" + ACC);
        assertTrue(out, out.contains("\"USER_PRESENT\": \"true\", \"IN_SITE\": \"true\""));
        out = get(T, "action=checkUser&search=Qnobody");
        assertTrue(out, out.contains("\"USER_PRESENT\": \"false\""));
    }

    @Test
    public void getUserDetails() {
        String out = get(T, "action=getUserDetails&search=Qreq%20North");
        // The details are JSON-like text with unquoted keys, so the check matches an exact prefix
        // rather than parsing.
        assertTrue(out, out.startsWith("{USER_USERID: \"131\", USER_NAME: \"Qreq North\", USER_EMAIL: \"qreq.north@base.test\", USER_DEPTNAME: \"Qdept North\", USER_SITEID: \"110\""));
        assertTrue(out, out.contains("USER_ACCOUNTNAME: \"Base Acme\""));
        // A requester looking up a user outside his scope gets a plain refusal text.
        assertEquals("User does not have permission to view.", get("base_req", "action=getUserDetails&search=Qreq%20Far"));
    }

    @Test
    public void searchEditors() {
        String out = get(T, "action=searchEditors&search=Q" + ACC);
        assertTrue(out, out.contains("<li>Qtech<"));
        assertFalse(out, out.contains("Qtech Two") || out.contains("Qreq"));
    }

    @Test
    public void searchReportingTo() {
        assertEquals("<ul><li>Qreq North</li></ul>", get(T, "action=searchReportingTo&search=Qreq" + ACC));
    }

    @Test
    public void searchDeptSite() {
        // Qdept Gone (deleted, on Base North) is left out
        assertEquals("<ul><li>Qdept North, Base North</li><li>Qdept South, Base South</li></ul>", get(T, "action=searchDeptSite&search=Qdept" + ACC));
    }

    @Test
    public void checkReferSite() {
        String out = get(T, "action=checkReferSite&siteId=111&configId=1");
        assertTrue(out, out.contains("\"SITEREFERID\":110") && out.contains("\"SITEREFERACCNAME\":\"Base Acme\""));
        // Site 111 with config 1 yields its refer site and that site's account; config 5 gives
        // SITEREFERID -1, and site 110 itself gives an empty object.
        assertEquals("{\"SITEREFERID\":-1}", get(T, "action=checkReferSite&siteId=111&configId=5"));
        assertEquals("{}", get(T, "action=checkReferSite&siteId=110&configId=1"));
    }
}
