// Stand-in for the persistence framework's data access (outside code that cannot be had): hands every read
// and write on to H2 through JDBC, one SQL statement with ? parameters each. The JDBC URL is the system
// property mspdesk.db.url (default: an H2 file database in the working folder); on first use it runs
// schema.sql and data.sql from the classpath, both idempotent.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;
import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.tools.RunScript;

/**
 * Runs every read and write as one SQL statement on an H2 connection pool that is created on first
 * use, which also runs schema.sql and data.sql. Each call goes through work: on a thread with a
 * begun transaction it uses that thread's connection, and otherwise it borrows a connection,
 * commits on success and rolls back on an SQLException, wrapping any SQL error in
 * DataAccessException. Table metadata is cached per upper-cased name. Row writes, updates and
 * deletes tell the write listeners the table name once work returns, which inside an open
 * transaction is before it commits.
 */
public final class DataAccess {
    public static final String URL_PROPERTY = "mspdesk.db.url";
    private static final String DEFAULT_URL = "jdbc:h2:./mspdesk-db;AUTO_SERVER=TRUE";

    private static JdbcConnectionPool pool;
    private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> ROLLBACK_ONLY = ThreadLocal.withInitial(() -> false);
    private static final Map<String, TableInfo> TABLES = new ConcurrentHashMap<>();
    private static final Map<String, Long> LAST_IDS = new HashMap<>();
    private static final List<Consumer<String>> WRITE_LISTENERS = new CopyOnWriteArrayList<>();

    private DataAccess() {
    }

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    /** Columns, primary key and generated key of one table, read from the database's metadata. */
    private static final class TableInfo {
        final List<String> columns = new ArrayList<>();
        final List<String> primaryKey = new ArrayList<>();
        String generatedKey;
    }

    private static synchronized JdbcConnectionPool pool() throws SQLException {
        if (pool == null) {
            JdbcConnectionPool created = JdbcConnectionPool.create(System.getProperty(URL_PROPERTY, DEFAULT_URL), "sa", "");
            try (Connection connection = created.getConnection()) {
                runScript(connection, "/schema.sql");
                runScript(connection, "/data.sql");
            }
            pool = created;
        }
        return pool;
    }

    private static void runScript(Connection connection, String resource) throws SQLException {
        RunScript.execute(connection, new InputStreamReader(DataAccess.class.getResourceAsStream(resource), StandardCharsets.UTF_8));
    }

