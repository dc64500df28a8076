/*
 * Resolves the accounts a request template is mapped to: directly through one mapping table, and
 * through account groups in a second table, whose members MSPAccountGroupUtil supplies. Instances
 * are cached per module in a static map behind a synchronized factory. Only "request_template"
 * ever gets an instance, so getInstance returns null for any other module. The result list uses
 * the single value -1 to mean all accounts. That happens when an all-accounts group is mapped, and
 * when the template has no mappings of either kind.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** The accounts and account groups an item of a module (a request template) is mapped to. */
public class MSPAGMappingUtil {
    /**
     * One instance per module name; written only inside the static synchronized getInstance, so
     * the class lock guards it.
     */
    private static HashMap<String, MSPAGMappingUtil> instances = new HashMap<String, MSPAGMappingUtil>();
    /**
     * Table of template-to-account rows, read by TEMPLATEID for ACCOUNTID.
     */
    private final String accountTable;
    /**
     * Table of template-to-account-group rows, read by TEMPLATEID for ACCOUNTGROUPID.
     */
    private final String groupTable;

    private MSPAGMappingUtil(String accountTable, String groupTable) {
        this.accountTable = accountTable;
        this.groupTable = groupTable;
    }

    /**
     * Returns the cached instance, or builds it for "request_template". For any other module
     * nothing is cached, so the result is null and callers must check it.
     */
    public static synchronized MSPAGMappingUtil getInstance(String module) {
        MSPAGMappingUtil util = instances.get(module);
        if (util == null && "request_template".equals(module)) {
            util = new MSPAGMappingUtil("ReqtempAccountMapping", "ReqtempAccountGroupMapping");
            instances.put(module, util);
        }
        return util;
    }

    /** The template's accounts, its account groups' accounts included; [-1] when it is for all accounts. */
    public ArrayList<Long> getAccountsForTemplate(Long templateId) throws Exception {
        ArrayList<Long> accounts = new ArrayList<Long>();
        DataObject dobj = DataAccess.get(accountTable, new Criteria(Column.getColumn(accountTable, "TEMPLATEID"), templateId, 0));
        for (Iterator it = dobj.getRows(accountTable); it.hasNext();) {
            accounts.add((Long) ((Row) it.next()).get("ACCOUNTID"));
        }
        DataObject groups = DataAccess.get(groupTable, new Criteria(Column.getColumn(groupTable, "TEMPLATEID"), templateId, 0));
        ArrayList<Long> groupIds = new ArrayList<Long>();
        for (Iterator it = groups.getRows(groupTable); it.hasNext();) {
            groupIds.add((Long) ((Row) it.next()).get("ACCOUNTGROUPID"));
        }
        // Groups are expanded only when the template has any. An all-accounts group among them
        // overrides the direct accounts and returns [-1] at once.
        if (!groupIds.isEmpty()) {
            Long[] ags = groupIds.toArray(new Long[groupIds.size()]);
            MSPAccountGroupUtil agUtil = MSPAccountGroupUtil.getInstance();
            if (agUtil.isContainsAllAccAgs(ags)) {
                accounts.clear();
                accounts.add(-1L);
                return accounts;
            }
            // Group members are appended after the direct accounts, skipping ones already present;
            // e.g. direct [5,7] plus members [7,9] gives [5,7,9].
            for (Long acc : agUtil.getAccountIdsOfAccountGroups(ags)) {
                if (!accounts.contains(acc)) {
                    accounts.add(acc);
                }
            }
        }
        // No direct accounts and no groups means an unrestricted template, marked by -1. Groups
        // that exist but hold no accounts leave an empty list instead.
        if (accounts.isEmpty() && groupIds.isEmpty()) {
            accounts.add(-1L);
        }
        return accounts;
    }
}
