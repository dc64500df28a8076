// Stand-in for the web client framework's form utility (outside code that cannot be had): escapes a value
// written inside double quotes of a script or JSON-like text.
package com.adventnet.client.util.web;

public class WebClientUtil {

    /** Escapes \, " and line breaks; null gives "". */
    public static String getEscapedStringForForm(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
    }
}
