/*
 * Signs the user in to the XSI server, either through a fast path that reuses a cached profile or
 * through a full credential check, and sends the app back to the login screen on logout.
 * loginAsync wraps attemptLogin, which stores LoginCredentials in the XsiSessionManager singleton
 * and then calls fastSignIn. performLogin is the full login: it can apply reseller branding first,
 * fetches the user profile and stores it as JSON under "PROFILE_DATA", which fastSignIn reads
 * later. The branding step writes "uServerAdd" and "uAction", which attemptLogin reads back as
 * server address and actions path. The loading and update-password dialogs share one fragment tag,
 * so the show and dismiss helpers act on whichever of the two is showing.
 */
package org.belrito.iris.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.fragment.app.Fragment;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.xsilibrary.IXsiRequestManager;
import com.belrito.android.xsilibrary.LoginCredentials;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.DeviceProfileCredentials;
import com.belrito.android.xsilibrary.core.ServiceResult;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.google.gson.Gson;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.concurrent.atomic.AtomicBoolean;

import org.belrito.iris.activity.FragmentBaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.NetworkUtils;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.debug.DebugManager;
import org.belrito.iris.fragment.BaseDialogFragment;
import org.belrito.iris.fragment.UpdatePasswordFragment;
import org.belrito.iris.http.HttpManager;

/**
 * Helper class for logging in to the XSI server and returning to the login screen
 */
public class LoginHelper {

    /**
     * Set to true by restartToLogin; nothing in this class sets it back to false.
     */
    public static AtomicBoolean loggingOut = new AtomicBoolean(false);

    /**
     * Shows UpdatePasswordFragment with ARG_FLAG set as a loading dialog. Because it uses
     * UpdatePasswordFragment.TAG, showUpdatePassword skips while it is up, and
     * dismissLoadingFragment also removes a real update-password dialog.
     */
    public static void showLoadingFragment(FragmentBaseActivity activity) {
        UpdatePasswordFragment captchaFragment = new UpdatePasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(UpdatePasswordFragment.ARG_FLAG, true);
        captchaFragment.setArguments(bundle);
        activity.getDialogQueue().showDialog(captchaFragment, UpdatePasswordFragment.TAG);
    }

