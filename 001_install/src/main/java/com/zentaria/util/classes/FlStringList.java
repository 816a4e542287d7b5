/*
 * Keeps strings in an ArrayList that can take a whole array at once and hands its contents back as
 * a String array.
 */
package com.zentaria.util.classes;

import java.util.ArrayList;
import java.util.Collections;

/**
 * List of strings that converts to a String array.
 */
public class FlStringList extends ArrayList<String> {

    public FlStringList() {
        super();
    }

    public FlStringList(int initialCapacity) {
        super(initialCapacity);
    }

    public void add(String[] strings) {
        Collections.addAll(this, strings);
    }

    @Override
    public String[] toArray() {
        // A zero-length array makes the list allocate a String array of exactly its size.
        return super.toArray(new String[0]);
    }
}
