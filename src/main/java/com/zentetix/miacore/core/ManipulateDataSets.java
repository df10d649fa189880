package com.zentetix.miacore.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers that reshape data sets (lists of rows, maps).
 */
public class ManipulateDataSets {

    /**
     * A copy of the map in ascending order: "byValue" orders by value, anything else by key
     * (case-insensitive; null last).
     */
    public static Map<String, String> sortMap(Map<String, String> map, String mode) {
        final boolean byValue = "byValue".equalsIgnoreCase(mode);
        ArrayList<Map.Entry<String, String>> entries = new ArrayList<>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
                String x = byValue ? a.getValue() : a.getKey();
                String y = byValue ? b.getValue() : b.getKey();
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : 1) : -1;
                }
                return x.compareToIgnoreCase(y);
            }
        });
        LinkedHashMap<String, String> sorted = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }
}
