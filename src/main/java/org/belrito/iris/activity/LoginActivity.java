/*
 * Drives the sign-in screen: onCreate loads branding, builds the layout, registers a local
 * broadcast receiver and, when enabled, starts an automatic login from saved preferences. A normal
 * sign-in goes through a permission check and then runs LoginTask, which calls
 * LoginHelper.performLogin off the main thread and broadcasts its result. The receiver sends that
 * result to handleLoginResult, and a config-complete broadcast to handlePostConfig, which may show
 * the password-expired fragment or start the emergency location update. Call911Listener callbacks
 * then lead through continueLogin and the optional confirmation dialog to completeLogin and
 * goToHomeScreen. The steps share the fields loginFailed, emergencyManager and
 * continueLoginOnResume, plus preference keys such as "autoLogin".
 */
package org.belrito.iris.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ca.bell.btcmobile.R;

import com.belrito.android.common.connection.Call911Listener;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.common.feature.CommonFeatureManager;
import com.belrito.android.common.feature.ProgressListener;
import com.belrito.android.common.mobility.MobilityPushNotifier;
import com.belrito.android.common.style.ViewStyler;
import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.debug.DebugManager;
import org.belrito.iris.fragment.LoginRequest;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.calls.PermissionHelper;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.belrito.iris.util.LoginHelper;

/**
 * Listens for clicks on the cancel button and, as a Call911Listener, gets emergency-location
 * callbacks from the Call911Manager it creates in startLoginTask.
 */
