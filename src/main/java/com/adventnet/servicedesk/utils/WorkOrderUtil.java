/*
 * Decides whether the signed-in user may see a request, using the WorkOrder row's ACCOUNTID and
 * REQUESTERID and the user's type and roles from ServiceDeskUtil. The constructor is protected so
 * MSPWorkOrderUtil can extend it, and getWorkOrder is shared with that subclass.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Who may see a request. */
public class WorkOrderUtil {
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    private static WorkOrderUtil instance;

    protected WorkOrderUtil() {
    }

    public static synchronized WorkOrderUtil getInstance() {
        if (instance == null) {
            instance = new WorkOrderUtil();
        }
        return instance;
    }

    protected Row getWorkOrder(Long woId) throws Exception {
        // First WorkOrder row for the id, null when none.
        return DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0)).getRow("WorkOrder");
    }

    /**
     * A technician may see a request of one of his accounts, a requester his own request, or any request of
     * his account when he is its account manager.
     */
    public boolean checkUserAccessPersmission(Long woId) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserId();
        Row wo = getWorkOrder(woId);
        // Nobody signed in, or no such request, denies access.
        if (userId == null || wo == null) {
            return false;
        }
        Long accountId = (Long) wo.get("ACCOUNTID");
        boolean permitted;
        if (sdUtil.isTechnician()) {
            // Technicians are judged by account alone; a null ACCOUNTID is passed as the text
            // "null".
            permitted = AccountUtil.getInstance().isLoggedInUserPermittedForAccount(String.valueOf(accountId));
        } else {
            // A requester may see his own request. Otherwise both the account-manager role and a
            // matching account are needed, and the role and account queries run only when the
            // request is not his own.
            permitted = userId.equals(wo.get("REQUESTERID")) || (accountId != null && sdUtil.isUserContainsRole("SDAccountManager")
                    && accountId.equals(AccountUtil.getInstance().getRequesterAccount(userId)));
        }
        if (!permitted) {
            // Only denials are logged, at INFO.
            logger.log(Level.INFO, "User {0} may not see request {1}", new Object[]{userId, woId});
        }
        return permitted;
    }
}
