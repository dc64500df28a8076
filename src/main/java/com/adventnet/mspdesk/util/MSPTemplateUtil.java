/*
 * Base class for finding which accounts a template is restricted to. A subclass passes in the
 * mapping table and its template column. getTemplateAccountJSON joins that table to
 * AccountDefinition on ACCOUNTID, filters it with getMappingCriteria and shapes the name-sorted
 * rows with toAccountJSON. A subclass can override either protected method to change the filter or
 * the output.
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
import org.json.JSONArray;
import org.json.JSONObject;

/** The accounts a template is mapped to, read from one template-account mapping table. */
public abstract class MSPTemplateUtil {
    /**
     * Both names are fixed at construction and go straight into the join and the filter, so they
     * must name an existing table and column, and the mapping table needs an ACCOUNTID column for
     * the join.
     */
    protected final String mappingTable;
    protected final String templateColumn;

    protected MSPTemplateUtil(String mappingTable, String templateColumn) {
        this.mappingTable = mappingTable;
        this.templateColumn = templateColumn;
    }

    /** The mapping rows of one template. */
    protected Criteria getMappingCriteria(Long templateId) {
        return new Criteria(Column.getColumn(mappingTable, templateColumn), templateId, 0);
    }

    /** {"accounts":[{"id","name"}],"allAccounts":bool}; a template with no mapping is for all accounts. */
    public JSONObject getTemplateAccountJSON(Long templateId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(mappingTable));
        sq.addJoin(new Join(mappingTable, "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        sq.setCriteria(getMappingCriteria(templateId));
        sq.addSortColumn(new SortColumn("AccountDefinition", "ACCOUNTNAME", true));
        return toAccountJSON(DataAccess.get(sq));
    }

    protected JSONObject toAccountJSON(DataObject dobj) throws Exception {
        JSONArray accounts = new JSONArray();
        for (Iterator it = dobj.getRows("AccountDefinition"); it.hasNext();) {
            Row row = (Row) it.next();
            accounts.put(new JSONObject().put("id", row.get("ACCOUNTID")).put("name", row.get("ACCOUNTNAME")));
        }
        // An empty array sets allAccounts to true. A template with no mapping rows is therefore
        // read as valid for every account, not for none.
        return new JSONObject().put("accounts", accounts).put("allAccounts", accounts.length() == 0);
    }
}
