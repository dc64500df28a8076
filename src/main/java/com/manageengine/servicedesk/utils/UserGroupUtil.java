package com.manageengine.servicedesk.utils;

/** User groups; the help desk's instance is the account-aware MSPUserGroupUtil. */
public class UserGroupUtil {
    private static UserGroupUtil instance;

    public static synchronized UserGroupUtil getInstance() {
        if (instance == null) {
            instance = new MSPUserGroupUtil();
        }
        return instance;
    }
}
