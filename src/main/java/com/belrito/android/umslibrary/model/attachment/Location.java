/*
 * Holds four strings, the coordinates included as text rather than numbers. They are set only
 * through constructors, since there are no setters.
 */
package com.belrito.android.umslibrary.model.attachment;

import java.io.Serializable;

/**
 * A shared location: category, coordinates and its description.
 */
public class Location implements Serializable {

    private String category;
    private String latitude;
    private String longitude;
    private String translation;

    public Location() {
    }

    /**
     * Copies all four values from other by chaining to the four-argument constructor; a null other
     * throws a NullPointerException.
     */
    public Location(Location other) {
        this(other.category, other.latitude, other.longitude, other.translation);
    }

    public Location(String category, String latitude, String longitude, String translation) {
        this.category = category;
        this.latitude = latitude;
        this.longitude = longitude;
        this.translation = translation;
    }

    public String getCategory() {
        return category;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getTranslation() {
        return translation;
    }
}
