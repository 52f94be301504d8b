/*
 * Persists byte arrays as UTF-8 text in the controller's preference manager, under the caller's
 * key joined to this instance's suffix by an underscore. Both directions convert through a string,
 * so bytes that are not valid UTF-8 may not come back unchanged.
 */
package com.belrito.android.theme;

import com.belrito.android.util.AppLog;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.voipclient.IExternalStorage;

/**
 * Implementation of an external storage using simple android preference.
 */

public class PreferenceExternalStorage implements IExternalStorage {

    private String keySuffix;

    public PreferenceExternalStorage(String keySuffix) {
        this.keySuffix = keySuffix;
    }

    @Override
    public boolean storeData(String key, byte[] data) {
        boolean ret = false;
        try {
            // E.g. key "token" with suffix "a" is stored as "token_a"; any exception is swallowed
            // and reported only as a false result.
            CallController.getInstance().getPreferenceManager().put(key + "_" + keySuffix, new String(data, "utf-8"));
            ret = true;
        } catch (Exception e) {
        }
        return ret;
    }

    @Override
    public byte[] restoreData(String key) {
        byte[] ret = null;
        try {
            // If the manager returns the default passed here, the result is a zero-length array,
            // not null; null comes back only after a caught exception, which is logged.
            String val = CallController.getInstance().getPreferenceManager().get(key + "_" + keySuffix, "");
            ret = val.getBytes("utf-8");
        } catch (Exception e) {
            AppLog.logException("ExternalStorage", "Can't restoreData", e);
        }
        return ret;
    }
}
