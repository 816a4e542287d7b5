package com.zentaria.util.classes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that keep the order in which keys were first added: the key and entry views, the
 * property names and store() list them in that order. Loading a file keeps the file's order.
 */
public class OrderedProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /** The keys in the order they were added. */
    private LinkedHashSet<Object> order = new LinkedHashSet<>();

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
    public synchronized void putAll(Map<?, ?> t) {
        // Properties.putAll bypasses put, so each entry goes through put here.
        for (Map.Entry<?, ?> e : t.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public synchronized Object remove(Object key) {
        order.remove(key);
        return super.remove(key);
    }

    @Override
    public synchronized void clear() {
        order.clear();
        super.clear();
    }

    @Override
    public synchronized Object clone() {
        OrderedProperties copy = (OrderedProperties) super.clone();
        copy.order = new LinkedHashSet<>(order);
        return copy;
    }

    @Override
    public synchronized Enumeration<Object> keys() {
        return Collections.enumeration(new LinkedHashSet<>(order));
    }

    @Override
    public synchronized Set<Object> keySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(order));
    }

    @Override
    public synchronized Set<Map.Entry<Object, Object>> entrySet() {
        LinkedHashSet<Map.Entry<Object, Object>> entries = new LinkedHashSet<>();
        for (Object key : order) {
            entries.add(new AbstractMap.SimpleImmutableEntry<>(key, super.get(key)));
        }
        return Collections.unmodifiableSet(entries);
    }

    @Override
    public Enumeration<?> propertyNames() {
        return Collections.enumeration(orderedNames(false));
    }

    @Override
    public Set<String> stringPropertyNames() {
        return Collections.unmodifiableSet(orderedNames(true));
    }

    /**
     * Own keys in order, then the names only the defaults hold.
     */
    private synchronized LinkedHashSet<String> orderedNames(boolean stringsOnly) {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (Object key : order) {
            if (key instanceof String && (!stringsOnly || super.get(key) instanceof String)) {
                names.add((String) key);
            }
        }
        if (defaults != null) {
            Enumeration<?> defaultNames = stringsOnly
                    ? Collections.enumeration(defaults.stringPropertyNames())
                    : defaults.propertyNames();
            while (defaultNames.hasMoreElements()) {
                Object name = defaultNames.nextElement();
                if (name instanceof String && !order.contains(name)) {
                    names.add((String) name);
                }
            }
        }
        return names;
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

    @Override
    public void store(Writer writer, String comments) throws IOException {
        StringBuilder text = new StringBuilder();
        synchronized (this) {
            StringWriter header = new StringWriter();
            new Properties().store(header, comments);
            text.append(header);
            for (Object key : order) {
                Properties single = new Properties();
                single.put(key, super.get(key));
                StringWriter entry = new StringWriter();
                single.store(entry, null);
                text.append(dropDateLine(entry.toString()));
            }
        }
        writer.write(text.toString());
        writer.flush();
    }

    /**
     * Properties.store without comments writes the date line first: keep what follows it.
     */
    private static String dropDateLine(String stored) {
        int end = stored.indexOf('\n');
        return end < 0 ? "" : stored.substring(end + 1);
    }
}
