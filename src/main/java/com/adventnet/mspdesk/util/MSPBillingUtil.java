/*
 * Reads and writes billing data through the persistence layer. It adds tax types, lists service
 * plans and gives one plan's details with its top-up plans, and reads single columns of a
 * contract. A lazily built singleton holds nothing between calls, so every method queries the
 * tables directly. Plans come back in three forms: a name-to-id map, a small ServicePlan carrying
 * only the billing period, or a JSON object of chosen columns with a nested top-up array. All
 * contract accessors go through one helper that fetches the Contract row by id and picks a column.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/** Tax types, service plans and the contract values the billing screens read. */
public class MSPBillingUtil {
    private static final Logger logger = Logger.getLogger(MSPBillingUtil.class.getName());
    private static MSPBillingUtil instance;

    public static synchronized MSPBillingUtil getInstance() {
        if (instance == null) {
            instance = new MSPBillingUtil();
        }
        return instance;
    }

    /** The billing period of a service plan, as getServicePlan hands it out. */
    public static class ServicePlan {
        private final String timePeriod;

        ServicePlan(String timePeriod) {
            this.timePeriod = timePeriod;
        }

        public String getTimePeriod() {
            return timePeriod;
        }
    }

    /** Adds a tax type; a name already in use fails on TaxType's unique key (DataAccessException). */
    public long saveTaxType(String taxName, Double taxRate) throws Exception {
        // TAXTYPEID is never set here. The method returns whatever the row holds for it after
        // DataAccess.add has run, so that read must stay after the add.
        Row row = new Row("TaxType");
        row.set("TAXNAME", taxName);
        row.set("TAXRATE", taxRate);
        DataObject dobj = DataAccess.constructDataObject();
        dobj.addRow(row);
        DataAccess.add(dobj);
        logger.info("Tax type added: " + taxName);
        return (Long) row.get("TAXTYPEID");
    }

    /** Plan name to plan id, by name; only active plans when activeOnly is true. */
    public Map getServicePlanNames(Boolean activeOnly) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ServicePlan"));
        sq.addSelectColumn(Column.getColumn("ServicePlan", "*"));
        // Boolean.TRUE.equals treats null like false, so a null activeOnly lists every plan,
        // active or not.
        if (Boolean.TRUE.equals(activeOnly)) {
            sq.setCriteria(new Criteria(Column.getColumn("ServicePlan", "ISACTIVE"), Boolean.TRUE, 0));
        }
        sq.addSortColumn(new SortColumn("ServicePlan", "PLANNAME", true));
        // The LinkedHashMap keeps the PLANNAME sort order. Two plans with the same name collapse
        // to one key, and the later row's id wins.
        Map<String, Long> plans = new LinkedHashMap<String, Long>();
        Iterator it = DataAccess.get(sq).getRows("ServicePlan");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            plans.put((String) row.get("PLANNAME"), (Long) row.get("SERVICEPLANID"));
        }
        return plans;
    }

    /** The plan, or null when there is no plan of that id. */
    public ServicePlan getServicePlan(Long planId) throws Exception {
        DataObject dobj = DataAccess.get("ServicePlan", new Criteria(Column.getColumn("ServicePlan", "SERVICEPLANID"), planId, 0));
        // A missing row is turned into a null result rather than a ServicePlan.
        Row row = dobj.getRow("ServicePlan");
        return row == null ? null : new ServicePlan((String) row.get("TIMEPERIOD"));
    }

    /** The plan's columns, with its top-up plans under TOPUPPLANS. */
    public JSONObject getServicePlanDetailsAsJson(Long planId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ServicePlan"));
        // The left joins keep the plan even when it has no top-ups; TOPUPPLANS is then an empty
        // array.
        sq.addJoin(new Join("ServicePlan", "TopUpPlanMapping", new String[]{"SERVICEPLANID"}, new String[]{"SERVICEPLANID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("TopUpPlanMapping", "TopUpPlan", new String[]{"TOPUPPLANID"}, new String[]{"TOPUPPLANID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("ServicePlan", "SERVICEPLANID"), planId, 0));
        sq.addSortColumn(new SortColumn("TopUpPlan", "TOPUPNAME", true));
        DataObject dobj = DataAccess.get(sq);
        JSONObject json = new JSONObject();
        // planId must name an existing plan, because the loop below reads straight from this row.
        Row plan = dobj.getRow("ServicePlan");
        for (String col : new String[]{"SERVICEPLANID", "PLANNAME", "DESCRIPTION", "TIMEPERIOD", "PLANHOURS", "PLANAMOUNT", "ISACTIVE"}) {
            json.put(col, plan.get(col));
        }
        JSONArray topUps = new JSONArray();
        // Top-up rows come in the TOPUPNAME order set on the query, and the array keeps that
        // order.
        Iterator it = dobj.getRows("TopUpPlan");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            JSONObject topUp = new JSONObject();
            for (String col : new String[]{"TOPUPPLANID", "TOPUPNAME", "HOURS", "AMOUNT"}) {
                topUp.put(col, row.get(col));
            }
            topUps.put(topUp);
        }
        json.put("TOPUPPLANS", topUps);
        return json;
    }

    public Long getAccountForContract(Long contractId) throws Exception {
        return (Long) getContractValue(contractId, "ACCOUNTID");
    }

    /**
     * Anything other than a stored TRUE, null included, counts as not applicable.
     */
    public boolean isRoundOffApplicable(Long contractId) throws Exception {
        return Boolean.TRUE.equals(getContractValue(contractId, "ISROUNDOFF"));
    }

    /**
     * Returned untyped, exactly as ROUNDOFFBLOCK is stored.
     */
    public Object getRoundOffBlockValue(Long contractId) throws Exception {
        return getContractValue(contractId, "ROUNDOFFBLOCK");
    }

    /**
     * Shared by the three contract accessors: it fetches the Contract row for the id and takes the
     * named column from the first row.
     */
    private Object getContractValue(Long contractId, String column) throws Exception {
        return DataAccess.get("Contract", new Criteria(Column.getColumn("Contract", "CONTRACTID"), contractId, 0)).getFirstValue("Contract", column);
    }
}
