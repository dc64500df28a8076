// Stand-in for the persistence framework's XML writer: a DataObject as
// <?xml ...?><root><TableName COL="value" .../>...</root>, one element a row, null columns left out.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

public class Do2XmlConverter {

    public static void transform(DataObject dataObject, OutputStream out, String rootName, boolean withDeclaration) throws Exception {
        transform(dataObject, out, rootName, withDeclaration, null, true, "UTF-8");
    }

    /** elementNames maps a table to the element its rows are written as (null: the table's name). */
    public static void transform(DataObject dataObject, OutputStream out, String rootName, boolean withDeclaration,
                                 Map<String, String> elementNames, boolean leaveOutNulls, String encoding) throws Exception {
        Writer writer = new OutputStreamWriter(out, encoding);
        if (withDeclaration) {
            writer.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
        }
        writer.write("<" + rootName + ">");
        for (String tableName : dataObject.getTableNames()) {
            Iterator rows = dataObject.getRows(tableName);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String element = elementNames != null && elementNames.containsKey(row.getTableName()) ? elementNames.get(row.getTableName()) : row.getTableName();
                writer.write("<" + element);
                for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
                    if (value.getValue() != null || !leaveOutNulls) {
                        writer.write(" " + value.getKey() + "=\"" + escape(value.getValue()) + "\"");
                    }
                }
                writer.write("/>");
            }
        }
        writer.write("</" + rootName + ">");
        writer.flush();
    }

    private static String escape(Object value) {
        return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
