/*
 * Decrypts the stored call settings and, for a licensed brand, the configuration XML off the main
 * thread, publishes the settings as the primary user, then posts configureCallingModule to the
 * main looper. manager and sipInit must be set before start.
 */
package org.belrito.iris.callbacks;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.xsilibrary.core.CallSettingsData;

import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.util.EncryptedSettings;
import org.belrito.iris.util.SettingsUtils;

class ConfigLoadThread extends Thread {

  CallingModuleManager manager;
  boolean sipInit;

  @Override
  public void run() {
    AppLog.logDebug("CallingModuleManager", "start decrypt call settings");
    CallSettingsData
        call = EncryptedSettings.loadCallSettings();
    XsiSessionManager.getInstance().setPrimaryUser(call);
    String decryptedConfig = null;
    if (call != null) {
      AppLog.logDebug("CallingModuleManager", "start init call settings data");
      if (SettingsUtils.getInstance()
          .getLicensedBrand(manager.appContext.getResources().getBoolean(R.bool.isTablet))
          != null) {
        AppLog.logDebug("CallingModuleManager", "start decrypt config");
        decryptedConfig = EncryptedSettings.loadConfig();
        AppLog.logDebug("CallingModuleManager", "end decrypt config");
      }
    }
    EncryptedSettings.clearDecryptedData();

    final String loadedConfig = decryptedConfig;

    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        // With XML, both flags are true; without it, the first is false and the SIP flag is
        // sipInit, and null XML is passed.
        manager.configureCallingModule(!TextUtils.isEmpty(
            loadedConfig), TextUtils.isEmpty(loadedConfig)
            ? sipInit : true, loadedConfig);
      }
    });
  }
}
