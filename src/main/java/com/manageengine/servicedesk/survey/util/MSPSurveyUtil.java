/*
 * Each lookup builds a query on a definition table, limits it to the given accounts through
 * AccountSiteMapping, sorts it by name, and turns the chosen table's rows into an array of id/name
 * objects through one shared converter.
 */
package com.manageengine.servicedesk.survey.util;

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
import org.json.JSONArray;
import org.json.JSONObject;

/** The sites and support groups a survey's results may be filtered by. */
public class MSPSurveyUtil {
    private static MSPSurveyUtil instance;

    public static synchronized MSPSurveyUtil getInstance() {
        if (instance == null) {
            instance = new MSPSurveyUtil();
        }
        return instance;
    }

    /** The accounts' sites as [{"id","name"}]. */
    public JSONArray getMSPCriteriaValues(Long[] accountIds) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        // The inner join keeps only sites that are mapped to an account, and the accountIds array
        // is compared against the mapping's ACCOUNTID.
        sq.addJoin(new Join("SiteDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, 8));
        sq.addSortColumn(new SortColumn("SiteDefinition", "SITENAME", true));
        return toJSON(DataAccess.get(sq), "SiteDefinition", "SITEID", "SITENAME");
    }

    /** The support groups on the accounts' sites (null = every group) as [{"id","name"}]. */
    public JSONArray getSurveyFilterQueues(Long[] accountIds) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        // Without accounts neither the join nor the criterion is added, so every queue is listed;
        // with accounts, queues are matched by their SITEID, so a queue whose site has no account
        // mapping is left out.
        if (accountIds != null) {
            sq.addJoin(new Join("QueueDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
            sq.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, 8));
        }
        sq.addSortColumn(new SortColumn("QueueDefinition", "QUEUENAME", true));
        return toJSON(DataAccess.get(sq), "QueueDefinition", "QUEUEID", "QUEUENAME");
    }

    /**
     * Rows come in the order the DataObject yields them; a null id or name drops that key from its
     * object, because org.json's put removes a key whose value is null.
     */
    private JSONArray toJSON(DataObject dobj, String table, String idCol, String nameCol) throws Exception {
        JSONArray array = new JSONArray();
        for (Iterator it = dobj.getRows(table); it.hasNext();) {
            Row row = (Row) it.next();
            array.put(new JSONObject().put("id", row.get(idCol)).put("name", row.get(nameCol)));
        }
        return array;
    }
}
