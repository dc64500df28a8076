package com.manageengine.servicedesk.asset.dc;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import java.util.HashMap;
import java.util.Iterator;

/** The desktop-management server's customers against the accounts mapped to them (DCCustomerMapping). */
public class MSPDCAPIChannel {
    private static MSPDCAPIChannel instance;

    public static synchronized MSPDCAPIChannel getInstance() {
        if (instance == null) {
            instance = new MSPDCAPIChannel();
        }
        return instance;
    }

    /** The server's customers of that name (case-insensitive) that no account is mapped to. */
    public HashMap<Long, String> getUnMappedCustomer(String name) throws Exception {
        HashMap<Long, String> customers = DCAPIChannel.getInstance().getCustomers();
        customers.keySet().removeAll(getMappedCustomer().values());
        customers.values().removeIf(customerName -> !customerName.equalsIgnoreCase(name));
        return customers;
    }

    /** Account id to the server's customer id. */
    public HashMap<Long, Long> getMappedCustomer() throws Exception {
        HashMap<Long, Long> mapped = new HashMap<>();
        Iterator it = DataAccess.get("DCCustomerMapping", (Criteria) null).getRows("DCCustomerMapping");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            mapped.put((Long) row.get("ACCOUNTID"), (Long) row.get("DCCUSTOMERID"));
        }
        return mapped;
    }
}
