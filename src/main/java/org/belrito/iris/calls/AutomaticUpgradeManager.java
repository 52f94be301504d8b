/*
 * Decides whether to prompt the user to update the app, using server configuration held in static
 * fields. The static setters must supply the app context and config bean before checkForUpdate
 * runs, because the version lookup and the dialogs read them. checkForUpdate tests the installed
 * version name against the mandatory version first and only moves on to the recommended version
 * when no mandatory update is due. The recommended prompt is skipped while the stored ignore flag
 * is set, and declining it sets that flag. One upgrade dialog is tracked at a time, and showing a
 * new one dismisses the previous one.
 */
package org.belrito.iris.calls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class AutomaticUpgradeManager {

    private static AutomaticUpgradeManager instance;


    public static Context appContext;
    public static ConfigDetailsBean configDetails;
    public Dialog upgradeDialog;

    /**
     * Creates the instance on the first call, without any locking.
     */
    public  static  AutomaticUpgradeManager getInstance(){
        if(instance != null)
            return instance;

        instance = new AutomaticUpgradeManager();
        return instance;
    }


    public static void setAppContext(Context pAppContext) {
        appContext = pAppContext;
    }

    public static void setConfigDetails(ConfigDetailsBean pConfigDetails) {
        configDetails = pConfigDetails;
    }

    public static ConfigDetailsBean getConfigDetails() {
        return configDetails;
    }

    public void showMandatoryUpdateDialog(Activity pActivity) {
        AppLog.logDebug("AutomaticUpgradeManager", "mandatoryVersionAvailable");
        // Any dialog already shown, mandatory or optional, is dismissed so that upgradeDialog
        // tracks only one.
        if (upgradeDialog != null) {
            upgradeDialog.dismiss();
        }
        // No cancel label is passed here, unlike the optional dialog.
        upgradeDialog = Utils.showDialog(pActivity, appContext.getString(R.string.update), appContext.getString(R.string.mandatory_update_message), appContext.getString(R.string.upgrade), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface pDialog, int pWhich) {
                if (pWhich == DialogInterface.BUTTON_POSITIVE) {
                    Utils.openAppStore();
                    // The reference is cleared after opening the store; unlike the optional path,
                    // the activity is not finished.
                    upgradeDialog = null;
                }
            }
        });
    }

    public void showOptionalUpdateDialog(final Activity pActivity) {
        AppLog.logDebug("AutomaticUpgradeManager", "optionalVersionAvailable");
        if (upgradeDialog != null) {
            upgradeDialog.dismiss();
        }
        upgradeDialog = Utils.showDialog(pActivity, appContext.getString(R.string.update),  appContext.getString(R.string.optional_update_message), appContext.getString(R.string.upgrade), appContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface pDialog, int pWhich) {
                if (pWhich == DialogInterface.BUTTON_POSITIVE) {
                    Utils.openAppStore();
                    upgradeDialog = null;
                    // Accepting the optional update also finishes the calling activity after
                    // opening the store.
                    pActivity.finish();
                } else if (pWhich == DialogInterface.BUTTON_NEGATIVE) {
                    // Declining stores the flag that checkOptionalUpdate reads, so later checks
                    // skip the recommended prompt.
                    PreferenceUtil.setCommonBoolean("RECOMENDED_UPDATE_IGNORED", true);
                    pDialog.dismiss();
                    upgradeDialog = null;
                }
            }
        });
    }


    /**
     * Compares dotted version strings part by part.
     *
     * @return true if the installed version is lower than the configured one
     */
    public boolean isVersionOlder(String pInstalledVersion, String pConfiguredVersion) {
        // Parts are compared numerically, and a part that doesn't parse counts as 0. A part missing
        // from the installed version counts as 0. Examples: "2.10" vs "2.9" gives false;
        // "1.2.3" vs "1.3" gives true; "1.2" vs "1.2.1" gives true.
        String[] installedVersion = pInstalledVersion.split("\\.");
        String[] configuredVersion = pConfiguredVersion.split("\\.");
        // Only the array's length is used: the loop runs once per part of the longer version.
        String[] maxNumOfRawVersionInfo = new String[Math.max(installedVersion.length, configuredVersion.length)];
        for (int index = 0; index < maxNumOfRawVersionInfo.length; index++) {
            String installedPart = index < installedVersion.length ? installedVersion[index] : "0";
            // When the configured version runs out of parts and all earlier parts were equal, the
            // installed one is not older. Example: "1.2.1" vs "1.2" gives false.
            if (index >= configuredVersion.length) {
                return false;
            }
            if (Utils.parseIntOr(installedPart, 0) > Utils.parseIntOr(configuredVersion[index], 0)) {
                return false;
            }
            if (Utils.parseIntOr(installedPart, 0) < Utils.parseIntOr(configuredVersion[index], 0)) {
                return true;
            }
        }
        // Reached when all parts are equal. Example: "1.2" vs "1.2.0" pads the installed version
        // with 0 and gives false.
        return false;
    }

    public void checkForUpdate(Activity pActivity) {
        // Nothing happens unless config is present and automatic updates are enabled.
        if (configDetails != null && configDetails.isAutomaticUpdateEnabled()) {
            String installedVersion = null;
            try {
                // The version name comes from the package manager; a lookup failure is logged.
                installedVersion = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
            } catch (Exception pEx) {
                AppLog.logException("AutomaticUpgradeManager", pEx.getMessage(), pEx);
            }
            String mandatoryVersionStr = configDetails.getMandatoryAppVersion();
            String optionalVersionStr = configDetails.getRecommendedAppVersion();
            // A due mandatory update wins and skips the optional check; an empty mandatory version
            // goes straight to the optional check.
            if (!TextUtils.isEmpty(mandatoryVersionStr)) {
                if (isVersionOlder(installedVersion, mandatoryVersionStr)) {
                    AppLog.logDebug("AutomaticUpgradeManager", "mandatoryVersionAvailable");
                    showMandatoryUpdateDialog(pActivity);
                } else {
                    checkOptionalUpdate(installedVersion, optionalVersionStr, pActivity);
                }
            } else {
                checkOptionalUpdate(installedVersion, optionalVersionStr, pActivity);
            }

        }
    }

    public void checkOptionalUpdate(String pInstalledVersion, String pOptionalVersion, Activity pActivity) {
        // The ignore flag suppresses the optional prompt whichever version is recommended.
        boolean ignoreUpdate = PreferenceUtil.getCommonBoolean("RECOMENDED_UPDATE_IGNORED", false);
        if (ignoreUpdate) {
            return;
        } else if (!TextUtils.isEmpty(pOptionalVersion) && isVersionOlder(pInstalledVersion, pOptionalVersion)) {
            AppLog.logDebug("AutomaticUpgradeManager", "optionalVersionAvailable");
            showOptionalUpdateDialog(pActivity);
        }
    }


}
