/*
 * Reads an account's domains through a lazily created shared instance. getSortedDomainDO only runs
 * the query that MSPDeskUtil builds. getDomainsForLDAP joins LDAPAdapter to LDAPAccountMapping for
 * the account and flattens the rows into a sorted map from domain name to LDAP id.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import java.util.TreeMap;

/** An account's login domains and LDAP domains. */
public class MSPAssetUtil {
    private static MSPAssetUtil instance;

    public static synchronized MSPAssetUtil getInstance() {
        if (instance == null) {
            instance = new MSPAssetUtil();
        }
        return instance;
    }

    /** The account's own and shared DomainInfo rows, by name. */
    public DataObject getSortedDomainDO(Long accountId) throws Exception {
        // The joins, filter and sort order all come from MSPDeskUtil's getSqlToGetAllAdDomains;
        // this method adds nothing to the query.
        return DataAccess.get(MSPDeskUtil.getInstance().getSqlToGetAllAdDomains(accountId));
    }

    /** Name to LDAP_ID of the LDAP domains mapped to the account. */
    public TreeMap<String, Long> getDomainsForLDAP(Long accountId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("LDAPAdapter"));
        sq.addSelectColumn(Column.getColumn("LDAPAdapter", "*"));
        sq.addJoin(new Join("LDAPAdapter", "LDAPAccountMapping", new String[]{"LDAP_ID"}, new String[]{"LDAPID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("LDAPAccountMapping", "ACCOUNTID"), accountId, 0));
        // A TreeMap keeps the domain names in natural, case-sensitive string order. If two LDAP
        // rows share a DOMAINNAME, the one read later replaces the earlier, so the map can hold
        // fewer entries than there were rows.
        TreeMap<String, Long> domains = new TreeMap<>();
        Iterator it = DataAccess.get(sq).getRows("LDAPAdapter");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            domains.put((String) row.get("DOMAINNAME"), (Long) row.get("LDAP_ID"));
        }
        return domains;
    }
}
