package org.belrito.iris.util;

import com.belrito.android.xsilibrary.core.CallSettingsData;

/**
 * The settings kept encrypted at rest: the primary user's call settings, the config XML and the
 * names of the user's devices. Each load decrypts from the store; nothing decrypted is kept here.
 */
public class EncryptedSettings {
    private static final String KEY_PRIMARY_DEVICE_NAME = "PRIMARY_DEVICE_NAME";
    private static final String KEY_SECONDARY_DEVICE_NAME = "SECONDARY_DEVICE_NAME";

    public static CallSettingsData loadCallSettings() {
        return CallSettingsStore.loadPrimaryUser();
    }

    /**
     * The stored config XML, the same one HttpManager restores at start.
     */
    public static String loadConfig() {
        return PreferenceUtil.read("RAW_CONFIG_DATA", null);
    }

    /**
     * The loads hand their values to the caller and keep no copy, so there is nothing to drop.
     */
    public static void clearDecryptedData() {
    }

    public static void setPrimaryDeviceName(String name) {
        PreferenceUtil.write(KEY_PRIMARY_DEVICE_NAME, name);
    }

    public static void setSecondaryDeviceName(String name) {
        PreferenceUtil.write(KEY_SECONDARY_DEVICE_NAME, name);
    }
}
