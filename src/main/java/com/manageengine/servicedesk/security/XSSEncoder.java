package com.manageengine.servicedesk.security;

import org.owasp.encoder.Encode;

// Escapes text written into HTML.
public class XSSEncoder {

    private static XSSEncoder instance;

    public static synchronized XSSEncoder getInstance() {
        if (instance == null) {
            instance = new XSSEncoder();
        }
        return instance;
    }

    /** The text HTML-escaped; "" for null. */
    public String encodeHTML(String text) {
        return text == null ? "" : Encode.forHtml(text);
    }
}
