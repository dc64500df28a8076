/*
 * Fetches the customer list from a server whose address comes from GlobalConfig and turns it into
 * an id-to-name map, and a lookup by name fetches and scans that whole list again, so each lookup
 * costs one HTTP request.
 */
package com.manageengine.servicedesk.asset.dc;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** The desktop-management server: its customer list, read over HTTP from the URL in GlobalConfig. */
public class DCAPIChannel {
    private static final Logger logger = Logger.getLogger(DCAPIChannel.class.getName());
    private static DCAPIChannel instance;

    public static synchronized DCAPIChannel getInstance() {
        if (instance == null) {
            instance = new DCAPIChannel();
        }
        return instance;
    }

    /** Id to name of the server's customers ({"customers":[{"customer_id":..,"customer_name":..}]}). */
    public HashMap<Long, String> getCustomers() throws Exception {
        String url = GlobalConfigUtil.getInstance().getGlobalConfigValue("CUSTOMERSURL", "DesktopCentral");
        logger.log(Level.FINE, "Reading the customer list from {0}", url);
        // The body is read only when the request succeeds: for an error status getInputStream
        // throws, and the finally block still disconnects.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = con.getInputStream()) {
            JSONArray list = new JSONObject(new JSONTokener(in)).getJSONArray("customers");
            HashMap<Long, String> customers = new HashMap<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject customer = list.getJSONObject(i);
                // When two entries share a customer_id, the later one replaces the earlier; an
                // entry lacking either key makes getLong or getString throw.
                customers.put(customer.getLong("customer_id"), customer.getString("customer_name"));
            }
            return customers;
        } finally {
            con.disconnect();
        }
    }

    /** The id of the server's customer of that name (case-insensitive), null when the server has none. */
    public Long getDCCustomerID(String name) throws Exception {
        // When several customers share the name, the match is whichever one the HashMap iterates
        // first; a null name never matches, so the result is null.
        for (Map.Entry<Long, String> customer : getCustomers().entrySet()) {
            if (customer.getValue().equalsIgnoreCase(name)) {
                return customer.getKey();
            }
        }
        return null;
    }
}
