package com.zentaria.util.classes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Properties;

/**
 * Properties that store() writes in the order in which the keys were first added (set or loaded).
 */
public class OrderedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /** The keys in the order they were added. */
    private final LinkedHashSet<Object> order = new LinkedHashSet<>();

    public OrderedProperties() {
        super();
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        Object old = super.put(key, value);
        order.add(key);
        return old;
    }

    @Override
    public void store(OutputStream out, String comments) throws IOException {
        // Each part is written by a plain Properties, so escaping and encoding stay the JDK's
        // (ISO 8859-1 with \\u escapes).
        StringBuilder text = new StringBuilder();
        synchronized (this) {
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            new Properties().store(header, comments);
            text.append(header.toString(StandardCharsets.ISO_8859_1));
            for (Object key : order) {
                if (!super.containsKey(key)) continue;
                Properties single = new Properties();
                single.put(key, super.get(key));
                ByteArrayOutputStream entry = new ByteArrayOutputStream();
                single.store(entry, null);
                text.append(dropDateLine(entry.toString(StandardCharsets.ISO_8859_1)));
            }
        }
        out.write(text.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /**
     * Properties.store without comments writes the date line first: keep what follows it.
     */
    private static String dropDateLine(String stored) {
        int end = stored.indexOf('\n');
        return end < 0 ? "" : stored.substring(end + 1);
    }
}
