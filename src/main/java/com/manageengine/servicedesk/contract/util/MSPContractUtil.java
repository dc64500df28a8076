/*
 * Builds and runs one query on Contract for an account, selecting all Contract columns, optionally
 * adding a criterion on one contract id, and ordering rows by name ascending.
 */
package com.manageengine.servicedesk.contract.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import java.util.logging.Logger;

/** Contracts of the accounts. */
public class MSPContractUtil {
    private static final Logger logger = Logger.getLogger(MSPContractUtil.class.getName());
    private static MSPContractUtil instance;

    public static synchronized MSPContractUtil getInstance() {
        if (instance == null) {
            instance = new MSPContractUtil();
        }
        return instance;
    }

    /** The account's contracts, by name, other than contractId (null = none left out): its possible parents. */
    public DataObject getParentContractForAcc(Long accountId, Long contractId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Contract"));
        sq.addSelectColumn(Column.getColumn("Contract", "*"));
        Criteria crit = new Criteria(Column.getColumn("Contract", "ACCOUNTID"), accountId, 0);
        // Without a contractId only the account criterion applies; with one, a second criterion on
        // CONTRACTID is joined to it with and.
        if (contractId != null) {
            crit = crit.and(new Criteria(Column.getColumn("Contract", "CONTRACTID"), contractId, 1));
        }
        sq.setCriteria(crit);
        sq.addSortColumn(new SortColumn("Contract", "CONTRACTNAME", true));
        // The message is built by concatenation before the logger checks its level, so every call
        // pays for the string.
        logger.fine("Parent contracts of account " + accountId);
        return DataAccess.get(sq);
    }
}
