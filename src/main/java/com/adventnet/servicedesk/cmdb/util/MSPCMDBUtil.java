/*
 * Clears the blocked flag on requester users with one bulk update of SDUser, then logs how many
 * rows the update reported.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import java.util.Arrays;
import java.util.logging.Logger;

/** Requester records of the CMDB. */
public class MSPCMDBUtil {
    private static final Logger logger = Logger.getLogger(MSPCMDBUtil.class.getName());
    private static MSPCMDBUtil instance;

    public static synchronized MSPCMDBUtil getInstance() {
        if (instance == null) {
            instance = new MSPCMDBUtil();
        }
        return instance;
    }

    /** Unblocks the requesters (ids that are not numbers fail with NumberFormatException). */
    public void unBlockRequesterList(String[] userIds) throws Exception {
        // Each id is trimmed before parsing, so " 12" is accepted. One id that is not a number
        // aborts the whole call before any update runs.
        Long[] ids = Arrays.stream(userIds).map(id -> Long.valueOf(id.trim())).toArray(Long[]::new);
        UpdateQueryImpl uq = new UpdateQueryImpl("SDUser");
        uq.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), ids, 8));
        uq.setUpdateColumn("ISBLOCKED", Boolean.FALSE);
        int count = DataAccess.update(uq);
        // The count is what the update reports, so it can be lower than the number of ids when
        // some have no SDUser row.
        logger.info(count + " requesters unblocked: " + Arrays.toString(ids));
    }
}
