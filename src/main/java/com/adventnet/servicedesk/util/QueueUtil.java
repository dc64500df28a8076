/*
 * Reads support-group rows, either for one site or, with the -1 marker, for every site, through a
 * lazily created shared instance.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/** Support groups (QueueDefinition). */
public class QueueUtil {
    private static QueueUtil instance;

    public static synchronized QueueUtil getInstance() {
        if (instance == null) {
            instance = new QueueUtil();
        }
        return instance;
    }

    /** The groups of the site; -1 = every group. */
    public DataObject getAllQueuesDO(long siteId) throws Exception {
        // A null criteria applies no filter, so -1 fetches every QueueDefinition row. Any other
        // value filters by SITEID, even a site with no groups.
        Criteria crit = siteId == -1 ? null : new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, 0);
        return DataAccess.get("QueueDefinition", crit);
    }
}
