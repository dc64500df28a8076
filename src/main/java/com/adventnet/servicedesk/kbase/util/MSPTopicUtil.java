/*
 * Lists knowledge-base topics as JSON for one account, or for all accounts, through a lazily
 * created shared instance. The query left-joins TopicGroup to AccountDefinition so that topics
 * without an account still appear. Each topic's account name is then found among the joined rows
 * in the same DataObject, without running a second query.
 */
package com.adventnet.servicedesk.kbase.util;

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

/** Knowledge-base topics per account. */
public class MSPTopicUtil {
    private static MSPTopicUtil instance;

    public static synchronized MSPTopicUtil getInstance() {
        if (instance == null) {
            instance = new MSPTopicUtil();
        }
        return instance;
    }

    /**
     * {"topics":[{"id","name","parentId","accountId","accountName"}]}: the account's topics and the topics of
     * no account (account null = every topic).
     */
    public JSONObject getTopicGroupsDetailsWithAccountAsJSONObj(Long accountId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("TopicGroup"));
        // The join must be a left join because the filter also accepts topics whose ACCOUNTID is
        // null. An inner join would drop those topics.
        sq.addJoin(new Join("TopicGroup", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ACCOUNTID"}, Join.LEFT_JOIN));
        if (accountId != null) {
            sq.setCriteria(new Criteria(Column.getColumn("TopicGroup", "ACCOUNTID"), accountId, 0)
                    .or(new Criteria(Column.getColumn("TopicGroup", "ACCOUNTID"), null, 0)));
        }
        // With no account given there is no criteria, so every topic is returned, still sorted by
        // TOPICNAME.
        sq.addSortColumn(new SortColumn("TopicGroup", "TOPICNAME", true));
        DataObject dobj = DataAccess.get(sq);
        JSONArray topics = new JSONArray();
        for (Iterator it = dobj.getRows("TopicGroup"); it.hasNext();) {
            Row row = (Row) it.next();
            JSONObject topic = new JSONObject().put("id", row.get("TOPICID")).put("name", row.get("TOPICNAME"))
                    .put("parentId", row.get("PARENTID")).put("accountId", row.get("ACCOUNTID"));
            // Searches only the rows already fetched. When no AccountDefinition row matches,
            // accountName is left out of the topic instead of being set to null.
            Row account = dobj.getRow("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ACCOUNTID"), row.get("ACCOUNTID"), 0));
            if (account != null) {
                topic.put("accountName", account.get("ACCOUNTNAME"));
            }
            topics.put(topic);
        }
        return new JSONObject().put("topics", topics);
    }
}
