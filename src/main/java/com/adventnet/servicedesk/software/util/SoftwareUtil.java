/*
 * Answers software-licensing questions by building queries over Resources, SoftwareInstallation,
 * LicenseAllocation and related tables. getUnLicensedInstallations and getUnLicensedUsers share
 * getUnLicensed. It gathers the current holders of a licence, excludes them, and passes the
 * resulting criteria to installedQuery. getInstalledWorkstations calls installedQuery directly,
 * with no extra criteria. The table, id column and name column passed along decide whether
 * workstations or their users come back.
 */
package com.adventnet.servicedesk.software.util;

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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Software, its installations on workstations and the licences allocated to them. */
public class SoftwareUtil {

    /** The software is of that server type. */
    public boolean isServerSoftware(Long swId, Long serverTypeId) throws Exception {
        // True when a Software row matches both the id and the server type.
        return !DataAccess.get("Software", new Criteria(Column.getColumn("Software", "SOFTWAREID"), swId, 0)
                .and(new Criteria(Column.getColumn("Software", "SERVERTYPEID"), serverTypeId, 0))).isEmpty();
    }

    public String getLicenseOptionName(Long optionId) throws Exception {
        return (String) DataAccess.get("LicenseOption", new Criteria(Column.getColumn("LicenseOption", "LICENSEOPTIONID"), optionId, 0))
                .getFirstValue("LicenseOption", "OPTIONNAME");
    }

    /** The software of the component, null when none. */
    public Long getSoftwareId(Long componentId) throws Exception {
        return (Long) DataAccess.get("SoftwareComponent", new Criteria(Column.getColumn("SoftwareComponent", "COMPONENTID"), componentId, 0))
                .getFirstValue("SoftwareComponent", "SOFTWAREID");
    }

    /** Workstations of these sites (and department) with the software installed and not holding the licence. */
    public DataObject getUnLicensedInstallations(Long swId, Long deptId, Long[] sites, Long licenseId, String searchText) throws Exception {
        // Workstation mode: holders are read from LicenseAllocation.RESOURCEID and compared with
        // Resources.RESOURCEID.
        return getUnLicensed(swId, deptId, sites, licenseId, searchText, "Resources", "RESOURCEID", "RESOURCENAME", "RESOURCEID");
    }

    /** Users of those workstations who do not hold the licence. */
    public DataObject getUnLicensedUsers(Long swId, Long deptId, Long[] sites, Long licenseId, String searchText) throws Exception {
        // User mode: LicenseAllocation.USERID is compared with AaaUser.USER_ID. Only workstations
        // that have a user count, because installedQuery inner-joins AaaUser.
        return getUnLicensed(swId, deptId, sites, licenseId, searchText, "AaaUser", "USER_ID", "FIRST_NAME", "USERID");
    }

    /** Workstations of these sites with the software installed. */
    public DataObject getInstalledWorkstations(Long swId, Long[] sites) throws Exception {
        return DataAccess.get(installedQuery(swId, null, sites, "Resources", "RESOURCENAME", null));
    }

    private DataObject getUnLicensed(Long swId, Long deptId, Long[] sites, Long licenseId, String searchText,
            String table, String idCol, String nameCol, String allocationCol) throws Exception {
        List<Object> holders = new ArrayList<>();
        Iterator it = DataAccess.get("LicenseAllocation", new Criteria(Column.getColumn("LicenseAllocation", "LICENSEID"), licenseId, 0))
                .getRows("LicenseAllocation");
        while (it.hasNext()) {
            // Allocations with no value in allocationCol add nothing to the holder list.
            Object holder = ((Row) it.next()).get(allocationCol);
            if (holder != null) {
                holders.add(holder);
            }
        }
        // Rows whose id is among the holders are left out, so only installations without this
        // licence remain.
        Criteria crit = new Criteria(Column.getColumn(table, idCol), holders, 9);
        if (searchText != null) {
            // When search text is given, it narrows the results by name prefix.
            crit = crit.and(new Criteria(Column.getColumn(table, nameCol), searchText + "*", 2));
        }
        return DataAccess.get(installedQuery(swId, deptId, sites, table, nameCol, crit));
    }

    /** Rows of table (Resources, or AaaUser as their users) for the installations of the software in these sites. */
    private SelectQuery installedQuery(Long swId, Long deptId, Long[] sites, String table, String nameCol, Criteria more) {
        // The query always starts from Resources, because installations attach to workstations. In
        // user mode the user is reached through Resources.USERID.
        SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
        sq.addSelectColumn(Column.getColumn(table, "*"));
        sq.addJoin(new Join("Resources", "SoftwareInstallation", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        if (!"Resources".equals(table)) {
            sq.addJoin(new Join("Resources", table, new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        }
        Criteria crit = new Criteria(Column.getColumn("SoftwareInstallation", "SOFTWAREID"), swId, 0)
                .and(new Criteria(Column.getColumn("Resources", "SITEID"), sites, 8));
        if (deptId != null) {
            crit = crit.and(new Criteria(Column.getColumn("Resources", "DEPTID"), deptId, 0));
        }
        sq.setCriteria(crit.and(more));
        // Results are sorted ascending by the name column of the chosen table.
        sq.addSortColumn(new SortColumn(table, nameCol, true));
        return sq;
    }
}
