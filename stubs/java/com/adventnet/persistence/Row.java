// Stand-in for the persistence framework: one row of a table, its columns by name (case-insensitive).
// A new row gets its table's generated key at once, so rows added together can point at each other.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {
    private final String tableName;
    final Map<String, Object> values = new LinkedHashMap<>();
    /** The values as last read from or written to the database; null for a row not stored yet. */
    Map<String, Object> stored;

    public Row(String tableName) {
        this.tableName = tableName;
        String key = DataAccess.generatedKey(tableName);
        if (key != null) {
            values.put(key, DataAccess.nextId(tableName, key));
        }
    }

    Row(String tableName, Map<String, Object> storedValues) {
        this.tableName = tableName;
        values.putAll(storedValues);
        stored = new LinkedHashMap<>(storedValues);
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(columnName.toUpperCase());
    }

    public void set(String columnName, Object value) {
        values.put(columnName.toUpperCase(), value);
    }

    public Map<String, Object> getValues() {
        return java.util.Collections.unmodifiableMap(values);
    }

    public String toString() {
        return tableName + values;
    }
}
