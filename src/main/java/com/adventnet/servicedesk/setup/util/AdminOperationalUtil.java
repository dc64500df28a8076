package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;

/** Which site's settings a site uses (SiteConfigReference). */
public class AdminOperationalUtil {
    private static AdminOperationalUtil instance;

    public static synchronized AdminOperationalUtil getInstance() {
        if (instance == null) {
            instance = new AdminOperationalUtil();
        }
        return instance;
    }

    /** The site whose settings of type configId this site uses; null when it uses the default settings (or its own). */
    public Long getReferedSiteID(Long siteId, int configId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("SiteConfigReference", "SITEID"), siteId, 0)
                .and(new Criteria(Column.getColumn("SiteConfigReference", "CONFIGID"), configId, 0));
        return (Long) DataAccess.get("SiteConfigReference", crit).getFirstValue("SiteConfigReference", "REFERSITEID");
    }
}
