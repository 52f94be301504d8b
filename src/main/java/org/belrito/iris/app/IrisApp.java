/*
 * Application subclass that sets up process-wide services at launch and watches the home screen's
 * lifecycle. onCreate hands the context to shared helpers, starts Firebase and the session and
 * HTTP managers, then initializeComponents installs crash, ANR and RxJava error handlers, loads
 * branding, creates notification channels and registers receivers. It also supplies a CallScreen
 * callback object and a ThemeProvider to CommonConfig; most callback getters and setters read or
 * write PreferenceUtil keys or resource flags. The per-user DatabaseManager is guarded by
 * Utils.dataLock. Home-screen start and resume events schedule or cancel a Timer task that tells
 * CallingModuleManager when the app has gone to the background.
 */
package org.belrito.iris.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import ca.bell.btcmobile.R;

import com.belrito.android.common.feature.AuthCredentials;
import com.belrito.android.common.feature.CallScreen;
import com.belrito.android.common.feature.CommonConfig;
import com.belrito.android.common.feature.LoginDetails;
import com.belrito.android.common.theme.ThemeProvider;
import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.LoginActivity;
import org.belrito.iris.activity.PreLoginActivity;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.calls.AutomaticUpgradeManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.debug.DebugManager;
import org.belrito.iris.text.StatusFormatter;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.PathConfig;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.belrito.iris.widget.CallFeatureWidgetProvider;

/**
 * Application entry point, responsible for registering handlers, initializing session and database managers.
 */
