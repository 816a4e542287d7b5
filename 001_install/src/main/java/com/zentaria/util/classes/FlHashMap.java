package com.zentaria.util.classes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Map that keeps insertion order and can be walked by index. An index outside the map gives null.
 */
public class FlHashMap<K, V> extends LinkedHashMap<K, V> {

    public K getKeyAt(int index) {
        if (index < 0 || index >= size()) {
            return null;
        }
        return new ArrayList<>(keySet()).get(index);
    }

    public V getValueAt(int index) {
        if (index < 0 || index >= size()) {
            return null;
        }
        return new ArrayList<>(values()).get(index);
    }

    /**
     * The keys as strings, in insertion order or sorted.
     */
    public String[] keysToArray(boolean sorted) {
        List<String> keys = new ArrayList<>();
        for (K key : keySet()) {
            keys.add(String.valueOf(key));
        }
        if (sorted) {
            Collections.sort(keys);
        }
        return keys.toArray(new String[0]);
    }
}
