/*
 * Starts the shared test server lazily, on the first call that needs it. Tests reach it two ways:
 * HTTP calls to the AJAX servlet with BASIC credentials, and SQL run directly on the same
 * in-memory H2 database. url() fixes the setup order: set the database property, let the data
 * layer create and fill the schema, load test-data.sql, then start Jetty and record its address.
 * Every public method passes through url(), so a test that only runs SQL still finds the database
 * seeded. Failures come back wrapped in IllegalStateException.
 */
package com.adventnet.mspdesk.servlet;

import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.h2.tools.RunScript;

// The tests' server: the webapp (same web.xml and BASIC sign-in) in an embedded Jetty on a free port,
// with H2 in memory holding the schema, the base data and test-data.sql. Password = login name.
public class TestServer {
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
     * Without it, the short-lived connections opened here would drop the data between calls.
     */
    private static final String DB = "jdbc:h2:mem:mspdesk;DB_CLOSE_DELAY=-1";
    private static String url;

    /**
     * Synchronized together with the null check, so at most one server is started. The url field
     * also serves as the started flag.
     */
    private static synchronized String url() throws Exception {
        if (url == null) {
            System.setProperty("mspdesk.db.url", DB);
            DataAccessUtil.getInstance().get("GlobalConfig", null); // first use: schema.sql, data.sql
            try (Connection c = DriverManager.getConnection(DB, "sa", "")) {
                RunScript.execute(c, new InputStreamReader(TestServer.class.getResourceAsStream("/test-data.sql"), StandardCharsets.UTF_8));
            }
            // Port 0 lets the system pick a free port. The real port is read from the first
            // connector after start and built into the URL.
            Server server = new Server(0);
            WebAppContext app = new WebAppContext("src/main/webapp", "/");
            // Parent-first class loading, so the webapp uses the classes already on the test
            // classpath.
            app.setParentLoaderPriority(true);
            app.getSecurityHandler().setLoginService(new HashLoginService("MSPDesk", "src/test/resources/realm.properties"));
            server.setHandler(app);
            server.start();
            url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/MSPAjaxServlet?";
        }
        return url;
    }

    public static String get(String user, String params) {
        return call("GET", user, params);
    }

    public static String post(String user, String params) {
        return call("POST", user, params);
    }

    private static String call(String method, String user, String params) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url() + params).openConnection();
            c.setRequestMethod(method);
            if (user != null) {
                // The password is the login name itself. A null user sends no Authorization
                // header, making an anonymous call.
                c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
            }
            // For status 400 or above, the error stream is read, so the error text is returned
            // instead of an exception being thrown. A missing stream gives an empty string.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object value(String sql, Object... args) {
        return run(sql, args);
    }

    public static void exec(String sql, Object... args) {
        run(sql, args);
    }

    private static Object run(String sql, Object[] args) {
        try {
            // Called for its side effect of creating and seeding the database before any SQL runs
            // here.
            url();
            try (Connection c = DriverManager.getConnection(DB, "sa", ""); PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; i < args.length; i++) {
                    // JDBC parameters are counted from 1.
                    ps.setObject(i + 1, args[i]);
                }
                // Returns the first column of the first row only. A statement with no result set,
                // such as an INSERT, or an empty result gives null.
                ResultSet rs = ps.execute() ? ps.getResultSet() : null;
                return rs != null && rs.next() ? rs.getObject(1) : null;
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
