/*
 * Formats the user part of an address as a phone number with PhoneNumberUtils, splitting at the
 * first '@' and reattaching the host unchanged. An address without '@' is formatted whole.
 */
package com.belrito.android.util;

import android.telephony.PhoneNumberUtils;

public class SipAddressFormatter {

    public static String formatPhoneAddress(String address) {
        int index = address.indexOf('@');
        if (index  > -1) {
            String number = address.substring(0, index);
            String host = address.substring(index + 1);
            number = PhoneNumberUtils.formatNumber(number);
            return number + "" + "@" + host;
        }
        else {
            return PhoneNumberUtils.formatNumber(address);
        }
    }
}
