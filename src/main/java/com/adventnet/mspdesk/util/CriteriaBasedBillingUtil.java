/*
 * Looks up bill rules in the BillRule table. One method checks that a rule name is free. The other
 * reads the contract's service plan, picks that plan's first rule by RULEORDER whose technician
 * and worklog type fit the worklog, and returns the rule's id, name and rate as JSON. getInstance
 * returns one shared instance, created lazily under the class lock.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import java.util.logging.Logger;
import org.json.JSONObject;

/** Bill rules of service plans: their names, and the rule that prices a worklog. */
public class CriteriaBasedBillingUtil {
    private static final Logger logger = Logger.getLogger(CriteriaBasedBillingUtil.class.getName());
    private static CriteriaBasedBillingUtil instance;

    public static synchronized CriteriaBasedBillingUtil getInstance() {
        if (instance == null) {
            instance = new CriteriaBasedBillingUtil();
        }
        return instance;
    }

    /** True when no bill rule other than exceptId has this name (case-insensitive). */
    public boolean checkBillRuleNameAvailabilityToAddOrUpdate(String name, Long exceptId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("BillRule", "RULENAME"), name, 0, false);
        if (exceptId != null) {
            // Leaves the rule being edited out of the check, so keeping its own name counts as
            // available; a null exceptId checks all rules.
            crit = crit.and(new Criteria(Column.getColumn("BillRule", "BILLRULEID"), exceptId, 1));
        }
        return DataAccess.get("BillRule", crit).isEmpty();
    }

    /**
     * The first bill rule, by RULEORDER, of the contract's service plan whose technician and worklog type
     * match the worklog's (a rule's null matches any): {"BILLRULEID","RULENAME","RATE"}, {} when none.
     */
    public JSONObject applyRulesAndGetSPBillRuleDetailsJSONForWLTech(Long woId, Long worklogId, Long techId, Long worklogTypeId, JSONObject addlFields, Long contractId) throws Exception {
        Object planId = DataAccess.get("Contract", new Criteria(Column.getColumn("Contract", "CONTRACTID"), contractId, 0)).getFirstValue("Contract", "SERVICEPLANID");
        SelectQuery sq = new SelectQueryImpl(Table.getTable("BillRule"));
        sq.addSelectColumn(Column.getColumn("BillRule", "*"));
        Criteria crit = new Criteria(Column.getColumn("BillRule", "SERVICEPLANID"), planId, 0);
        // A rule with no technician fits every technician, otherwise it must name this one; the
        // worklog type condition on the next line works the same way.
        crit = crit.and(new Criteria(Column.getColumn("BillRule", "TECHNICIANID"), null, 0).or(new Criteria(Column.getColumn("BillRule", "TECHNICIANID"), techId, 0)));
        crit = crit.and(new Criteria(Column.getColumn("BillRule", "WORKLOGTYPEID"), null, 0).or(new Criteria(Column.getColumn("BillRule", "WORKLOGTYPEID"), worklogTypeId, 0)));
        sq.setCriteria(crit);
        sq.addSortColumn(new SortColumn("BillRule", "RULEORDER", true));
        // getRow takes only the first row in RULEORDER ascending. If rules with order 1 (any
        // technician) and order 2 (this technician) both match, rule 1 prices the worklog.
        Row rule = DataAccess.get(sq).getRow("BillRule");
        JSONObject json = new JSONObject();
        if (rule != null) {
            json.put("BILLRULEID", rule.get("BILLRULEID"));
            json.put("RULENAME", rule.get("RULENAME"));
            json.put("RATE", rule.get("RATE"));
            logger.fine("Bill rule " + rule.get("RULENAME") + " applies to worklog " + worklogId + " of request " + woId);
        }
        // The object is empty when no rule matched, so a caller can tell by the missing keys.
        return json;
    }
}
