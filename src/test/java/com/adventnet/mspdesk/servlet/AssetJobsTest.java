/*
 * Checks the asset and software license servlet actions as the administrator against seeded
 * workstations, users and license rows, reading the XML or JSON replies as text. One test starts a
 * local HTTP server on a free port and points the customer list URL in GlobalConfig at it. It
 * stops the server in a finally block.
 */
package com.adventnet.mspdesk.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

public class AssetJobsTest {
    private static final String ADMIN = "administrator";
    /**
     * Shared query for unlicensed installations; callers append the swId and sometimes a
     * licenseOption, which decides whether users or workstations are listed.
     */
    private static final String SW = "action=get_unlicensed_sw_installations&licenseID=6000&site=6000&serverSWProduct=6000&swId=";

    @Test
    public void accountAssetsButTheWorkstation() {
        // workstationId names a workstation to leave out of the account's asset list.
        String xml = TestServer.get(ADMIN, "action=get_associated_account_assets&accountId=6000&workstationId=6001");
        assertTrue(xml.contains("WS-Alpha") && xml.contains("Printer-Gamma"));
        assertFalse(xml.contains("WS-Beta"));
    }

    @Test
    public void complianceTypes() {
        assertTrue(TestServer.get(ADMIN, "action=get_software_compliance_types").contains("\"text\":\"Prohibited\""));
    }

    @Test
    public void unlicensedWorkstationsOfComponent() {
        String xml = TestServer.get(ADMIN, "action=search_user_or_workstation&compId=6000&licenseID=6000&site=6000&searchText=ws");
        assertTrue(xml.contains("WS-Beta"));
        assertFalse(xml.contains("WS-Alpha"));
    }

    @Test
    public void installedWorkstations() {
        String xml = TestServer.get(ADMIN, "action=get_installed_ws&productId=6000&siteId=6000");
        assertTrue(xml.contains("WS-Alpha") && xml.contains("WS-Beta"));
        assertFalse(xml.contains("Printer-Gamma"));
    }

    @Test
    public void perUserOptionListsUsersPerInstallationWorkstations() {
        // Per the test name, option 6000 is per user and gives only user names, while 6001 is per
        // installation and gives only workstations.
        String users = TestServer.get(ADMIN, SW + "6000&licenseOption=6000");
        assertTrue(users.contains("Ann Asset"));
        assertFalse(users.contains("Bob Asset") || users.contains("WS-"));
        String workstations = TestServer.get(ADMIN, SW + "6000&licenseOption=6001");
        assertTrue(workstations.contains("WS-Beta"));
        assertFalse(workstations.contains("WS-Alpha") || workstations.contains("Ann Asset"));
    }

    @Test
    public void serverSoftwareRefused() {
        // For swId 6001 the action answers with a fixed refusal message instead of a list.
        assertEquals("Server software not allowed to search!!!", TestServer.get(ADMIN, SW + "6001").trim());
    }

    @Test
    public void customerNameUnmappedMappedUnknown() throws Exception {
        byte[] list = Files.readAllBytes(Paths.get("stubs/dc/customers.json"));
        // Port 0 lets the system pick a free port, which is read back below to build the URL; the
        // stub serves the same file for every path.
        HttpServer dc = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        dc.createContext("/", ex -> {
            ex.sendResponseHeaders(200, list.length);
            ex.getResponseBody().write(list);
            ex.close();
        });
        dc.start();
        try {
            TestServer.exec("UPDATE GlobalConfig SET PARAMVALUE = ? WHERE PARAMETER = 'CUSTOMERSURL'",
                    "http://localhost:" + dc.getAddress().getPort() + "/customers.json");
            String q = "action=checkCustomerName&customerName=";
            String unmapped = TestServer.get(ADMIN, q + "Northwind");
            // A customer not yet mapped comes back with its id and an UnMappedCustomer marker, a
            // mapped one with MappedCustomer true, and an unknown name with an empty object.
            assertTrue(unmapped.contains("\"customerId\":701") && unmapped.contains("UnMappedCustomer"));
            assertEquals("{\"MappedCustomer\":true}", TestServer.get(ADMIN, q + "Contoso").trim());
            assertEquals("{}", TestServer.get(ADMIN, q + "Fabrikam").trim());
        } finally {
            // Stops at once, releasing the port even when an assertion fails.
            dc.stop(0);
        }
    }
}
