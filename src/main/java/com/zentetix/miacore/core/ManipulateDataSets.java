/*
 * Static helpers for the row format used across the app, lists of ConcurrentHashMap<String,
 * String>. They sort a map into an ordered copy, drop rows whose key value repeats, copy a map
 * into a HashMap, and turn lists of maps into rows of text. Each returns a new collection and
 * leaves its input unchanged.
 */
package com.zentetix.miacore.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Helpers that reshape data sets (lists of rows, maps).
 */
public class ManipulateDataSets {

    /**
     * A copy of the map in ascending order: "byValue" orders by value, anything else by key
     * (case-insensitive; null last).
     */
    public static Map<String, String> sortMap(Map<String, String> map, String mode) {
        // Any mode other than "byValue", null included, sorts by key.
        final boolean byValue = "byValue".equalsIgnoreCase(mode);
        ArrayList<Map.Entry<String, String>> entries = new ArrayList<>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
                String x = byValue ? a.getValue() : a.getKey();
                String y = byValue ? b.getValue() : b.getKey();
                if (x == null || y == null) {
                    // If x is null the result is 1, or 0 when y is null too; if only y is null it
                    // is -1. Null texts therefore end up after all others.
                    return x == null ? (y == null ? 0 : 1) : -1;
                }
                // Collections.sort is stable, so texts that differ only in case, such as "b" and
                // "B", keep the order in which the input map iterates them.
                return x.compareToIgnoreCase(y);
            }
        });
        // A LinkedHashMap keeps the sorted insertion order, which a plain HashMap would lose.
        LinkedHashMap<String, String> sorted = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }

    /**
     * The rows in order, keeping only the first row of each value of key.
     */
    public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> eliminateDuplicates(List<ConcurrentHashMap<String, String>> rows, String key) {
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = new CopyOnWriteArrayList<>();
        HashSet<String> seen = new HashSet<>();
        if (rows != null) {
            for (ConcurrentHashMap<String, String> row : rows) {
                // HashSet.add returns false for a value already seen. For ids 1, 2, 1 only the
                // first two rows are kept. String.valueOf turns a missing key into "null", so all
                // rows without the key count as one value and only the first of them survives.
                if (seen.add(String.valueOf(row.get(key)))) {
                    result.add(row);
                }
            }
        }
        return result;
    }

    public static HashMap<String, String> converConcurrentMapToMap(Map<String, String> map) {
        // A null map gives an empty HashMap, not null.
        return map == null ? new HashMap<String, String>() : new HashMap<>(map);
    }

    /**
     * List rows (maps, e.g. parsed by Gson) as rows of text values; null values are left out.
     */
    public static CopyOnWriteArrayList<ConcurrentHashMap<String, String>> converListToCopyOnArrayList(List<?> rows) {
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> result = new CopyOnWriteArrayList<>();
        if (rows != null) {
            for (Object row : rows) {
                ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();
                // Each element must be a Map, or the cast throws ClassCastException.
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) row).entrySet()) {
                    // ConcurrentHashMap refuses null keys and values, so such entries are skipped.
                    // Other values become their toString; a Double 3.0, for instance, becomes
                    // "3.0".
                    if (entry.getKey() != null && entry.getValue() != null) {
                        values.put(entry.getKey().toString(), entry.getValue().toString());
                    }
                }
                result.add(values);
            }
        }
        return result;
    }
}
