/*
 * Gives the id-to-name map of every service category, narrows any map keyed by category id to what
 * one account may use by reading the category-account mappings, and lists the ids of service
 * templates flagged with the default workflow.
 */
package com.manageengine.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Service categories per account and the service templates' approval workflows. */
public class MSPServiceCatalogUtil {
    private static MSPServiceCatalogUtil instance;

    public static synchronized MSPServiceCatalogUtil getInstance() {
        if (instance == null) {
            instance = new MSPServiceCatalogUtil();
        }
        return instance;
    }

    /** Every service category, id → name. */
    public Map getSDPServiceMap() throws Exception {
        Map<Long, String> services = new HashMap<Long, String>();
        DataObject dobj = DataAccess.get(new SelectQueryImpl(Table.getTable("ServiceCategory")));
        for (Iterator it = dobj.getRows("ServiceCategory"); it.hasNext();) {
            Row row = (Row) it.next();
            services.put((Long) row.get("CATEGORYID"), (String) row.get("NAME"));
        }
        return services;
    }

    /**
     * The categories of the map the account may use: the ones mapped to it and the ones mapped to no account
     * (account 0 = all of them).
     */
    public Map getServiceCategoriesForAccount(Long accountId, Map services) throws Exception {
        // The result is a copy, so the caller's map is left as it was.
        Map result = new HashMap(services);
        if (accountId == null || accountId == 0L) {
            return result;
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ServiceCategoryAccountMapping"));
        // Mapping rows are fetched for all of the map's categories and every account, so
        // categories mapped to this account and categories mapped elsewhere can be told apart in
        // memory.
        sq.setCriteria(new Criteria(Column.getColumn("ServiceCategoryAccountMapping", "CATEGORYID"), services.keySet(), 8));
        DataObject dobj = DataAccess.get(sq);
        for (Iterator it = dobj.getRows("ServiceCategoryAccountMapping"); it.hasNext();) {
            Long categoryId = (Long) ((Row) it.next()).get("CATEGORYID");
            // A category is dropped when it has some mapping but none for this account; a category
            // with no mapping row never reaches this check and stays. With {1:A,2:B,3:C}, rows
            // (1,5), (1,7), (2,7) and account 5: 1 stays, 2 goes, 3 stays.
            if (dobj.getRow("ServiceCategoryAccountMapping", new Criteria(Column.getColumn("ServiceCategoryAccountMapping", "CATEGORYID"), categoryId, 0)
                    .and(new Criteria(Column.getColumn("ServiceCategoryAccountMapping", "ACCOUNTID"), accountId, 0))) == null) {
                result.remove(categoryId);
            }
        }
        return result;
    }

    /** Ids of the service templates whose approval workflow is the same for every account. */
    public ArrayList getTemplatesWithDefaultWorkflow() throws Exception {
        ArrayList<Long> templates = new ArrayList<Long>();
        Criteria crit = new Criteria(Column.getColumn("RequestTemplate", "ISSERVICETEMPLATE"), Boolean.TRUE, 0)
                .and(new Criteria(Column.getColumn("RequestTemplate", "ISDEFAULTWORKFLOW"), Boolean.TRUE, 0));
        // No sort is set, so the ids come in whatever order the rows are returned.
        DataObject dobj = DataAccess.get("RequestTemplate", crit);
        for (Iterator it = dobj.getRows("RequestTemplate"); it.hasNext();) {
            templates.add((Long) ((Row) it.next()).get("TEMPLATEID"));
        }
        return templates;
    }
}
