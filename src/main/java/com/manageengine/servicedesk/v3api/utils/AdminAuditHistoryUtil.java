/*
 * Records admin setting changes as audit rows. A lazily created singleton turns a list of field
 * diffs into one AdminAuditHistory row each. Every row shares the caller's module, operation,
 * entity id and entity name, the current user and one timestamp. All the rows are then written in
 * a single DataAccess add.
 */
package com.manageengine.servicedesk.v3api.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.sdpod.v3api.FieldDiff;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Audit trail of changes to admin settings: one AdminAuditHistory row per changed field. */
public class AdminAuditHistoryUtil
{
    private static Logger logger = Logger.getLogger(AdminAuditHistoryUtil.class.getName());
    private static AdminAuditHistoryUtil instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AdminAuditHistoryUtil getInstance()
    {
        if (instance == null) {
            instance = new AdminAuditHistoryUtil();
        }
        return instance;
    }

    /** params: module, operation (add / edit / delete), entityId; entity: the entity's name, or null. */
    public void populateAdminAuditHistory(ArrayList<FieldDiff> diffs, Object entity, HashMap params) throws Exception
    {
        Object entityId = params.get("entityId");
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // Read once before the loop, so every row written by one call carries the same audit time
        // and the rows of one change can be grouped.
        long now = System.currentTimeMillis();
        DataObject dataObject = DataAccess.constructDataObject();
        for (FieldDiff diff : diffs) {
            Row row = new Row("AdminAuditHistory");
            row.set("MODULE", params.get("module"));
            row.set("OPERATION", params.get("operation"));
            // The id may arrive as any Number; for example, an Integer 1 is stored as 1L, while a
            // value that is not a Number throws ClassCastException.
            row.set("ENTITYID", entityId == null ? null : ((Number) entityId).longValue());
            row.set("ENTITYNAME", entity == null ? null : entity.toString());
            row.set("FIELDNAME", diff.getFieldName());
            row.set("OLDVALUE", diff.getOldValue() == null ? null : diff.getOldValue().toString());
            row.set("NEWVALUE", diff.getNewValue() == null ? null : diff.getNewValue().toString());
            row.set("USERID", userId);
            row.set("AUDITTIME", now);
            dataObject.addRow(row);
        }
        // An empty diff list builds no rows, so the write is skipped, though the log line below
        // still reports 0 rows.
        if (!dataObject.isEmpty()) {
            DataAccess.add(dataObject);
        }
        logger.log(Level.INFO, "{0} audit rows for {1} {2}", new Object[]{diffs.size(), params.get("operation"), params.get("module")});
    }
}
