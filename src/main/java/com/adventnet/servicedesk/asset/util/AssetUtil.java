package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/** Assets, departments and users of sites, and login domains by name. */
public class AssetUtil {
    private static AssetUtil instance;

    public static synchronized AssetUtil getInstance() {
        if (instance == null) {
            instance = new AssetUtil();
        }
        return instance;
    }

    /** The assets (Resources rows) of these sites but the excluded one, by name. */
    public DataObject getSiteAssetList(Object[] sites, Long excludeResourceId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
        sq.setCriteria(new Criteria(Column.getColumn("Resources", "SITEID"), sites, 8)
                .and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), excludeResourceId, 1)));
        sq.addSortColumn(new SortColumn("Resources", "RESOURCENAME", true));
        return DataAccess.get(sq);
    }

    /** The undeleted departments of these sites (null = of every site), by name. */
    public DataObject getSiteDeptList(Object[] sites) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("DepartmentDefinition"));
        Criteria crit = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.TRUE, 1);
        if (sites != null) {
            crit = crit.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), sites, 8));
        }
        sq.setCriteria(crit);
        sq.addSortColumn(new SortColumn("DepartmentDefinition", "DEPTNAME", true));
        return DataAccess.get(sq);
    }

    /** The users (AaaUser rows) of the department, by name; the caller's user and filter do not narrow it. */
    public DataObject getUsersList(Long userId, Object filter, Long deptId) throws Exception {
        return getUsers(new Criteria(Column.getColumn("UserDepartment", "DEPTID"), deptId, 0));
    }

    /** The users (AaaUser rows) of the undeleted departments of these sites, by name. */
    public DataObject getSiteUsersList(Long[] sites) throws Exception {
        return getUsers(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), sites, 8)
                .and(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.TRUE, 1)));
    }

    private DataObject getUsers(Criteria crit) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("AaaUser"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sq.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.INNER_JOIN));
        sq.setCriteria(crit);
        sq.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
        return DataAccess.get(sq);
    }

    /** The DomainInfo row of that name. */
    public DataObject getDomainInfo(String domainName) throws Exception {
        return DataAccess.get("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, 0));
    }
}
