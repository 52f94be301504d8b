/*
 * Extends the title and thumbnail of BaseAttachment with tags, a location and two stored copies of
 * the file, low resolution and original, each held as a Resolution. Gson annotations map tagsList,
 * lowResolution and originalResolution to the JSON keys "tags", "lowRes" and "original".
 */
package com.belrito.android.umslibrary.model.attachment;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An attachment of a received message: the original file and a low resolution copy on the
 * attachment server, or a shared location.
 */
public class Attachment extends BaseAttachment {

    @SerializedName("tags")
    private List<String> tagsList;
    private Location location;
    @SerializedName("lowRes")
    private Resolution lowResolution;
    @SerializedName("original")
    private Resolution originalResolution;
    private String group;

    /**
     * tagsList and group can be set but have no getter here, so they are read back only through
     * reflection.
     */
    public void setTagsList(List<String> tagsList) {
        this.tagsList = tagsList;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Resolution getLowResolution() {
        return lowResolution;
    }

    public void setLowResolution(Resolution lowResolution) {
        this.lowResolution = lowResolution;
    }

    public Resolution getOriginalResolution() {
        return originalResolution;
    }

    public void setOriginalResolution(Resolution originalResolution) {
        this.originalResolution = originalResolution;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
