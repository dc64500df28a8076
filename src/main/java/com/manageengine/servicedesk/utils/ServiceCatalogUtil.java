package com.manageengine.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.MSPWOTemplateUtil;

/** Whether the user may use a service template. */
public class ServiceCatalogUtil {
    private static ServiceCatalogUtil instance;

    public static synchronized ServiceCatalogUtil getInstance() {
        if (instance == null) {
            instance = new ServiceCatalogUtil();
        }
        return instance;
    }

    /** The service template exists, is not deleted and is for all accounts or one of the user's. */
    public boolean checkTemplateAvailability4User(long templateId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("RequestTemplate", "TEMPLATEID"), templateId, 0)
                .and(new Criteria(Column.getColumn("RequestTemplate", "ISSERVICETEMPLATE"), Boolean.TRUE, 0))
                .and(new Criteria(Column.getColumn("RequestTemplate", "ISDELETED"), Boolean.FALSE, 0));
        if (DataAccess.get("RequestTemplate", crit).isEmpty()) {
            return false;
        }
        return MSPWOTemplateUtil.getInstance().isTemplateAvailableForUser(null, templateId, "SERVICE");
    }
}
