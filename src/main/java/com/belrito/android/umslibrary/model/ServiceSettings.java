package com.belrito.android.umslibrary.model;

import org.simpleframework.xml.Attribute;

/**
 * A call-settings service the web call settings page lists, and whether it is shown.
 */
public class ServiceSettings {

    @Attribute(required = false)
    private String name;
    @Attribute(required = false)
    private boolean visible;

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }
}
