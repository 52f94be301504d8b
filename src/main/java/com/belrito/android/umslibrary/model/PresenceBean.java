package com.belrito.android.umslibrary.model;

import android.location.Address;
import android.text.TextUtils;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Presence of a user: show (availability), priority, free text (status), expiry, location and
 * the personal assistant settings (ring splash, transfer number, alert me first).
 */
public class PresenceBean {

    public enum PresenceState {
        PRESENCE_ONLINE, PRESENCE_AWAY, PRESENCE_BUSY, PRESENCE_DND, PRESENCE_CALL, PRESENCE_MEETING,
        PRESENCE_PENDING, PRESENCE_OFFLINE, PRESENCE_UNAVAILABLE, PRESENCE_VACATION, PRESENCE_TRAINING,
        PRESENCE_TEMP_OUT, PRESENCE_OUT_OF_OFFICE, PRESENCE_LUNCH, PRESENCE_GONE_FOR_DAY,
        PRESENCE_BUSINESS_TRIP
    }

    private String jid;
    private String res;
    private int priority;
    private String show;
    private String status;
    private String expTime;
    private boolean ringSplash;
    private String attendantNumber;
    private boolean alertMeFirst;
    private PresenceLocation location;
    private int type = 1;

    public PresenceBean() {
    }

    public PresenceBean(String show) {
        this.show = show;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setRes(String res) {
        this.res = res;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getShow() {
        return show;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public String getShowValue() {
        return show;
    }

    /** The value to publish: the given internal show when there is one, else this presence's. */
    public String getShowValue(String internalShow) {
        return TextUtils.isEmpty(internalShow) ? show : internalShow;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExpTime() {
        return expTime;
    }

    public boolean isRingSplash() {
        return ringSplash;
    }

    public String getAttendantNumber() {
        return attendantNumber;
    }

    public boolean getAlertMeFirst() {
        return alertMeFirst;
    }

    public PresenceLocation getLocation() {
        return location;
    }

    public void setLocation(PresenceLocation location) {
        this.location = location;
    }

    /** 1 for a presence row, 2 for a label row of a presence list. */
    public int getType() {
        return type;
    }

    /** A UTC offset in milliseconds as "GMT+hh:mm", the form time zones are published in. */
    public static String getOffsetString(Integer offsetMillis) {
        if (offsetMillis == null) {
            return null;
        }
        int minutes = Math.abs(offsetMillis) / 60000;
        return String.format(Locale.US, "GMT%s%02d:%02d", offsetMillis < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }

    /**
     * Where the user is: a text (locality and country of a geocoded address, or what the user
     * chose) and the time zone there.
     */
    public static class PresenceLocation {

        private String text;
        private String timeZone;

        public PresenceLocation() {
        }

        public PresenceLocation(Address address) {
            text = describe(address);
            timeZone = getOffsetString(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
        }

        private static String describe(Address address) {
            return address.getLocality() + ", " + address.getCountryName();
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getTimeZone() {
            return timeZone;
        }

        public void setTimeZone(String timeZone) {
            this.timeZone = timeZone;
        }

        public boolean matches(Address address) {
            return address != null && describe(address).equalsIgnoreCase(text);
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
