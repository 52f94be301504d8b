package com.belrito.android.xsilibrary.core;

/**
 * Returned when the subscriber's XSI session answers; the app only checks that it got one.
 */
public class UCaaSSubscriberDetails {
}