    /**
     * The update password dialog: an UpdatePasswordFragment without ARG_FLAG, under the same tag; none while one is there.
     */
    public static void showUpdatePassword(FragmentBaseActivity activity) {
        if (activity.getSupportFragmentManager().findFragmentByTag(UpdatePasswordFragment.TAG) == null) {
            activity.getDialogQueue().showDialog(new UpdatePasswordFragment(), UpdatePasswordFragment.TAG);
            // Runs pending fragment transactions at once, so a findFragmentByTag check made
            // straight after this sees the new dialog.
            activity.getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Dismisses whatever fragment holds the shared tag if it is a BaseDialogFragment; does nothing
     * when no fragment has the tag.
     */
    public static void dismissLoadingFragment(FragmentBaseActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(UpdatePasswordFragment.TAG);
        if (f != null && f instanceof BaseDialogFragment) {
            ((BaseDialogFragment) f).dismiss();
        }
    }

    /**
     * Builds a deferred login: no work happens until subscription, and it runs on the subscriber's
     * thread. It emits 101, 102 or 100 as set in attemptLogin.
     */
    public static Single<Integer> loginAsync(final Activity activity,
            final String userName, final String password,
            final int xsiServerType) {
        // An exception thrown by attemptLogin inside Single.create reaches the subscriber through
        // onError, not onSuccess.
        return Single.create(emitter -> {
            attemptLogin(userName, password, xsiServerType, activity, emitter);
        });
    }

    /**
     * The analytics event is tracked on every attempt, before the network check. Both branches
     * store fresh credentials in the session manager, so later calls see the user name and
     * password given here.
     */
    private static void attemptLogin(String userName, String password, int xsiServerType, Activity activity, SingleEmitter<Integer> emitter) throws Exception {
        // These values may have been rewritten by the branding step in performLogin; either may be
        // null.
        String serverStringValue = PreferenceUtil.getString("uServerAdd", null);
        String actions = PreferenceUtil.getString("uAction", null);
        AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
        analyticsManager.trackAutomaticLogin();
        // Offline: only the request manager is prepared and 101 is emitted, with no server
        // contact.
        if (NetworkUtils.getConnectedNetworkInfo(activity) == null) {
            LoginCredentials loginCredentials = new LoginCredentials(userName, password, xsiServerType, serverStringValue, actions, false);
            XsiSessionManager.getInstance().setLoginCredentials(loginCredentials);
            XsiSessionManager.getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials());
            emitter.onSuccess(101);
        } else {
            LoginCredentials loginCredentials = new LoginCredentials(userName, password,
                    xsiServerType, serverStringValue, actions, false);
            XsiSessionManager.getInstance().setLoginCredentials(loginCredentials);
            // fastSignIn returns false instead of throwing for its own failures, so this branch
            // emits 102; only a true result gives 100.
            if(!fastSignIn(activity, userName, password, xsiServerType, serverStringValue, actions)){
                emitter.onSuccess(102);
            } else {
                emitter.onSuccess(100);
            }
        }
    }

    /**
     * Returns true only when a stored "KEY_GCM_TOKEN" exists, a user profile is available (in
     * memory or as stored JSON), and every server step finishes without an exception. Any
     * exception is logged and turned into false.
     */
    public static boolean fastSignIn(Activity activity, String userName, String password, int xsiServerType, String serverStringValue, String actions) {
        AppLog.logDebug("LoginHelper", "LoginHelper doing FastSignIn from " + activity);
        XsiSessionManager.getInstance().setConnectionState(0);
        // Without this stored token the fast path is never tried.
        if (PreferenceUtil.getSecureString("KEY_GCM_TOKEN", null)  != null) {
            try {
                Gson gson = new Gson();
                UserProfileData data = XsiSessionManager.getInstance()
                        .getUserProfileData();
                // The session's in-memory profile comes first; the JSON stored by performLogin
                // under "PROFILE_DATA" is the fallback. Gson returns null for a null string, so a
                // missing entry ends the fast path with false.
                if (data == null) {
                    AppLog.logDebug("LoginHelper", "Get stored profile data");
                    String profile = PreferenceUtil.getSecureString("PROFILE_DATA",
                            null);
                    data = gson.fromJson(profile,
                            UserProfileData.class);
                    if (data != null) {
                        XsiSessionManager.getInstance().setUserProfileData(data);
                    } else {
                        return false;
                    }
                }

                HttpManager httpManager = HttpManager.getInstance();
                // The UCaaS API version is fetched before the request manager is built from the
                // new credentials.
                if (Utils.isUcaasMode()) {
                    httpManager.fetchUcaasApiVersion();
                }
                XsiSessionManager sessionManager = XsiSessionManager.getInstance();
                // Credentials are rebuilt from the arguments and stored in the session before
                // ensureXsiRequestManager, which reads them back through getLoginCredentials.
                final LoginCredentials loginCredentials = new LoginCredentials(userName, password, xsiServerType, serverStringValue, actions, false);
                XsiSessionManager.getInstance().setLoginCredentials(loginCredentials);
                IXsiRequestManager xsiRequestManager = sessionManager
                        .ensureXsiRequestManager(sessionManager.getLoginCredentials());
                XsiSessionManager.getInstance().setUserProfileData(data);
                BroadWorksVersion connectionInfo = xsiRequestManager
                        .getConnectionInfo();
                sessionManager.setBroadWorksVersion(connectionInfo);
                ContactsManager.getInstance().loadOwnContactAsync();
                CallSettingsData settingsData = sessionManager
                        .refreshPrimaryUser();
                CallSettingsManager.getInstance().reset();
                PresenceManager.getInstance().refreshXsiSession(true);
                // ML mode runs the same setup sequence as tryMobileLinkLogin, except that it
                // leaves the app mode and config details as they are and keeps the URL scheme
                // activity enabled. The other branch fetches configuration using the device
                // profile credentials stored in secure preferences.
                if (Utils.isMlMode()) {
                    HttpManager.getInstance().resolveLandingPage();
                    CallingModuleManager.getInstance()
                            .loadMeetMeSettings();
                    HttpManager.getInstance().registerFirebaseToken();
                    CallingModuleManager.getInstance()
                            .refreshConfiguration();

                    MobileLinkHelper.initialize(null,
                            settingsData);
                } else {
                    // Any of these stored values may be null; they are passed to
                    // DeviceProfileCredentials as read.
                    String Url = PreferenceUtil.getSecureString("IHS_DEVICE_URL",
                            null);
                    String userName1 = PreferenceUtil.getSecureString("IHS_DEVICE_USERNAME",
                            null);
                    String pwd = PreferenceUtil.getSecureString("IHS_DEVICE_PASSWORD",
                            null);
                    String deviceName = PreferenceUtil.getSecureString("KEY_IHS_DEVICE_NAME",
                            null);
                    String deviceLevel = PreferenceUtil.getSecureString("KEY_IHS_DEVICE_LEVEL",
                            null);
                    DeviceProfileCredentials settings = new DeviceProfileCredentials();
                    settings.setUrl(Url);
                    settings.setUserName(userName1);
                    settings.setPassword(pwd);
                    settings.setDeviceName(deviceName);
                    settings.setDeviceLevel(deviceLevel);
                    httpManager.fetchConfig(settings, Utils.getConfigFileName(), true);
                }
                ((IrisApp) activity.getApplication()).setActive(true);
                // Runs only after every earlier step succeeded; an exception before it skips
                // marking the app active.
                HttpManager.getInstance().requestBwksPortalNumber();
                return true;
            }
            catch(Exception e){
                // Failure is not rethrown; the caller sees false and falls back to the regular
                // login flow.
                AppLog.logException("LoginHelper", "Fast Login failed, trying regular login flow", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Method to re-start the home screen in logout mode
     * 
     * @param activity
     */
    public static void restartToLogin(Activity activity, String launchUrl) {
        // The flag is set before any other logout step.
        loggingOut.set(true);
        CallingModuleManager.getInstance().reInitialize();
        ((IrisApp) activity.getApplication()).setActive(true);
        // Copies vCards for the user name stored under "uName", which may be null.
        setStoredUserName(activity);
        DebugManager.getInstance(activity).initLogging(Utils.getContext());
        Utils.dismissProgress();
        // Start main activity
        Intent intent = new Intent(activity, HomeScreenActivity.class);
        // HomeScreenActivity gets the login flag and the launch URL; the current activity finishes
        // after the new one is started.
        intent.putExtra("launch_login", true);
        intent.putExtra("launch_bwks", launchUrl);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Casts the application context to IrisApp, so it needs the app's own Application class.
     */
    private static void setStoredUserName(Activity activity) {
        String userName = PreferenceUtil.getString("uName", null);
        IrisApp app = (IrisApp) activity.getApplicationContext();
        app.copyVcardsTo(userName);
    }

    /**
     * Full login. params[0] is the user name, params[1] the password, params[2] the server address
     * and params[3] the actions path, so params needs at least four entries and a non-null
     * params[2]. Returns null on success (including the UCaaS and Mobile Link fallbacks) or a
     * localized error string.
     */
    public static String performLogin(final Activity activity, XsiSessionManager manager,
            boolean brandingOnly, String url, int xsiServerType, String... params) {
        XsiSessionManager.getInstance().setConnectionState(0);
        String errorString = null;
        CallSettingsData callSettings = null;
        String errorMessage = null;
        int errorCode = -2;
        String serverStringValue = params[2].trim();
        if (!(serverStringValue.startsWith("http://") || serverStringValue
                .startsWith("https://"))) {
            serverStringValue = "https://" + serverStringValue;
        }
        // Fail fast if there is no active data connection
        if (!Utils.isNetworkConnected()) {
            // The network check comes before URL validation, so an offline device always gets the
            // network error string.
            return activity.getString(R.string.networkerror);
        }
        if (!URLUtil.isValidUrl(serverStringValue)) {
            return activity.getString(R.string.invalid_server_host);
        }
        try {

            // Sets FULL_MODE only when no app mode has been set yet.
            if (((IrisApp) activity.getApplicationContext()).getAppMode() == null) {
                ((IrisApp) activity.getApplicationContext()).setAppMode(IrisApp.AppMode.FULL_MODE);
            }

            // The branding observer is handed to HttpManager; its onNext may call applyBranding.
            // The server URL and actions path are then replaced with ColorUtils values when they
            // differ, ignoring case.
            if (brandingOnly) {
                io.reactivex.observers.DisposableObserver<DynamicBrandingResponse> dynamicBrandingRespObserver = new io.reactivex.observers.DisposableObserver<DynamicBrandingResponse>() {

                    @Override
                    public void onComplete() {
                        AppLog.logDebug("LoginHelper", "onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLog.logException("LoginHelper", e.getMessage(), e);
                    }

                    @Override
                    public void onNext(DynamicBrandingResponse dynamicBrandingResponse) {
                        applyBranding(dynamicBrandingResponse);
                    }

                    // Acts only when a stored branding exists, its toString differs from the new
                    // response ignoring case, and the response's branding version equals the app's
                    // resellerConfigBrandingVersion string. With no stored branding nothing is
                    // applied.
                    public void applyBranding(DynamicBrandingResponse dynamicBrandingResponse) {
                        DynamicBrandingResponse previousBranding;
                        if (dynamicBrandingResponse != null) {
                            previousBranding = ColorUtils.getStoredBranding();
                            if (previousBranding != null) {
                                if ((previousBranding != null
                                        && dynamicBrandingResponse.toString()
                                                .equalsIgnoreCase(previousBranding.toString()))) {
                                    AppLog.logDebug("LoginHelper",
                                            "Dynamic Branding Response is same as previous response: " + dynamicBrandingResponse);
                                } else if (activity
                                        .getString(R.string.resellerConfigBrandingVersion).equalsIgnoreCase(
                                        dynamicBrandingResponse.getBrandingVersion())) {
                                    // Resets colors, stores the response text under
                                    // "KEY_DYNAMIC_BRANDING", marks self activation, and
                                    // overwrites "uServerAdd" and "uAction" only with non-empty
                                    // endpoint values.
                                    AppLog.logDebug("LoginHelper",
                                            "Dynamic Branding Response is: " + dynamicBrandingResponse);
                                    ColorUtils.resetColors(Utils.getContext());
                                    PreferenceUtil.putString(
                                            "KEY_DYNAMIC_BRANDING",
                                            dynamicBrandingResponse.toString());
                                    PreferenceUtil.putBoolean("SELF_ACTIVATION", true);
                                    Utils.applyDynamicBranding(dynamicBrandingResponse);
                                    if (!TextUtils.isEmpty(dynamicBrandingResponse
                                            .getXsiEndpointUrl())) {
                                        PreferenceUtil.putString(
                                                "uServerAdd",
                                                dynamicBrandingResponse
                                                        .getXsiEndpointUrl());
                                    }
                                    if (!TextUtils.isEmpty(dynamicBrandingResponse
                                            .getXsiActionsPath())) {
                                        PreferenceUtil.putString(
                                                "uAction",
                                                dynamicBrandingResponse
                                                        .getXsiActionsPath());
                                    }

                                    // Colors are applied through runOnUiThread because this
                                    // callback may run off the main thread.
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // update the color displayed on the main screen.
                                            ColorUtils.applyColors(Utils.getContext());
                                        }
                                    });
                                }
                            }
                        } else {
                            AppLog.logDebug("LoginHelper", "Dynamic Branding Response is null");
                        }
                    }
                };
                HttpManager.getInstance().getResellerDetailsForUser(dynamicBrandingRespObserver, false);
                if (!serverStringValue.equalsIgnoreCase(ColorUtils.getServerUrl())) {
                    serverStringValue = ColorUtils.getServerUrl();
                }
                // Spaces are stripped from the replacement path. LoginCredentials strips them again
                // below.
                if (!params[3].equalsIgnoreCase(ColorUtils.getActionsPath())) {
                    // Spaces are removed from the replacement path, so "a b" becomes "ab".
                    params[3] = ColorUtils.getActionsPath().replaceAll(" ", "");
                }
            }
            if (Utils.isUcaasMode()) {
                HttpManager.getInstance().fetchUcaasApiVersion();
            }
            // Credentials are built from the possibly rewritten server URL, with every space
            // stripped from the actions path.
            final LoginCredentials loginCredentials = new LoginCredentials(params[0],
                    params[1], xsiServerType, serverStringValue,
                    params[3].replaceAll(" ", ""), true);
            IXsiRequestManager xsiRequestManager = manager
                    .ensureXsiRequestManager(loginCredentials);
            final BroadWorksVersion connectionInfo = xsiRequestManager
                    .getConnectionInfo();
            // The logged-out flag is cleared only after getConnectionInfo has returned without an
            // exception.
            PreferenceUtil.putBoolean("app_loggedout", false);
            manager.setBroadWorksVersion(connectionInfo);
            manager.setLoginCredentials(loginCredentials);
            UserProfileData data = xsiRequestManager.getUserProfile();
            Gson gson = new Gson();
            String profile = gson.toJson(data);
            // Stores the user name and the profile JSON that fastSignIn reads back under
            // "PROFILE_DATA".
            PreferenceUtil.getInstance().setUserName(params[0]);
            PreferenceUtil.putSecureString("PROFILE_DATA", profile);
            long timeToExpireInMiliSeconds = PreferenceUtil.getInstance().getPasswordExpiryTime(
                    params[0]);
            // A nonzero expiry below one minute, for example 30000 ms, sets passwordExpiresDays to
            // String.valueOf(Integer.MAX_VALUE), which is "2147483647". Zero, or any value of
            // 60000 or more, leaves the profile unchanged.
            if ((timeToExpireInMiliSeconds != 0)
                    && (timeToExpireInMiliSeconds < 60000L)) {
                String maxDays = String.valueOf(Integer.MAX_VALUE);
                data.setPasswordExpiresDays(maxDays);
            }

            manager.setUserProfileData(data);
            ContactsManager.getInstance().loadOwnContactAsync();
            // callSettings becomes non-null here, so a later failure in checkLicense or
            // selectConnectDevice still gives the fallback below call settings to check.
            callSettings = manager.refreshPrimaryUser();
            manager.checkLicense();
            manager.selectConnectDevice();
            HttpManager.getInstance().requestBwksPortalNumber();
            return null;
        } catch (UnauthorizedXsiException e) {
            // Unauthorized and missing-credentials failures clear stored credentials and keep
            // errorCode at -2, which goes to XsiSessionManager.getErrorMessage.
            errorMessage = e.getMessage();
            PreferenceUtil.getInstance().clearCredentials();
        } catch (HttpXsiException e) {
            errorMessage = e.getMessage();
            // With the connection gone, the HTTP status is replaced by -1.
            if (Utils.isNetworkConnected()) {
                errorCode = e.getStatusCode();
            } else {
                errorCode = -1;
            }
        } catch (XsiRequestException e) {
            ServiceResult result = e.getServiceResult();
            errorMessage = result.getMessage();
            errorCode = result.getCode();
        } catch (MissingCredentialsException mce) {
            errorMessage = mce.getMessage();
            PreferenceUtil.getInstance().clearCredentials();
        } catch (XsiException e) {
            errorMessage = e.getMessage();
            // An XsiException whose message equals the license_not_available string maps to -5,
            // which can lead to the UCaaS or Mobile Link fallback; any other XsiException maps to
            // -3.
            if (activity.getString(R.string.license_not_available)
                    .equalsIgnoreCase(errorMessage)) {
                errorCode = -5;
            } else {
                errorCode = -3;
            }
        } catch (Exception e) {
            errorMessage = e.getMessage();
            errorCode = -3;
        }

        // Every failure path reaches this step; success has already returned null above.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                resetSession();

            }
        });

        if (errorCode != 0) {
            // For -3, the raw message is returned, or the network error string when the message is
            // empty.
            if (errorCode == -3) {
                errorString = TextUtils.isEmpty(errorMessage) ? activity.getString(R.string.networkerror) : errorMessage;
            } else if (errorCode == -4
                    || errorCode == -5) {
                // For -4 or -5, UCaaS mode fetches configuration without device credentials, and
                // otherwise a Mobile Link login is tried; either one returns null as success. Only
                // when both are skipped does the message go through getErrorMessage.
                if (Utils.isUcaasMode()) {
                    AppLog.logDebug("LoginHelper", "Device profile not available, get UCaaS config");
                    HttpManager.getInstance().fetchConfig(null, null, false);
                    return null;
                }else if(tryMobileLinkLogin((IrisApp) activity.getApplicationContext(),callSettings)){
                    return null;
                }else
                errorString = XsiSessionManager.getErrorMessage(
                        errorMessage, errorCode);
            } else {
                errorString = XsiSessionManager.getErrorMessage(
                        errorMessage, errorCode);
            }
        }
        return errorString;
    }

    /**
     * Dismisses the progress indicator; performLogin calls it on the UI thread after a failed
     * login.
     */
    private static void resetSession() {
        Utils.dismissProgress();
    }

    /**
     * Succeeds only when the mobilelinkenabled resource is true, response is non-null and it
     * reports service 210. It then switches the app to ML_MODE, clears the config details and runs
     * the Mobile Link setup.
     */
    public static boolean tryMobileLinkLogin(final IrisApp activity, CallSettingsData response){
        if (activity.getResources().getBoolean(R.bool.mobilelinkenabled) && response!=null && response.hasService(210)) {
            AppLog.logDebug("LoginHelper", "Device profile not available, ML enabled");
            activity.setAppMode(IrisApp.AppMode.ML_MODE);
            XsiSessionManager.getInstance().setConfigDetails((ConfigDetailsBean) null);
            HttpManager.getInstance().resolveLandingPage();
            CallingModuleManager.getInstance().loadMeetMeSettings();
            HttpManager.getInstance().registerFirebaseToken();
            CallingModuleManager.getInstance().refreshConfiguration();
            MobileLinkHelper.initialize(null, response);
            // Turns off the URL scheme activity once Mobile Link mode is entered.
            disableUrlSchemeActivity(activity);
            return true;
        }
        return false;
    }

    /**
     * Disables the UrlSchemeActivity component in this app's package. DONT_KILL_APP keeps the
     * running process alive during the change; any exception is logged and swallowed, so the
     * caller still returns true.
     */
    private static void disableUrlSchemeActivity(Context context) {
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            String packageName = context.getPackageName();
            ComponentName componentName = new ComponentName(packageName, "com.belrito.android.common.activity.UrlSchemeActivity");
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception ex) {
            AppLog.logException("LoginHelper", ex.getMessage(), ex);
        }
    }
}
