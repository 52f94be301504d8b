package org.belrito.iris.datamodel.db;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * greenDAO entity for the LOCATION table: a location text the user set as presence location,
 * with its time zone, kept in a short list of recent locations (newest first, by timestamp).
 */
public class ContactInfo implements Serializable {

    private Integer id;
    private String text;
    private String timeZoneId;
    private Long timestamp;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The text as a list shows it. */
    public String getDisplayName() {
        return text;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    /** The time zone's current offset from UTC in milliseconds, or null without a time zone. */
    public Integer getOffset() {
        return timeZoneId != null ? TimeZone.getTimeZone(timeZoneId).getOffset(System.currentTimeMillis()) : null;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
