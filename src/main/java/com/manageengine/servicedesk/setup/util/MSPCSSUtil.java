/*
 * Turns an account's colour map into a :root block of CSS custom properties, and stores both the
 * colours' JSON and that CSS on the account's AccountTheme row, creating the row on first use.
 */
package com.manageengine.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.TreeSet;
import org.json.JSONObject;

/** An account's theme colours (AccountTheme) and the style sheet made from them. */
public class MSPCSSUtil {
    private static MSPCSSUtil instance;

    public static synchronized MSPCSSUtil getInstance() {
        if (instance == null) {
            instance = new MSPCSSUtil();
        }
        return instance;
    }

    /** Stores the colours of the account and returns the CSS: one custom property a colour, {"header":"#333"} -> --header. */
    public String applyCustomizedCssSettings(JSONObject colors, String accountId) throws Exception {
        StringBuilder css = new StringBuilder(":root {");
        // Keys are sorted so the same colours always give the same text:
        // {"header":"#333","bg":"#fff"} gives ":root { --bg: #fff; --header: #333; }".
        for (String key : new TreeSet<>(colors.keySet())) {
            css.append(" --").append(key).append(": ").append(colors.get(key)).append(";");
        }
        css.append(" }");
        // A non-numeric accountId throws NumberFormatException here, before anything is read or
        // written.
        Long accId = Long.valueOf(accountId);
        DataObject dobj = DataAccess.get("AccountTheme", new Criteria(Column.getColumn("AccountTheme", "ACCOUNTID"), accId, 0));
        Row row = dobj.getRow("AccountTheme");
        boolean isNew = row == null;
        if (isNew) {
            row = new Row("AccountTheme");
            row.set("ACCOUNTID", accId);
        }
        row.set("COLORS", colors.toString());
        row.set("CSS", css.toString());
        // A new row has to be added and an existing one marked updated; DataAccess.update then
        // writes the change.
        if (isNew) {
            dobj.addRow(row);
        } else {
            dobj.updateRow(row);
        }
        DataAccess.update(dobj);
        return css.toString();
    }
}
