package org.belrito.iris.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateFormatterTest {
    /** A presence expiry sent in server form is shown as the local time of day when it is today. */
    @Test
    public void showsPresenceExpiryAsLocalTime() {
        Context context = RuntimeEnvironment.getApplication();
        Date now = DateFormatter.now();
        String sent = DateFormatter.formatDateTime(now);
        assertEquals(android.text.format.DateFormat.getTimeFormat(context).format(now),
                DateFormatter.formatExpiryTime(context, sent));
        assertEquals("tomorrow", DateFormatter.formatExpiryTime(context, "tomorrow"));
    }

    /** The chat's day headers name today and yesterday. */
    @Test
    public void namesTodayAndYesterday() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        assertEquals("Today", DateFormatter.formatDate(context, now, false));
        assertEquals("Yesterday", DateFormatter.formatDate(context, now - 24 * 3600 * 1000L, false));
        assertEquals("", DateFormatter.formatDate(context, null, false));
    }
}
