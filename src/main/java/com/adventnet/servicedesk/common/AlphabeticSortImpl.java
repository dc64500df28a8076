package com.adventnet.servicedesk.common;

import java.util.Comparator;

/** Orders names alphabetically whatever their case; names that differ only in case stay apart. */
public class AlphabeticSortImpl implements Comparator<Object> {
    public int compare(Object a, Object b) {
        int c = String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
        return c != 0 ? c : String.valueOf(a).compareTo(String.valueOf(b));
    }
}