    private static <T> T work(Work<T> work) throws DataAccessException {
        try {
            Connection transaction = TRANSACTION.get();
            if (transaction != null) {
                return work.run(transaction);
            }
            try (Connection connection = pool().getConnection()) {
                connection.setAutoCommit(false);
                try {
                    T result = work.run(connection);
                    connection.commit();
                    return result;
                } catch (SQLException e) {
                    connection.rollback();
                    throw e;
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private static TableInfo info(Connection connection, String tableName) throws SQLException {
        TableInfo info = TABLES.get(tableName.toUpperCase());
        if (info == null) {
            info = new TableInfo();
            DatabaseMetaData meta = connection.getMetaData();
            try (ResultSet rs = meta.getColumns(null, "PUBLIC", tableName.toUpperCase(), null)) {
                while (rs.next()) {
                    info.columns.add(rs.getString("COLUMN_NAME"));
                    if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
                        info.generatedKey = rs.getString("COLUMN_NAME");
                    }
                }
            }
            if (info.columns.isEmpty()) {
                throw new SQLException("No table " + tableName);
            }
            try (ResultSet rs = meta.getPrimaryKeys(null, "PUBLIC", tableName.toUpperCase())) {
                while (rs.next()) {
                    info.primaryKey.add(rs.getString("COLUMN_NAME"));
                }
            }
            TABLES.put(tableName.toUpperCase(), info);
        }
        return info;
    }

    static String generatedKey(String tableName) {
        try {
            return work(connection -> info(connection, tableName).generatedKey);
        } catch (DataAccessException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** The next key of a table: above both the largest stored and the last one given out. */
    static synchronized Long nextId(String tableName, String column) {
        try {
            long max = work(connection -> {
                try (PreparedStatement ps = connection.prepareStatement("SELECT MAX(" + column + ") FROM " + tableName);
                     ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    return rs.getLong(1);
                }
            });
            long id = Math.max(max, LAST_IDS.getOrDefault(tableName.toUpperCase(), 0L)) + 1;
            LAST_IDS.put(tableName.toUpperCase(), id);
            return id;
        } catch (DataAccessException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    public static DataObject constructDataObject() {
        return new DataObject();
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.setCriteria(criteria);
        return get(query);
    }

    /** Runs the query and splits each result row into one row per table or alias that has selected columns. */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        return work(connection -> {
            List<Column> given = query.getSelectColumns();
            List<Table> tables = new ArrayList<>();
            List<List<String>> tableColumns = new ArrayList<>();
            List<Column> selected = new ArrayList<>();
            for (Table table : query.getTableList()) {
                List<String> columns = new ArrayList<>();
                boolean all = given.isEmpty();
                for (Column column : given) {
                    if (column.getTableAlias().equalsIgnoreCase(table.getTableAlias())) {
                        all |= "*".equals(column.getColumnName());
                        columns.add(column.getColumnName().toUpperCase());
                    }
                }
                if (columns.isEmpty() && !all) {
                    continue;
                }
                TableInfo info = info(connection, table.getTableName());
                columns.clear();
                for (String column : info.columns) {
                    boolean asked = all || info.primaryKey.contains(column) || given.stream().anyMatch(c ->
                            c.getTableAlias().equalsIgnoreCase(table.getTableAlias()) && c.getColumnName().equalsIgnoreCase(column));
                    if (asked) {
                        columns.add(column);
                        selected.add(Column.getColumn(table.getTableAlias(), column));
                    }
                }
                tables.add(table);
                tableColumns.add(columns);
            }
            List<Object> params = new ArrayList<>();
            DataObject dataObject = new DataObject();
            try (PreparedStatement ps = prepare(connection, query.toSQL(selected, params), params); ResultSet rs = ps.executeQuery()) {
                List<Set<List<Object>>> seen = new ArrayList<>();
                tables.forEach(t -> seen.add(new HashSet<>()));
                while (rs.next()) {
                    int index = 1;
                    for (int t = 0; t < tables.size(); t++) {
                        Map<String, Object> values = new LinkedHashMap<>();
                        boolean present = false;
                        for (String column : tableColumns.get(t)) {
                            Object value = rs.getObject(index++);
                            values.put(column, value);
                            present |= value != null;
                        }
                        List<String> key = info(connection, tables.get(t).getTableName()).primaryKey;
                        List<Object> identity = new ArrayList<>();
                        for (String column : key.isEmpty() ? values.keySet() : key) {
                            identity.add(values.get(column));
                        }
                        if (present && seen.get(t).add(identity)) {
                            dataObject.addStoredRow(tables.get(t).getTableAlias(), new Row(tables.get(t).getTableName(), values));
                        }
                    }
                }
            }
            return dataObject;
        });
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return update(dataObject);
    }

    /** Writes the rows added and updated in the data object, in the order they were. */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        Set<String> written = new HashSet<>();
        work(connection -> {
            for (Map.Entry<DataObject.Change, Row> change : dataObject.changes) {
                Row row = change.getValue();
                List<Object> params = new ArrayList<>();
                StringBuilder sql = new StringBuilder();
                if (change.getKey() == DataObject.Change.ADD) {
                    StringBuilder marks = new StringBuilder();
                    for (Map.Entry<String, Object> value : row.values.entrySet()) {
                        sql.append(sql.length() > 0 ? ", " : "").append(value.getKey());
                        marks.append(marks.length() > 0 ? ", ?" : "?");
                        params.add(value.getValue());
                    }
                    sql.insert(0, "INSERT INTO " + row.getTableName() + " (").append(") VALUES (").append(marks).append(')');
                } else {
                    UpdateQueryImpl update = new UpdateQueryImpl(row.getTableName());
                    row.values.forEach(update::setUpdateColumn);
                    List<String> key = info(connection, row.getTableName()).primaryKey;
                    Criteria stored = null;
                    for (String column : key.isEmpty() ? row.stored.keySet() : key) {
                        Criteria match = new Criteria(Column.getColumn(row.getTableName(), column), row.stored.get(column), 0, true);
                        stored = stored == null ? match : stored.and(match);
                    }
                    update.setCriteria(stored);
                    sql.append(update.toSQL(params));
                }
                try (PreparedStatement ps = prepare(connection, sql.toString(), params)) {
                    ps.executeUpdate();
                }
                row.stored = new LinkedHashMap<>(row.values);
                written.add(row.getTableName());
            }
            return null;
        });
        dataObject.changes.clear();
        written.forEach(DataAccess::written);
        return dataObject;
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = query.toSQL(params);
        int count = work(connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params)) {
                return ps.executeUpdate();
            }
        });
        written(query.getTableName());
        return count;
    }

    /** Deletes the rows of the criteria's (first) table that match it. */
    public static int delete(Criteria criteria) throws DataAccessException {
        String tableName = criteria.getColumn().getTableAlias();
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + tableName + " WHERE " + criteria.toSQL(params);
        int count = work(connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params)) {
                return ps.executeUpdate();
            }
        });
        written(tableName);
        return count;
    }

    /** Tells every listener (caches) that a table was written. */
    public static void addWriteListener(Consumer<String> listener) {
        WRITE_LISTENERS.add(listener);
    }

    private static void written(String tableName) {
        WRITE_LISTENERS.forEach(listener -> listener.accept(tableName));
    }

    public static UserTransaction getUserTransaction() {
        return TRANSACTION_OF_THREAD;
    }

    /** The calling thread's transaction: one connection held by the thread from begin to commit or rollback. */
    private static final UserTransaction TRANSACTION_OF_THREAD = new UserTransaction() {
        public void begin() throws SystemException {
            // Unlike JTA's begin, which throws NotSupportedException when the thread already has a
            // transaction, this throws IllegalStateException.
            if (TRANSACTION.get() != null) {
                throw new IllegalStateException("A transaction is already open on this thread");
            }
            try {
                Connection connection = pool().getConnection();
                connection.setAutoCommit(false);
                TRANSACTION.set(connection);
                ROLLBACK_ONLY.set(false);
            } catch (SQLException e) {
                throw (SystemException) new SystemException(e.getMessage()).initCause(e);
            }
        }

        public void commit() throws RollbackException, SystemException {
            boolean rollbackOnly = ROLLBACK_ONLY.get();
            end(!rollbackOnly);
            if (rollbackOnly) {
                throw new RollbackException("The transaction was marked for rollback");
            }
        }

        public void rollback() throws SystemException {
            end(false);
        }

        private void end(boolean commit) throws SystemException {
            Connection connection = TRANSACTION.get();
            if (connection == null) {
                throw new IllegalStateException("No transaction is open on this thread");
            }
            TRANSACTION.remove();
            try (connection) {
                if (commit) {
                    connection.commit();
                } else {
                    connection.rollback();
                }
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                throw (SystemException) new SystemException(e.getMessage()).initCause(e);
            }
        }

        public void setRollbackOnly() {
            // Unlike JTA, which throws IllegalStateException when the thread has no transaction,
            // this sets the flag regardless; begin clears it again.
            ROLLBACK_ONLY.set(true);
        }

        public int getStatus() {
            // Only NO_TRANSACTION, MARKED_ROLLBACK or ACTIVE is given here, never JTA's other
            // states such as COMMITTING or PREPARED.
            return TRANSACTION.get() == null ? Status.STATUS_NO_TRANSACTION
                    : ROLLBACK_ONLY.get() ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
        }

        // The seconds are ignored here, unlike JTA, where they set the timeout of transactions
        // begun later on this thread.
        public void setTransactionTimeout(int seconds) {
            // A thread's transaction lasts until it is committed or rolled back.
        }
    };
}
