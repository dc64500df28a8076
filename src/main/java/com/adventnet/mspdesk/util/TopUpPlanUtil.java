/*
 * Handles top-up plans through one lazily created shared instance. mapServicePlans and
 * deleteMapping maintain the TopUpPlanMapping rows that link a top-up plan to service plans.
 * performTopUpAction checks that mapping before it adds a plan's hours and amount to a contract's
 * balances and records a ContractTopUp row. Every public method takes its ids as strings, parses
 * them itself and returns a {"status","message"} object built by result. Any exception, including
 * an id that is not a number, is logged and turned into a failure result instead of being thrown.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/** Top-up plans: which service plans they apply to, and topping up a contract's balance. */
public class TopUpPlanUtil {
    private static final Logger logger = Logger.getLogger(TopUpPlanUtil.class.getName());
    private static TopUpPlanUtil instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized TopUpPlanUtil getInstance() {
        if (instance == null) {
            instance = new TopUpPlanUtil();
        }
        return instance;
    }

    /** Maps the top-up plan to each of the service plans it is not mapped to yet. */
    public JSONObject mapServicePlans(String topUpIdStr, String[] planIdStrs) {
        try {
            Long topUpId = Long.valueOf(topUpIdStr);
            if (getTopUpPlan(topUpId) == null || planIdStrs == null) {
                return result("failure", "No such top-up plan or service plan");
            }
            // New rows collect in one DataObject and are written together by the single add at the
            // end. So if any listed service plan is missing, the method returns failure before
            // anything is stored, even for plans earlier in the array.
            DataObject dobj = DataAccess.constructDataObject();
            for (String planIdStr : planIdStrs) {
                Long planId = Long.valueOf(planIdStr);
                if (DataAccess.get("ServicePlan", new Criteria(Column.getColumn("ServicePlan", "SERVICEPLANID"), planId, 0)).isEmpty()) {
                    return result("failure", "No such service plan: " + planId);
                }
                // Only pairs not yet in the table are queued. Calling again with the same plans
                // adds nothing new and still reports success.
                if (DataAccess.get("TopUpPlanMapping", mappingCriteria(topUpId, planId)).isEmpty()) {
                    Row row = new Row("TopUpPlanMapping");
                    row.set("TOPUPPLANID", topUpId);
                    row.set("SERVICEPLANID", planId);
                    dobj.addRow(row);
                }
            }
            DataAccess.add(dobj);
            return result("success", "Service plans mapped to the top-up plan");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while mapping service plans to top-up plan " + topUpIdStr, e);
            return result("failure", "Error while mapping service plans");
        }
    }

    public JSONObject deleteMapping(String topUpIdStr, String planIdStr) {
        try {
            // Deletes by criteria on both ids. A count of zero, for example a pair that was never
            // mapped, becomes a failure result instead of a silent success.
            int deleted = DataAccess.delete(mappingCriteria(Long.valueOf(topUpIdStr), Long.valueOf(planIdStr)));
            return deleted > 0 ? result("success", "Mapping deleted") : result("failure", "No such mapping");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while deleting mapping of top-up plan " + topUpIdStr, e);
            return result("failure", "Error while deleting the mapping");
        }
    }

    /** Adds the top-up's hours and amount to the contract's balance and records the top-up. */
    public JSONObject performTopUpAction(String contractIdStr, String topUpIdStr) {
        try {
            Long contractId = Long.valueOf(contractIdStr);
            Long topUpId = Long.valueOf(topUpIdStr);
            DataObject dobj = DataAccess.get("Contract", new Criteria(Column.getColumn("Contract", "CONTRACTID"), contractId, 0));
            Row contract = dobj.getRow("Contract");
            Row topUp = getTopUpPlan(topUpId);
            if (contract == null || topUp == null) {
                return result("failure", "No such contract or top-up plan");
            }
            // The mapping is checked against the contract's own SERVICEPLANID. If this top-up plan
            // is not mapped to that service plan, the balances are left untouched.
            if (DataAccess.get("TopUpPlanMapping", mappingCriteria(topUpId, (Long) contract.get("SERVICEPLANID"))).isEmpty()) {
                return result("failure", "The top-up plan does not apply to the contract's service plan");
            }
            Double hours = (Double) topUp.get("HOURS");
            Double amount = (Double) topUp.get("AMOUNT");
            // add treats a missing balance or plan value as zero. A contract with null
            // BALANCEHOURS and a plan of 5.0 hours ends with 5.0.
            contract.set("BALANCEHOURS", add((Double) contract.get("BALANCEHOURS"), hours));
            contract.set("BALANCEAMOUNT", add((Double) contract.get("BALANCEAMOUNT"), amount));
            dobj.updateRow(contract);
            Row record = new Row("ContractTopUp");
            record.set("CONTRACTID", contractId);
            record.set("TOPUPPLANID", topUpId);
            record.set("HOURS", hours);
            record.set("AMOUNT", amount);
            // The record stores the logged-in user's id from ServiceDeskUtil and the current time
            // in epoch milliseconds.
            record.set("TOPUPBY", ServiceDeskUtil.getInstance().getUserId());
            record.set("TOPUPTIME", System.currentTimeMillis());
            // The changed contract row and the new ContractTopUp record are in the same
            // DataObject, so the one update call below writes both.
            dobj.addRow(record);
            DataAccess.update(dobj);
            return result("success", "Contract topped up");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while topping up contract " + contractIdStr, e);
            return result("failure", "Error while topping up the contract");
        }
    }

    private Row getTopUpPlan(Long topUpId) throws Exception {
        return DataAccess.get("TopUpPlan", new Criteria(Column.getColumn("TopUpPlan", "TOPUPPLANID"), topUpId, 0)).getRow("TopUpPlan");
    }

    private Criteria mappingCriteria(Long topUpId, Long planId) {
        return new Criteria(Column.getColumn("TopUpPlanMapping", "TOPUPPLANID"), topUpId, 0)
                .and(new Criteria(Column.getColumn("TopUpPlanMapping", "SERVICEPLANID"), planId, 0));
    }

    /**
     * Null on either side counts as 0, so the result is never null: add(null, null) gives 0.0 and
     * add(2.5, null) gives 2.5.
     */
    private Double add(Double balance, Double value) {
        return (balance == null ? 0d : balance) + (value == null ? 0d : value);
    }

    private JSONObject result(String status, String message) {
        JSONObject json = new JSONObject();
        json.put("status", status);
        json.put("message", message);
        return json;
    }
}