public class IrisApp extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Tag passed to every AppLog call in this class, including from the static handleRxError.
     */
    private static final String logTag = "org.belrito.iris.app.IrisApp";
    /**
     * Current DatabaseManager, or null before first use or after resetDatabase; reads and swaps
     * happen under Utils.dataLock's write lock.
     */
    private DatabaseManager database;

    /**
     * One Timer thread runs every ForegroundCheckTask; a cancelled task is purged from its queue,
     * never reused.
     */
    private Timer timer = new Timer();

    /**
     * Set when the home screen pauses and cleared when it resumes.
     */
    private boolean homeScreenPaused;
    /**
     * Filled on the first getNotificationManager call, which also creates the channels;
     * createOngoingWidgetChannel relies on it being non-null.
     */
    private NotificationManager notificationManager;

    /**
     * Held so that registerWidgetProvider registers the receiver at most once per process.
     */
    private CallFeatureWidgetProvider widgetProvider;
    private PhoneStateBroadcastReceiver phoneStateReceiver;
    
    /**
     * Cached mode; null until getAppMode first reads the stored ordinal or setAppMode assigns it.
     */
    private AppMode appMode;

    private boolean active;

    /**
     * Set to CallingModuleManager.getInstance() during initializeComponents.
     */
    CallingModuleManager sessionManager;
    /**
     * Pending background check, or null if none has been scheduled yet.
     */
    private ForegroundCheckTask foregroundCheckTask;

    /**
     * Static, so it holds one flag for the whole process; true between the home screen's onStart
     * and onStop.
     */
    private static boolean homeScreenVisible;

    /**
     * Created and started at the end of initializeComponents.
     */
    com.github.anrwatchdog.ANRWatchDog anrWatchdog;

    /**
     * Stored as an ordinal, so reordering these constants changes which mode a saved value maps
     * to.
     */
    public enum AppMode {FULL_MODE, ML_MODE, SOFT_PHONE_MODE};

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public AppMode getAppMode() {
        if (appMode == null) {
            // Defaults to FULL_MODE's ordinal (0) when nothing is stored; a stored 1 yields
            // ML_MODE, and any value outside 0..2 makes the values() lookup throw.
            final int currentAppMode = PreferenceUtil.getInt("APP_MODE", AppMode.FULL_MODE.ordinal());
            appMode = AppMode.values()[currentAppMode];
        }
        return appMode;
    }

    public void setAppMode(AppMode appMode) {
        // Persists the ordinal before caching it, so a later process reads the same mode back.
        PreferenceUtil.putInt("APP_MODE", appMode.ordinal());
        this.appMode = appMode;
    }
    /**
     * Initializes objects at application launch.
     */
    @Override
    public void onCreate() {
        // Utils gets the application context ahead of every other step below.
        super.onCreate();

        final long now = System.currentTimeMillis();
        Log.d("======== ", "IrisApp onCreate" + (System.currentTimeMillis() - now));
        Utils.setContext(getApplicationContext());

        // Runs PreferenceUtil.getAppPassword on its own max-priority thread, so onCreate does not
        // wait for it.
        Thread t = new Thread() {
            public void run() {
                Log.d("======== ", "IrisApp getAppPassword start");
                PreferenceUtil.getAppPassword();
                Log.d("======== ", "IrisApp getAppPassword end");
            }
        };
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();

        // init firebase
        FirebaseOptions option = new FirebaseOptions.Builder()
                .setGcmSenderId(getString(R.string.gcm_defaultSenderId))
                .setApplicationId(getPackageName()).build();
        FirebaseApp.initializeApp(this, option);

        // The session manager is initialized before initializeComponents, whose CallScreen
        // callbacks and getDatabase call XsiSessionManager.getInstance().
        XsiSessionManager.initialize(getApplicationContext());

        HttpManager.setAppContext(getApplicationContext());
        AutomaticUpgradeManager.setAppContext(getApplicationContext());
        initializeComponents();
        Log.d("========", "IrisApp Init Ended " + (System.currentTimeMillis() - now));
    }


    private void initializeComponents() {

        // Crash reporting is set up before anything below can throw, so later startup failures are
        // reported.
        DebugManager.getInstance(getApplicationContext()).initCrashReporting(this, false);
        StatusFormatter.initialize();

        registerActivityLifecycleCallbacks(this);
        DebugManager.getInstance().initLogging(getApplicationContext());

        AppLog.logDebug(logTag, "App Launched. Version " + Utils.getUserAgent());

        sessionManager = CallingModuleManager.getInstance();


        // Captures the previous default handler before replacing it, so the new handler can log
        // the throwable and then pass it on and keep the platform's crash behaviour.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                AppLog.logDebug(logTag, "===========Uncaught Exception===========");
                AppLog.logException(logTag, throwable.getMessage(), throwable);
                defaultHandler.uncaughtException(thread, throwable);
            }
        });

        // Branding is loaded before the theme provider and callbacks below, which read ColorUtils
        // values.
        initSessionData();


        // Called only for its side effect of creating the notification channels at startup.
        getNotificationManager();


        registerWidgetProvider();

        registerPhoneStateReceiver();

        // The CallScreen object below is how the shared module reads and stores app settings.
        CommonConfig.getInstance().setCallbacks(callbacks);
        // Theme colors come from fixed resources: accent reuses PrimaryButton and surface reuses
        // PrimaryBackground.
        CommonConfig.getInstance().setThemeProvider(new ThemeProvider() {
            @Override
            public int getPrimaryButtonColor(Context ctx) {
                return ColorUtils.getColor(ctx, R.color.PrimaryButton);
            }

            @Override
            public int getPrimaryButtonReverseColor(Context ctx) {
                return ColorUtils.getColor(ctx, R.color.PrimaryButtonReverse);
            }

            @Override
            public int getAccentColor(Context ctx) {
                return ColorUtils.getColor(ctx, R.color.PrimaryButton);
            }

            @Override
            public int getBackgroundColor(Context ctx) {
                return ColorUtils.getColor(ctx, R.color.PrimaryBackground);
            }

            @Override
            public int getSecondaryTextColor(Context ctx) {
                return ColorUtils.getColor(ctx, R.color.SecondaryText);
            }

            @Override
            public int getSurfaceColor(Context ctx) {
                return ColorUtils.getColor(ctx, R.color.PrimaryBackground);
            }
        });
        anrWatchdog = new com.github.anrwatchdog.ANRWatchDog();
        // The listener catches its own failures so an error while logging does not escape the
        // watchdog's thread.
        anrWatchdog.setANRListener(new com.github.anrwatchdog.ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(com.github.anrwatchdog.ANRError error) {
                try {
                    AppLog.logDebug(logTag, "===========ANRError===========");
                    AppLog.logException(logTag, error.getMessage(), error.fillInStackTrace());
                    Crashlytics.logException(error.fillInStackTrace());
                } catch (Exception e) {
                    AppLog.logException(logTag, e.getMessage(), e);
                }
            }
        });
        // Only the main thread's stack is reported with an ANR, not every thread's.
        anrWatchdog.setReportMainThreadOnly();
        anrWatchdog.start();


        // Configure the RxJava2 default error handler
        RxJavaPlugins.setErrorHandler(e -> handleRxError(e));

    }

    /**
     * UndeliverableException, which RxJava raises when an error has no subscriber to receive it,
     * is logged and dropped; any other throwable goes to the current thread's uncaught handler,
     * which ends in the handler installed above and then the platform default.
     */
    private static void handleRxError(Throwable e) throws Exception {

        if (e instanceof io.reactivex.exceptions.UndeliverableException)
        {
            AppLog.logException(logTag, "Error UndeliverableException ::", e);

        }
        else
        {
            Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
    }

    /**
     * Only on API 26 and later, and only once: the null check turns repeat calls, such as the one
     * in setUnreadBadgeCount, into no-ops. Senders must hold the named permission for the receiver
     * to get their broadcasts.
     */
    public void registerWidgetProvider() {
        if (Build.VERSION.SDK_INT >= 26 && widgetProvider == null) {
            AppLog.logDebug(logTag, "App registerWidgetProvider");
            widgetProvider = new CallFeatureWidgetProvider();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intentFilter.addAction("connect.message.UPDATE_UNREAD_COUNT");
            registerReceiver(widgetProvider, intentFilter, "org.belrito.android.permission.WIDGET_PROVIDER", null, Context.RECEIVER_EXPORTED);
        }
    }

    /**
     * Like registerWidgetProvider, registers once on API 26 and later, here for phone-state change
     * broadcasts.
     */
    private void registerPhoneStateReceiver() {
        if (Build.VERSION.SDK_INT >= 26 && phoneStateReceiver == null) {
            phoneStateReceiver = new PhoneStateBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            registerReceiver(phoneStateReceiver, intentFilter);
        }
    }

    /**
     * MultiDex must be installed in attachBaseContext, which runs before onCreate, so that classes
     * in secondary dex files can be loaded during startup.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }


    /**
     * @return true if the home screen is visible
     */
    public boolean isHomeScreenVisible() {
        // Reads the static flag kept by onActivityStarted and onActivityStopped.
        return homeScreenVisible;
    }

    /**
     * @return database manager for the logged in user, recreated when the user changes
     */
    public DatabaseManager getDatabase() {

        // The write lock makes creation and replacement of the database exclusive. Once a database
        // exists, it is replaced only when the logged-in user id is non-empty and the database
        // name does not start with it: for user "u7" and name "u3.db" the old connections are
        // closed and a new manager is built. If construction throws, the error is logged and the
        // field may be null or unchanged.
        Utils.dataLock.writeLock().lock();;
        if (database == null) {
            try {
                database = new DatabaseManager(this);
            } catch (Exception e) {
                AppLog.logException(logTag, e.getMessage(), e);
            }
        } else {

            String userId = XsiSessionManager.getInstance().getLoginUserId();
            if (!TextUtils.isEmpty(userId) && database.getDatabaseName() != null &&
                    !database.getDatabaseName().startsWith(userId)) {
                database.closeConnections();
                try {
                    database = new DatabaseManager(this);
                } catch (Exception e) {
                    AppLog.logException(logTag, e.getMessage(), e);
                }
            }
        }
        Utils.dataLock.writeLock().unlock();;
        return database;
    }


    /**
     * Reset database state
     */
    public void resetDatabase() {
        // Unregisters everything on the old manager and clears the field under the same lock, so
        // the next getDatabase builds a new one.
        Utils.dataLock.writeLock().lock();;
        if (database != null) {
            database.unregisterAll();
        }
        database = null;
        Utils.dataLock.writeLock().unlock();;
    }

    /**
     * Creates the vCard folder for the provided name and stores its location
     * @param name new folder name
     */
    public void copyVcardsTo(final String name) {
        // Directory work runs on a new background thread, so this returns at once. It creates the
        // iris directory under filesDir, then a subfolder for name, and saves the path under
        // "VCARD_LOC"; for name "work" the saved value is filesDir + irisDir + "work/".
        Runnable runnable = new Runnable(){
            @Override
            public void run() {

                Utils.createDirectory(PathConfig.filesDir, PathConfig.irisDir);
                final String irisDirPath = PathConfig.filesDir + PathConfig.irisDir;
                Utils.createDirectory(irisDirPath, name + "/");
                PreferenceUtil.saveString("VCARD_LOC", irisDirPath + name + "/");
                Utils.createIrisDirectory();
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

        // Each start of the home screen marks it visible and schedules a fresh background check
        // 100 ms later.
        if (activity instanceof HomeScreenActivity) {
            IrisApp.homeScreenVisible = true;
            startForegroundCheck();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

        // Resuming the home screen cancels the pending check, so the check only runs when the home
        // screen starts and has not resumed within 100 ms.
        if (activity instanceof HomeScreenActivity) {
            if (homeScreenPaused) {
                homeScreenPaused = false;
            }
            cancelForegroundCheck();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity instanceof HomeScreenActivity) {
            homeScreenPaused = true;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clears visibility; no check is scheduled here, only in onActivityStarted.
        if (activity instanceof HomeScreenActivity) {
            IrisApp.homeScreenVisible = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }


    /**
     * Get the current unread total and update the unread badge count
     */
    public void updateVoicemailBadge() {
        // getDatabase may return null if construction failed, in which case the badge is left
        // unchanged.
        DatabaseManager db = getDatabase();
        if (db != null) {
            setUnreadBadgeCount(db.getUnreadTotal());
        }
    }


    /**
     * Log and store the total message count and broadcast it to the widget.
     * @param count Unread count
     */
    public void setUnreadBadgeCount(int count) {
        // Makes sure the widget receiver is registered on API 26+ before broadcasting to it.
        registerWidgetProvider();

        AppLog.logDebug(logTag, "unread badge count " + count);
        // The count is stored first, then the same intent goes out twice: as a system broadcast
        // limited to holders of the widget permission, and through LocalBroadcastManager to
        // in-process receivers.
        PreferenceUtil.putInt("notification_unread_count", count);

        Intent intent = new Intent();
        intent.setAction("connect.message.UPDATE_UNREAD_COUNT");
        intent.putExtra("unreadcount", count);
        intent.putExtra("connect.app_id", getPackageName());
        sendBroadcast(intent, "org.belrito.android.permission.WIDGET_PROVIDER");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Increments and stores the unread count of the given conversation, cancelling its
     * notification when the database has no unread messages for it.
     * @return total unread message count
     */
    public int incrementUnreadCount(String name, int count, int key) {

        // When the database has no unread messages for the named conversation, its notification
        // (tag = name, id = key) is cancelled. A zero count is replaced by the database count
        // before incrementing: with count 0 and 2 unread, 3 is stored and returned; with count 5,
        // 6 is stored. On an exception the error is logged and count is returned as far as it got.
        try {
            if (!TextUtils.isEmpty(name)) {
                if (getDatabase().getUnreadCountForConversation(name) == 0) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(name, key);
                }
            }
            if (count == 0) {
                count = getDatabase().getUnreadCountForConversation(name);
            }
            count ++;
            PreferenceUtil.putInt("notification_unread_count_" + name, count);// save the unread message count
        } catch (Exception e) {
            AppLog.logException(logTag, e.getMessage(), e);
        }
        return count;

    }

    /**
     * A TimerTask cannot be scheduled twice, so any pending task is cancelled and a new one is
     * created each time.
     */
    private void startForegroundCheck() {
        cancelForegroundCheck();
        foregroundCheckTask = new ForegroundCheckTask();
        timer.schedule(foregroundCheckTask, 100);
    }

    /**
     * purge removes cancelled tasks from the timer's queue so they are not kept until their run
     * time.
     */
    private void cancelForegroundCheck() {
        if (foregroundCheckTask != null) {
            foregroundCheckTask.cancel();
            timer.purge();
        }
    }

    /**
     * Checks if app is in background
     *
     * @return true is app in background
     */
    public boolean isAppInBackground() {
        // Looks only at the top activity of the first running task. It returns false when that
        // activity's class name loads through Class.forName from this class, and true when loading
        // fails or no task info comes back.
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

        if (taskInfo != null && (taskInfo.size() > 0)) {
            final String runningClassName = taskInfo.get(0).topActivity.getClassName();
            try {
                Class.forName(runningClassName);
                return false;
            } catch (ClassNotFoundException e) {
                return true;
            }
        }
        return true;
    }

    /**
     * Loads the dynamic branding if it has not been loaded yet.
     */
    public void initSessionData() {
        // Branding loads only when none is cached; a failure is logged so startup carries on
        // without it.
        if (ColorUtils.getDynamicBranding() == null) {
            try {
                Utils.loadDynamicBranding();
                ColorUtils.loadBranding(getApplicationContext());

            } catch (Exception e) {
                AppLog.logException(logTag, e.getMessage(), e);
            }
        }
    }

    /**
     * Returns the NotificationManager.
     * Builds notification channels for Android Build >= 26
     *
     * @return an instance of NotificationManager for this context
     */
    public NotificationManager getNotificationManager() {
        // On the first call, the manager is fetched and the channels are created; later calls
        // return the cached manager.
        if (notificationManager == null) {
            createNotificationChannels();
        }

        return notificationManager;
    }

    /**
     * Creates the notification channels on device if API >= 26: one for the ongoing widget
     * notification, one with sound and one silent channel.
     */
    private void createNotificationChannels() {
        // The field is assigned before createOngoingWidgetChannel runs, because that method posts
        // its channel through the field.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            AppLog.logDebug(logTag, "Create notification channel");

            createOngoingWidgetChannel();

            String soundUri = "android.resource://" + getPackageName() + "/" + R.raw.iris_notification_warning;
            createSoundChannel(notificationManager, "CHAT_NOTIFICATIONS_SOUND", getString(R.string.notification_channel_sound), soundUri);

            // Low-importance channel with lights on, vibration off, no badge and no sound.
            NotificationChannel silentChannel = new NotificationChannel("CHAT_NOTIFICATIONS_SILENT",
                    getString(R.string.notification_channel_silent), NotificationManager.IMPORTANCE_LOW);
            silentChannel.enableLights(true);
            silentChannel.enableVibration(false);
            silentChannel.setShowBadge(false);
            silentChannel.setSound(null, null);
            silentChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(silentChannel);
        }
    }

    /** Create a new high importance notification channel that plays the given sound.
     */
    @TargetApi(26)
    private static void createSoundChannel(NotificationManager notificationManager, String name, String label, String uri) {
        // Static helper that takes the manager as a parameter; the channel has high importance,
        // lights, vibration, a badge and a white light, and its sound plays with notification
        // usage attributes.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel notificationChannel = new NotificationChannel(name, label, importance);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        notificationChannel.setShowBadge(true);
        notificationChannel.setLightColor(Color.WHITE);
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
        notificationChannel.setSound(Uri.parse(uri), attributes);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Low importance with no lights, sound, vibration or badge. Requires notificationManager to be
     * set, which createNotificationChannels does before calling this.
     */
    @TargetApi(26)
    public void createOngoingWidgetChannel() {
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel notificationChannel = new NotificationChannel("WIDGET_NOTIFICATIONS_ONGOING", getString(R.string.notification_channel_ongoing_widget), importance);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationChannel.setShowBadge(false);
        notificationChannel.setSound(null, null);
        notificationChannel.setVibrationPattern(null);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Utility method to count the number of occurrences of a character in a string
     * @param str the string to count the number of occurrences from
     * @param charToFind the char that we are looking for in the provided string
     * @return count of the number of occurrences of the character in the string
     */
    public static int countChar(String str, char charToFind) {
        int c = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == charToFind) c++;
        }
        return c;
    }

    /**
     * CallScreen implementation given to CommonConfig. Apart from getContext, most getters return
     * a resource boolean or string, a PreferenceUtil value, or a ColorUtils branding value.
     * Several setters write the key their paired getter reads, such as setCallId and
     * getStatusMessage on "uEnterpriseEmail", and setDialedNumber and getServiceName on
     * "uDomainName".
     */
    private CallScreen callbacks = new CallScreen() {

        @Override
        public boolean isConnected() {
            return getResources().getBoolean(R.bool.isTablet);
        }

        @Override
        public Context getContext() {
            return IrisApp.this;
        }

        @Override
        public String getSubject() {
            return getPackageName();
        }

        @Override
        public boolean isAudioEnabled() {
            return getResources().getBoolean(R.bool.showSelectedRegionHostname);
        }

        @Override
        public String getTitle() {
            // Returns a title only when isIncoming is true, which happens when Utils.isUcaasMode
            // is true; otherwise null.
            return isIncoming() ? ColorUtils.getBrandingTitle() : null;
        }

        @Override
        public String getSubtitle() {
            return isIncoming() ? ColorUtils.getBrandingSubtitle() : null;
        }

        @Override
        public String getAccessToken() {
            return PreferenceUtil.getString("selectedUcaasDomain", "");
        }

        @Override
        public boolean isOnHold() {
            // In that mode a non-null flag from dynamic branding wins; otherwise the stored
            // "secureInputText" value is used, defaulting to the resource boolean.
            DynamicBrandingResponse brandingResponse = ColorUtils.getDynamicBranding();
            if (Utils.isUcaasMode() && brandingResponse != null
                    && brandingResponse.getUsernameAndPasswordPasteEditActionEnabled() != null)
                return brandingResponse.getUsernameAndPasswordPasteEditActionEnabled();

            return PreferenceUtil.getBoolean("secureInputText", getResources().getBoolean(R.bool.usernameAndPasswordPasteEditActionEnabled));
        }

        @Override
        public boolean isMuted() {
            return getResources().getBoolean(R.bool.disable_screenshot);
        }

        @Override
        public String getStatusMessage() {
            return  PreferenceUtil.getString("uEnterpriseEmail","");
        }

        @Override
        public void setCallId(String callId) {
            PreferenceUtil.putString("uEnterpriseEmail",callId);
        }

        @Override
        public String getRemoteName() {
            return PreferenceUtil.getString("uServerAdd","");
        }

        @Override
        public void setNumber(String number) {
            PreferenceUtil.putString("uServerAdd",number);
        }

        @Override
        public String getOwnerId() {
            return PreferenceUtil.getString("uAction","");
        }

        @Override
        public void setSecurityLevel(String securityLevel) {
            PreferenceUtil.putString("uAction",securityLevel);
        }

        @Override
        public String getServiceName() {
            // Unlike the other string getters, this defaults to null rather than an empty string.
            return PreferenceUtil.getString("uDomainName",null);
        }

        @Override
        public void setDialedNumber(String dialedNumber) {
            PreferenceUtil.putString("uDomainName",dialedNumber);
        }

        @Override
        public String getCallerNumber() {
            return PreferenceUtil.getString("uName","");
        }

        @Override
        public int getCallCount() {
            // Defaults to -1 when no value is stored.
            return PreferenceUtil.readInt("uTokenType",-1);
        }

        @Override
        public String getLabel() {
            return PreferenceUtil.getString("uSsoIdpName", "");
        }

        @Override
        public void loadAvatar(Context db, ImageView target, int appImageId) {
            ColorUtils.loadLogo(db,target,R.drawable.logo_top);
        }

        @Override
        public void launchCall(LoginDetails loginDetails, Activity activity) {
            // Resets the connection state and stores the credentials before starting LoginActivity
            // with the "DO_LOGIN" action.
            XsiSessionManager.getInstance().setConnectionState(0);

            //Store login credentials for re-login
            PreferenceUtil.getInstance().saveLoginDetails(loginDetails.getUserName(),
                    loginDetails.getPassword(),
                    loginDetails.getServer(),
                    loginDetails.getDomain(),
                    loginDetails.getEmail());

            Intent intent = new Intent(activity, LoginActivity.class);
            intent.setAction("DO_LOGIN");
            activity.startActivity(intent);
        }



        @Override
        public void promptPermission(Activity activity) {
            LoginActivity.startLogin(activity);
        }

        @Override
        public boolean isIncoming() {
            return Utils.isUcaasMode();
        }

        @Override
        public String getTimestamp() {
            return getString(R.string.edit_access_code);
        }

        @Override
        public void finishCall(Activity activity) {
            AppLog.logInfo(logTag,"Launching EditLoginConfigurationFragment Screen");
            // Clears the stored account keys and cached branding, then opens PreLoginActivity and
            // finishes the calling activity, so back navigation does not return to it.
            XsiSessionManager.getInstance().setConnectionState(0);

            //Clear Stored Account information
            PreferenceUtil.remove("BAM_URL");
            PreferenceUtil.remove("SELF_ACTIVATION");
            PreferenceUtil.remove("UCAAS_URL");
            PreferenceUtil.remove("KEY_DYNAMIC_BRANDING");
            PreferenceUtil.remove("SP_CODE");
            PreferenceUtil.remove("uName");

            ColorUtils.clearBranding();

            Intent intent = new Intent(activity, PreLoginActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }

        @Override
        public void showKeypad() {
            AnalyticsManager.getInstance().trackPromptedLogin();
        }


        @Override
        public void endCall() {
            AnalyticsManager.getInstance().trackSsoLogin();
        }

        @Override
        public void answerCall() {
            AnalyticsManager.getInstance().trackScreen("Login");

        }

        @Override
        public SpannableStringBuilder getStyledText() {
            // Each of the three footer links becomes a clickable span only if its link text occurs
            // in the footer string and its URL resource is non-empty. For a footer "Read Terms
            // here" with link text "Terms", the span covers indexes 5 to 10. Each span opens its
            // URL through openUrl and is drawn in the PrimaryButton color.
            final SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.login_footer_text));
            String orgText = getString(R.string.login_footer_text);
            final int fistClickable = orgText.indexOf(getString(R.string.login_footer_linkText1));
            final int secondClickable = orgText.indexOf(getString(R.string.login_footer_linkText2));
            final int thirdClickable = orgText.indexOf(getString(R.string.login_footer_linkText3));
            if (fistClickable != -1 && !TextUtils.isEmpty(getString(R.string.login_footer_link1))) {
                final ClickableSpan fistClick = new ClickableSpan() {

                    @Override
                    public void onClick(View widget) {
                        IrisApp.this.openUrl(getString(R.string.login_footer_link1));
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(ColorUtils.getColor(IrisApp.this, R.color.PrimaryButton));
                    }

                };
                sb.setSpan(fistClick, fistClickable, fistClickable + getString(R.string.login_footer_linkText1).length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
            if (secondClickable != -1 && !TextUtils.isEmpty(getString(R.string.login_footer_link2))) {
                final ClickableSpan secondClick = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        IrisApp.this.openUrl(getString(R.string.login_footer_link2));
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(ColorUtils.getColor(IrisApp.this, R.color.PrimaryButton));
                    }

                };
                sb.setSpan(secondClick, secondClickable,
                        secondClickable + getString(R.string.login_footer_linkText2).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (thirdClickable != -1 && !TextUtils.isEmpty(getString(R.string.login_footer_link3))) {
                final ClickableSpan thirdClick = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        IrisApp.this.openUrl(getString(R.string.login_footer_link3));
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(ColorUtils.getColor(IrisApp.this, R.color.PrimaryButton));
                    }

                };
                sb.setSpan(thirdClick, thirdClickable, thirdClickable + getString(R.string.login_footer_linkText3).length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return sb;
        }

        @Override
        public String getDisplayName() {
            String versionName = null;
            try {
                versionName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
                if(IrisApp.countChar(versionName,'.') == 3){
                    versionName = versionName.substring(0, versionName.lastIndexOf('.'));
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return versionName;
        }

        @Override
        public boolean isCallActive() {
            // True only outside that mode, when the saveLoginDisabled resource is false and the
            // shared login state equals 2.
            int state = CommonConfig.getInstance().getLoginState();
            return !Utils.isUcaasMode() && !getResources().getBoolean(R.bool.saveLoginDisabled) && state == 2;
        }

        @Override
        public boolean isVideoEnabled() {
            return PreferenceUtil.getBoolean("rememberPwd",false);
        }

        @Override
        public void setVideoEnabled(boolean rememberMe) {
            PreferenceUtil.putBoolean("rememberPwd",rememberMe);
        }

        @Override
        public void setCredentials(AuthCredentials credentials) {

        }

        @Override
        public String getCallId() {
            return PreferenceUtil.getAppPassword();
        }

        @Override
        public void clearState() {
            PreferenceUtil.getInstance().clearLoginDetails();
        }
    };


    public void openUrl(String link) {
        try {
            // Replaces each "%(Language)" placeholder with the language_code resource, so
            // "help/%(Language)" becomes "help/fr" when the code is "fr".
            String [] parameters = new String[]{"%(Language)"};

            for(String param : parameters){

                if(param.equals("%(Language)")){
                    link = link.replace(param, getString(R.string.language_code));
                }
            }

            Intent i = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an activity. Failures such as a link that no app can
            // handle are logged, not thrown.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(link));
            getApplicationContext().startActivity(i);
        } catch (Exception e) {
            AppLog.logException(logTag, e.getMessage(), e);
        }
    }

    /**
     * Timer task to determine when the application transitions into the background. **/
    private class ForegroundCheckTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer thread. The isInitialized check comes first, so getInstance is
            // reached only when the manager already exists.
            if (isAppInBackground() && CallingModuleManager.isInitialized()) {
                CallingModuleManager.getInstance().notifyAppInBackground();
            }
        }
    }
}
