/*
 * Answers whether a user holds either of the roles SDAdmin or ViewAllAccounts, and the no-argument
 * form looks up the current user's id and hands it to the form that takes an id.
 */
package com.manageengine.mspdesk.mspapi.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

// Whether a user may see every account: he holds SDAdmin or ViewAllAccounts.
public class MSPAPIAdminUtil {

    private static MSPAPIAdminUtil instance;

    /**
     * The instance is made lazily under the class lock, so every thread shares the same one.
     */
    public static synchronized MSPAPIAdminUtil getInstance() {
        if (instance == null) {
            instance = new MSPAPIAdminUtil();
        }
        return instance;
    }

    public boolean canUserViewAll() throws Exception {
        return canUserViewAll(ServiceDeskUtil.getInstance().getUserId());
    }

    public boolean canUserViewAll(Long userId) throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole(new String[]{"SDAdmin", "ViewAllAccounts"}, userId, false);
    }
}
