package org.belrito.iris.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.webkit.WebStorage;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;
import com.belrito.android.util.AppLog;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.VoicemailMessage;
import com.belrito.android.xsilibrary.model.ChatContact;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.async.BitmapCache;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.FeatureFlags;
import org.belrito.iris.calls.NetworkUtils;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.datamodel.LoginInfo;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.debug.DebugFileHelper;
import org.belrito.iris.debug.DebugManager;
import org.belrito.iris.http.HttpConnections;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.service.ForegroundNotificationService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ca.bell.btcmobile.R;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * The app's shared helpers: the application context, the app mode and feature switches, names and
 * numbers of contacts, dialogs and progress, files, intents and text conversions.
 */
public class Utils {
    private static final String TAG = "Utils";
    /**
     * Away this long, the app refreshes its messages on return.
     */
    private static final long BACKGROUND_LONG_MILLIS = 10 * 60 * 1000L;
    /**
     * The largest attachment that is sent, 5 MB (AttachmentData's maxSize).
     */
    private static final long UPLOAD_LIMIT_BYTES = 5242880L;

    /**
     * Set while a new message may sound: a push that is not silent sets it, the screen that plays
     * the sound clears it.
     */
    public static boolean allowLogging = false;
    /**
     * The user's name order and sort choice, see applyContactSortSettings.
     */
    public static boolean displayFirstNameFirst = true;
    public static boolean sortByFirstName = true;
    /**
     * Directory results leave out the user's own contact.
     */
    public static boolean includeOwnContact = false;
    /**
     * The media type of each downloaded voicemail, lower case, by message id.
     */
    public static final Map<String, String> mediaTypes = new ConcurrentHashMap<String, String>();
    public static final ReentrantReadWriteLock dataLock = new ReentrantReadWriteLock();
    public static final ReentrantReadWriteLock databaseLock = new ReentrantReadWriteLock();

    private static Context context;
    private static HandlerThread backgroundThread;
    private static ProgressDialog progressDialog;
    private static int progressDrawableRes;
    private static int progressColorRes;
    private static boolean foregroundNotificationShown;
    private static boolean callNotificationShown;
    private static final AtomicLong lastId = new AtomicLong();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Copies an array into an array of a narrower element type, keeping only the elements of that
     * type.
     */
    public static class ArrayConverter<T> {
        private final T[] items;

        public ArrayConverter(T[] items) {
            this.items = items;
        }

        public Object[] toArray(Class<?> type) {
            List<Object> kept = new ArrayList<Object>();
            if (items != null) {
                for (T item : items) {
                    if (type.isInstance(item)) {
                        kept.add(item);
                    }
                }
            }
            return kept.toArray((Object[]) Array.newInstance(type, kept.size()));
        }
    }

    // ---------------------------------------------------------------- context and app

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context getContext() {
        return context;
    }

    private static IrisApp getApp() {
        return (IrisApp) context.getApplicationContext();
    }

    public static String getAppVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * "<app name>/<version> (Android <release>; <model>)", sent to the servers.
     */
    public static String getUserAgent() {
        return context.getString(R.string.app_name) + "/" + getAppVersion() + " (Android "
                + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public static String getClientInfo() {
        return getUserAgent();
    }

    public static String getXsiRequestOptions() {
        return getUserAgent();
    }

    /**
     * The file name of the device profile config on the device-management server.
     */
    public static String getConfigFileName() {
        return "config.xml";
    }

    public static ConfigDetailsBean getConfigBean() {
        return HttpManager.getInstance().getConfigDetails();
    }

    public static ConfigDetailsBean getConfigDetails() {
        return getConfigBean();
    }

    /**
     * A looper for background work, on a thread of its own that lives as long as the app.
     */
    public static synchronized Looper getBackgroundLooper() {
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("Utils.background");
            backgroundThread.start();
        }
        return backgroundThread.getLooper();
    }

    /**
     * HTTP logging follows the app's log switch; it never logs bodies, which carry passwords.
     */
    public static HttpLoggingInterceptor.Level getLoggingLevel() {
        return DebugManager.getInstance(context).isLoggingEnabled()
                ? HttpLoggingInterceptor.Level.BASIC : HttpLoggingInterceptor.Level.NONE;
    }

