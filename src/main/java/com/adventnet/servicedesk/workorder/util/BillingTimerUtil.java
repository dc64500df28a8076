/*
 * getHours finds the request's site, then loads that site's weekly working hours keyed by day of
 * week and its holiday dates. Each table falls back separately to the provider's default site when
 * the site has no rows in it. It walks the interval one calendar day at a time in the JVM's
 * default time zone. Each day's slice counts as holiday time, as weekend time, or is split between
 * inside and outside working hours. The four sums are returned rounded to hundredths of an hour.
 */
package com.adventnet.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Splits the time spent on a request into operational, non-operational, weekend and holiday hours of the
 * request's site: OperationalHours has one row per working day (DAYOFWEEK as java.util.Calendar numbers,
 * BEGINTIME/ENDTIME in minutes of the day), a day with no row is a weekend day; Holiday has HOLIDAYDATE as
 * yyyy-MM-dd. A site with no rows uses the rows of the provider's default site.
 */
public class BillingTimerUtil {
    private static final Logger logger = Logger.getLogger(BillingTimerUtil.class.getName());
    private static BillingTimerUtil instance;

    public static synchronized BillingTimerUtil getInstance() {
        if (instance == null) {
            instance = new BillingTimerUtil();
        }
        return instance;
    }

    /** Hours of [start, start + execMillis) as operHours, nonOperHours, weekendHours, holidayHours. */
    public HashMap getHours(Long woId, Long start, Long execMillis, Long chargeId) throws Exception {
        logger.fine("Splitting the time of charge " + chargeId + " of request " + woId);
        Long siteId = (Long) DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0)).getFirstValue("WorkOrder", "SITEID");
        HashMap<Integer, Row> operHours = new HashMap<Integer, Row>();
        for (Iterator it = getSiteRows("OperationalHours", siteId).getRows("OperationalHours"); it.hasNext(); ) {
            Row row = (Row) it.next();
            // One row per day; if a day has two rows, the later one read replaces the earlier.
            operHours.put((Integer) row.get("DAYOFWEEK"), row);
        }
        Set<String> holidays = new HashSet<String>();
        for (Iterator it = getSiteRows("Holiday", siteId).getRows("Holiday"); it.hasNext(); ) {
            // Kept as yyyy-MM-dd strings so each day can be tested by formatting it the same way.
            holidays.add((String) ((Row) it.next()).get("HOLIDAYDATE"));
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // end is exclusive; a zero execMillis gives all zeros.
        long end = start + execMillis;
        long oper = 0, nonOper = 0, weekend = 0, holiday = 0;
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(start);
        // Truncates to local midnight so each pass covers one whole calendar day.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        while (day.getTimeInMillis() < end) {
            long dayStart = day.getTimeInMillis();
            // Day of week and holiday status are read before the calendar moves on; after the add,
            // the calendar marks the next midnight, which ends the slice.
            Row hours = operHours.get(day.get(Calendar.DAY_OF_WEEK));
            boolean isHoliday = holidays.contains(dateFormat.format(day.getTime()));
            // Adding a calendar day rather than 24 hours keeps slices on midnight across
            // daylight-saving changes.
            day.add(Calendar.DATE, 1);
            // Clips the day to the interval, e.g. a start at 10:00 gives a first slice from 10:00
            // to midnight.
            long from = Math.max(start, dayStart);
            long to = Math.min(end, day.getTimeInMillis());
            // A holiday takes precedence over the weekly schedule, so a holiday on a working day
            // adds nothing to operational hours.
            if (isHoliday) {
                holiday += to - from;
            } else if (hours == null) {
                weekend += to - from;
            } else {
                // BEGINTIME and ENDTIME are minutes from midnight, e.g. 540 and 1080 give 09:00 to
                // 18:00.
                long operStart = dayStart + ((Integer) hours.get("BEGINTIME")) * 60000L;
                long operEnd = dayStart + ((Integer) hours.get("ENDTIME")) * 60000L;
                // Overlap of the slice with working hours, floored at zero, e.g. a slice from
                // 16:00 to 20:00 against 09:00 to 18:00 gives 2 h operational and 2 h
                // non-operational.
                long inOper = Math.max(0, Math.min(to, operEnd) - Math.max(from, operStart));
                oper += inOper;
                nonOper += to - from - inOper;
            }
        }
        HashMap<String, Double> result = new HashMap<String, Double>();
        result.put("operHours", toHours(oper));
        result.put("nonOperHours", toHours(nonOper));
        result.put("weekendHours", toHours(weekend));
        result.put("holidayHours", toHours(holiday));
        return result;
    }

    /** The site's rows of the table, or the provider's default site's rows when the site has none. */
    private DataObject getSiteRows(String table, Long siteId) throws Exception {
        DataObject dobj = DataAccess.get(table, new Criteria(Column.getColumn(table, "SITEID"), siteId, 0));
        // Falls back only when the site has no rows of this table.
        if (!dobj.isEmpty()) {
            return dobj;
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
        sq.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
        sq.addJoin(new Join("AccountSiteMapping", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
        // The default site is the ISDEFAULT site of the account flagged ISMSPORG; the first such
        // row is used.
        sq.setCriteria(new Criteria(Column.getColumn("AccountDefinition", "ISMSPORG"), Boolean.TRUE, 0)
                .and(new Criteria(Column.getColumn("AccountSiteMapping", "ISDEFAULT"), Boolean.TRUE, 0)));
        Object defaultSite = DataAccess.get(sq).getFirstValue("AccountSiteMapping", "SITEID");
        return DataAccess.get(table, new Criteria(Column.getColumn(table, "SITEID"), defaultSite, 0));
    }

    private Double toHours(long millis) {
        // Millis to hours rounded to two decimals: millis / 36000 is hundredths of an hour, e.g.
        // 5400000 ms gives 150, so 1.5.
        return Math.round(millis / 36000.0) / 100.0;
    }
}
