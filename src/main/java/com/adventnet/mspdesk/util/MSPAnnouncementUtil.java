package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import org.json.JSONObject;

/** The accounts an announcement is shown to (AnnouncementAccountMapping). */
public class MSPAnnouncementUtil extends MSPTemplateUtil {
    private static MSPAnnouncementUtil instance;

    private MSPAnnouncementUtil() {
        super("AnnouncementAccountMapping", "ANNOUNCEMENTID");
    }

    public static synchronized MSPAnnouncementUtil getInstance() {
        if (instance == null) {
            instance = new MSPAnnouncementUtil();
        }
        return instance;
    }

    /** The announcement's accounts; a new announcement made from an account's page is for that account. */
    public JSONObject getTemplateAccountJSON(Long id, Long accId) throws Exception {
        if (id == null && accId != null) {
            return toAccountJSON(DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ACCOUNTID"), accId, 0)));
        }
        return getTemplateAccountJSON(id);
    }
}
