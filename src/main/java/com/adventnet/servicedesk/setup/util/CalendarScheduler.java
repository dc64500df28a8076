/*
 * Removes a named schedule. It collects the SCHEDULE_ID of every Schedule row with that name, then
 * deletes the Task_Input and Calendar rows that refer to those ids before deleting the Schedule
 * rows themselves.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Schedules kept as a Schedule row, its Calendar and the Task_Input of its task. */
public class CalendarScheduler
{
    private static Logger logger = Logger.getLogger(CalendarScheduler.class.getName());

    /** Deletes the named schedule with its calendar and task input. */
    public static void deleteSchedule(String scheduleName) throws Exception
    {
        ArrayList<Object> scheduleIds = new ArrayList<Object>();
        Iterator it = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0)).getRows("Schedule");
        while (it.hasNext()) {
            // Several Schedule rows may share one name, and all of them are collected and deleted.
            scheduleIds.add(((Row) it.next()).get("SCHEDULE_ID"));
        }
        logger.log(Level.INFO, "Deleting schedule {0}: {1}", new Object[]{scheduleName, scheduleIds});
        // An unknown name ends here after the log line, so no delete runs with an empty id list.
        if (scheduleIds.isEmpty()) {
            return;
        }
        // Task_Input and Calendar rows are removed before the Schedule rows that they point at
        // through SCHEDULE_ID.
        DataAccess.delete(new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleIds, 8));
        DataAccess.delete(new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleIds, 8));
        DataAccess.delete(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleIds, 8));
    }
}
