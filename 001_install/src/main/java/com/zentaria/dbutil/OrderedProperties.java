package com.zentaria.dbutil;

/**
 * The database server's settings file properties: properties that keep the order in which keys
 * were added, as {@link com.zentaria.util.classes.OrderedProperties} does.
 */
public class OrderedProperties extends com.zentaria.util.classes.OrderedProperties {

    private static final long serialVersionUID = 1L;

    public OrderedProperties() {
        super();
    }
}
