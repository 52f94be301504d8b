/*
 * Parses the argument array of a vendor-specific headset broadcast into the event codes that
 * HeadsetReceiver handles. The constructor keeps the event name from the first element and, for
 * button events, the button id and press type. toAction maps names and button ids to the ACTION_
 * constants and returns -1 for anything it does not recognise.
 */
package com.belrito.android.common.bluetooth;

import android.bluetooth.BluetoothHeadset;

import java.util.HashMap;
import java.util.Map;

class HeadsetVendorEvent {

    private static String BUTTON_TYPE = "BUTTON";

    private String eventName;
    private Map<String, Object> args;

    HeadsetVendorEvent(Object[] args) {
        this.args = new HashMap<String, Object>();
        // The array needs at least one element, and three for a button event; a shorter array or a
        // non-String name throws, and HeadsetReceiver catches that.
        this.eventName = (String) args[0];

        if (BUTTON_TYPE.equals(eventName)) {
            this.args.put("buttonId", args[1]);
            this.args.put("pressType", args[2]);
        }
    }

    public int toAction() {
        // Three names count as connect and two as disconnect; matching is exact and
        // case-sensitive.
        if ("HEADSET_CONNECTED".equals(eventName) || "DON".equals(eventName) || "CONNECTED".equals(eventName)) {
            return ACTION_HEADSET_CONNECTED;
        }
        else if ("HEADSET_DISCONNECTED".equals(eventName) || "DOFF".equals(eventName)) {
            return ACTION_HEADSET_DISCONNECTED;
        }
        else if (BUTTON_TYPE.equals(eventName)) {
            Object buttonArg = args.get("buttonId");
            Object pressArg = args.get("pressType");
            // A non-Integer button id gives -1; a non-Integer press type becomes -1, so volume
            // buttons still map but the call button then gives -1.
            if (!(buttonArg instanceof Integer)) {
                return -1;
            }
            int buttonId = (Integer) buttonArg;
            int pressType = pressArg instanceof Integer ? (Integer) pressArg : -1;

            if (BUTTON_VOLUME_UP == buttonId) {
                return ACTION_BUTTON_VOLUME_UP;
            }
            if (BUTTON_VOLUME_DOWN == buttonId) {
                return ACTION_BUTTON_VOLUME_DOWN;
            }
            if (BUTTON_CALL_CTRL == buttonId) {
                // Example: args {"BUTTON", 2, 1} give ACTION_BUTTON_CALL_PRESS (7), and {"BUTTON",
                // 2, 2} give ACTION_BUTTON_CALL_LONG_PRESS (8).
                if (BUTTON_PRESS_TYPE_SHORT == pressType) {
                    return ACTION_BUTTON_CALL_PRESS;
                }
                if (BUTTON_PRESS_TYPE_LONG == pressType) {
                    return ACTION_BUTTON_CALL_LONG_PRESS;
                }
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return "PlantronicsEvent " + eventName;
    }

    /**
     * Button ids and press types as they appear in the vendor arguments, distinct from the ACTION_
     * codes below.
     */
    private static final int BUTTON_VOLUME_UP = 4;
    private static final int BUTTON_VOLUME_DOWN = 5;
    private static final int BUTTON_CALL_CTRL = 2;

    private static final int BUTTON_PRESS_TYPE_SHORT = 1;
    private static final int BUTTON_PRESS_TYPE_LONG = 2;

    /**
     * Codes that handleHeadsetEvent switches on; 1 and 2 also come from connection changes in
     * HeadsetReceiver.
     */
    public static final int ACTION_HEADSET_CONNECTED = 1;
    public static final int ACTION_HEADSET_DISCONNECTED = 2;

    public static final int ACTION_BUTTON_VOLUME_UP = 3;
    public static final int ACTION_BUTTON_VOLUME_DOWN = 4;
    /**
     * UP and DOWN come only from key events in HeadsetReceiver, never from toAction.
     */
    public static final int ACTION_BUTTON_CALL_UP = 5;
    public static final int ACTION_BUTTON_CALL_DOWN = 6;
    public static final int ACTION_BUTTON_CALL_PRESS = 7;
    public static final int ACTION_BUTTON_CALL_LONG_PRESS = 8;

    // Vendor specific event categories by Bluetooth company id
    public static final String CATEGORY_COMPANY_85 = BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + '.' + "85";
    public static final String CATEGORY_COMPANY_63 = BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + '.' + "63";
    public static final String CATEGORY_COMPANY_138 = BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + '.' + "138";

    public static final String ACTION_VENDOR_SPECIFIC_HEADSET_EVENT = BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT;
}
