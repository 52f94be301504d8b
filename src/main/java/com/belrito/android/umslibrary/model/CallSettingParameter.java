package com.belrito.android.umslibrary.model;

import org.simpleframework.xml.Attribute;

/**
 * A parameter sent to the web call settings page; type is "boolean", "integer", "decimal" or text.
 */
public class CallSettingParameter {

    @Attribute(required = false)
    private String key;
    @Attribute(required = false)
    private String value;
    @Attribute(required = false)
    private String type;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
