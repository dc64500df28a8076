/*
 * Reads template data into JSON: a template's fields as two lookup maps, key to label and label to
 * key, and its field rules as a list. Rules are narrowed by module, template, user type and
 * operation, where a row with a null type or operation applies to all. They are also narrowed by
 * account: rows with no account always apply, and one account's rows are added only when
 * MSPCustomThreadLocal holds "ruleAccountID".
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.servlet.MSPCustomThreadLocal;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/** The fields and field rules of request, service and change templates. */
public class WOTemplateUtil {
    private static WOTemplateUtil instance;

    public static synchronized WOTemplateUtil getInstance() {
        if (instance == null) {
            instance = new WOTemplateUtil();
        }
        return instance;
    }

    /** {"FIELDOBJECT":{key:label},"REVFIELDOBJECT":{label:key}} of the template's fields. */
    public JSONObject getFieldJSON(String module, Long templateId, HttpServletRequest request) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("TemplateField"));
        // Both template and module must match.
        sq.setCriteria(new Criteria(Column.getColumn("TemplateField", "TEMPLATEID"), templateId, 0)
                .and(new Criteria(Column.getColumn("TemplateField", "MODULE"), module, 0)));
        // Ascending FIELDID. Since JSONObject keeps no order, this only decides which row wins
        // when two rows share a key or a label.
        sq.addSortColumn(new SortColumn("TemplateField", "FIELDID", true));
        DataObject dobj = DataAccess.get(sq);
        JSONObject fields = new JSONObject();
        JSONObject revFields = new JSONObject();
        for (Iterator it = dobj.getRows("TemplateField"); it.hasNext();) {
            Row row = (Row) it.next();
            fields.put((String) row.get("FIELDKEY"), row.get("FIELDLABEL"));
            // Reverse map: fields sharing a label leave only the later FIELDKEY, e.g. keys a and b
            // both labelled Name give REVFIELDOBJECT {Name: b}.
            revFields.put((String) row.get("FIELDLABEL"), row.get("FIELDKEY"));
        }
        return new JSONObject().put("FIELDOBJECT", fields).put("REVFIELDOBJECT", revFields);
    }

    /**
     * {"rules":[…]}: the rules of the template (which = "all": of every template of the module) for that user
     * type and operation (a rule with none set applies to all); the rules of one account only when that
     * account is the thread's "ruleAccountID".
     */
    public JSONObject getTemplateRules(long templateId, String module, String userType, String operation, String which) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("TemplateRule", "MODULE"), module, 0);
        // Any value other than "all", including null, limits rules to templateId.
        if (!"all".equals(which)) {
            crit = crit.and(new Criteria(Column.getColumn("TemplateRule", "TEMPLATEID"), templateId, 0));
        }
        if (userType != null) {
            // A null userType skips this filter, so rules for every user type are returned.
            crit = crit.and(new Criteria(Column.getColumn("TemplateRule", "USERTYPE"), null, 0)
                    .or(new Criteria(Column.getColumn("TemplateRule", "USERTYPE"), userType, 0)));
        }
        if (operation != null) {
            crit = crit.and(new Criteria(Column.getColumn("TemplateRule", "OPERATION"), null, 0)
                    .or(new Criteria(Column.getColumn("TemplateRule", "OPERATION"), operation, 0)));
        }
        // Rules with no account always qualify.
        Criteria accCrit = new Criteria(Column.getColumn("TemplateRule", "ACCOUNTID"), null, 0);
        Object ruleAccount = MSPCustomThreadLocal.get("ruleAccountID");
        if (ruleAccount != null) {
            // The thread value may be any object; its text is parsed, so a non-numeric value
            // throws NumberFormatException.
            accCrit = accCrit.or(new Criteria(Column.getColumn("TemplateRule", "ACCOUNTID"), Long.valueOf(ruleAccount.toString()), 0));
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("TemplateRule"));
        // The account filter is ANDed on last, after the optional filters.
        sq.setCriteria(crit.and(accCrit));
        // Rules come back in ascending RULEID order.
        sq.addSortColumn(new SortColumn("TemplateRule", "RULEID", true));
        DataObject dobj = DataAccess.get(sq);
        JSONArray rules = new JSONArray();
        for (Iterator it = dobj.getRows("TemplateRule"); it.hasNext();) {
            Row row = (Row) it.next();
            JSONObject rule = new JSONObject().put("ruleId", row.get("RULEID")).put("ruleName", row.get("RULENAME"))
                    .put("templateId", row.get("TEMPLATEID")).put("accountId", row.get("ACCOUNTID"));
            String data = (String) row.get("RULEDATA");
            // RULEDATA holds JSON text; a null column gives an empty object, and malformed text
            // throws JSONException.
            rule.put("ruleData", data == null ? new JSONObject() : new JSONObject(data));
            rules.put(rule);
        }
        return new JSONObject().put("rules", rules);
    }
}
