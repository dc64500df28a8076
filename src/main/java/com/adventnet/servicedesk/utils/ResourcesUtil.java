/*
 * A singleton that gives the ApplicationResources bundle for a request's locale and thin
 * pass-throughs to DataAccess for queries, inserts, updates, deletes and the thread's
 * UserTransaction, plus the task engine's Scheduler. Nothing here begins, commits or rolls back a
 * transaction; callers own that.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;
import java.util.ResourceBundle;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.UserTransaction;

// The request's text bundle, and reads and writes through the persistence layer.
public class ResourcesUtil {

    private static ResourcesUtil instance;

    public static synchronized ResourcesUtil getInstance() {
        if (instance == null) {
            instance = new ResourcesUtil();
        }
        return instance;
    }

    /** ApplicationResources for the request's locale. */
    public ResourceBundle getResourceBundle(HttpServletRequest request) {
        // Throws MissingResourceException when no ApplicationResources bundle is found, even for
        // the fallback locale.
        return ResourceBundle.getBundle("ApplicationResources", request.getLocale());
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    /**
     * Overloaded on the argument type: an UpdateQueryImpl returns DataAccess's int result instead
     * of a DataObject.
     */
    public int update(UpdateQueryImpl query) throws DataAccessException {
        return DataAccess.update(query);
    }

    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    public DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }

    /** The calling thread's transaction. */
    public UserTransaction getUserTransaction() {
        // ServiceDeskUtil.rollback reads this to undo the thread's work.
        return DataAccess.getUserTransaction();
    }

    public Scheduler getTaskEngine() {
        return Scheduler.getInstance();
    }
}
