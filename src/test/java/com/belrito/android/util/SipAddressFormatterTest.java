/*
 * Checks that formatPhoneAddress groups a ten-digit number as 3-3-4 with hyphens, with or without
 * an @host part.
 */
package com.belrito.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipAddressFormatterTest {
    @Test
    public void formatsTheNumberAndKeepsTheHost() {
        // Only the part before @ is grouped, and the host comes back unchanged.
        assertEquals("613-555-1234@sip.example.com", SipAddressFormatter.formatPhoneAddress("6135551234@sip.example.com"));
        // A bare number is grouped the same way, and no host is added.
        assertEquals("613-555-1234", SipAddressFormatter.formatPhoneAddress("6135551234"));
    }
}
