// Stands in for the old Facebook SDK's GraphUser: the fields of a Facebook user the old code reads.
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getName();

    String getLink();

    /** The user's location; the caller only prints it. */
    Object getLocation();

    Object getProperty(String propertyName);
}
