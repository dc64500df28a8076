/*
 * Looks up a vendor's currency symbol by joining Vendor to Currency on CURRENCYID and filtering on
 * the vendor id.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;

/** Currencies of vendors. */
public class CurrencyUtil {

    /** The symbol of the vendor's currency, null when the vendor has none. */
    public String getVendorCurrencySymbol(Long vendorId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Vendor"));
        sq.addSelectColumn(Column.getColumn("Currency", "*"));
        // The inner join drops a vendor that has no currency, which leaves no row to read the
        // symbol from.
        sq.addJoin(new Join("Vendor", "Currency", new String[]{"CURRENCYID"}, new String[]{"CURRENCYID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("Vendor", "VENDORID"), vendorId, 0));
        return (String) DataAccess.get(sq).getFirstValue("Currency", "SYMBOL");
    }
}
