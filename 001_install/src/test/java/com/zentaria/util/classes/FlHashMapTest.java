/*
 * Fills a map in non-alphabetical order, then checks that getKeyAt and getValueAt follow insertion
 * order, that an index below zero or at size() gives null instead of throwing, and that
 * keysToArray(true) returns the keys sorted.
 */
package com.zentaria.util.classes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The wizard walks its pages by index: next after the last page must come back empty. */
class FlHashMapTest {

    @Test
    void indexWalksInsertionOrderAndEndsInNull() {
        FlHashMap<String, Integer> pages = new FlHashMap<>();
        pages.put("welcome", 1);
        pages.put("license", 2);
        pages.put("features", 3);

        assertEquals("license", pages.getKeyAt(1));
        assertEquals(2, pages.getValueAt(1));
        assertEquals("features", pages.getKeyAt(pages.size() - 1));
        // size() is one past the last index, so both lookups here must give null.
        assertNull(pages.getKeyAt(pages.size()));
        assertNull(pages.getValueAt(pages.size()));
        assertNull(pages.getKeyAt(-1));
        assertArrayEquals(new String[] { "features", "license", "welcome" }, pages.keysToArray(true));
    }
}
