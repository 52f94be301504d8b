/*
 * Holds three strings and can be built empty, from values, or as a copy of another attachment;
 * setters can change each field later.
 */
package com.belrito.android.umslibrary.model.attachment;

import java.io.Serializable;

/**
 * What every attachment of a message has: a title and a small inline thumbnail (Base64) with its
 * type.
 */
public class BaseAttachment implements Serializable {

    private String title;
    private String thumbnail;
    private String thumbnail_type;

    public BaseAttachment() {
    }

    public BaseAttachment(String title, String thumbnail, String thumbnail_type) {
        this.title = title;
        this.thumbnail = thumbnail;
        this.thumbnail_type = thumbnail_type;
    }

    /**
     * Copies the three field references, and strings are immutable, so the copy shares no
     * changeable state with other. A null other throws a NullPointerException.
     */
    public BaseAttachment(BaseAttachment other) {
        this(other.title, other.thumbnail, other.thumbnail_type);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnail_type() {
        return thumbnail_type;
    }

    public void setThumbnail_type(String thumbnail_type) {
        this.thumbnail_type = thumbnail_type;
    }
}
