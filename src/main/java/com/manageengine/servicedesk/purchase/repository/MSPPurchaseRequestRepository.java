/*
 * Runs one query over an account's purchase requests, with vendors and items left-joined, then
 * reads the Vendor rows and the PurchaseRequestItem rows out of that one result separately to
 * build a JSON object of suggestions.
 */
package com.manageengine.servicedesk.purchase.repository;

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
import java.util.TreeSet;
import org.json.JSONArray;
import org.json.JSONObject;

/** What an account's purchase requests were made for, to suggest for a new one. */
public class MSPPurchaseRequestRepository {
    private static MSPPurchaseRequestRepository instance;

    public static synchronized MSPPurchaseRequestRepository getInstance() {
        if (instance == null) {
            instance = new MSPPurchaseRequestRepository();
        }
        return instance;
    }

    /** {"vendors":[{"id","name"}],"items":[name…]} of the account's purchase requests. */
    public JSONObject getSimilarRequestVendorsAndItems(Long accountId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseRequest"));
        // Left joins keep a request in the query even when it lacks a vendor or has no items.
        sq.addJoin(new Join("PurchaseRequest", "Vendor", new String[]{"VENDORID"}, new String[]{"VENDORID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("PurchaseRequest", "PurchaseRequestItem", new String[]{"PURCHASEREQUESTID"}, new String[]{"PURCHASEREQUESTID"}, Join.LEFT_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("PurchaseRequest", "ACCOUNTID"), accountId, 0));
        sq.addSortColumn(new SortColumn("Vendor", "VENDORNAME", true));
        DataObject dobj = DataAccess.get(sq);
        JSONArray vendors = new JSONArray();
        for (Iterator it = dobj.getRows("Vendor"); it.hasNext();) {
            Row row = (Row) it.next();
            // org.json drops a key whose value is null, so a vendor without a name gives an object
            // holding only "id".
            vendors.put(new JSONObject().put("id", row.get("VENDORID")).put("name", row.get("VENDORNAME")));
        }
        // Names that differ only in case count as one and the first added is kept, and the array
        // comes out in case-insensitive order: Cable, adapter, cable gives [adapter, Cable].
        TreeSet<String> items = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (Iterator it = dobj.getRows("PurchaseRequestItem"); it.hasNext();) {
            items.add((String) ((Row) it.next()).get("ITEMNAME"));
        }
        return new JSONObject().put("vendors", vendors).put("items", new JSONArray(items));
    }
}
