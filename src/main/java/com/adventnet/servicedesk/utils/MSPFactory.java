/*
 * Static accessors that hand out the MSP edition's AccountUtil and MSPDeskUtil singletons, so
 * callers need not reach them directly.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;

// The MSP edition's utility objects.
public class MSPFactory {

    public static AccountUtil getAccountUtil() {
        return AccountUtil.getInstance();
    }

    public static MSPDeskUtil getMSPDeskUtil() {
        return MSPDeskUtil.getInstance();
    }
}
