/*
 * Extends WorkOrderUtil, reusing its getWorkOrder lookup, with checks that span requests: whether
 * a set of requests may be linked under a parent of the same account, and which delivery time a
 * service template has for a site. Its own static instance field and getInstance hide the
 * parent's, so MSPWorkOrderUtil.getInstance and WorkOrderUtil.getInstance return different
 * objects.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/** Requests across accounts: linking and service delivery times. */
public class MSPWorkOrderUtil extends WorkOrderUtil {
    private static MSPWorkOrderUtil instance;

    public static synchronized MSPWorkOrderUtil getInstance() {
        if (instance == null) {
            instance = new MSPWorkOrderUtil();
        }
        return instance;
    }

    /** True when every request to link belongs to the parent request's account. */
    public boolean isLinkRequestsAccountValid(Long parentId, ArrayList<Long> woIds) throws Exception {
        // A missing parent fails the check instead of throwing.
        Row parent = getWorkOrder(parentId);
        if (parent == null) {
            return false;
        }
        Object accountId = parent.get("ACCOUNTID");
        // All ids are fetched in one query; ids with no WorkOrder row are simply absent from the
        // result, which the count at the end detects.
        DataObject dobj = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIds, 8));
        int found = 0;
        for (Iterator it = dobj.getRows("WorkOrder"); it.hasNext(); found++) {
            Object acc = ((Row) it.next()).get("ACCOUNTID");
            // Null-aware comparison: a request with no account matches only a parent with no
            // account, e.g. null against null passes, null against 5 fails.
            if (acc == null ? accountId != null : !acc.equals(accountId)) {
                return false;
            }
        }
        // found counts the rows returned; comparing it with the distinct id count catches ids that
        // do not exist, e.g. woIds [4, 4, 9] with only 4 present gives 1 against 2, so false.
        return found == new HashSet<Long>(woIds).size();
    }

    /** The service's delivery time for the site, else its default one, as "D Days H Hours M Minutes". */
    public String getDeliveryTime(Long templateId, Long siteId) throws Exception {
        // Selects the template's row for this site together with its site-less rows, so both
        // candidates come back in one query.
        Criteria crit = new Criteria(Column.getColumn("ServiceDeliveryTime", "TEMPLATEID"), templateId, 0)
                .and(new Criteria(Column.getColumn("ServiceDeliveryTime", "SITEID"), siteId, 0)
                .or(new Criteria(Column.getColumn("ServiceDeliveryTime", "SITEID"), null, 0)));
        DataObject dobj = DataAccess.get("ServiceDeliveryTime", crit);
        // Prefers the site's own row, picked in memory. Otherwise the first remaining row is
        // taken, which is a site-less default since no site row came back.
        Row row = dobj.getRow("ServiceDeliveryTime", new Criteria(Column.getColumn("ServiceDeliveryTime", "SITEID"), siteId, 0));
        if (row == null) {
            row = dobj.getRow("ServiceDeliveryTime");
        }
        if (row == null) {
            // No configured time yields an empty string, not null.
            return "";
        }
        // E.g. DAYS 2, HOURS 4, MINUTES 30 gives "2 Days 4 Hours 30 Minutes"; a null column prints
        // as "null".
        return row.get("DAYS") + " Days " + row.get("HOURS") + " Hours " + row.get("MINUTES") + " Minutes";
    }
}