    public static OkHttpClient.Builder newHttpClientBuilder(HttpLoggingInterceptor loggingInterceptor) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().dispatcher(HttpConnections.getDispatcher());
        if (loggingInterceptor != null) {
            builder.addInterceptor(loggingInterceptor);
        }
        return builder;
    }

    // ---------------------------------------------------------------- modes and switches

    public static boolean isFullMode() {
        return getApp().getAppMode() == IrisApp.AppMode.FULL_MODE;
    }

    public static boolean isMlMode() {
        return getApp().getAppMode() == IrisApp.AppMode.ML_MODE;
    }

    public static boolean isSoftPhoneMode() {
        return getApp().getAppMode() == IrisApp.AppMode.SOFT_PHONE_MODE;
    }

    /**
     * Without messaging: Mobile Link or soft-phone mode.
     */
    public static boolean isLimitedMode() {
        return !isFullMode();
    }

    /**
     * A build for UCaaS service providers, which starts with the access-code screen.
     */
    public static boolean isUcaasMode() {
        return context.getResources().getBoolean(R.bool.ucaasMode);
    }

    public static boolean isUcaasSelfActivationEnabled() {
        return context.getResources().getBoolean(R.bool.ucaasSelfActivation);
    }

    /**
     * UCaaS mode with a discovered UCaaS server (BAM_URL).
     */
    public static boolean isUcaasConfigured() {
        return isUcaasMode() && !TextUtils.isEmpty(PreferenceUtil.getString("BAM_URL", null));
    }

    public static boolean isUcaasUser() {
        return isUcaasConfigured();
    }

    /**
     * The user came in through UCaaS self activation, so rooms are joined rather than called.
     */
    public static boolean isSelfActivationRequired() {
        return isUcaasMode() && PreferenceUtil.getBoolean("SELF_ACTIVATION", false);
    }

    public static boolean useJoinRoomTitle() {
        return isSelfActivationRequired();
    }

    public static boolean shouldRefreshBranding() {
        return isSelfActivationRequired();
    }

    /**
     * The config names a message gateway, so chat works.
     */
    public static boolean isMessageGatewayValid() {
        ConfigDetailsBean config = getConfigBean();
        return config != null && config.isMessageGatewayEnabled();
    }

    public static boolean isComposeAllowed() {
        return isMessageGatewayValid();
    }

    /**
     * New chats need the messaging server connected.
     */
    public static boolean isChatAvailable() {
        return HttpManager.getInstance().isUmsReady();
    }

    /**
     * Presence comes from the messaging server, so it needs the full mode.
     */
    public static boolean isPresenceEnabled() {
        return isFullMode();
    }

    public static boolean isV2PresenceEnabled() {
        return FeatureFlags.getInstance().isPresenceAggregation();
    }

    public static boolean isPersonalAssistantAvailable() {
        return FeatureFlags.getInstance().isPersonalAssistant();
    }

    /**
     * The deployment includes the component "ott" (over-the-top calling through the mobile
     * network).
     */
    public static boolean isOttDeployment() {
        return isComponentPresent("ott");
    }

    /**
     * The deployment includes the component "sms".
     */
    public static boolean isSmsEnabled() {
        return isMessageGatewayValid() && isComponentPresent("sms");
    }

    private static boolean isComponentPresent(String component) {
        ConfigDetailsBean config = getConfigBean();
        return config != null && config.getDeploymentModel() != null
                && config.getDeploymentModel().isComponentPresent(component, false);
    }

    public static boolean isAutoConfigureAnywhereEnabled() {
        return context.getResources().getBoolean(R.bool.autoConfigureAnywhere);
    }

    public static boolean isAutomaticUpdateAvailable() {
        ConfigDetailsBean config = getConfigBean();
        return config != null && config.isAutomaticUpdateEnabled();
    }

    public static boolean isVoipEnabled() {
        ConfigDetailsBean config = getConfigBean();
        return config != null && config.isCallVoipEnabled();
    }

    public static boolean isVoipOptionsEnabled() {
        return isVoipEnabled();
    }

    /**
     * VoIP calls need VoIP in the config and a calling licence.
     */
    public static boolean isVoipCallingSupported() {
        return isVoipEnabled() && SettingsUtils.getInstance().isCallServiceEnabled();
    }

    public static boolean isRoomTypeEnabled() {
        ConfigDetailsBean config = getConfigBean();
        return config != null && config.isRoomsEnabled();
    }

    public static boolean isSharedContentEnabled() {
        ConfigDetailsBean config = getConfigBean();
        return config != null && config.getHubConfigDetail() != null && config.getHubConfigDetail().isEnabled();
    }

    /**
     * The directory is searched on the UCaaS server instead of XSI.
     */
    public static boolean isUmsDirectoryEnabled() {
        return isUcaasConfigured();
    }

    public static boolean hasBasicCallHistory() {
        return context.getResources().getBoolean(R.bool.basicCallHistory);
    }

    public static boolean hasEnhancedCallHistory() {
        return context.getResources().getBoolean(R.bool.enhancedCallHistory);
    }

    /**
     * The user has the basic or the enhanced call logs.
     */
    public static boolean hasCallHistory() {
        return isFeatureEnabled(CallSettingsManager.BASIC_CALL_LOGS) || isFeatureEnabled(CallSettingsManager.ENHANCED_CALL_LOGS);
    }

    private static boolean isFeatureEnabled(int featureId) {
        CallSettingsManager.FeatureState<?> feature = CallSettingsManager.getInstance().getFeature(featureId);
        return feature != null && feature.isEnabled();
    }

    private static boolean hasService(int serviceId) {
        CallSettingsData primaryUser = XsiSessionManager.getInstance().getPrimaryUser();
        return primaryUser != null && primaryUser.hasService(serviceId);
    }

    /**
     * Without a calling licence the call controls (voicemail, call pull) are left out.
     */
    public static boolean isCallControlDisabled() {
        return !SettingsUtils.getInstance().isCallServiceEnabled();
    }

    public static boolean isCallBackAllowed() {
        return PreferenceUtil.getBoolean("callback_options", false);
    }

    public static boolean isVoiceMailHidden() {
        return context.getResources().getBoolean(R.bool.callvoicemaildisabled);
    }

    /**
     * BroadWorks Mobility is assigned to the user.
     */
    public static boolean isMobilityEnabled() {
        return hasService(CallSettingsManager.BROADWORKS_MOBILITY);
    }

    /**
     * Mobility needs a device that places phone calls.
     */
    public static boolean isMobilityAvailable() {
        return !isDataOnlyDevice();
    }

    /**
     * The "call from" (dual persona, service 206) choice is assigned to the user.
     */
    public static boolean isDualPersonaEnabled() {
        return hasService(206);
    }

    public static boolean isXsiWidgetEnabled() {
        return XsiSessionManager.getInstance().hasLoginCredentials();
    }

    public static boolean isCallControlNotificationEnabled() {
        return PreferenceUtil.getBoolean("call_control_notification", false);
    }

    public static boolean isCallControlWidgetEnabled() {
        return PreferenceUtil.getBoolean("call_control_widget", false);
    }

    /**
     * Password expiry matters for password logins; token logins store a token expiry instead.
     */
    public static boolean isPasswordExpiryCheckEnabled() {
        return PreferenceUtil.getTokenExpiration() == -1;
    }

    public static boolean isUpdatePasswordMenuEnabled() {
        return isPasswordExpiryCheckEnabled();
    }

    /**
     * Every home screen carries the slider menu.
     */
    public static boolean isSliderMenuEnabled() {
        return true;
    }

    /**
     * Material menus, from Android 5.
     */
    public static boolean isNewMenuStyle() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * A hardware keyboard sends with Enter.
     */
    public static boolean isEnterToSendEnabled() {
        return isChromeOsDevice()
                || context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
    }

    public static boolean shouldCheckPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean getBooleanResource(Context ctx, int boolRes, boolean defVal) {
        try {
            return ctx.getResources().getBoolean(boolRes);
        } catch (Resources.NotFoundException e) {
            return defVal;
        }
    }

    public static String getStringResource(Context ctx, int stringRes, String defVal) {
        try {
            return ctx.getResources().getString(stringRes);
        } catch (Resources.NotFoundException e) {
            return defVal;
        }
    }

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * The app was in the background (since BACKGROUND_START_TIME) for at least ten minutes.
     */
    public static boolean isBackgroundedLong() {
        long start = PreferenceUtil.getLong("BACKGROUND_START_TIME", 0L);
        return start != 0 && System.currentTimeMillis() - start >= BACKGROUND_LONG_MILLIS;
    }

    public static void applyContactSortSettings() {
        displayFirstNameFirst = true;
        sortByFirstName = true;
    }

    // ---------------------------------------------------------------- device

    public static boolean isNetworkConnected() {
        return NetworkUtils.getConnectedNetworkInfo(context) != null;
    }

    public static boolean isTabletLandscape() {
        return context.getResources().getBoolean(R.bool.isTablet)
                && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isDualPane() {
        return isTabletLandscape();
    }

    public static boolean isNavigationIconHidden() {
        return isTabletLandscape();
    }

    public static boolean isXLargeScreen() {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * The device places no phone calls (no telephony radio).
     */
    public static boolean isDataOnlyDevice() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
    }

    public static boolean isPhoneCapableTablet() {
        return context.getResources().getBoolean(R.bool.isTablet) && !isDataOnlyDevice();
    }

    public static boolean isChromeOsDevice() {
        return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    public static boolean isRooted() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk",
                "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    /**
     * The developer option "Don't keep activities" is on.
     */
    public static boolean alwaysFinishActivities(Context ctx) {
        return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }

    public static boolean isAppInstalled(Context ctx, String packageName) {
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The device's own number, or null when it is unknown or not readable.
     */
    public static String getDevicePhoneNumber(Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null ? tm.getLine1Number() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * "+" and the calling code of the SIM's country, else of the device's locale; "+1" for US.
     */
    public static String getCountryCallingCode(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String region = tm != null ? tm.getSimCountryIso() : null;
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.toUpperCase(Locale.US));
        return code != 0 ? "+" + code : "";
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    // ---------------------------------------------------------------- outgoing calls and notification

    public static void setOutgoingCallOption(int option) {
        CallSettings.getInstance().setOutgoingCallOption(option);
    }

    public static String getVoipOptionTitle() {
        return context.getString(R.string.use_voip);
    }

    public static String getCustomCallOptionName() {
        return getVoipOptionTitle();
    }

    /**
     * Tells the screens that show the outgoing call option, and the call-from notification when it
     * is shown and the user is not signing out.
     */
    public static void updateOutgoingCallOptionState(Activity activity, boolean signingOut) {
        CallSettingsManager.getInstance().notifyDialingService();
        if (!signingOut && callNotificationShown) {
            updateNotification(activity, "notification_update_call_from");
        }
    }

    /**
     * Sends the action (notification_signin, notification_signin_call_from,
     * notification_update_call_from, notification_signout) to the notification service.
     */
    public static void startNotificationService(Context ctx, String action) {
        foregroundNotificationShown = !"notification_signout".equals(action);
        callNotificationShown = foregroundNotificationShown && action.endsWith("_call_from");
        Intent intent = new Intent(ctx, ForegroundNotificationService.class);
        intent.setAction(action);
        ctx.startService(intent);
    }

    public static void updateNotification(Context ctx, String action) {
        startNotificationService(ctx, action);
    }

    public static boolean isForegroundNotificationShown() {
        return foregroundNotificationShown;
    }

    public static boolean isCallNotificationShown() {
        return callNotificationShown;
    }

    /**
     * Enables or disables the activity that takes calls from the phone's dialer (URL scheme).
     */
    public static void setSchemaLaunchEnabled(Context ctx, boolean enabled) {
        ComponentName component = new ComponentName(ctx.getPackageName(), "com.belrito.android.common.activity.UrlSchemeActivity");
        ctx.getPackageManager().setComponentEnabledSetting(component, enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    // ---------------------------------------------------------------- branding

    public static void applyDynamicBranding(DynamicBrandingResponse branding) {
        ColorUtils.dynamicBranding = branding;
        ColorUtils.resetColors(context);
    }

    /**
     * Takes the stored branding into use.
     */
    public static void loadDynamicBranding() {
        ColorUtils.dynamicBranding = ColorUtils.getStoredBranding();
    }

    public static void loadBranding() {
        loadDynamicBranding();
    }

    /**
     * The region list of the access-code screen: each "name|url" of R.array.ucaas_regions, and the
     * manual entry, whose server the user types.
     */
    public static List<LoginInfo> getPreLoginMenuItems(Context ctx) {
        List<LoginInfo> regions = new ArrayList<LoginInfo>();
        for (String entry : ctx.getResources().getStringArray(R.array.ucaas_regions)) {
            String[] parts = entry.split("\\|", 2);
            LoginInfo region = new LoginInfo();
            region.setUsername(parts[0]);
            region.setPassword(parts.length > 1 ? parts[1] : null);
            region.setServer(region.getPassword());
            regions.add(region);
        }
        LoginInfo manual = new LoginInfo();
        manual.setUsername(ctx.getString(R.string.region_manual));
        manual.setComplete(true);
        regions.add(manual);
        return regions;
    }

    // ---------------------------------------------------------------- names

    private static String join(String first, String last) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(first)) {
            sb.append(first.trim());
        }
        if (!TextUtils.isEmpty(last)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(last.trim());
        }
        return sb.toString();
    }

    /**
     * In the user's order: "Ann Lee", "Lee, Ann" (or "Lee Ann" without comma); CJK names as
     * "LeeAnn".
     */
    private static String ordered(String first, String last, boolean withComma) {
        if (TextUtils.isEmpty(first) || TextUtils.isEmpty(last)) {
            return join(first, last);
        }
        if (isFamilyNameFirst(first, last)) {
            return last + first;
        }
        if (displayFirstNameFirst) {
            return first + " " + last;
        }
        return last + (withComma ? ", " : " ") + first;
    }

    public static String getFullName(String first, String last) {
        return join(first, last);
    }

    public static String getFullName(ContactRecord record) {
        return join(record.getFirstName(), record.getLastName());
    }

    public static String joinNameParts(String first, String last) {
        return join(first, last);
    }

    /**
     * The display name, else the names in the user's order.
     */
    public static String getFormattedStoredName(ContactRecord record) {
        if (!TextUtils.isEmpty(record.getDisplayName())) {
            return record.getDisplayName();
        }
        return ordered(record.getFirstName(), record.getLastName(), true);
    }

    public static String getDisplayName(ContactRecord record) {
        return getFormattedStoredName(record);
    }

    public static String getContactName(ContactRecord record) {
        return getFormattedStoredName(record);
    }

    public static String getLowerCaseName(ContactRecord record) {
        return getFormattedStoredName(record).toLowerCase();
    }

    public static String getContactDisplayName(ContactRecord record, boolean withComma) {
        if (!TextUtils.isEmpty(record.getDisplayName())) {
            return record.getDisplayName();
        }
        return ordered(record.getFirstName(), record.getLastName(), withComma);
    }

    public static String getDisplayName(ChatContact contact) {
        if (!TextUtils.isEmpty(contact.getDisplayName())) {
            return contact.getDisplayName();
        }
        return ordered(contact.getFirstName(), contact.getLastName(), true);
    }

    public static String getFormattedContactName(ChatContact contact) {
        return getDisplayName(contact);
    }

    /**
     * The name, else R.string.unknown_caller.
     */
    public static String getDisplayNameOrUnknown(ChatContact contact) {
        String name = contact != null ? getDisplayName(contact) : null;
        return TextUtils.isEmpty(name) ? context.getString(R.string.unknown_caller) : name;
    }

    /**
     * The first non-empty of the display name, the ordered names and the nickname.
     */
    public static String getDisplayName(String displayName, String first, String last, String nickname, boolean withComma) {
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        String name = ordered(first, last, withComma);
        return !TextUtils.isEmpty(name) ? name : nickname;
    }

    /**
     * The lower-case name a room participant sorts by.
     */
    public static String getParticipantDisplayName(MUCParticipant participant) {
        String name = getDisplayName(null, participant.getFirstName(), participant.getLastName(), participant.getNickname(), true);
        return name != null ? name.toLowerCase() : "";
    }

    /**
     * Initials for an avatar: the first letters of first and last name, or of the first two
     * words of first when last is empty. "Ann Lee" gives "AL".
     */
    public static String getInitialsForNames(String first, String last) {
        StringBuilder sb = new StringBuilder();
        String[] words = join(first, last).split("\\s+");
        for (String word : words) {
            if (word.length() > 0 && sb.length() < 2) {
                sb.appendCodePoint(word.codePointAt(0));
            }
        }
        return sb.toString().toUpperCase();
    }

    /**
     * The avatar initials of a stored contact.
     */
    public static String getStoredContactName(ContactRecord record) {
        String initials = getInitialsForNames(record.getFirstName(), record.getLastName());
        return !TextUtils.isEmpty(initials) ? initials : getInitialsForNames(record.getDisplayName(), null);
    }

    public static String getContactDetails(ContactRecord record) {
        return getStoredContactName(record);
    }

    /**
     * The avatar initials of a directory contact.
     */
    public static String getContactDisplayName(ChatContact contact) {
        String initials = getInitialsForNames(contact.getFirstName(), contact.getLastName());
        return !TextUtils.isEmpty(initials) ? initials : getInitialsForNames(contact.getDisplayName(), null);
    }

    /**
     * The upper-case first character, as the avatar of a number or a section header.
     */
    public static String getSectionLetter(String text) {
        return TextUtils.isEmpty(text) ? "" : text.substring(0, 1).toUpperCase();
    }

    /**
     * The IM address (or user id) of a contact; with localPart only the part before "@".
     */
    public static String getContactAddress(ContactRecord record, boolean localPart) {
        String address = !TextUtils.isEmpty(record.getImAddress()) ? record.getImAddress()
                : !TextUtils.isEmpty(record.getJid()) ? record.getJid() : record.getUserId();
        if (localPart && address != null && address.indexOf('@') > 0) {
            address = address.substring(0, address.indexOf('@'));
        }
        return address;
    }

    /**
     * Names written in Chinese, Japanese or Korean script, which put the family name first.
     */
    public static boolean isCjkName(String first, String last) {
        return isCjk(first) || isCjk(last);
    }

    public static boolean isFamilyNameFirst(String first, String last) {
        return isCjkName(first, last);
    }

    public static boolean shouldSwapNames(String first, String last) {
        return isCjkName(first, last);
    }

    private static boolean isCjk(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    /**
     * Stores the user's own name as the profile shows it.
     */
    public static void storeUserName(String first, String last) {
        PreferenceUtil.putString("uDisplayName", join(first, last));
    }

    /**
     * "Unavailable" callers as R.string.unavailable, the other withheld ones as
     * R.string.unknown_caller.
     */
    public static String getRestrictedCallerName(String number) {
        return "Unavailable".equalsIgnoreCase(number) ? context.getString(R.string.unavailable)
                : context.getString(R.string.unknown_caller);
    }

    /**
     * A SIP or tel address as its user part ("sip:2001@host" gives "2001"); nothing as
     * R.string.unavailable.
     */
    public static String normalizeCallerName(String name) {
        if (TextUtils.isEmpty(name)) {
            return context.getString(R.string.unavailable);
        }
        String result = name.trim();
        if (result.startsWith("sip:") || result.startsWith("tel:")) {
            result = result.substring(4);
            if (result.indexOf('@') > 0) {
                result = result.substring(0, result.indexOf('@'));
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- numbers

    /**
     * The number without the separators that format it: "+1 (555) 010-1" gives "+15550101"; a text that is no
     * number, such as a call log's "Unavailable", stays as it is.
     */
    public static String stripPhoneSeparators(String number) {
        return number == null ? null : number.replaceAll("[\\s().\\-/]", "");
    }

    /**
     * A dialable number without scheme, domain or separators: "sip:+1 555-0100@host" gives
     * "+15550100".
     */
    public static String normalizeNumber(String number) {
        if (number == null) {
            return null;
        }
        String result = number.trim();
        if (result.startsWith("sip:") || result.startsWith("tel:")) {
            result = result.substring(4);
        }
        if (result.indexOf('@') > 0) {
            result = result.substring(0, result.indexOf('@'));
        }
        return PhoneNumberUtils.stripSeparators(result);
    }

    public static boolean isPhoneNumber(String text) {
        return !TextUtils.isEmpty(text) && text.indexOf('@') < 0
                && PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(text));
    }

    /**
     * The text a caller is searched by: a number without its separators, or none for a SIP name ("zephyr9",
     * "Nadezhda", "NN"), whose digits and dial characters alone would find a colleague.
     */
    public static String toSearchQuery(String number) {
        String query = normalizeNumber(number);
        return query == null || query.equals(stripPhoneSeparators(number)) && query.matches(".*\\d.*") ? query : "";
    }

    public static String formatPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted != null ? formatted : number;
    }

    /**
     * The contact's number of the given type (0 home, 2 work, 3 conference, 4 extension, 8
     * mobile), with dialable set without separators; null when it has none.
     */
    public static String getNumberByType(ContactRecord record, int type, boolean dialable) {
        List<ContactNumber> numbers = record != null ? record.getNumbers() : null;
        if (numbers != null) {
            for (ContactNumber number : numbers) {
                if (number.getType() == type && !TextUtils.isEmpty(number.getNumber())) {
                    return dialable ? PhoneNumberUtils.stripSeparators(number.getNumber()) : number.getNumber();
                }
            }
        }
        return null;
    }

    public static String getPhoneNumber(ContactRecord record, int type, boolean dialable) {
        return getNumberByType(record, type, dialable);
    }

    public static String getContactNumber(ContactRecord record, int type, boolean dialable) {
        return getNumberByType(record, type, dialable);
    }

    /**
     * The work number, else the mobile, the extension or the home number.
     */
    public static String getPrimaryNumber(ContactRecord record) {
        for (int type : new int[] {2, 8, 4, 0}) {
            String number = getNumberByType(record, type, true);
            if (number != null) {
                return number;
            }
        }
        return null;
    }

    public static String getConferenceUrl(ContactRecord record, int type, boolean dialable) {
        return getNumberByType(record, type, dialable);
    }

    /**
     * The conference number, else the primary number.
     */
    public static String getFallbackConferenceUrl(ContactRecord record) {
        String number = getNumberByType(record, 3, false);
        return number != null ? number : getPrimaryNumber(record);
    }

    /**
     * Fills in the conference number and PIN from the contact's vCard ("number;pin"), or asks the
     * server for the vCard when it isn't stored yet.
     */
    public static void populateConferenceInfo(ChatContact contact) {
        if (contact == null || TextUtils.isEmpty(contact.getJid())) {
            return;
        }
        VCardBean vcard = ContactsManager.getInstance().getVCard(contact.getJid());
        if (vcard == null) {
            HttpManager.getInstance().queueContactFetch(contact.getJid());
        } else if (!TextUtils.isEmpty(vcard.getConfCall())) {
            String[] parts = vcard.getConfCall().split(";", 2);
            contact.setConferenceNumber(parts[0]);
            if (parts.length > 1) {
                contact.setConferencePin(parts[1]);
            }
        }
    }

    /**
     * The room's dial-in: its first access number, the conference id and "#", e.g.
     * "5550100,1234#"; null without them.
     */
    public static String getMeetingDialIn(SubscriberDetailsResponse response) {
        SubscriberDetailsResponse.GetRoomResponse room = response.getMyroom();
        if (room == null || room.getPstnAccessNumbers() == null || room.getPstnAccessNumbers().isEmpty()) {
            return null;
        }
        String number = room.getPstnAccessNumbers().get(0).getNumber();
        return TextUtils.isEmpty(room.getConferenceId()) ? number : number + "," + room.getConferenceId() + "#";
    }

    /**
     * The configured BroadWorks Anywhere portal number.
     */
    public static String getAnywherePortalNumber() {
        ConfigDetailsBean config = getConfigBean();
        return config != null ? config.getBroadWorksAnywherePortalPhoneNumber() : null;
    }

    // ---------------------------------------------------------------- messages and presence

    /**
     * The user's domain, the part of the user's address after "@".
     */
    public static String getDomain() {
        String jid = HttpManager.getInstance().getUserJid();
        if (TextUtils.isEmpty(jid) || jid.indexOf('@') < 0) {
            return "";
        }
        String domain = jid.substring(jid.indexOf('@') + 1);
        return domain.indexOf('/') >= 0 ? domain.substring(0, domain.indexOf('/')) : domain;
    }

    /**
     * Added to a phone number to address it as SMS: "@sms." and the user's domain.
     */
    public static String getSmsDomainSuffix() {
        String domain = getDomain();
        return TextUtils.isEmpty(domain) ? "" : "@sms." + domain;
    }

    /**
     * The address of the whole company (broadcasts to everyone).
     */
    public static boolean isCompanyAddress(String address) {
        return !TextUtils.isEmpty(address) && address.equalsIgnoreCase(getDomain());
    }

    public static boolean isContactValid(String address) {
        return !TextUtils.isEmpty(address) && address.indexOf('@') > 0;
    }

    public static boolean isOutgoing(MessageBean message) {
        return message.isSender();
    }

    /**
     * Sent by this user, from this device or another one.
     */
    public static boolean isOwnMessage(MessageBean message) {
        if (message.isSender()) {
            return true;
        }
        String own = HttpManager.getInstance().getUserJid();
        String from = message.getFrom();
        return own != null && from != null && bareAddress(from).equalsIgnoreCase(bareAddress(own));
    }

    private static String bareAddress(String address) {
        return address.indexOf('/') >= 0 ? address.substring(0, address.indexOf('/')) : address;
    }

    /**
     * A new outgoing chat message to buddy, the conversation's contact; with smsLabel set it goes out as SMS.
     */
    public static MessageBean createChatMessage(String buddy, String smsLabel) {
        MessageBean message = new MessageBean();
        message.setType("chat");
        message.setTo(buddy);
        message.setFrom(HttpManager.getInstance().getUserJid());
        message.setContactId(buddy);
        message.setIsSender(true);
        if (!TextUtils.isEmpty(smsLabel)) {
            message.setCustomType("SMS");
        }
        message.setMsgId(UUID.randomUUID().toString());
        message.setCreatedTs(System.currentTimeMillis());
        return message;
    }

    /**
     * The same contact shown offline, without location or status text.
     */
    public static PresenceBean createOfflinePresence(PresenceBean presence) {
        PresenceBean offline = new PresenceBean(PresenceManager.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE));
        offline.setJid(presence.getJid());
        return offline;
    }

    /**
     * The caller's name: the contact's, else the address unless it is "Unavailable", else the
     * number.
     */
    public static String getCallerLabel(VoicemailMessage message, ContactRecord contact) {
        if (contact != null) {
            return getFormattedStoredName(contact);
        }
        String address = message.getAddress();
        if (!TextUtils.isEmpty(address) && !"Unavailable".equalsIgnoreCase(address)) {
            return address;
        }
        return message.getPhoneNumber();
    }

    /**
     * The caller's number when it is not already the label, else "".
     */
    public static String getCallerDisplay(VoicemailMessage message, ContactRecord contact) {
        String number = message.getPhoneNumber();
        if (TextUtils.isEmpty(number) || number.equals(getCallerLabel(message, contact))) {
            return "";
        }
        return number;
    }

    // ---------------------------------------------------------------- ids and text

    /**
     * A new id, unique in this app: the time in milliseconds, counted up when taken twice.
     */
    public static long generateId() {
        while (true) {
            long last = lastId.get();
            long next = Math.max(last + 1, System.currentTimeMillis());
            if (lastId.compareAndSet(last, next)) {
                return next;
            }
        }
    }

    public static int generateRandomCode() {
        return new SecureRandom().nextInt(Integer.MAX_VALUE);
    }

    public static int parseInt(String value, int defVal) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return defVal;
        }
    }

    public static int parseIntOr(String value, int defVal) {
        return parseInt(value, defVal);
    }

    /**
     * Long.MAX_VALUE for text that is not a number, so an unknown expiry never counts as expired.
     */
    public static long parseLongOrMax(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return Long.MAX_VALUE;
        }
    }

    public static long parseExpiryDays(String value) {
        return parseLongOrMax(value);
    }

    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The UTF-8 text of a hex string, e.g. "4869" gives "Hi".
     */
    public static String hexToString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return hex;
        }
    }

    /**
     * The UTF-8 text of Base64 data; text that is not Base64 comes back as given.
     */
    public static String decodeBase64(String data) {
        if (TextUtils.isEmpty(data)) {
            return data;
        }
        try {
            return new String(Base64.decode(data, Base64.DEFAULT), "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return data;
        }
    }

    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    public static String encodeToken(String token) {
        return urlEncode(token);
    }

    public static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    public static String decodeUrl(String text) {
        return urlDecode(text);
    }

    public static String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Turns HTML entities back into characters ("&amp;lt;" gives "<", "&amp;#233;" gives "é");
     * line breaks and tags stay as they are.
     */
    public static String unescapeHtml(String text) {
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '&' ? text.indexOf(';', i) : -1;
            String entity = end > i && end - i <= 10 ? text.substring(i + 1, end) : null;
            String value = entity != null ? entityValue(entity) : null;
            if (value != null) {
                sb.append(value);
                i = end + 1;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    private static String entityValue(String entity) {
        switch (entity) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return "\u00a0";
            default:
                try {
                    if (entity.startsWith("#x") || entity.startsWith("#X")) {
                        return new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
                    } else if (entity.startsWith("#")) {
                        return new String(Character.toChars(Integer.parseInt(entity.substring(1))));
                    }
                } catch (IllegalArgumentException e) {
                    return null;
                }
                return null;
        }
    }

    public static boolean isValidMimeType(String type) {
        return !TextUtils.isEmpty(type) && type.matches("[\\w.+-]+/[\\w.+-]+");
    }

    public static String getHexColor(int colorRes) {
        return String.format("#%06X", 0xFFFFFF & ColorUtils.getColor(context, colorRes));
    }

    /**
     * The date and time of day, with "Today" and "Yesterday" by name.
     */
    public static String formatDateWithTime(long timestamp) {
        return DateFormatter.formatDate(context, timestamp, true);
    }

    public static String formatCallLogDate(long timestamp) {
        return DateFormatter.formatDate(context, timestamp, false);
    }

    // ---------------------------------------------------------------- files

    /**
     * True, after telling the user, when the file is over the upload limit of attachments.
     */
    public static boolean checkUploadLimit(Context ctx, Uri uri) {
        long size = -1;
        if ("content".equals(uri.getScheme())) {
            android.database.Cursor cursor = ctx.getContentResolver().query(uri,
                    new String[] {android.provider.OpenableColumns.SIZE}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    size = cursor.getLong(0);
                }
                cursor.close();
            }
        } else if (uri.getPath() != null) {
            size = new File(uri.getPath()).length();
        }
        if (size > UPLOAD_LIMIT_BYTES) {
            android.widget.Toast.makeText(ctx, ctx.getString(R.string.attachment_too_large,
                    UPLOAD_LIMIT_BYTES / (1024 * 1024)), android.widget.Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * The app's external files folder (where the logs are), or its internal one.
     */
    public static String getLogDirectory() {
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    public static void createDirectory(String parent, String name) {
        new File(parent, name).mkdirs();
    }

    /**
     * The iris folder under the files directory, where the users' vCard folders are.
     */
    public static void createIrisDirectory() {
        createDirectory(PathConfig.filesDir, PathConfig.irisDir);
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    private static File getContactStorageFile() {
        return new File(context.getFilesDir(), "contact_storage.xml");
    }

    /**
     * Keeps the contact list XML last read from or written to the messaging server.
     */
    public static void saveContactStorage(byte[] data) {
        try {
            FileOutputStream out = new FileOutputStream(getContactStorageFile());
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }
    }

    /**
     * The saved contact list XML, or null when there is none.
     */
    public static byte[] loadContactStorage() {
        File file = getContactStorageFile();
        if (!file.exists()) {
            return null;
        }
        try {
            return readBytes(new FileInputStream(file));
        } catch (IOException e) {
            AppLog.logException(TAG, e.getMessage(), e);
            return null;
        }
    }

    public static File getVoicemailDirectory(Context ctx) {
        File dir = new File(ctx.getCacheDir(), "voicemail");
        dir.mkdirs();
        return dir;
    }

    /**
     * Where a voicemail recording is kept: the message id, with the extension of the media type
     * recorded when it was downloaded.
     */
    public static String getRecordingPath(Context ctx, String messageId, int mediaType) {
        String type = messageId != null ? mediaTypes.get(messageId) : null;
        String extension = type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : null;
        String name = extension != null ? messageId + "." + extension : messageId;
        return new File(getVoicemailDirectory(ctx), name).getAbsolutePath();
    }

    public static void deleteVoicemail(Context ctx, String messageId) {
        if (messageId != null) {
            new File(getRecordingPath(ctx, messageId, 0)).delete();
            mediaTypes.remove(messageId);
        }
    }

    public static void clearVoicemailCache(Context ctx) {
        DebugFileHelper.deleteFiles(getVoicemailDirectory(ctx).getPath(), false);
        mediaTypes.clear();
    }

    /**
     * Deletes the web storage (local storage, databases) of the app's web views.
     */
    public static void clearWebViewCache() {
        WebStorage.getInstance().deleteAllData();
    }

    // ---------------------------------------------------------------- images and drawables

    private static int resolveColor(int colorOrRes) {
        try {
            context.getResources().getResourceTypeName(colorOrRes);
            return ColorUtils.getColor(context, colorOrRes);
        } catch (Resources.NotFoundException e) {
            return colorOrRes;
        }
    }

    /** Tints the image the view shows, not the view: an image set after it keeps its own colours. */
    public static void tintImage(ImageView imageView, int colorRes) {
        if (imageView != null && imageView.getDrawable() != null) {
            imageView.getDrawable().mutate().setColorFilter(ColorUtils.getColor(imageView.getContext(), colorRes), PorterDuff.Mode.SRC_IN);
        }
    }

    public static void tintDrawable(Drawable drawable, int colorRes) {
        if (drawable != null) {
            drawable.setColorFilter(ColorUtils.getColor(context, colorRes), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A copy of the drawable in one colour, given as a colour resource or a colour value.
     */
    public static Drawable getTintedDrawable(int drawableRes, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
        drawable.setColorFilter(resolveColor(color), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * Like getTintedDrawable, as a tint that state drawables (check boxes) keep.
     */
    public static Drawable getWrappedTintedDrawable(int drawableRes, int colorRes) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, resolveColor(colorRes));
        return drawable;
    }

    /**
     * The drawable in normalColor, and in pressedColor while pressed.
     */
    public static Drawable createStateListDrawable(Resources resources, int drawableRes, int normalColor, int pressedColor) {
        Drawable normal = resources.getDrawable(drawableRes, null).mutate();
        normal.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        Drawable pressed = resources.getDrawable(drawableRes, null).mutate();
        pressed.setColorFilter(pressedColor, PorterDuff.Mode.SRC_IN);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, pressed);
        states.addState(new int[] {}, normal);
        return states;
    }

    public static Bitmap drawableToBitmap(Context ctx, Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return drawableToBitmapSized(ctx, drawable);
        }
        return render(drawable, width, height);
    }

    /**
     * The drawable at the size of a notification's large icon.
     */
    public static Bitmap drawableToBitmapSized(Context ctx, Drawable drawable) {
        Resources res = ctx.getResources();
        return render(drawable, res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height));
    }

    private static Bitmap render(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The centre square of the bitmap, cut to a circle.
     */
    public static Bitmap toCircleBitmap(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /**
     * The contact's cached avatar, or null.
     */
    public static Bitmap loadContactPhoto(String address) {
        BitmapDrawable drawable = BitmapCache.getInstance(context).getDrawable(address);
        return drawable != null ? drawable.getBitmap() : null;
    }

    // ---------------------------------------------------------------- screens, dialogs and intents

    /**
     * Shrinks the dial pad's digits to fit narrow screens (a tenth of the screen width at most).
     */
    public static void setupDialPadTextSizes(Activity activity, View view) {
        View digits = view.findViewById(R.id.digitsText);
        if (digits instanceof TextView) {
            TextView text = (TextView) digits;
            float max = activity.getResources().getDisplayMetrics().widthPixels / 10f;
            if (text.getTextSize() > max) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, max);
            }
        }
    }

    /**
     * The keyboard's send (or done) key acts like Enter, which the field's key listener sends on.
     */
    public static TextView.OnEditorActionListener createEditorActionListener(final EditText editText) {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                    editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                    editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * A dialog with the given buttons; an empty button text leaves that button out. Only a dialog
     * with a negative button can be cancelled (Back, a tap outside); one without waits for its button.
     */
    public static Dialog showDialog(Activity activity, String title, String message, String positive,
            String negative, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setCancelable(!TextUtils.isEmpty(negative));
        if (!TextUtils.isEmpty(positive)) {
            builder.setPositiveButton(positive, listener);
        }
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, listener);
        }
        return builder.show();
    }

    public static Dialog showDialogWithNeutral(Activity activity, String title, String message, String positive,
            String negative, String neutral, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);
        if (!TextUtils.isEmpty(positive)) {
            builder.setPositiveButton(positive, listener);
        }
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, listener);
        }
        if (!TextUtils.isEmpty(neutral)) {
            builder.setNeutralButton(neutral, listener);
        }
        return builder.show();
    }

    /**
     * Reminds of the password expiry and offers to update it; remembered for the user, so it
     * comes at most once a day.
     */
    public static void showPasswordExpiryDialog(final Activity activity, long daysLeft) {
        PreferenceUtil.getInstance().setLastPasswordDialogTime(HttpManager.getInstance().getUserJid(), System.currentTimeMillis());
        showDialog(activity, null, activity.getString(R.string.password_expiry_message, daysLeft),
                activity.getString(R.string.update), activity.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE && activity instanceof org.belrito.iris.activity.FragmentBaseActivity) {
                            LoginHelper.showUpdatePassword((org.belrito.iris.activity.FragmentBaseActivity) activity);
                        }
                    }
                });
    }

    public static void showTokenExpiryDialog(Activity activity, Integer daysLeft) {
        showDialog(activity, null, activity.getString(R.string.token_expiry_message, daysLeft),
                activity.getString(R.string.ok), null, null);
    }

    /**
     * The look of the next progress dialog: its spinner drawable and colour.
     */
    public static void setProgressStyle(int drawableRes, int colorRes) {
        progressDrawableRes = drawableRes;
        progressColorRes = colorRes;
    }

    /**
     * One progress dialog at a time; showing another replaces it. Callable from any thread.
     */
    public static void showProgress(final Context ctx, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                hideNow();
                if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
                    return;
                }
                progressDialog = new ProgressDialog(ctx);
                progressDialog.setMessage(message);
                progressDialog.setCancelable(false);
                if (progressDrawableRes != 0) {
                    progressDialog.setIndeterminateDrawable(getTintedDrawable(progressDrawableRes, progressColorRes));
                }
                progressDialog.show();
            }
        });
    }

    public static void showProgressDialog(Context ctx, String message) {
        showProgress(ctx, message);
    }

    /**
     * Callable from any thread; nothing happens when no dialog is shown.
     */
    public static void dismissProgress() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                hideNow();
            }
        });
    }

    public static void hideProgress() {
        dismissProgress();
    }

    public static void hideProgressDialog() {
        dismissProgress();
    }

    private static void hideNow() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                AppLog.logException(TAG, e.getMessage(), e);
            }
            progressDialog = null;
        }
    }

    /**
     * Opens the view's context menu, with the bundle on the view (R.id.data) for the menu items.
     */
    public static void showContextMenuWithBundle(Fragment fragment, View view, Bundle bundle) {
        view.setTag(R.id.data, bundle);
        showContextMenu(fragment, view);
    }

    public static void showDialingMenu(Fragment fragment, View view, Bundle bundle) {
        showContextMenuWithBundle(fragment, view, bundle);
    }

    public static void showMediaMenu(Fragment fragment, View view) {
        showContextMenu(fragment, view);
    }

    public static void showContextMenu(Fragment fragment, View view) {
        fragment.registerForContextMenu(view);
        fragment.requireActivity().openContextMenu(view);
        fragment.unregisterForContextMenu(view);
    }

    public static void copyToClipboard(Context ctx, String text) {
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(ctx.getString(R.string.app_name), text));
    }

    public static void openUrl(String url) {
        getApp().openUrl(url);
    }

    public static void openHelpUrl() {
        openUrl(context.getString(R.string.helpURL));
    }

    /**
     * Opens a meeting link in the meeting app when it is installed, else in the browser.
     */
    public static void openMeetLink(Uri link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String meetApp = context.getString(R.string.meet_app);
        if (isAppInstalled(context, meetApp)) {
            intent.setPackage(meetApp);
        }
        context.startActivity(intent);
    }

    /**
     * The app's page in the store, or on the store's web site without a store app.
     */
    public static void openAppStore() {
        String packageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            openUrl("https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    /**
     * Opens a downloaded attachment in another app; false when there is no local copy.
     */
    public static boolean openLocalAttachment(Fragment fragment, View view, AttachmentBean attachment) {
        String path = attachment != null ? attachment.getFileLocation() : null;
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(urlDecode(path.replace("file://", "")));
        if (!file.exists()) {
            return false;
        }
        Context ctx = fragment.requireContext();
        Uri uri = FileProvider.getUriForFile(ctx, FileProviderAuthorities.getAuthority(ctx), file);
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type != null ? type : "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            fragment.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            AppLog.logException(TAG, e.getMessage(), e);
            return false;
        }
    }

    public static void sendEmail(Activity activity, String to) {
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(to))));
    }

    /**
     * Lets the user pick a mail app for a message with an optional attachment (the zipped logs).
     */
    public static void sendZipEmail(Context ctx, String subject, String body, String[] to, Uri attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(attachment != null ? "application/zip" : "message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (to != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        }
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Intent chooser = Intent.createChooser(intent, subject);
        if (!(ctx instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(chooser);
    }

    /**
     * The subject of the log mail: app, version and user.
     */
    public static String getLogHeader(Activity activity) {
        return activity.getString(R.string.app_name) + " " + getAppVersion() + " logs - " + PreferenceUtil.getUserName();
    }

    /**
     * The body of the log mail: app, device and user.
     */
    public static String getLogContent(Activity activity) {
        return "App: " + getUserAgent() + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nUser: " + PreferenceUtil.getUserName() + "\nTime: " + DateFormatter.getCurrentTimestamp();
    }

    /**
     * Plays a sound resource once.
     */
    public static void playSound(int rawRes) {
        MediaPlayer player = MediaPlayer.create(context, rawRes);
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }
    }
}
