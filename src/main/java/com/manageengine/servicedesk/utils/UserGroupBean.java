/*
 * Immutable holder pairing a user group's name with the id and name of the account it belongs to;
 * each field is set once by the constructor and only read back through getters.
 */
package com.manageengine.servicedesk.utils;

/** One user group with the account it belongs to. */
public class UserGroupBean {
    private final String userGroupName;
    private final Long accountId;
    private final String accountName;

    public UserGroupBean(String userGroupName, Long accountId, String accountName) {
        this.userGroupName = userGroupName;
        this.accountId = accountId;
        this.accountName = accountName;
    }

    public String getUserGroupName() {
        return userGroupName;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getAccountName() {
        return accountName;
    }
}
