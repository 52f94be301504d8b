package org.belrito.iris.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time texts: the ones shown on screens (in the device's locale and 12/24 hour setting)
 * and the ones exchanged with the servers (UTC, "yyyy-MM-dd'T'HH:mm:ss'Z'").
 */
public class DateFormatter {
    private static final String SERVER_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static SimpleDateFormat serverFormat() {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static Date now() {
        return new Date();
    }

    public static Date addMinutes(int minutes, Date date) {
        return new Date(date.getTime() + minutes * 60000L);
    }

    /**
     * The server form of date, e.g. an expiry sent with a presence.
     */
    public static String formatDateTime(Date date) {
        return serverFormat().format(date);
    }

    /**
     * The current time in server form; stamped on the stored contact list.
     */
    public static String getCurrentTimestamp() {
        return formatDateTime(now());
    }

    public static String getCurrentDate() {
        return getCurrentTimestamp();
    }

    /**
     * timestamp in the given SimpleDateFormat pattern, in the device's time zone.
     */
    public static String formatTimestamp(long timestamp, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timestamp));
    }

    /**
     * The time of day for today's timestamps, else the date and time.
     */
    public static String formatTimestamp(Context context, long timestamp) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(timestamp);
        if (isSameDay(day, Calendar.getInstance())) {
            return formatTime(context, timestamp);
        }
        return DateUtils.formatDateTime(context, timestamp,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
    }

    public static String formatTime(Context context, Long timestamp) {
        return android.text.format.DateFormat.getTimeFormat(context).format(new Date(timestamp));
    }

    public static String formatDate(Context context, long timestamp) {
        return formatDate(context, timestamp, true);
    }

    /**
     * The day of timestamp: "Today" and "Yesterday" by name, else the date, with the time of day
     * added when withTime is set. A null timestamp gives "".
     */
    public static String formatDate(Context context, Long timestamp, boolean withTime) {
        if (timestamp == null) {
            return "";
        }
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(timestamp);
        Calendar today = Calendar.getInstance();
        String text;
        if (isSameDay(day, today)) {
            text = DateUtils.getRelativeTimeSpanString(timestamp, today.getTimeInMillis(), DateUtils.DAY_IN_MILLIS).toString();
        } else {
            today.add(Calendar.DAY_OF_YEAR, -1);
            text = isSameDay(day, today)
                    ? DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString()
                    : DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        }
        return withTime ? text + " " + formatTime(context, timestamp) : text;
    }

    /**
     * An expiry in server form as the local time, with the date when it is not today. Text that
     * is not in server form is returned as given.
     */
    public static String formatExpiryTime(Context context, String expiry) {
        try {
            Date date = serverFormat().parse(expiry);
            return formatTimestamp(context, date.getTime());
        } catch (ParseException e) {
            return expiry;
        }
    }

    /**
     * The current time of day in the time zone with the given id, in brackets, e.g. "(14:05)".
     * An id that is not known gives null.
     */
    public static String formatTimeZone(String timeZoneId, Context context) {
        TimeZone zone = TimeZone.getTimeZone(timeZoneId);
        if (!zone.getID().equals(timeZoneId)) {
            return null;
        }
        java.text.DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        format.setTimeZone(zone);
        return "(" + format.format(now()) + ")";
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
