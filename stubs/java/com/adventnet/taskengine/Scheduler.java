// Stand-in for the product framework's task engine (the scheduler that runs tasks on a Schedule's Calendar).
// It keeps what the callers read back: the task's input rows, tied to the named schedule. It runs nothing.
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.Iterator;

public class Scheduler
{
    private static Scheduler instance;

    public static synchronized Scheduler getInstance()
    {
        if (instance == null) {
            instance = new Scheduler();
        }
        return instance;
    }

    /** Stores the Task_Input rows of input for the Schedule named scheduleName (which must exist). */
    public void scheduleTask(String scheduleName, String taskName, DataObject input, int adminStatus, int transactionTime, int retries, String poolName) throws Exception
    {
        Object scheduleId = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0)).getFirstValue("Schedule", "SCHEDULE_ID");
        if (scheduleId == null) {
            throw new Exception("No schedule named " + scheduleName);
        }
        Iterator it = input.getRows("Task_Input");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            row.set("SCHEDULE_ID", scheduleId);
            row.set("TASK_NAME", taskName);
        }
        DataAccess.add(input);
    }
}