public class LoginActivity extends FragmentBaseActivity implements View.OnClickListener,
        Call911Listener {

    /**
     * Wired in getUiControls; its only effect is to cancel a LoginTask that is still running.
     */
    Button cancelButton;
    /**
     * Read from preferences in onCreate and passed to LoginHelper.performLogin; null when no
     * UCAAS_URL is stored.
     */
    private String ucaasUrl;
    /**
     * Comes from the AUTO_LOGIN intent extra, falling back to the saved "autoLogin" preference;
     * setupToolbar reads it to choose between automatic and prompted login.
     */
    private boolean autoLogin;
    /**
     * Assigned in setupToolbar; LoginTask and resetLoginPage use it, so both depend on
     * setupToolbar having run first, which onCreate ensures.
     */
    private XsiSessionManager loginManager;
    /**
     * Stays null until startLoginTask passes validation, so onClick checks it for null before
     * cancelling.
     */
    private LoginTask loginTask;
    private boolean refreshBranding;
    /**
     * Set by the UCAAS error broadcast and cleared at the start of each startLoginTask;
     * completeLogin cancels the login instead of going home while it is true.
     */
    private boolean loginFailed = false;
    /**
     * Created only in startLoginTask, so on the fast-login path it stays null and handlePostConfig
     * and completeLogin skip their emergency steps.
     */
    private Call911Manager emergencyManager;
    /**
     * Set by the continueLoginOnResume callback; onResume consumes it once.
     */
    private boolean continueLoginOnResume;
    /**
     * Country calling code; completeLogin skips the anywhere-location check when the stored mobile
     * number equals it.
     */
    private String defaultPhoneNumber;

    /**
     * Handles three local broadcasts; registered in onCreate and unregistered in onDestroy, so it
     * only reacts while this activity exists.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("on_config_complete")) {
                AppLog.logVerbose("LoginActivity", "on config complete");
                // A present "error" extra is passed as a non-null result, which handleLoginResult
                // treats as failure; otherwise the post-config steps run.
                if (intent.hasExtra("error")) {
                    handleLoginResult(intent.getStringExtra("error"));
                } else {
                    handlePostConfig();
                }
            } else if (intent.getAction().equals("on_login_success")) {
                AppLog.logVerbose("LoginActivity", "on login success");
                // The "message" extra carries the LoginTask error string, and handleLoginResult
                // treats only null as success.
                handleLoginResult(intent.getStringExtra("message"));
            } else if (intent.getAction().equals(getString(R.string.ucaas_error))) {
                // Marks the attempt as failed so a later completeLogin calls cancelLogin; the
                // broadcast's error_message is shown in a dialog.
                loginFailed = true;
                String errorMsg = intent.getStringExtra("error_message");
                Utils.showDialog(LoginActivity.this, getString(R.string.error), errorMsg, getString(R.string.ok), null, null);
            }
        }
    };

    /**
     * Does not start this activity; it queues a LoginRequest dialog on the given activity's
     * DialogQueue.
     */
    public static void startLogin(Activity activity) {
        LoginRequest loginRequest = new LoginRequest();
        DialogQueue.forActivity(activity).showDialog(loginRequest, LoginRequest.TAG);
    }

    /*
     * Initialize the activity , checks the preferences and fires login task
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(0, 0);
        AppLog.logVerbose("LoginActivity", "LoginActivity onCreate");
        // An explicit AUTO_LOGIN extra overrides the saved preference.
        autoLogin = getIntent().getBooleanExtra("AUTO_LOGIN", PreferenceUtil.getBoolean("autoLogin", false));
        AppLog.logVerbose("LoginActivity", "LoginActivity auto login" + autoLogin);
        refreshBranding = getIntent().getBooleanExtra("REFRESH_BRANDING", Utils.shouldRefreshBranding());
        // A failure while loading branding or colours is only logged, so the screen still builds.
        try {
            Utils.loadBranding();
            ColorUtils.loadColors(getApplicationContext());
        } catch (Exception e) {
            AppLog.logException("LoginActivity", e.getMessage(), e);
        }
        // Order matters: views must exist before getUiControls looks them up, and setupToolbar
        // assigns loginManager and may start auto login, which happens here before the receiver is
        // registered below.
        initLayout(R.layout.activity_login, savedInstanceState);
        getUiControls(null);
        setupToolbar();

        ImageView imageview = findViewById(R.id.logo);
        try {
            ColorUtils.loadBrandedImage(this, imageview, R.drawable.logo_top);
        } catch (Exception e) {
            AppLog.logException("LoginActivity", e.getMessage(), e);
        }
        ucaasUrl = PreferenceUtil.getString("UCAAS_URL", null);
        // Reads UCAAS_URL from preferences and tints the status bar with PrimaryBackground.
        applyStatusBarColor(R.color.PrimaryBackground);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("on_login_success");
        intentFilter.addAction("on_config_complete");
        intentFilter.addAction(getString(R.string.ucaas_error));
        // LocalBroadcastManager delivers only within this process, matching the senders in
        // LoginTask.
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, intentFilter);
        IrisApp irisApp = (IrisApp) getApplication();
        irisApp.setActive(false);
        AnalyticsManager.getInstance().trackScreen("Login");
        defaultPhoneNumber = Utils.getCountryCallingCode(this);
        // The DO_LOGIN action starts a normal sign-in whatever the autoLogin value.
        if ("DO_LOGIN".equals(getIntent().getAction())) {
            doNormalSignIn();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (continueLoginOnResume) {
            AppLog.logDebug("LoginActivity", "continue login on resume");
            // The flag is cleared before continueLogin runs, so a later resume does not repeat the
            // step.
            continueLoginOnResume = false;
            continueLogin();
        }
    }

    @Override
    public void onDestroy() {
        // Balances the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        super.onDestroy();
    }

    /*
     * Initialize the UI controls
     */
    @Override
    public void getUiControls(View view) {
        cancelButton = findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        ViewStyler.styleButton(this, cancelButton);
        ProgressBar loadingIndicator = findViewById(R.id.loadingIndicator);
        ViewStyler.styleProgressBar(this, loadingIndicator);
        updateFooter();
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        // On tablets the login view and footer are limited to login_screen_max_width and centred;
        // each LayoutParams type has to match its parent's layout class, FrameLayout and
        // LinearLayout here.
        if (isTablet) {
            RelativeLayout loginView = findViewById(R.id.loginView);
            int width = getResources().getDimensionPixelOffset(R.dimen.login_screen_max_width);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            loginView.setLayoutParams(params);
            View loginFooterLayout = findViewById(R.id.bottom_panel);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(width,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.gravity = Gravity.CENTER_HORIZONTAL;
            loginFooterLayout.setLayoutParams(params2);
        }
    }

    @Override
    public void setupToolbar() {
        loginManager = XsiSessionManager.getInstance();
        if (autoLogin) {
            autoLogin();
        } else {
            AnalyticsManager.getInstance().trackPromptedLogin();
        }
    }

    /**
     * Shows the app version, and shows the about text with clickable links only when it is not
     * empty; a missing title view is tolerated.
     */
    public void updateFooter() {
        TextView versionName = findViewById(R.id.version);
        versionName.setText(Utils.getAppVersion());
        TextView title = findViewById(R.id.login_footer_logo_text);
        SpannableStringBuilder aboutString = CommonFeatureManager.getInstance().getAboutText();
        if (title != null) {
            if (!TextUtils.isEmpty(aboutString)) {
                title.setText(CommonFeatureManager.getInstance().getAboutText());
                title.setVisibility(View.VISIBLE);
                title.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                title.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Token type 2 requests a fresh token for the stored user name with the given password; on
     * progress it saves the returned token string and long, dismisses the loading fragment and
     * signs in. onFinished marks the app logged out and sets the wrong-credentials error. Any
     * other type, including the default -1, goes straight to sign-in.
     */
    public void loginWithPassword(final String password) {
        int tokenType = PreferenceUtil.getInt("uTokenType", -1);
        if (tokenType == 2) {
            final String userName = PreferenceUtil.getString("uName", "");
            CommonFeatureManager.getInstance().requestToken(userName, password, new ProgressListener() {
                @Override
                public void onProgress(String s, long l) {
                    PreferenceUtil.getInstance().saveToken(s, l);
                    LoginHelper.dismissLoadingFragment(LoginActivity.this);
                    doNormalSignIn();
                }

                @Override
                public void onFinished() {
                    PreferenceUtil.putBoolean("app_loggedout", true);
                    CommonFeatureManager.getInstance().setLoginError(getString(R.string.login_failed_wrong_username_and_or_password));
                }
            });
        } else {
            LoginHelper.dismissLoadingFragment(this);
            doNormalSignIn();
        }
    }

    /*
     * Check the preferences file for user credentials and retries auto login
     */
    private void autoLogin() {
        String userName = PreferenceUtil.getString("uName", null);
        AppLog.logInfo("LoginActivity", "LoginActivity Starting Auto Login. userName : " + userName);

        if (!TextUtils.isEmpty(userName)) {

            String password = PreferenceUtil.getPassword();
            int tokenType = PreferenceUtil.getInt("uTokenType", -1);
            if (!TextUtils.isEmpty(password)) {
                Utils.setProgressStyle(R.drawable.view_more, R.color.PrimaryBackground);
                AnalyticsManager.getInstance().trackAutomaticLogin();
                // The progress shown here is hidden again by retryNormalSignIn or
                // fallbackToDefaultLogin once fastLogin reports back.
                Utils.showProgress(this, "");
                // The UPDATE_PASSWORD extra skips the fast path and goes through loginWithPassword
                // with the stored password.
                if (getIntent() != null && getIntent().getBooleanExtra("UPDATE_PASSWORD", false)){
                    loginWithPassword(password);
                    return;
                }

                String serverAdd = PreferenceUtil.getString("uServerAdd", null);
                String action = PreferenceUtil.getString("uAction", null);
                // fastLogin runs on a new thread and hands its outcome back through runOnUiThread,
                // because the views and dialogs that follow must be touched on the main thread.
                new Thread(() -> fastLogin(userName, password, tokenType, serverAdd, action)).start();
            } else {
                AppLog.logInfo("LoginActivity", "LoginActivity Starting Auto Login. Password is null");
                AnalyticsManager.getInstance().trackPromptedLogin();
                Utils.startNotificationService(this, "notification_signout");
            }
        } else {
            AnalyticsManager.getInstance().trackPromptedLogin();
        }
    }

    /**
     * When fastSignIn returns false the full normal sign-in runs; when it returns true the home
     * screen is opened with a null error.
     */
    private void fastLogin(final String userName, final String password, final int tokenType, final String serverAdd, String action) {
        boolean loginSuccessful = LoginHelper.fastSignIn(this, userName, password, tokenType, serverAdd, action);
        if (!loginSuccessful) {
            AppLog.logDebug("LoginActivity", "LoginActivity FastLogin failed, Trying login using default option");
            runOnUiThread(() -> retryNormalSignIn());
        } else {
            runOnUiThread(() -> fallbackToDefaultLogin());
        }
    }

    private void retryNormalSignIn() {
        Utils.hideProgress();
        doNormalSignIn();
    }

    private void fallbackToDefaultLogin() {
        Utils.hideProgress();
        AppLog.logDebug("LoginActivity", "LoginActivity FastLogin failed, Trying login using default option");
        goToHomeScreen(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                if (loginTask != null && loginTask.getStatus() != AsyncTask.Status.FINISHED) {
                    loginTask.cancel(true);
                    PreferenceUtil.putBoolean("autoLogin", false);
                }
                break;
        }
    }

    private void doNormalSignIn() {
        // Resets the session connection state to 0 before the permission check.
        XsiSessionManager.getInstance().setConnectionState(0);
        AppLog.logDebug("LoginActivity", "LoginActivity doing normal SignIn");
        // checkPermissions takes two callbacks: the first continues to onSignInReady, the second
        // to onSignInCancelled.
        PermissionHelper.checkPermissions(this, () -> onSignInReady(), () -> onSignInCancelled());
    }

    private void onSignInReady() {
        // Logging is set up before the login task starts.
        DebugManager.getInstance().initLogging(getApplicationContext());
        startLoginTask();
    }

    private void onSignInCancelled() {
        cancelLogin();
    }

    /**
     * Reads every credential from preferences rather than from the screen; nothing starts if
     * validation fails, and validateCredentials then finishes the activity.
     */
    private void startLoginTask() {
        loginFailed = false;
        String userName = PreferenceUtil.getString("uName", null);
        String password = PreferenceUtil.getPassword();
        int tokenType = PreferenceUtil.getInt("uTokenType", -1);
        String serverAdd = PreferenceUtil.getString("uServerAdd", null);
        String action = PreferenceUtil.getString("uAction", null);
        if (validateCredentials(userName, password, serverAdd)) {
            loginTask = new LoginTask(this, tokenType);
            // Parameter order user, password, server, action must match what
            // LoginHelper.performLogin receives in loginInBackground.
            loginTask.execute(userName, password, serverAdd, action);
            // Created with the same credentials; it is the source of the Call911Listener callbacks
            // this activity implements.
            emergencyManager = new Call911Manager(this, this, userName, password);
        }
    }

    /**
     * Checks user name, password and host in that order and reports only the first missing one, so
     * an empty user and an empty password produce only user_name_missing. On failure it stores the
     * error, finishes the activity and returns false; the action is not checked.
     */
    private boolean validateCredentials(String userName, String password, String host) {
        String errorMessage = null;
        if (TextUtils.isEmpty(userName)) {
            errorMessage = this.getString(R.string.user_name_missing);
        } else if (TextUtils.isEmpty(password)) {
            errorMessage = this.getString(R.string.password_missing);
        } else if (TextUtils.isEmpty(host)) {
            errorMessage = this.getString(R.string.host_name_missing);
        }

        if (errorMessage != null) {
            AppLog.logDebug("LoginActivity", "Validation Error , Error Message:\t" + errorMessage);
            CommonFeatureManager.getInstance().setLoginError(errorMessage);
            finish();
            return false;
        }
        return true;
    }

    @Override
    public void cancelLogin() {
        AppLog.logDebug("LoginActivity", "cancel login");
        resetLoginPage();
        CommonFeatureManager.getInstance().setLoginError("");
        finish();
    }

    @Override
    public void onVerificationSuccessful() {
        AppLog.logDebug("LoginActivity", "onVerificationSuccessful");
        Utils.showDialog(this, null, getString(R.string.location_updated_successfully), getString(R.string.ok), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                continueLogin();
            }
        });
    }

    /**
     * called when user is confirmed on e911 screen
     */
    @Override
    public void continueLogin() {
        AppLog.logDebug("LoginActivity", "continue login");
        if (shouldShowConfirmation()) {
            showConfirmationDialog();
        } else {
            completeLogin();
        }
    }

    @Override
    public void continueLoginOnResume() {

        AppLog.logDebug("LoginActivity", "continueLoginOnResume");
        continueLoginOnResume = true;
    }

    /**
     * Runs the login on AsyncTask's worker thread and returns an error string, empty or null on
     * success; it reads the outer fields loginManager, refreshBranding and ucaasUrl.
     */
    private class LoginTask extends AsyncTask<String, Void, String> {
        Context context;
        int tokenType;

        LoginTask(Context context, int tokenType) {
            this.context = context;
            this.tokenType = tokenType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resets an existing calling module on the main thread before a new login begins.
            if (CallingModuleManager.isInitialized()) {
                CallingModuleManager.getInstance().reset(true);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return loginInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            postLoginResult(result);
        }

        public String loginInBackground(String... params) {
            return LoginHelper.performLogin(LoginActivity.this, loginManager, refreshBranding, ucaasUrl, tokenType, params);
        }

        /**
         * On success, if the stored user differs from the last logged-in user ignoring case,
         * key_voip_mode_active is removed from the default shared preferences. For example "user1"
         * after "USER1" keeps it; on the first login the last name defaults to the new one, so
         * nothing is removed.
         */
        public void postLoginResult(String loginError) {
            if (TextUtils.isEmpty(loginError)) {
                String newLoggedInUserName = PreferenceUtil.getString("uName", null);
                String lastLoggedInUserName = PreferenceUtil.getString("lastLoggedInUserName", newLoggedInUserName);
                if (!lastLoggedInUserName.equalsIgnoreCase(newLoggedInUserName)) {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("key_voip_mode_active").apply();
                }
                PreferenceUtil.putString("lastLoggedInUserName", newLoggedInUserName);
            }
            // The result is broadcast whether or not the login succeeded; the receiver decides
            // what happens next.
            try {
                Intent intent = new Intent("on_login_success");
                intent.putExtra("message", loginError);
                LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(intent);
            } catch (Exception e) {
                AppLog.logException("LoginActivity", e.getMessage(), e);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            AppLog.logVerbose("LoginActivity", "LoginTask onCancelled");
            resetLoginPage();
            PreferenceUtil.putBoolean("autoLogin", false);
            CommonFeatureManager.getInstance().setLoginError("");
            LoginActivity.this.finish();
        }
    }

    /**
     * Null means success, and only in ML_MODE does the login complete here; in other modes nothing
     * happens on this path. Any non-null text, even empty, resets the session, stores the text as
     * the error and finishes.
     */
    private void handleLoginResult(String loginResult) {
        if (loginResult == null) {
            AppLog.logVerbose("LoginActivity", "LoginTask isLoginSuccess");
            if (((IrisApp) getApplicationContext()).getAppMode() == IrisApp.AppMode.ML_MODE) {
                completeLogin();
            }
        } else {
            AppLog.logVerbose("LoginActivity", "LoginTask on long in failed");
            resetLoginPage();
            CommonFeatureManager.getInstance().setLoginError(loginResult);
            finish();
        }
    }

    /**
     * Marks the app logged out and turns auto login off, then disconnects when a session version
     * is known or clears the session otherwise, and resets the calling module if it exists.
     */
    public void resetLoginPage() {
        AppLog.logVerbose("LoginActivity", "resetLoginPage");
        PreferenceUtil.putBoolean("app_loggedout", true);
        PreferenceUtil.putBoolean("autoLogin", false);
        if (PreferenceUtil.getFlag("rememberPwd", false)) {
            PreferenceUtil.getInstance().clearPassword();
        }
        if (XsiSessionManager.getInstance().getBroadWorksVersion() != null) {
            loginManager.disconnect(false);
        } else {
            loginManager.clearSession(true);
        }
        if (CallingModuleManager.isInitialized()) {
            CallingModuleManager.getInstance().reset(true);
        }
    }

    /**
     * Needs config details; the dialog shows when it is enabled and either recurring or not yet
     * accepted. For example enabled, not recurring and one_time_login_info_dialog already true
     * gives false.
     */
    private boolean shouldShowConfirmation() {
        ConfigDetailsBean configDetailBean = HttpManager.getInstance()
                .getConfigDetails();
        return configDetailBean != null
                && configDetailBean.isConfirmationDialogEnabled()
                && (configDetailBean.isConfirmationDialogRecurring() || !PreferenceUtil.getFlag("one_time_login_info_dialog", false));
    }

    private void showConfirmationDialog() {
        Utils.showDialog(this, getString(R.string.confirmation_title), getString(R.string.confirmation_text), getString(R.string.accept), getString(R.string.decline),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The flag is set only on accept, so a decline shows the dialog again
                            // next time.
                            PreferenceUtil.setFlag("one_time_login_info_dialog", true);
                            completeLogin();
                        } else {
                            cancelLogin();
                        }
                    }
                });
    }

    /**
     * When the update-password menu is enabled and the profile's expiry days parse to zero or
     * less, for example "0" or "-3", the loading fragment is shown and the emergency step is
     * skipped; empty text skips the check.
     */
    private void handlePostConfig() {
        AppLog.logDebug("LoginActivity", "post config handler");
        if (Utils.isUpdatePasswordMenuEnabled()) {
            UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfileData();
            if (userProfileData != null) {
                String day = userProfileData.getPasswordExpiresDays();
                if (!TextUtils.isEmpty(day) && Utils.parseLongOrMax(day) <= 0) {
                    AppLog.logInfo("LoginActivity", "Login password was expired");
                    // loginWithPassword later dismisses this fragment through LoginHelper and
                    // starts sign-in again.
                    LoginHelper.showLoadingFragment(this);
                    return;
                }
            }
        }
        if (emergencyManager != null) {
            // SCREEN_ORIENTATION_LOCKED keeps the current orientation while the emergency location
            // update runs.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            AnalyticsManager.getInstance().trackScreen("Update 911 Location");
            emergencyManager.updateEmergencyLocation();
        }
    }

    public void completeLogin() {
        // Turning auto login on here makes the next launch take the autoLogin path.
        PreferenceUtil.putBoolean("autoLogin", true);
        PreferenceUtil.getFlag("specific_encryption", true);
        if (CallingModuleManager.isInitialized()) {
            CallingModuleManager.getInstance().reInitialize();
        }
        AppLog.logDebug("LoginActivity", "re initialize UMS and launch home screen");
        // UMS setup runs on its own thread; the steps after it do not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpManager.getInstance().initUmsIfNeeded();
            }
        }).start();
        CallSettingsManager.getInstance().reset();
        CallingModuleManager.getInstance().onLoginComplete();
        ((IrisApp) getApplication()).updateVoicemailBadge();
        if (emergencyManager != null) {
            emergencyManager.releaseEmergencyCall();
        }
        // A UCAAS error seen earlier in this attempt turns completion into cancelLogin, after the
        // emergency call has been released.
        if (loginFailed) {
            cancelLogin();
        } else {
            // Also true when config details disable the phone number; for example a non-phone
            // tablet whose config has isPhoneNumberEnabled false goes home with a null error.
            boolean phoneCapableTablet = Utils.isPhoneCapableTablet();
            if (!phoneCapableTablet) {
                ConfigDetailsBean configDetails = HttpManager.getInstance().getConfigDetails();
                if (configDetails != null) {
                    phoneCapableTablet = !configDetails.isPhoneNumberEnabled();
                }
            }
            if (phoneCapableTablet) {
                goToHomeScreen(null);
            } else {
                // The settings lookups below run on this worker thread, and the error code goes
                // back to the main thread through runOnUiThread.
                new Thread() {
                    @Override
                    public void run() {
                        String error = null;
                        String uMobile = PreferenceUtil.getMobileNumber(null);
                        // An empty mobile number gives "phone_number" and skips the anywhere
                        // check; "auto_config_bwks_number" replaces the error only when the
                        // anywhere feature is enabled and no location matches the number.
                        if (TextUtils.isEmpty(uMobile)) {
                            error = "phone_number";
                        }
                        if (Utils.isAutoConfigureAnywhereEnabled() && Utils.isOttDeployment() && !TextUtils.isEmpty(uMobile) && !uMobile.equals(defaultPhoneNumber)) {
                            try {
                                CallSettingsManager.FeatureState anywhereState = CallSettingsManager.getInstance().getFeature(CallSettingsManager.BROADWORKS_ANYWHERE);
                                if (anywhereState != null && anywhereState.isEnabled()) {
                                    if (MobilityPushNotifier.findAnywhereLocation(uMobile) == null) {
                                        error = "auto_config_bwks_number";
                                    }
                                }
                            } catch (XsiException e) {
                                e.printStackTrace();
                            }
                        }
                        String finalError = error;
                        LoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                goToHomeScreen(finalError);
                            }
                        });
                    }
                }.start();
            }
        }
    }


    /**
     * Starts crash reporting and then hands the activity and error code, null when there is
     * nothing to report, to LoginHelper.restartToLogin.
     */
    private void goToHomeScreen(String error) {
        DebugManager.getInstance().initCrashReporting(this, true);
        LoginHelper.restartToLogin(this, error);
    }
}
