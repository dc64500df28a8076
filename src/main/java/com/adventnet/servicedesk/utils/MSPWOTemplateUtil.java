package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/** Whether the user may use a template (and see the request it is applied to). */
public class MSPWOTemplateUtil {
    private static MSPWOTemplateUtil instance;

    public static synchronized MSPWOTemplateUtil getInstance() {
        if (instance == null) {
            instance = new MSPWOTemplateUtil();
        }
        return instance;
    }

    /**
     * The request (when given) must be one the user may see, and the template must be for all accounts or
     * for one of the user's accounts. Change templates are mapped in ChangeTemplateAccountMapping, the others
     * (incident and service templates) in ReqtempAccountMapping and its account groups.
     */
    public boolean isTemplateAvailableForUser(Long requestId, Long templateId, String module) throws Exception {
        if (requestId != null && !MSPWorkOrderUtil.getInstance().checkUserAccessPersmission(requestId)) {
            return false;
        }
        ArrayList<Long> accounts = new ArrayList<Long>();
        if ("Change".equalsIgnoreCase(module)) {
            DataObject dobj = DataAccess.get("ChangeTemplateAccountMapping", new Criteria(Column.getColumn("ChangeTemplateAccountMapping", "TEMPLATEID"), templateId, 0));
            for (Iterator it = dobj.getRows("ChangeTemplateAccountMapping"); it.hasNext();) {
                accounts.add((Long) ((Row) it.next()).get("ACCOUNTID"));
            }
            if (accounts.isEmpty()) {
                return true;
            }
        } else {
            accounts = MSPAGMappingUtil.getInstance("request_template").getAccountsForTemplate(templateId);
            if (accounts.contains(-1L)) {
                return true;
            }
        }
        return !Collections.disjoint(accounts, AccountUtil.getInstance().getUserAccounts());
    }
}
