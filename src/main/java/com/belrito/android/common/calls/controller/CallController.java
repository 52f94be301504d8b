/*
 * Runs the app's VoIP calling as a process-wide singleton. It builds the SIP, audio, notification
 * and XSI helpers, receives call events from SipCallManager as its CallEventListener, and turns
 * those events into call-state changes, tones, wake locks and callbacks to the registered UI
 * listeners. UI actions such as answer, hold, mute, swap, merge, transfer and add video come in
 * through public methods, and several of them hand the SIP work to SipCallManager on a new worker
 * thread. Number requests go out through ICallCallbacks, with the pending request kept in a
 * ChooserMode, and the chosen number comes back through onNumberChosen(). getInstance() returns
 * null until init() has run, and sipCallManager, audioController and the notification manager
 * exist only after configure() or configureLiveMeeting(). callState, incomingCall and the listener
 * fields are shared between UI calls, SIP callbacks and those worker threads.
 */
package com.belrito.android.common.calls.controller;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.activity.DialogConfig;
import com.belrito.android.common.ui.ListItem;
import com.belrito.android.common.ui.ItemListAdapter;
import com.belrito.android.common.bluetooth.BluetoothHeadsetListener;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.calls.CallIntentHelper;
import com.belrito.android.common.calls.CallTimerListener;
import com.belrito.android.common.calls.CallTimerTask;
import com.belrito.android.common.calls.CallTonePlayer;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.connection.SipConnectionListener;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.common.feature.CallFunctionManager;
import com.belrito.android.common.feature.CallInfoLoader;
import com.belrito.android.common.feature.CallRecordingManager;
import com.belrito.android.common.feature.SecurityClassificationManager;
import com.belrito.android.common.mobility.PushNotificationQueue;
import com.belrito.android.common.mobility.PushRegistration;
import com.belrito.android.common.mobility.RingSplashNotification;
import com.belrito.android.common.mobility.VoicemailNotification;
import com.belrito.android.common.notification.AppNotificationManager;
import com.belrito.android.common.permissions.PermissionChecker;
import com.belrito.android.common.power.WakeLockManager;
import com.belrito.android.common.prefs.AppSettings;
import com.belrito.android.common.prefs.SyncedPreferences;
import com.belrito.android.common.prefs.UcConfigParser;
import com.belrito.android.common.prefs.UcConfiguration;
import com.belrito.android.common.sip.CallEventListener;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.sip.VideoUpgradeCallback;
import com.belrito.android.common.sip.VoIPManager;
import com.belrito.android.screen.ScreenListener;
import com.belrito.android.screen.ScreenStateReceiver;
import com.belrito.android.theme.BlockingSpinner;
import com.belrito.android.theme.ColorProvider;
import com.belrito.android.theme.ContactUtils;
import com.belrito.android.util.AppLog;
import com.belrito.android.util.ToastHelper;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.backtrace.NativeCrashHandler;
import com.belrito.call911.Call911;
import com.belrito.core.BacktraceV4;
import com.belrito.core.BacktraceV5Plus;
import com.belrito.core.Logger;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.VoIPFactory;
import com.belrito.xsicore.XsiManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import net.sqlcipher.database.SQLiteDatabase;

import org.belrito.calling.library.R;

/**
 * Plays four roles: speakerphone listener for AudioController, the ICallController and
 * ILiveMeetingCallController APIs used by host apps, and the CallEventListener that SipCallManager
 * calls back into.
 */
public class CallController implements IAudioController.SpeakerphoneListener, ICallController,
        ILiveMeetingCallController, CallEventListener {
    private static final String SUB_TAG = "[call-business-logic] ";
    private static final String TAG = AppLog.getCoreTag(CallController.class);
    /**
     * The CALLSTATUS_* values are the possible values of callState. switchCallState() is the only
     * writer after the field initialiser. startCall() reads INCALL, ONHOLD and
     * ACCEPT_ONHOLD_COMMAND to replay the matching status to a newly attached call screen.
     */
    private static final int CALLSTATUS_ISNT_INITIALIZED = -1;
    private static final int CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL = 1;
    public static final int CALLSTATUS_INCALL = 2;
    public static final int CALLSTATUS_ONHOLD = 3;
    /**
     * Set when the remote side holds the call, either through onRemoteHold() or through a swap or
     * conference result whose foreground call is on remote hold. The UI then gets
     * notifyHoldStatus(true), while local hold uses CALLSTATUS_ONHOLD with
     * notifyHoldStatus(false).
     */
    public static final int CALLSTATUS_ACCEPT_ONHOLD_COMMAND = 4;
    private static final int CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED = 5;
    /**
     * Item IDs for the transfer choice dialog built in showTransferTypeDialog(); its click
     * listener switches on them to pick talk-first or direct transfer.
     */
    private static final int CALLOPTION_ITEM_TRANSFER_ATTENDED = 2001;
    private static final int CALLOPTION_ITEM_TRANSFER_UNATTENDED = 2002;
    public static final int IN_CALL_FLAGS = 2654208;
    /**
     * Sole instance, created by the first init() call and returned by getInstance(); it is null
     * until then.
     */
    private static CallController instance;
    private Context ctx;
    private CallEventsListener callEventsListener;
    private CommunicationEventsListener communicationEventsListener;
    private SipCallManager sipCallManager;
    /**
     * Incoming call that is waiting for an answer. onNewIncomingCall() sets it and accepting or
     * declining clears it. The accept and decline methods return early while it is null, and the
     * Bluetooth button handlers use it to choose between answer/decline and end/hold.
     */
    private Call incomingCall;
    private UcConfiguration config;
    private Vibration vibration;
    private XsiCallManager xsiCallManager;
    /**
     * Ticks once a second into callClockListener. It is null when no timer runs, and
     * initCallTimer() uses that to tell a fresh start from a resync of the counter.
     */
    private CallTimerTask callTimerTask;
    /**
     * Created in the constructor; several methods create a new one when it is null before playing
     * a tone.
     */
    private CallTonePlayer callTonePlayer;
    /**
     * Player for the incoming ringtone. It is only created, started, stopped and released while
     * ringtoneLock is held, and it is set back to null after release so that isRingtonePlaying()
     * reports false.
     */
    private MediaPlayer ringtoneMediaPlayer;
    private BluetoothAdapter bluetoothAdapter;
    private WakeLockManager wakeLockManager;
    private SyncedPreferences preferenceManager;
    private AudioController audioController;
    private AudioManager audioManager;
    private SecurityClassificationManager securityClassificationManager;
    private SipConnectionManager sipConnectionManager;
    private ColorProvider colorProvider;
    private AppNotificationManager notificationManager;
    private PushNotificationQueue pushNotificationsManager;
    private XsiRequestManager xsiRequestManager;
    /**
     * Together with isFullScreenMode it gives isTabletSpecific(). The tablet layout applies only
     * on a tablet outside full-screen mode, and that layout keeps the proximity wake lock off and
     * ignores call-security updates.
     */
    private boolean isTablet;
    private boolean isFullScreenMode;
    private boolean hasCallSecurity;
    private ICallCallbacks callCallbacks;
    private VoIPManager voipManager;
    /**
     * Set by onStartHandover() and cleared by onHandoverCompleted(). While it is set,
     * canAddVideo() returns false, the call-terminated toast is not shown, and onCallStatusIncall
     * gets false as its second argument.
     */
    private boolean isHandover;
    private PhoneCallStateHandler phoneCallStateHandler;
    /**
     * SIP features.
     */
    private boolean isTransferEnabled;
    private boolean isConferenceEnabled;
    private boolean isCircuitSwitchEnabled;
    /**
     * Licence flags; isVideoEnabled() and isAudioEnabled() combine them with the configuration.
     */
    private boolean isVideoLicensed;
    private boolean isAudioLicensed;

    private boolean isTestCallsAddRemoveVideoEnabled;

    private boolean isOnForeground;
    private boolean hasCallDialog;
    /**
     * Separate from isHandover: this flag follows onCallHandoverStarted() and
     * onCallHandoverCompleted(), which drive SipCallManager, while isHandover follows the SIP
     * handover events.
     */
    private boolean isHandoverInProgress;

    /**
     * Volatile so that the unsynchronised first null check in getXsiManager() sees an instance
     * published inside the class lock.
     */
    private volatile XsiManager xsiManager;
    private boolean isUvsVideoLicensed;
    private boolean isUvsAudioLicensed;
    private boolean isDebuggable;
    private boolean ignoreRemoteOffice;
    private boolean useExternalDialpadImplementation;
    /**
     * configureLiveMeeting() turns this off, so live-meeting sessions never show the
     * call-terminated toast in onCallTerminated().
     */
    private boolean showCallTerminatedToast = true;


    private CallSettingsData callSettingsData;

    /**
     * Missed calls since the user last resolved them. showMissedCallsNotification() increments it
     * and notifyNewMissedCallsResolved() sets it back to 0.
     */
    private int newMissedCallsCount = 0;
    /**
     * Last voicemail count shown in a notification, or 0 when none is shown. It lets
     * notifyVoiceMailMessageCountChanged() skip reposting a count that has not changed.
     */
    private int vmCount;

    /**
     * Serialises startRingtoneAndVibration() and stopRingtone(), so a stop cannot run while the
     * player is being set up. A stop can therefore wait through the one-second Bluetooth pause
     * inside a start.
     */
    private ReentrantLock ringtoneLock = new ReentrantLock();

    /**
     * Posts and cancels the incoming-call timeout message; when the message fires, its handler
     * declines the incoming call.
     */
    private final VideoActivityHandler mHandler = new VideoActivityHandler();

    /**
     * True from addVideo() until the invite is answered (onVideoInviteAnswered) or cleared
     * (onClearVideoInvite). canAddVideo() returns false in that time, so a second upgrade cannot
     * start.
     */
    private boolean isAddingVideo = false;

    /**
     * Holds the call type (SIP or XSI), the request type and the call the pending number request
     * is for. The request* methods set it, and the onNumberChosen* handlers reset it once the
     * number has been used.
     */
    private ChooserMode mode = new ChooserMode();

    /**
     * Delayed proximity re-check started when the app goes to the background. Each such call
     * replaces it, and handleProximity() cancels it.
     */
    private ProximityThread proximityThread;
    /**
     * Set only at the end of configure() or configureLiveMeeting(), after all managers exist.
     */
    private boolean isInitCompleted;

    /**
     * Routes native library log lines into AppLog under the tag native, with the native tag put in
     * front of each message. setLoggingInfo() attaches and detaches it.
     */
    private Logger.LogAdapter nativeLogger = new Logger.LogAdapter() {

        @Override
        public void onLog(int level, String tag, String msg) {

            final String message = tag + " " + msg;

            switch (level) {
                case Log.ERROR:
                    AppLog.logError("native", message);
                    break;
                case Log.VERBOSE:
                    AppLog.logVerbose("native", message);
                    break;
                case Log.DEBUG:
                    AppLog.logDebug("native", message);
                    break;
                case Log.INFO:
                    AppLog.logInfo("native", message);
                    break;
                // Levels without their own case, such as Log.WARN and Log.ASSERT, are logged at
                // debug level.
                default:
                    AppLog.logDebug("native", message);
                    break;
            }
        }
    };

    /**
     * Copy-on-write, so a listener can add or remove itself while a notify loop is iterating
     * without a ConcurrentModificationException. addActiveCallsUpdateListener() rejects a listener
     * that equals() one already present.
     */
    private CopyOnWriteArrayList<ActiveCallsUpdateListener> activeCallsUpdateListeners = new CopyOnWriteArrayList<>();

    /**
     * Shared scheduler for callTimerTask. A cancelled java.util.Timer cannot schedule again, so
     * cancelCallTimer() cancels and nulls it and initCallTimer() creates a new one.
     */
    private Timer callTimer = new Timer();

    /**
     * mergeCalls() sets this when a video call must be downgraded before it joins an audio
     * conference. onVideoInviteAnswered() reads it to finish the merge, and closeCalling() clears
     * it.
     */
    private boolean isWaitingForMerge;

    /**
     * Receives each tick's formatted time and forwards it to the call screen and, when there is a
     * current call, to the host app.
     */
    private CallTimerListener callClockListener = new CallTimerListener() {

        @Override
        public void onTimeChanged(String time) {
            if (callEventsListener != null) {
                callEventsListener.onTimeChanged(time);

            }

            Call currentCall = getCurrentCall();
            if ((currentCall != null) && (callCallbacks != null)) {
                callCallbacks.onCurrentCallDurationChanged(currentCall, time);
            }
        }
    };

    private int callState = CALLSTATUS_ISNT_INITIALIZED;

    /**
     * Every message here has what 0. showBlockingSpinner() posts one 30 s ahead as a time limit,
     * and dismissBlockingSpinner() sends one at once. The no-argument Handler constructor binds it
     * to the looper of the thread that constructs the controller.
     */
    private Handler callOperationSpinnerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            AppLog.logDebug(TAG, "callOperationSpinnerHandler Message arrived.");

            Call confCall = getConfCall();
            Call currentCall = getCurrentCall();

            //pending conference call
            if ((confCall != null) &&
                    (currentCall != null) &&
                    currentCall.isPendingConference()) {
                // we are waiting for someone's call to join
                callOperationSpinnerHandler.sendEmptyMessageDelayed(0, 10000);
            } else {
                // Reached when there is no conference call, no current call, or the current call
                // is no longer a pending conference.
                hideBlockingSpinner();
            }
        }
    };

    /**
     * Call IDs that have a video session. Entries are removed when a call closes, when a video
     * invite ends unfinished, or when the call is downgraded to audio.
     */
    private SparseArray<Call> videoSessions = new SparseArray<Call>();

    /**
     * Builds the parts that need only a context: screen-state receiver, preferences, wake locks,
     * tones, vibration, the phone-state receiver and the XSI call manager. SIP and audio managers
     * are built later, in configure(). The debuggable flag is the FLAG_DEBUGGABLE bit of the
     * application info.
     */
    private CallController(Context applicationContext, ICallCallbacks callbacks) {
        ctx = applicationContext;
        callCallbacks = callbacks;

        ApplicationInfo appInfo = ctx.getApplicationInfo();
        isDebuggable = ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        screenReceiver = ScreenStateReceiver.getInstance();
        screenReceiver.register(ctx);

        preferenceManager = new SyncedPreferences(applicationContext);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        wakeLockManager = new WakeLockManager(ctx);

        callTonePlayer = new CallTonePlayer(ctx);

        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

        vibration = new Vibration(ctx);

        securityClassificationManager = new SecurityClassificationManager();

        pushNotificationsManager = new PushNotificationQueue();

        phoneCallStateHandler = new PhoneCallStateHandler(ctx);
        // Registers for system phone-state broadcasts. The same handler goes to XsiCallManager
        // here and to SipCallManager in configure(), and isNativeCallInProgress() reads from it.
        ctx.registerReceiver(phoneCallStateHandler, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        xsiCallManager = new XsiCallManager(ctx, phoneCallStateHandler);
        
        // enableFIPS() returns whether FIPS mode ended up on. FIPS is reported as not loaded only
        // when the callbacks asked for it and it could not be enabled. Example: requested true and
        // returned false gives setFipsLoaded(false); requested false gives true whatever
        // enableFIPS returned.
        boolean toEnable = callCallbacks.isFipsEnabled();
        boolean isFipsEnabled = VoIPFactory.enableFIPS(toEnable);
        if (toEnable && !isFipsEnabled) {
            CallingModule.setFipsLoaded(false);
        } else {
            CallingModule.setFipsLoaded(true);
        }
    }

    /**
     * Creates the singleton on the first call only. Later calls return the existing instance and
     * ignore their arguments, including a different callbacks object.
     */
    static synchronized CallController init(Context applicationContext, ICallCallbacks callbacks) {
        if (instance == null) {
            instance = new CallController(applicationContext, callbacks);
        }
        return instance;
    }

    /**
     * Full set-up for the main app. Logging comes first, so the later steps are logged. Then the
     * configuration string and licence flags are applied, and the SIP connection, notification,
     * intent, SIP call and audio managers are built in dependency order; AudioController needs the
     * SipCallManager. isInitCompleted is set last, and then queued push notifications are
     * processed.
     */
    @Override
    public void configure(String config,
                          boolean isVideoLicensed,
                          boolean isUvsVideoLicensed,
                          boolean isAudioLicensed,
                          boolean isUvsAudioLicensed,
                          boolean useExternalDialpadImplementation,
                          boolean ignoreRemoteOffice,
                          boolean isFullScreenMode,
                          CallInfoLoader infoLoader,
                          XsiRequestManager pXsiRequestManager,
                          Class<?> activityClass) {
        handleLogging(null);

        voipManager = new VoIPManager();

        XsiManager.debugHelper();
        Call911.debugHelper();

        // Loads SQLCipher's native libraries before any encrypted database is opened.
        SQLiteDatabase.loadLibs(ctx);

        updateConfiguration(config,
                isVideoLicensed,
                isUvsVideoLicensed,
                isAudioLicensed,
                isUvsAudioLicensed);

        this.useExternalDialpadImplementation = useExternalDialpadImplementation;
        this.ignoreRemoteOffice = ignoreRemoteOffice;

        final Configuration configuration = ctx.getResources().getConfiguration();
        final String formFactor = callCallbacks.getFormFactor();
        // A form factor given by the host wins, matched case-insensitively. Any other value falls
        // back to the screen size class, with LARGE and XLARGE counted as tablet. Example:
        // "Tablet" sets isTablet to true without looking at the screen.
        if ("phone".equalsIgnoreCase(formFactor)) {
            isTablet = false;
        } else if ("tablet".equalsIgnoreCase(formFactor)) {
            isTablet = true;
        } else {
            isTablet = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }

        if (isTablet) {
            AppLog.logDebug(TAG, "Device: Tablet. Version: " + ctx.getString(R.string.version_tablet));
        } else {
            AppLog.logDebug(TAG, "Device: Phone. Version: " + ctx.getString(R.string.version_mobile));
        }

        this.isFullScreenMode = isFullScreenMode;
        xsiRequestManager = pXsiRequestManager;

        callInfoLoader = infoLoader;

        // Create SIP connection manager
        sipConnectionManager = new SipConnectionManager(ctx, config);
        notificationManager = new AppNotificationManager(ctx, this, activityClass);
        callIntentHelper = new CallIntentHelper(ctx, activityClass);
        sipCallManager = new SipCallManager(ctx, this, voipManager, phoneCallStateHandler, callInfoLoader);
        sipCallManager.setListener(this);

        audioController = new AudioController(ctx, sipCallManager, audioManager, this);

        // From here isInitCompleted() reports true. Queued push data is handled after this point,
        // so the managers it may need already exist.
        isInitCompleted = true;

        pushNotificationsManager.processQueueInBackground();
    }

    private CallIntentHelper callIntentHelper;

    private CallInfoLoader callInfoLoader;

    /**
     * Reduced set-up for a live-meeting host. The meeting name becomes the log file prefix, and
     * there is no configuration string, so the SIP connection manager gets null. isTablet is not
     * assigned and keeps its earlier value, and full-screen mode comes from screen size alone.
     */
    @Override
    public void configureLiveMeeting(CallInfoLoader infoLoader, Class<?> startActivity, String meetingName) {
        handleLogging(meetingName);

        voipManager = new VoIPManager();

        XsiManager.debugHelper();
        Call911.debugHelper();

        SQLiteDatabase.loadLibs(ctx);

        final Configuration configuration = ctx.getResources().getConfiguration();
        final boolean isTabletDevice = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (isTabletDevice) {
            AppLog.logDebug(TAG, "Device: Tablet. Version: " + ctx.getString(R.string.version_tablet));
        } else {
            AppLog.logDebug(TAG, "Device: Phone. Version: " + ctx.getString(R.string.version_mobile));
        }
        // Screens below LARGE run full screen; larger screens keep the tablet layout.
        isFullScreenMode = !isTabletDevice;

        callInfoLoader = infoLoader;

        // Create SIP connection manager
        sipConnectionManager = new SipConnectionManager(ctx, null);
        notificationManager = new AppNotificationManager(ctx, this, startActivity);
        callIntentHelper = new CallIntentHelper(ctx, startActivity);
        sipCallManager = new SipCallManager(ctx, this, voipManager, phoneCallStateHandler, callInfoLoader);
        sipCallManager.setListener(this);

        audioController = new AudioController(ctx, sipCallManager, audioManager, this);

        // No call-terminated toast appears for calls in this mode.
        showCallTerminatedToast = false;
        isInitCompleted = true;

        pushNotificationsManager.processQueueInBackground();
    }

    /**
     * Drops the XSI call state, cached settings and configuration, and cancels a pending
     * incoming-call timeout. SIP and audio managers are kept, and hasUCConfiguration() reports
     * false until updateConfiguration() is called again.
     */
    @Override
    public void deinit() {
        vmCount = 0;
        if (xsiCallManager != null) {
            xsiCallManager.clearXsiCallLogic();
            xsiCallManager = null;
        }

        callSettingsData = null;
        config = null;
        mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
    }

    public boolean isInitCompleted() {
        return isInitCompleted;
    }

    @Override
    public void refreshPushToken() {
        PushRegistration.refreshPushRegistration();
    }

    @Override
    public void unregisterPushToken() {
        PushRegistration.deregisterPushAsync();
    }

    public static synchronized CallController getInstance() {
        return instance;
    }

    /**
     * When the host disables logs, every logging, packet, file, crash and call-quality setting is
     * turned off before the file logger is set up. The log file prefix is the meeting name when
     * one is given, otherwise the app label. If the package cannot be found, appVersionName stays
     * empty and the file logger is not set up, but native logging and the enable/disable step
     * still run.
     */
    private void handleLogging(@Nullable String logFilePrefixNameSuffix) {
        if (callCallbacks.areLogsDisabled()) {
            AppSettings.setLoggingEnabled(false);
            AppSettings.setPacketLoggingEnabled(false);
            AppSettings.setLogWritingEnabled(false);
            AppSettings.setCrashReportingEnabled(false);
            AppSettings.setCallQualityInfoEnabled(false);
        }

        String appVersionName = "";
        try {
            appVersionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;

            final String packageName = logFilePrefixNameSuffix == null
                    ? ctx.getString(ctx.getApplicationInfo().labelRes) : logFilePrefixNameSuffix;
            AppLog.initFileLogger(packageName, appVersionName, VoIPFactory.getVersion(),
                    ctx.getExternalFilesDir(null));
        } catch (PackageManager.NameNotFoundException e) {
            //ignore
        }

        initNativeLogging();

        if (AppSettings.isLoggingEnabled()) {
            setLoggingInfo(true, AppSettings.isLogWritingEnabled(), appVersionName);
        } else {
            setLoggingInfo(false, false, "");
        }
    }

    private void initNativeLogging() {
        Logger.initLogging();
        BacktraceV4.Init();
        BacktraceV5Plus.Init();
    }

    /**
     * Logcat and the native adapter follow logging, and file logging follows writable. The native
     * crash handler gets the log directory only when writable, otherwise an empty path.
     */
    @Override
    public void setLoggingInfo(boolean logging, boolean writable, String appVersionName) {
        if (logging) {
            AppLog.enableLogcat();
            Logger.addAdapter(nativeLogger);
        } else {
            Logger.removeAdapter(nativeLogger);
            AppLog.disableLogcat();
        }

        if (writable) {
            AppLog.enableFileLogging();
        } else {
            AppLog.disableFileLogging();
        }

        String nativeLogPath = "";
        if (writable) {
            nativeLogPath = AppLog.getLogDirectory().getAbsolutePath();
        }

        NativeCrashHandler.configure(logging, writable, nativeLogPath, appVersionName);
    }

    public Context getContext() {
        return ctx;
    }

    public SipCallManager getSipCallManager() {
        return sipCallManager;
    }

    /**
     * Never returns null. With no parsed configuration, each call returns a new default
     * UcConfiguration, whose getters give default values. Use hasUCConfiguration() to tell a real
     * configuration from that default.
     */
    public UcConfiguration getUCConfiguration() {
        if (config == null) {
            return new UcConfiguration();
        } else {
            return config;
        }
    }

    public SecurityClassificationManager getSecurityClassificationManager() {
        return securityClassificationManager;
    }

    @Override
    public boolean onNewPushNotification(HashMap<String, String> pushDataMap) {
        return pushNotificationsManager.enqueueNotification(pushDataMap);
    }

    /**
     * Double-checked lazy creation. The outer check avoids locking once the manager exists, and
     * the inner one stops two threads from both building one. An exception from the settings or
     * the constructor propagates and leaves the field null.
     */
    public XsiManager getXsiManager() throws Exception {
        if (xsiManager == null) {
            synchronized (CallController.class) {
                if (xsiManager == null) {
                    //create new xsimanager if needed.
                    xsiManager = new XsiManager(XsiCallManager.createXsiSettings());
                }
            }
        }
        return xsiManager;
    }

    /**
     * The field is nulled under the lock before logging out, so a getXsiManager() call made
     * meanwhile builds a fresh manager. The old one is released only in the logout callback,
     * whatever status it reports.
     */
    public void clearXsiManager() {
        synchronized (CallController.class) {
            if (xsiManager != null) {
                final XsiManager manager = xsiManager;
                xsiManager = null;
                manager.jLogout(new IResultCallback() {

                    @Override
                    public void onRequestFinished(int status,
                                                  Variant response,
                                                  int request,
                                                  Map<String, String> extraInfo) {
                        //release xsiManager in async.
                        manager.release();
                    }
                });
            }
        }
    }

    /**
     * Creates the new manager right away instead of on next use. A failure is only logged, and
     * xsiManager stays null until the next getXsiManager() call.
     */
    public void recreateXsiManager() {
        //release xsi manager first.
        clearXsiManager();

        //create new xsi manager
        try {
            getXsiManager();
        } catch (Exception e) {
            AppLog.logException(TAG, "Cannot recreateXsiManager", e);
        }
    }

    public PhoneCallStateHandler getPhoneCallStateHandler() {
        return phoneCallStateHandler;
    }

    public void notifyNewMissedCallsResolved() {
        // Only resets the counter; it does not cancel any missed-call notification.
        newMissedCallsCount = 0;

    }

    @Override
    public int getNewMissedCallsCount() {
        return newMissedCallsCount;
    }

    @Override
    public int getVMCount() {
        return vmCount;
    }

    /**
     * A notification is shown only for a positive count when a voicemail number is configured, and
     * only when the count differs from the one shown. Example: 3 posts a notification, a second 3
     * does nothing, and 5 posts again. A count of 0, or an empty voicemail number, resets vmCount
     * to 0 and cancels the notification.
     */
    public void notifyVoiceMailMessageCountChanged(int vmCount) {
        if ((vmCount > 0) && (!TextUtils.isEmpty(getUCConfiguration().getVoiceMailNumber()))) {
            if (this.vmCount != vmCount) {
                this.vmCount = vmCount;
                notificationManager.showVoiceMailNotification(vmCount);
            }
        } else {
            this.vmCount = 0;
            notificationManager.cancelVoiceMailNotification();
        }
    }

    @Override
    public AppNotificationManager getAppNotificationManager() {
        return notificationManager;
    }

    @Override
    public SipConnectionManager getSipConnectionManager() {
        return sipConnectionManager;
    }

    public void onPNRegisterFailed() {
        sipConnectionManager.onPushRegistrationFailed();
    }

    public void onPNRegisterSuccesfull() {
        sipConnectionManager.onPushRegistrationSucceeded();
    }

    /**
     * Fetches from the server on each call. The cache and the host's stored copy are updated only
     * when the fetch does not throw, so after an XsiException getCachedCallSettingsData() still
     * returns the previous value.
     */
    @Override
    public CallSettingsData getCallSettingsData() throws XsiException {
        callSettingsData = xsiRequestManager.fetchCallSettings();
        callCallbacks.storeCallSettings(callSettingsData);
        return callSettingsData;
    }

    @Override
    public CallSettingsData getCachedCallSettingsData() {
        return callSettingsData;
    }

    /**
     * Push counts as connected only when push is enabled in the configuration and the SIP
     * connection manager reports a push connection.
     */
    public boolean arePNConnected() {
        return getUCConfiguration().isPushNotificationEnabled() && sipConnectionManager.isPushConnected();
    }

    public XsiRequestManager getXsiRequestManager() {
        return xsiRequestManager;
    }

    @Override
    public boolean isNativeCallInProgress() {
        return phoneCallStateHandler.isPhoneCallInProgress();
    }

    @Override
    public void addNativeCallListener(TelephonyStateListener listener) {
        phoneCallStateHandler.addListener(listener);
    }

    @Override
    public void setRejectOnNativeCallAnswered() {
        sipCallManager.markCallEnding();
    }

    public boolean canCallEmergencyNumbers() {
        return phoneCallStateHandler.canCallEmergencyNumbers();
    }

    public void removePhoneStateListener(TelephonyStateListener listener) {
        phoneCallStateHandler.removeListener(listener);
    }

    public CallIntentHelper getCallIntentHelper() {
        return callIntentHelper;
    }

    public XsiCallManager getXsiCallManager() {
        return xsiCallManager;
    }

    /**
     * The old XsiCallManager's call logic is cleared before the replacement is assigned. The lock
     * on XsiCallManager.class keeps two concurrent recreations from interleaving.
     */
    @Override
    public void recreateXsiManagers(@NonNull XsiRequestManager pXsiRequestManager) {
        xsiRequestManager = pXsiRequestManager;
        synchronized (XsiCallManager.class) {
            if (xsiCallManager != null) {
                xsiCallManager.clearXsiCallLogic();
            }

            xsiCallManager = new XsiCallManager(ctx, phoneCallStateHandler);
        }
    }

    public String getFacPNRetrieve() {
        return voipManager.getFacPNRetrieve();
    }

    public String getFacCallPull() {
        return voipManager.getFacCallPull();
    }

    public String getFacCallPark() {
        return voipManager.getFacCallPark();
    }

    public String getFacCallRetrieve() {
        return voipManager.getFacCallRetrieve();
    }

    /**
     * The XSI credential getters below return empty strings, or -1 for the token type, until an
     * XsiRequestManager is set.
     */
    public String getCurrentUsername() {
        if (xsiRequestManager != null) {
            return xsiRequestManager.getUsername();
        }
        return "";
    }

    public String getCurrentPassword() {
        if (xsiRequestManager != null) {
            return xsiRequestManager.getPassword();
        }
        return "";
    }

    public int getTokenType() {
        if (xsiRequestManager != null) {
            return xsiRequestManager.getTokenType();
        }
        return -1;
    }

    public String getCurrentDomain() {
        if (xsiRequestManager != null) {
            return xsiRequestManager.getDomain();
        }
        return "";
    }

    public String getCurrentActionsPath() {
        if (xsiRequestManager != null) {
            return xsiRequestManager.getActionsPath();
        }
        return "";
    }

    public boolean useExternalDialpadImplementation() {
        return useExternalDialpadImplementation;
    }

    public boolean ignoreRemoteOffice() {
        return ignoreRemoteOffice;
    }

    /**
     * True only on a tablet outside full-screen mode. Phones and full-screen tablets follow the
     * phone rules for proximity, call security and function rows.
     */
    public boolean isTabletSpecific() {
        return (isTablet && !isFullScreenMode);
    }

    @Override
    public boolean isTablet() {
        return isTablet;
    }

    /**
     * SIP counts as active when audio calling is enabled, the VoIP mode switch is either not
     * offered by the configuration or turned on by the user, and the cellular rule in
     * isVoipOnCellularAndEnabledOrOnWiFI() allows it.
     */
    @Override
    public boolean isSipActive() {
        //if a configuration is null, then default zero value will be obtained.
        UcConfiguration ucConfig = getUCConfiguration();
        boolean isEnabled = !ucConfig.isVoipModeSwitchEnabled() || AppSettings.isVoipModeActive();

        return isAudioEnabled() && isEnabled && isVoipOnCellularAndEnabledOrOnWiFI();
    }

    /**
     * Off a mobile network the result is always true. On a mobile network it is false for mode
     * "always-off" and for "user-control" when the user turned VoIP over cellular off. Any other
     * mode, such as "always-on-warn", allows it.
     */
    public boolean isVoipOnCellularAndEnabledOrOnWiFI() {
        UcConfiguration config = getUCConfiguration();
        boolean userDisabledVoipOnCellular = "user-control".equals(config.getVoipOverCellularMode())
                && !AppSettings.isVoipOverCellularEnabled();

        boolean alwaysOff = "always-off".equals(config.getVoipOverCellularMode());
        boolean enabled;
        enabled = !sipConnectionManager.isOnMobileNetwork() || (!alwaysOff && !userDisabledVoipOnCellular);
        return enabled;
    }

    /**
     * The warning applies only to "always-on-warn" on a mobile network, a mode that
     * isVoipOnCellularAndEnabledOrOnWiFI() lets through.
     */
    public boolean shouldShowVoipCallWarning() {
        return sipConnectionManager.isOnMobileNetwork()
                && "always-on-warn".equals(getUCConfiguration().getVoipOverCellularMode());
    }

    @Override
    public boolean isSipConnected() {
        return isAudioEnabled() && voipManager.isSipConnected();
    }

    public boolean isOneTimeVoipReady() {
        return getUCConfiguration().isOneTimeVoipEnabled() && voipManager.isOneTimeVoipReady();
    }

    public VoIPManager getVoipManager() {
        return voipManager;
    }

    public void setVOIPOverCellularState(boolean isAllow) {
        voipManager.setVOIPOverCellularState(isAllow);
    }

    /**
     * Video needs the licence, video permission, video and SIP calling enabled in the
     * configuration, and at least one camera. With no configuration, the default UcConfiguration
     * decides the two configuration flags.
     */
    @Override
    public boolean isVideoEnabled() {
        UcConfiguration config = getUCConfiguration();
        return (isVideoLicensed &&
                PermissionChecker.hasVideoPermission() &&
                config != null &&
                config.isVideoCallsEnabled() &&
                config.isSipCallingEnabled() &&
                Camera.getNumberOfCameras() > 0);
    }

    /**
     * UVS video also needs the media server type UVS (case-insensitive) and the UVS video licence.
     */
    @Override
    public boolean isUvsVideoEnabled() {
        UcConfiguration config = getUCConfiguration();
        return (isVideoEnabled() &&
                config != null &&
                "UVS".equalsIgnoreCase(config.getMediaServerType()) &&
                isUvsVideoLicensed);
    }

    /**
     * Audio calls need both configuration flags and the audio licence; isSipActive() and
     * isSipConnected() build on this.
     */
    @Override
    public boolean isAudioEnabled() {
        UcConfiguration config = getUCConfiguration();
        return (config != null && config.isAudioCallsEnabled() && config.isSipCallingEnabled() && isAudioLicensed);
    }

    /**
     * Unlike isUvsVideoEnabled(), this does not require isAudioEnabled(); only the UVS server type
     * and the UVS audio licence count.
     */
    @Override
    public boolean isUvsAudioEnabled() {
        UcConfiguration config = getUCConfiguration();
        return (config != null &&
                "UVS".equalsIgnoreCase(config.getMediaServerType()) &&
                isUvsAudioLicensed);
    }

    private ScreenStateReceiver screenReceiver;

    @Override
    public void addScreenstateListener(ScreenListener listener) {
        screenReceiver.addListener(listener);
    }

    @Override
    public void removeScreenstateListener(ScreenListener listener) {
        screenReceiver.removeListener(listener);
    }

    @Override
    public boolean isScreenOff() {
        return screenReceiver.isScreenOff();
    }

    public SyncedPreferences getPreferenceManager() {
        return preferenceManager;
    }

    public boolean hasBluetoothHardware() {
        return bluetoothAdapter != null;
    }

    @Override
    public void setCallEventsListener(CallEventsListener listener) {
        AppLog.logDebug(TAG, SUB_TAG + "setCallEventsListener: " + listener);
        callEventsListener = listener;
    }

    /**
     * Clears the listener only if it is the one currently set, so an older screen removing itself
     * cannot unhook a newer one.
     */
    @Override
    public void removeCallEventsListener(CallEventsListener listener) {
        AppLog.logDebug(TAG, SUB_TAG + "removeCallEventsListener: " + listener);
        if (callEventsListener == listener) {
            callEventsListener = null;
        }
    }

    public void addActiveCallsUpdateListener(ActiveCallsUpdateListener listener) {
        AppLog.logDebug(TAG, SUB_TAG + "setActiveCallsUpdateListener: " + listener);
        if (!activeCallsUpdateListeners.contains(listener)) {
            activeCallsUpdateListeners.add(listener);
        }
    }

    public void removeActiveCallsUpdateListener(ActiveCallsUpdateListener listener) {
        AppLog.logDebug(TAG, SUB_TAG + "removeActiveCallsUpdateListener: " + listener);
        activeCallsUpdateListeners.remove(listener);
    }

    private void notifyUpdateCurrentCalls() {
        for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
            listener.updateCurrentCalls();
        }
    }

    /**
     * The listener is also passed to XsiCallManager, so XSI call events reach the same receiver.
     */
    @Override
    public void setCommunicationEventsListener(CommunicationEventsListener listener) {
        AppLog.logDebug(TAG, SUB_TAG + "setCommunicationEventsListener: " + listener);
        communicationEventsListener = listener;
        xsiCallManager.setCommunicationEventsListener(listener);
    }

    @Override
    public void removeCommunicationEventsListener(CommunicationEventsListener listener) {
        AppLog.logDebug(TAG, SUB_TAG + "removeCommunicationEventsListener: " + listener);

        if (communicationEventsListener == listener) {
            communicationEventsListener = null;
        }

        xsiCallManager.removeCommunicationEventsListener(listener);
    }

    /**
     * An empty string, or one that fails to parse, leaves no configuration. The four licence flags
     * are stored every time. The conference, transfer, circuit-switch and test-video flags and the
     * recording mode are refreshed only when a configuration exists, so after a failed parse they
     * keep their previous values.
     */
    @Override
    public void updateConfiguration(String config,
                                    boolean isVideoLicensed,
                                    boolean isUvsVideoLicensed,
                                    boolean isAudioLicensed,
                                    boolean isUvsAudioLicensed) {
        AppLog.logDebug(TAG, SUB_TAG + "updateConfiguration()");

        if (TextUtils.isEmpty(config)) {
            this.config = null; //remove current fetched saved UCConfiguration.
        } else {
            try {
                this.config = UcConfigParser.parse(config);
            } catch (IOException e) {
                AppLog.logException(TAG, "config can't be parsed", e);
                this.config = null;
            }
        }

        this.isAudioLicensed = isAudioLicensed;
        this.isVideoLicensed = isVideoLicensed;
        this.isUvsVideoLicensed = isUvsVideoLicensed;
        this.isUvsAudioLicensed = isUvsAudioLicensed;

        //initialize the sip/xsi specific attributes
        if (hasUCConfiguration()) {
            this.isConferenceEnabled = this.config.isConferenceEnabled();
            this.isTransferEnabled = this.config.isTransferEnabled();
            this.isCircuitSwitchEnabled = this.config.isCircuitSwitchEnabled();
            this.isTestCallsAddRemoveVideoEnabled = this.config.isTestCallsAddRemoveVideoEnabled();
            CallRecordingManager.getInstance().setRecordingMode(this.config.getCallRecordingMode());
        }
    }

    /**
     * The first call starts a task that ticks at once and then every 1000 ms. Later calls keep the
     * task and move its counter to the seconds since the call started; for example, a call that
     * started 65 400 ms ago resumes at 65. A call without a start time leaves the counter
     * unchanged.
     */
    private void initCallTimer(Call call) {
        // Needed because cancelCallTimer() sets the timer to null.
        if (callTimer == null) {
            callTimer = new Timer();
        }

        //start timer
        if (callTimerTask == null) {
            callTimerTask = new CallTimerTask(callClockListener);
            callTimer.schedule(callTimerTask, 0, 1000);
        } else {
            //resync the counter with the current call start date
            Date now = new Date();
            Date startDate = call.getStartTime();
            if (startDate != null) {
                int currentCount = (int) (now.getTime() - startDate.getTime()) / 1000; // in sec
                callTimerTask.resetCurrentCount(currentCount);
            }
        }
    }

    /**
     * The timer and the task are each cancelled and nulled in their own try, so an exception from
     * one still lets the other be cleared. Exceptions are discarded.
     */
    private void cancelCallTimer() {
        try {
            if (callTimer != null) {
                callTimer.cancel();
                callTimer = null;
            }
        } catch (Exception e) {
        }

        try {
            if (callTimerTask != null) {
                callTimerTask.cancel();
                callTimerTask = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the wake lock held while SipCallManager has any call and releases it otherwise. It
     * runs after a new incoming or outgoing call and after each termination.
     */
    private void handleWakeLock() {
        if (sipCallManager.hasCalls()) {
            wakeLockManager.acquireWakeLock();
        } else {
            wakeLockManager.releaseWakeLock();
        }
    }

    /**
     * Marks the app as background at once, then re-runs the proximity decision one second later on
     * a worker thread. With isOnForeground false, that run releases the proximity wake lock unless
     * the screen is off.
     */
    @Override
    public void notifyApplicationOnBackground() {
        isOnForeground = false;

        cancelProximityThread();

        proximityThread = new ProximityThread();
        proximityThread.start();
    }

    private void cancelProximityThread() {
        if (proximityThread != null) {
            proximityThread.cancel();
            proximityThread = null;
        }
    }

    /**
     * Lets the host report screen or foreground state; isScreenOn is stored as the foreground flag
     * used by the proximity rule.
     */
    public void handleProximity(boolean isScreenOn) {
        isOnForeground = isScreenOn;
        handleProximity();
    }

    /**
     * Records whether a call dialog is showing; while one is, handleProximity() releases the
     * proximity wake lock.
     */
    private void handleProximityWithUI(boolean hasCallDialog) {
        this.hasCallDialog = hasCallDialog;
        handleProximity();
    }

    /**
     * Waits one second, then runs handleProximity() unless cancel() was called first; an interrupt
     * only cuts the wait short.
     */
    private class ProximityThread extends Thread {
        private boolean isCanceled = false;

        @Override
        public void run() {
            try {
                sleep(1000);
            } catch (InterruptedException ignore) {
            }

            if (!isCanceled) {
                handleProximity();
            }
        }

        public void cancel() {
            isCanceled = true;
        }
    }

    /**
     * Does nothing while the screen is off. Otherwise it cancels any pending delayed check. It
     * holds the proximity wake lock only when there is a call, the app is in the foreground, the
     * tablet layout is not in use, no call dialog is showing, and the speaker, Bluetooth and wired
     * headset are all unused; any other combination releases it.
     */
    private void handleProximity() {
        if (isScreenOff()) {
            return;
        }

        cancelProximityThread();

        // True when the speaker is off and neither Bluetooth nor a wired headset carries the
        // audio.
        boolean effectiveSpeakerOn = !getSpeakerOn() && !isAudioThroughBluetooth() && !audioManager.isWiredHeadsetOn();
        if (sipCallManager.hasCalls() && isOnForeground && !isTabletSpecific() && effectiveSpeakerOn && !hasCallDialog) {
            wakeLockManager.acquireProximityWakeLock();
        } else {
            wakeLockManager.releaseProximityWakeLock();
        }
    }

    //============================================================================

    public void startCallRecording() {
        // This and the three recording commands below act on the current call's ID and do nothing
        // when there is no current call.
        Call call = getCurrentCall();
        if (call != null) {
            voipManager.startCallRecording(call.getId());
        }
    }

    public void stopCallRecording() {
        Call call = getCurrentCall();
        if (call != null) {
            voipManager.stopCallRecording(call.getId());
        }
    }

    public void pauseCallRecording() {
        Call call = getCurrentCall();
        if (call != null) {
            voipManager.pauseCallRecording(call.getId());
        }
    }

    public void resumeCallRecording() {
        Call call = getCurrentCall();
        if (call != null) {
            voipManager.resumeCallRecording(call.getId());
        }
    }

    /**
     * Clears the previous ring-splash notification first, then hands the new one to the host on a
     * new thread, so the caller does not wait for the host.
     */
    public void notifyRingSplash(@NonNull final RingSplashNotification ringSplashPushNotification) {
        notificationManager.clearRingSplashNotification();
        new Thread() {

            @Override
            public void run() {
                callCallbacks.notifyRingSplash(ringSplashPushNotification);
            }
        }.start();

    }

    /**
     * isHandoverInProgress is set before SipCallManager starts the handover, so
     * isCallHandoverInProgress() already reports true during that call.
     */
    public void onCallHandoverStarted() {
        isHandoverInProgress = true;
        getSipCallManager().startHandover();
    }

    public void onCallHandoverCompleted(boolean isSuccessful) {
        isHandoverInProgress = false;
        getSipCallManager().onHandoverCompleted(isSuccessful);
    }

    public boolean isCallHandoverInProgress() {
        return isHandoverInProgress;
    }

    /**
     * Compares references: the call looked up by ID must be the very object SipCallManager reports
     * as current. An unknown ID, or no current call, gives false.
     */
    @Override
    public boolean isCurrentCall(int callId) {
        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            Call call = getCall(callId);
            if (call == currentCall) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isCurrentlyCalling() {
        return sipCallManager.hasCalls();
    }

    @Override
    public boolean isTestCall(String number) {
        return sipCallManager.matchesUcConfig(number);
    }

    public boolean hasTransferTalkFirstCalls() {
        return sipCallManager.hasPendingTransferCall();
    }

    @Override
    public boolean hasBackgroundCalls() {
        return sipCallManager.hasMultipleCalls();
    }

    @Override
    public boolean hasBackgroundXsiCalls() {
        return xsiCallManager.hasBackgroundCall();
    }

    /**
     * Returns the first of SipCallManager's other calls when it reports multiple calls, otherwise
     * null.
     */
    public Call getBackgroundCall() {
        if (sipCallManager.hasMultipleCalls()) {
            return sipCallManager.getOtherCalls().get(0);
        }

        return null;
    }

    @Override
    public Call getCurrentCall() {
        return sipCallManager.getCurrentCall();
    }

    @Override
    public Call getCall(int callId) {
        return sipCallManager.getCall(callId);
    }

    @Override
    public void sendDTMF(char dtmf) {
        sipCallManager.sendDtmf(dtmf);
    }

    @Override
    public boolean hasNetworkConnectivity() {
        return getSipConnectionManager().hasNetworkConnectivity();
    }

    /**
     * Live-meeting dial path. A failed permission check or SIP-active check shows a toast and
     * returns. If SIP is already connected, the auth token, the initial video mute and the dial
     * are done on a named worker thread. Otherwise a SipConnectionListener is installed and a
     * login with the private settings starts, and the dial happens in onSipLoginCompleted() if the
     * connection is up by then.
     */
    @Override
    public void startVoIPCall(String privateSettings, final String sipUri, final String token, final boolean startWithAudioOnly) {
        //the configuration comes from the given private settings; all licences are treated as granted for this call.
        updateConfiguration(privateSettings,
                true,
                true,
                true,
                true);

        if (!PermissionChecker.hasVideoPermission()) {
            // The message names both the camera and the audio permission groups, although
            // hasVideoPermission() is the only check made here.
            String missingPermissions = ctx.getString(R.string.permission_group_camera) + ", " + ctx.getString(R.string.permission_group_audio);
            ToastHelper.show(ctx, String.format(ctx.getString(R.string.permission_error), missingPermissions));
            return;
        }

        if (!isSipActive()) {
            ToastHelper.show(ctx, ctx.getString(R.string.voip_over_celluar_disabled));
            return;
        }

        if (isSipConnected()) {
            Thread accessThread = new Thread("VoIPLiveMeetingCallThread") {
                @Override
                public void run() {
                    voipManager.setLMAuthToken(token);
                    voipManager.setInitialMuteVideo(startWithAudioOnly);
                    getSipCallManager().dialCall(true, sipUri, false, new ArrayList<String>(), false, sipUri);
                }
            };
            accessThread.start();
        } else {

            SipConnectionListener sipConnectionListener;

            //implement sip connection listener
            sipConnectionListener = new SipConnectionListener() {
                @Override
                public void onSipQuickLoginCompleted() {

                }

                @Override
                public void onSipLoginCompleted() {
                    // Token and video mute are set on the callback thread before the dial thread
                    // starts; if SIP is still not connected, a connection-lost toast is shown
                    // instead of dialling.
                    voipManager.setLMAuthToken(token);
                    voipManager.setInitialMuteVideo(startWithAudioOnly);
                    if (isSipConnected()) {

                        Thread accessThread = new Thread("VoIPLiveMeetingCallThread") {
                            @Override
                            public void run() {
                                getSipCallManager().dialCall(true, sipUri, false, new ArrayList<String>(), false, sipUri);
                            }
                        };
                        accessThread.start();

                    } else {
                        ToastHelper.show(ctx, ctx.getString(R.string.connectionlost));
                    }
                }

                @Override
                public void onSipLogoutCompleted() {

                }

                @Override
                public void onCallFunctionalityAvailable() {

                }

                @Override
                public void onCallFunctionalityUnavailable() {

                }
            };

            sipConnectionManager.setSipConnectionListener(sipConnectionListener);
            sipConnectionManager.login(privateSettings);
        }
    }

    @Override
    public void disconnectSip() {
        voipManager.disconnectSip();
    }

    @Override
    public void muteVideo(boolean activate) {
        Call call = getCurrentCall();
        if (call != null) {
            voipManager.muteVideo(call.getId(), activate);
        }
    }

    /**
     * Vibration stops even when no call is waiting. The ID is read before incomingCall is cleared,
     * because the update intent sent last still needs it.
     */
    public void acceptIncomingAudioCall() {
        AppLog.logDebug(TAG, SUB_TAG + "acceptIncomingAudioCall() ");
        vibration.cancelVibrate();

        if (incomingCall == null) {
            return;
        }

        int callId = incomingCall.getId();
        sipCallManager.acceptIncomingCall(callId);
        // The accepted call's decline timeout is removed and incomingCall is cleared.
        mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
        incomingCall = null;
        notificationManager.cancelIncomingCallNotification();

        callIntentHelper.sendUpdateCallIntent(callId);
    }

    /**
     * Same sequence as acceptIncomingAudioCall(), but SipCallManager accepts the call with video.
     */
    public void acceptIncomingVideoCall() {
        AppLog.logDebug(TAG, SUB_TAG + "acceptIncomingVideoCall() ");
        vibration.cancelVibrate();

        if (incomingCall == null) {
            return;
        }

        int callId = incomingCall.getId();
        sipCallManager.acceptIncomingVideoCall(callId);
        mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
        incomingCall = null;
        notificationManager.cancelIncomingCallNotification();

        callIntentHelper.sendUpdateCallIntent(callId);
    }

    /**
     * Used for a call that waits while another is active. Unlike the two accept methods above, it
     * does not check incomingCall, cancel the incoming notification or send an update intent.
     */
    public void acceptWaitingCall(boolean hasCall, int waitingCallId) {
        AppLog.logDebug(TAG, SUB_TAG + "acceptWaitingCall() " + waitingCallId);
        vibration.cancelVibrate();
        sipCallManager.acceptWaitingCall(hasCall, waitingCallId);
        mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
        incomingCall = null;
    }

    /**
     * The two-minute timeout also runs this. The call is rejected and its timeout removed, then
     * closeCalling() runs the terminated flow, which becomes last-call cleanup when no SIP call
     * remains. Only then are incomingCall cleared and the incoming UI closed.
     */
    public void declineIncomingCall() {
        AppLog.logDebug(TAG, SUB_TAG + "declineIncomingCall()");
        if (incomingCall == null) {
            return;
        }
        sipCallManager.rejectIncomingCall(incomingCall.getId());
        vibration.cancelVibrate();

        mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
        closeCalling(incomingCall.getId(), false);
        incomingCall = null;

        onIncomingCallTerminated();
    }

    /**
     * Cancels the incoming notification and tells each listener to close its incoming-call UI and
     * refresh its call list.
     */
    private void onIncomingCallTerminated() {
        notificationManager.cancelIncomingCallNotification();

        for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
            listener.onIncomingCallTerminated();
            listener.updateCurrentCalls();
        }
    }

    /**
     * Adds existing calls to the conference on a worker thread; without a conference call nothing
     * happens. Afterwards the conference is swapped back to the front if the add made another call
     * current.
     */
    private void startAddParticipantWithCallsOnBackground(final int[] callIds) {
        AppLog.logDebug(TAG, SUB_TAG + "startAddParticipantWithCallsOnBackground()");

        final Call confCall = sipCallManager.getConferenceCall();

        if (confCall == null) {
            return;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                sipCallManager.addConferenceParticipantsByIds(callIds);

                //swap back in case the current call was a part
                // of the new conference
                if (!isCurrentCall(confCall.getId())) {
                    sipCallManager.swapToCall(confCall);
                }
            }
        };

        thread.start();
    }

    /**
     * Used when no conference call exists yet. SipCallManager.addConferenceParticipant() gets the
     * number and the UVS audio flag on a worker thread.
     */
    private void startConferenceOnBackground(final String number) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                sipCallManager.addConferenceParticipant(number, isUvsAudioEnabled());

            }

        };
        thread.start();
    }

    /**
     * Shows the conferencing spinner, then adds the number to the existing conference, or starts
     * from the number when there is none. The conference success and failure callbacks, or the
     * spinner's 30 s limit, hide it again.
     */
    private void startAddParticipantOnBackground(Activity activity, final String number) {
        showBlockingSpinner(activity, R.string.conferencing);

        Call conferenceCall = sipCallManager.getConferenceCall();

        if (conferenceCall == null) {
            startConferenceOnBackground(number);
        } else {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    sipCallManager.addConferenceParticipantByNumber(number);
                }
            };

            thread.start();
        }
    }

    /**
     * Removes the video layout on the calling thread when the current call is video, then places
     * the consult call on a worker thread with the current call's video mode. With no current
     * call, the spinner is dismissed instead.
     */
    private void startTransferTalkFirstOnBackground(final String number) {
        AppLog.logDebug(TAG, SUB_TAG + "startTransferTalkFirstOnBackground()");

        final Call currentCall = sipCallManager.getCurrentCall();

        if (currentCall == null) { //safety check
            dismissBlockingSpinner();
            return;
        }

        //removing video layout.
        if (currentCall.isVideo()) {
            if (callEventsListener != null) {
                callEventsListener.removeVideoLayout();
            }
        }

        //the consult call is placed with the current call's ID.
        Thread thread = new Thread() {
            @Override
            public void run() {
                String transferParticipantNumber = ContactUtils.toSipUri(number);

                sipCallManager.placeCall(currentCall.isVideo(),
                        transferParticipantNumber,
                        currentCall.getId(),
                        false,
                        null,
                        false,
                        number);

            }
        };
        thread.start();
    }

    /**
     * Swaps with the first background call when one exists, otherwise does nothing.
     */
    public void swapCalls() {
        if (hasBackgroundCalls()) {
            swapCalls(getBackgroundCall());
        }
    }

    /**
     * The swap runs on a named worker thread, and its result arrives through onSwapSuccess() or
     * onSwapFailed().
     */
    public void swapCalls(final Call backgroundCall) {
        AppLog.logDebug(TAG, SUB_TAG + "swapCalls() ");
        if (sipCallManager.getCurrentCall() == null) { //safety check
            dismissBlockingSpinner();
            return;
        }

        Thread thread = new Thread("swapCallThread") {
            @Override
            public void run() {
                sipCallManager.swapToCall(backgroundCall);
            }
        };
        thread.start();
    }

    @Override
    public void swapCamera() {
        AppLog.logDebug(TAG, SUB_TAG + "swapCamera() ");
        Call call = sipCallManager.getCurrentCall();

        try {
            voipManager.swapCamera(call.getId());
        } catch (Exception ex) {
            AppLog.logError(TAG, SUB_TAG + "Exception in swapCamera: " + ex.getMessage());
        }
    }

    /**
     * Downgrades the current call and tells the call screen at once, without waiting for
     * onDowngradedToAudio(). With no current call, only the spinner is dismissed.
     */
    public void executeRemoveVideo() {
        AppLog.logDebug(TAG, SUB_TAG + "executeRemoveVideo()");
        Call currentCall = sipCallManager.getCurrentCall();

        if (currentCall == null) {
            dismissBlockingSpinner();
            return;
        }

        sipCallManager.downgradeToAudio();

        if (callEventsListener != null) {
            callEventsListener.onVideoRemoved(currentCall);
        }
    }

    /**
     * Replays the state of the current call, or of callId when there is none, to a call screen on
     * a worker thread. An accepted call gets its info, timer, established event and the status
     * matching callState. An outgoing call enters the calling state. An unaccepted incoming video
     * call gets only the established event. Any background call is then rebuilt in the UI.
     */
    public void startCall(final int callId) {
        AppLog.logDebug(TAG, SUB_TAG + "startCall()");

        Thread thread = new Thread() {
            @Override
            public void run() {
                Call activeCall = sipCallManager.getCurrentCall();

                if (activeCall == null) {
                    activeCall = sipCallManager.getCall(callId);
                }

                if (activeCall == null) {
                    dismissBlockingSpinner();
                    return;
                }

                if (activeCall.isAccepted()) {

                    updateCurrentCallInfo(activeCall);

                    if (callEventsListener != null) {
                        callEventsListener.callEstablished(activeCall, hasBackgroundCalls());
                        if (callState == CALLSTATUS_INCALL) {
                            callEventsListener.onCallStatusIncall(activeCall.isFAC(), false);
                        } else if (callState == CALLSTATUS_ONHOLD) {
                            notifyHoldStatus(false);
                        } else if (callState == CALLSTATUS_ACCEPT_ONHOLD_COMMAND) {
                            notifyHoldStatus(true);
                        }
                    }

                    if (activeCall.isVideo()) {
                        playVideo();
                    }
                } else if (activeCall.isOutgoing()) {
                    //VoIP Outgoing Call Started
                    startOutgoingCall(activeCall);
                } else if (activeCall.isVideo()) {
                    //handle incoming video call
                    if (callEventsListener != null) {
                        callEventsListener.callEstablished(activeCall, hasBackgroundCalls());
                    }
                }

                Call backgroundCall = getBackgroundCall();

                if (backgroundCall != null && callEventsListener != null) {
                    callEventsListener.rebuildBackgroundCalls(backgroundCall);
                }
            }
        };
        thread.start();
    }

    @Override
    public void onNumberChosen(Activity activity, String chosenNumber, String displayName) {
        // An empty number shows a prompt and leaves the mode unchanged.
        if (TextUtils.isEmpty(chosenNumber)) {
            ToastHelper.show(activity, activity.getString(R.string.selection_text));
            return;
        }

        // request type 1: new call, 2: transfer, 3: conference; call type 2: SIP, 1: XSI
        switch (mode.getRequestType()) {
            case 1:
                // With a video licence the user picks voice or video in a dialog; without one, a
                // voice call is made straight away.
                if (isVideoLicensed) {
                    showNewCallDialog(activity, chosenNumber);
                } else {
                    onNumberChosenNewVoiceCall(activity, chosenNumber);
                }

                break;
            case 2:
                // Whether a background call exists is read from the SIP or XSI side according to
                // the call type; any other call type counts as none.
                boolean hasBackgroundCall = false;

                if (mode.getCallType() == 2) {
                    hasBackgroundCall = hasBackgroundCalls();
                } else if (mode.getCallType() == 1) {
                    hasBackgroundCall = getXsiCallManager().hasBackgroundCall();
                }

                UcConfiguration config = getUCConfiguration();
                boolean isTTFEnabled = config.isTransferTalkFirstEnabled();
                boolean isDirectTransferEnabled = config.isDirectTransferEnabled();

                // Examples of the decision. Direct and TTF both on with no background call opens
                // the dialog with both options. Direct on with a background call, or direct on
                // with TTF off, transfers directly. TTF only with no background call starts
                // talk-first, and TTF only with a background call just logs. Both off opens the
                // dialog.
                if ((hasBackgroundCall && isDirectTransferEnabled) ||
                        (isDirectTransferEnabled && !isTTFEnabled)) {
                    onNumberChosenTransferDirect(activity, chosenNumber);
                } else if (!isDirectTransferEnabled && isTTFEnabled) {
                    if (!hasBackgroundCall) {
                        onNumberChosenTransferTalkFirst(activity, chosenNumber);
                    } else {
                        AppLog.logDebug(TAG, "should not be here");
                    }
                } else {
                    showTransferTypeDialog(activity, chosenNumber, displayName, hasBackgroundCall);
                }
                break;
            case 3:
                onNumberChosenConference(activity, chosenNumber);
                break;
            default:
                break;
        }
    }

    /**
     * The open transfer choice dialog, if any. dismissTransferDialog() closes it, and the
     * last-call cleanup also calls that.
     */
    private CustomAlertDialog transferDialog;

    /**
     * Without a background call, talk-first and direct are each added only when enabled, so with
     * both off the dialog opens with no items. The mode is not reset here; the handler the user
     * picks resets it.
     */
    private void showTransferTypeDialog(Activity activity,
                                        final String number,
                                        String displayName,
                                        boolean hasBackgroundCall) {

        // With a background call only a direct transfer to it is offered.

        ArrayList<ListItem> items = new ArrayList<ListItem>();

        UcConfiguration config = getUCConfiguration();
        boolean isTTFEnabled = config.isTransferTalkFirstEnabled();
        boolean isDirectTransferEnabled = config.isDirectTransferEnabled();

        String title;
        // Any exception from formatting with the display name falls back to the string without
        // formatting; the same applies to the talk-first label below.
        try {
            title = activity.getString(R.string.transfer_to_user, displayName);
        } catch (Exception e) {
            title = activity.getString(R.string.transfer_to_user);
        }
        String talkFirstFormat;
        try {
            talkFirstFormat = activity.getString(R.string.transfer_call_user_first, displayName);
        } catch (Exception e) {
            talkFirstFormat = activity.getString(R.string.transfer_call_user_first);
        }

        if (hasBackgroundCall) {
            if (isDirectTransferEnabled) {
                items.add(new ListItem(title, CALLOPTION_ITEM_TRANSFER_UNATTENDED));
            } else {
                return;
            }
        } else {
            //add Talk First option
            if (isTTFEnabled) {
                items.add(new ListItem(talkFirstFormat, CALLOPTION_ITEM_TRANSFER_ATTENDED));
            }

            //add Direct Transfer option
            if (isDirectTransferEnabled) {
                items.add(new ListItem(title, CALLOPTION_ITEM_TRANSFER_UNATTENDED));
            }
        }

        final ItemListAdapter adapter = new ItemListAdapter(activity, items);
        ListView listView = new ListView(activity);
        listView.setDivider(ContextCompat.getDrawable(activity, R.color.CallSeparators));
        listView.setDividerHeight(1);
        listView.setCacheColorHint(ContextCompat.getColor(activity, R.color.CallContentBackground));
        listView.setAdapter(adapter);

        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
        builder.setTitle(R.string.transfer).setCustomView(listView).setCancelable(true).setCanceledOnTouchOutside(true);

        transferDialog = builder.create();

        final Activity finalActivity = activity;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                // The dialog is dismissed before acting, which also clears the call-dialog
                // proximity flag.
                dismissTransferDialog();

                ListItem item = adapter.getEntry(pos);

                switch (item.getItemId()) {

                    case CALLOPTION_ITEM_TRANSFER_ATTENDED:
                        onNumberChosenTransferTalkFirst(finalActivity, number);
                        break;

                    case CALLOPTION_ITEM_TRANSFER_UNATTENDED:
                        onNumberChosenTransferDirect(finalActivity, number);
                        break;

                    default:
                        break;
                }
            }
        });
        transferDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dismissTransferDialog();
            }
        });

        // Showing through this helper sets hasCallDialog first, so the proximity wake lock is
        // released while the dialog is up.
        showDialogWithProximityChange(transferDialog);
    }

    private void dismissTransferDialog() {
        if (transferDialog != null) {
            dismissDialogWithProximityChange(transferDialog);
            transferDialog = null;
        }
    }

    /**
     * SIP adds the participant to a conference, and XSI places a new XSI call to the number. The
     * mode is reset for any call type.
     */
    @Override
    public void onNumberChosenConference(Activity activity, String chosenNumber) {
        if (mode.getCallType() == 2) {
            startAddParticipantOnBackground(activity, chosenNumber);
        } else if (mode.getCallType() == 1) {
            makeXsiCall(activity, chosenNumber);
        }

        mode.resetModeChooser();
    }

    /**
     * XSI transfers use only the user part of the number, with separators removed. SIP transfers
     * pass the number as given to startDirectTransfer().
     */
    @Override
    public void onNumberChosenTransferDirect(Activity activity, String chosenNumber) {
        if (mode.getCallType() == 2) {
            startDirectTransfer(activity, chosenNumber);
        } else if (mode.getCallType() == 1) {
            String number = PhoneNumberUtils.stripSeparators(ContactUtils.getUserPart(chosenNumber));
            getXsiCallManager().startDirectTransfer(activity, number);
        }

        mode.resetModeChooser();
    }

    /**
     * For XSI, talk-first places a new XSI call in the same way as a conference add.
     */
    @Override
    public void onNumberChosenTransferTalkFirst(Activity activity, String chosenNumber) {
        if (mode.getCallType() == 2) {
            startTransferTalkFirstOnBackground(chosenNumber);
        } else if (mode.getCallType() == 1) {
            makeXsiCall(activity, chosenNumber);
        }

        mode.resetModeChooser();
    }

    /**
     * Chooses the dialling route. A mobile-only configuration dials the unchanged number as a
     * mobile call. Otherwise XSI call control places the call with the stripped user part; without
     * call control, a mobile call is made when mobile fallback is enabled, and otherwise the user
     * is asked.
     */
    private void makeXsiCall(Activity activity, String chosenNumber) {
        String number = PhoneNumberUtils.stripSeparators(ContactUtils.getUserPart(chosenNumber));

        if (getUCConfiguration().isMobileCallOnly()) {
            new CallHelper(activity).makeMobileCall(chosenNumber);
        } else {
            if (getXsiCallManager().isCallControlEnabled()) {
                getXsiCallManager().startNewCall(activity, number);
            } else if (getUCConfiguration().isMobileCallFallbackEnabled()) {
                new CallHelper(activity).makeMobileCall(chosenNumber);
            } else {
                new CallHelper(activity).makeVoiceCallAsk(chosenNumber);
            }
        }
    }

    /**
     * Offers voice (item 1000) and, with a video licence, video (item 1012); the click handler
     * maps these IDs to the voice and video handlers.
     */
    private void showNewCallDialog(Activity activity, final String phoneNumber) {
        ArrayList<ListItem> items = new ArrayList<ListItem> ();
        items.add(new ListItem(activity.getString(R.string.contextmenu_voicecall), 1000));
        if (isVideoLicensed) {
            items.add(new ListItem(activity.getString(R.string.contextmenu_videocall), 1012, true));
        }
        final ItemListAdapter adapter = new ItemListAdapter(activity, items);
        ListView listView = new ListView(activity);
        listView.setDivider(ContextCompat.getDrawable(activity, R.color.CallSeparators));
        listView.setDividerHeight(1);
        listView.setCacheColorHint(ContextCompat.getColor(activity, R.color.CallContentBackground));
        listView.setAdapter(adapter);

        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
        builder.setCustomView(listView).setCancelable(true).setCanceledOnTouchOutside(true);
        final CustomAlertDialog dialog = builder.create();

        final Activity finalActivity = activity;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                dismissDialogWithProximityChange(dialog);

                ListItem item = adapter.getEntry(pos);
                switch(item.getItemId()) {

                    case 1000:
                        onNumberChosenNewVoiceCall(finalActivity, phoneNumber);
                        break;

                    case 1012:
                        onNumberChosenNewVideoCall(finalActivity, phoneNumber);
                        break;

                    default:
                        break;
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialog) {
                dismissDialogWithProximityChange(dialog);
            }
        });
        showDialogWithProximityChange(dialog);
    }
    
    /**
     * Sets the call-dialog flag and re-evaluates proximity before showing, so the proximity wake
     * lock is off while the dialog is visible.
     */
    public void showDialogWithProximityChange(Dialog dialog){
        handleProximityWithUI(true);
        dialog.show();
    }
    
    /**
     * Clears the flag and re-evaluates proximity before dismissing; it pairs with
     * showDialogWithProximityChange().
     */
    public void dismissDialogWithProximityChange(DialogInterface dialog) {
        handleProximityWithUI(false);
        dialog.dismiss();
    }

    /**
     * SIP voice calls are placed only when there is no background call, and the mode is reset
     * either way.
     */
    @Override
    public void onNumberChosenNewVoiceCall(Activity activity, String chosenNumber) {
        if (mode.getCallType() == 2) {
            if (!hasBackgroundCalls()) {
                new CallHelper(activity).makeVoiceCall(chosenNumber);
            }
        } else if (mode.getCallType() == 1) {
            // New voice calls are not handled for XSI calls.
        }

        mode.resetModeChooser();
    }

    @Override
    public void onNumberChosenNewVideoCall(Activity activity, String chosenNumber) {
        if (mode.getCallType() == 2) {
            if (!hasBackgroundCalls()) {
                new CallHelper(activity).makeVideoCall(chosenNumber);
            }
        } else if (mode.getCallType() == 1) {
            // New Video Call is not supported by XSI Call
            AppLog.logDebug(TAG, "New Video Call is not supported for XSI call");
        }

        mode.resetModeChooser();
    }

    /**
     * Tunes audio for video first when needed, then enters the calling state and tells the call
     * screen. The true argument separates this notice from the false one that onCallRinging()
     * sends.
     */
    private void startOutgoingCall(Call call) {
        AppLog.logDebug(TAG, SUB_TAG + "startOutgoingCall() " + call.getId());
        if (call.isVideo()) {
            audioController.tuneAudioForVideoCall();
        }
        switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);
        if (callEventsListener != null) {
            callEventsListener.onCallStatusCallingOrRinging(true, call);
        }
    }

    public int getCallState() {
        return callState;
    }

    private void switchCallState(int newState) {
        AppLog.logDebug(TAG, SUB_TAG + "switchCallState() callstatus=" + newState);
        callState = newState;
    }

    private void notifyHoldStatus(boolean hasToggleHoldEnabled) {
        if (callEventsListener != null) {
            callEventsListener.onCallStatusHold(hasToggleHoldEnabled);
        }
    }

    public boolean isTransferEnabled() {
        return isTransferEnabled;
    }

    public boolean isConferenceEnabled() {
        return isConferenceEnabled;
    }

    public boolean isCircuitSwitchEnabled() {
        return isCircuitSwitchEnabled;
    }

    /**
     * Needs a real configuration with call park enabled, and both the park and retrieve feature
     * access codes from the VoIP manager; if either code is empty, call park is off.
     */
    @Override
    public boolean isCallParkEnabled() {
        return hasUCConfiguration()
                && this.config.isCallParkEnabled()
                && !TextUtils.isEmpty(getFacCallPark())
                && !TextUtils.isEmpty(getFacCallRetrieve());
    }

    @Override
    public boolean isCallPullEnabled() {
        return hasUCConfiguration()
                && this.config.isCallPullEnabled()
                && !TextUtils.isEmpty(getFacCallPull());
    }

    @Override
    public IAudioController getAudioController() {
        return audioController;
    }

    private boolean isCallQualityInfoEnabled() {
        return AppSettings.isCallQualityInfoEnabled();
    }

    public boolean isDebuggable() {
        return isDebuggable;
    }

    public boolean hasCallSecurity() {
        return hasCallSecurity;
    }

    /**
     * In the tablet layout the value is ignored and hasCallSecurity keeps its earlier value.
     */
    public void updateCallSecurity(boolean yesNo) {
        if (!isTabletSpecific()) {
            hasCallSecurity = yesNo;
        }
    }

    // Number requests; the chosen number comes back through onNumberChosen().
    // 1) new SIP call
    public void requestNewSipCall() {
        // The arguments are the call type, then the request type, matching the codes read in
        // onNumberChosen(); requestNumber() gets the request type.
        mode.setModeChooser(2, 1);
        callCallbacks.requestNumber(1);
    }

    // 2) SIP transfer
    public void requestSipTransfer(int callId) {
        mode.setModeChooser(2, 2, callId);
        callCallbacks.requestNumber(2);
    }

    // 3) add participant to a SIP conference
    public void requestSipConference(int callId) {
        mode.setModeChooser(2, 3, callId);
        callCallbacks.requestNumber(3);
    }

    // 4) XSI transfer
    public void requestXsiTransfer() {
        mode.setModeChooser(1, 2);
        callCallbacks.requestNumber(2);
    }

    // 5) add participant for XSI
    public void requestXsiConference() {
        mode.setModeChooser(1, 3);
        callCallbacks.requestNumber(3);
    }

    public void onNewCallPushNotification() {
        callCallbacks.onNewCallPushNotification();
    }

    /**
     * Runs on a worker thread. It needs push enabled or audio calling disabled, voicemail checks
     * enabled, and cached call settings with voice messaging on. Those settings come only from an
     * earlier successful getCallSettingsData(). The new count in the fetched summary then goes to
     * notifyVoiceMailMessageCountChanged().
     */
    public void checkVoiceMail() {
        new Thread() {

            @Override
            public void run() {
                boolean isAnyCallPossible = getUCConfiguration().isPushNotificationEnabled() || !isAudioEnabled();
                if (isAnyCallPossible && getUCConfiguration().isVoiceMailCheckEnabled()) {
                    if (callSettingsData != null && callSettingsData.isVoiceMessagingEnabled()) {
                        try {
                            HashMap<String, String> map = getXsiRequestManager().fetchVoiceMailSummary();
                            VoicemailNotification vm = new VoicemailNotification();
                            vm.parse(map);
                            notifyVoiceMailMessageCountChanged(vm.getNewCount());
                        } catch (XsiException e) {
                            AppLog.logException(TAG, "Error while fetching VMs via XSI", e);
                        }
                    }
                }
            }
        }.start();
    }

    @Override
    public boolean isBluetoothDeviceAvailable() {
        return audioController.isBluetoothDeviceAvailable();
    }

    @Override
    public boolean isWaitingForAudioRouteChange() {
        return audioController.isWaitingForAudioRouteChange();
    }

    @Override
    public boolean isAudioThroughBluetooth() {
        return audioController.isAudioThroughBluetooth();
    }

    @Override
    public boolean getSpeakerOn() {
        return audioController.getSpeakerOn();
    }

    @Override
    public void audioThroughSpeaker() {
        AppLog.logDebug(TAG, SUB_TAG + "audioThroughSpeaker()");
        audioController.audioThroughSpeaker();
    }

    @Override
    public void audioThroughHandset() {
        AppLog.logDebug(TAG, SUB_TAG + "audioThroughHandset()");
        audioController.audioThroughHandset();
    }

    @Override
    public void audioThroughBluetooth() {
        AppLog.logDebug(TAG, SUB_TAG + "audioThroughBluetooth()");
        audioController.audioThroughBluetooth();
    }

    /**
     * On models where the handset cannot be used, a request to turn the speaker off becomes a
     * request to turn it on, and the user is told the feature is not supported.
     */
    public void switchSpeakerphone(boolean enable) {
        AppLog.logDebug(TAG, SUB_TAG + "switchSpeakerphone()");
        if (!enable) {
            if (audioController.isHandsetDisabledModel()) {
                ToastHelper.show(ctx, ctx.getString(R.string.feature_not_supported));
                enable = true;
            }
        }
        audioController.switchSpeakerphone(enable);
    }

    //======================================================================
    // SpeakerphoneListener interface


    @Override
    public void onSpeakerPhoneSwitched(boolean isEnabled) {
        // Proximity is re-checked first, because the speaker state is one of its inputs.
        AppLog.logDebug(TAG, "[proximity] CallController::onSpeakerPhoneSwitched::handleProximity()");
        handleProximity();
        if (callEventsListener != null) {
            callEventsListener.onSpeakerPhoneSwitched(isEnabled);
            callEventsListener.updateAudioSourceUI();
        }
    }

    /**
     * Plugging a headset in during a call turns the speaker off. Unplugging during a call turns
     * the speaker on for a video call or a handset-disabled model and off otherwise, unless a
     * Bluetooth device is available and carrying the audio.
     */
    @Override
    public void onHeadSetStateChange(boolean isPlugged) {
        if (isPlugged) {
            if (sipCallManager.hasCalls()) {
                switchSpeakerphone(false);
            }
        } else if (sipCallManager.hasCalls()
                && (!isBluetoothDeviceAvailable() || !audioController.isAudioThroughBluetooth())) {
            switchSpeakerphone(sipCallManager.isCurrentCallVideo() || audioController.isHandsetDisabledModel());
        }
    }

    //======================================================================

    private class BluetoothUiListener implements BluetoothHeadsetListener {

        @Override
        public void onBluetoothCallButtonPressed() {
            // With a call ringing in, a short press cancels its timeout and asks the listeners to
            // answer it; otherwise it ends the current call. Exceptions are logged, not thrown.
            try {
                if (incomingCall != null) {
                    mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
                    for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
                        listener.onAnswerCallViaBluetooth();
                    }
                } else {
                    endCall();
                }
            } catch (Exception e) {
                AppLog.logException(TAG, "[call-business-logic] BT", e);
            }
        }

        @Override
        public void onBluetoothCallButtonLongPressed() {
            // With a call ringing in, a long press asks the listeners to decline it; otherwise it
            // toggles hold on the current call.
            try {
                if (incomingCall != null) {
                    for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
                        listener.onDeclineCallViaBluetooth();
                    }
                } else {
                    toggleHold();
                }
            } catch (Exception e) {
                AppLog.logException(TAG, "[call-business-logic] BT", e);
            }
        }

        @Override
        public void onBluetoothHeadsetConnected() {
            if (callEventsListener != null) {
                callEventsListener.updateAudioSourceUI();
            }
        }

        @Override
        public void onBluetoothHeadsetDisconnected() {
            // When the headset drops during a video call or on a handset-disabled model, audio
            // goes back to the speaker unless a wired headset is plugged in.
            Call call = getCurrentCall();

            //switching back to speaker immediately
            if (call != null) {
                if ((call.isVideo() || audioController.isHandsetDisabledModel()) &&
                        !audioManager.isWiredHeadsetOn()) {
                    switchSpeakerphone(true);
                }
            }

            if (callEventsListener != null) {
                callEventsListener.updateAudioSourceUI();
            }
        }

        @Override
        public void onAudioStateChanged(int newState) {
            if (callEventsListener != null) {
                callEventsListener.updateAudioSourceUI();
            }
        }
    }

    /**
     * While a call is ringing in, the volume keys silence the ringtone and the vibration and the
     * method returns true; otherwise it returns false.
     */
    public boolean handleVolumeUpDownButtons() {
        if (sipCallManager.hasIncomingCall()) {
            stopRingtone();
            vibration.cancelVibrate();
            return true;
        }

        return false;
    }

    //=========================================================================================
    //================================CallLogicListeners=======================================
    //=========================================================================================
    public void showDialpadTab() {
        for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
            listener.showDialpadTab();
        }
    }

    public void hideDialpadTab() {
        for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
            listener.hideDialpadTab();
        }
    }

    public void showChatTab() {
        for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
            listener.showChatTab();
        }
    }

    //=========================================================================================
    //================================CurrentUIState===========================================
    //=========================================================================================

    private static class SortByCallID implements Serializable, Comparator<DialogConfig> {

        /**
         * Orders entries by DialogConfig priority, lowest first.
         */
        @Override
        public int compare(DialogConfig callFirst, DialogConfig callSecond) {
            return Integer.valueOf(callFirst.getPriority()).compareTo(Integer.valueOf(callSecond.getPriority()));
        }

    }

    /**
     * Builds one dialog entry per SIP call. The title is the room name when the host supplies one,
     * otherwise the call's display name, and the message is the display number. The list is empty
     * when there is no current call and is sorted by priority.
     */
    public ArrayList<DialogConfig> getCurrentCalls() {
        ArrayList<DialogConfig> callsInfo = new ArrayList<>();
        if (sipCallManager.getCurrentCall() == null) {
            return callsInfo;
        }

        final Map<Integer, Call> calls = sipCallManager.getCallsMap();

        final Iterator<Map.Entry<Integer, Call>> iterator = calls.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Call> pairs = iterator.next();
            Call call = pairs.getValue();
            final String roomCallName = getRoomCallName(call);
            String displayName = TextUtils.isEmpty(roomCallName) ? call.getDisplayName() : roomCallName;
            DialogConfig config = new DialogConfig(call.getId(), true);
            config.setTitleAndMessage(displayName, call.getDisplayNumber());
            callsInfo.add(config);
        }
        Collections.sort(callsInfo, new SortByCallID());

        return callsInfo;
    }

    @Override
    public ArrayList<Call> getAllCalls() {
        return sipCallManager.getCallsList();
    }

    //=========================================================================================
    //================================SipEventsCallBack========================================
    //=========================================================================================

    private void handleLastCallTerminated(boolean isRejected) {
        // Full cleanup once no SIP call remains, in this order: dialogs, timer, busy tone for a
        // rejected call, the call screen and list listeners, the transfer dialog, the spinner,
        // notifications and the host. Audio, vibration and the wake lock are released last.
        AppLog.logDebug(TAG, SUB_TAG + "handleLastCallTerminated() isRejected =" + isRejected);

        if (callEventsListener != null) {
            callEventsListener.dismissCallDialogs();
        }

        cancelCallTimer();

        // The state moves to ended before any listener is told, so a listener that reads
        // getCallState() sees it.
        switchCallState(CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED);
        if (isRejected) {
            if(callTonePlayer == null) {
                callTonePlayer = new CallTonePlayer(ctx);
            }
            callTonePlayer.playBusyTone();
        }

        //In any case when a call is ended, we need to set the new call state
        if (callEventsListener != null) {
            callEventsListener.onLastCallTerminated(isRejected);
        }

        dismissTransferDialog();

        notifyUpdateCurrentCalls();

        dismissBlockingSpinner(); //call hangup could be pending

        if(communicationEventsListener != null) {
            communicationEventsListener.onCallEnded();
        }

        getAppNotificationManager().cancelCallNotifications();

        notifyNoCall();

        // Resources are released after every listener has been told; this also clears the
        // call-dialog flag.
        releaseResources();
    }

    private void releaseResources() {
        hasCallDialog = false;
        audioController.release();
        vibration.cancelVibrate(); //if vibrate was activated then deactivate it
        wakeLockManager.releaseWakeLock(); //release wakelock
    }

    /**
     * Runs when a call ended but others remain, and refocuses the UI on the new current call. With
     * no current call, only the video layout and the spinner are cleared.
     */
    private void handleCallTerminated(int callId) {
        //In any case when a call is ended, we need to set the new call state
        if (callEventsListener != null) {
            callEventsListener.dismissCallDialogs();
        }

        Call currentCall = getCurrentCall();

        if (currentCall == null) {
            if (callEventsListener != null) {
                callEventsListener.removeVideoLayout();
            }

            dismissBlockingSpinner();
            return;
        }

        // State 4 is a waiting call. It becomes an incoming call and goes through
        // onNewIncomingCall() again, which restarts the two-minute timeout and raises the
        // incoming-call screen or notification.
        if (currentCall.getState() == 4) {
            //we have a waiting call

            currentCall.updateIncoming();

            for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
                listener.onWaitingCallTerminated();
            }

            //order is important
            if (callEventsListener != null) {
                callEventsListener.rebuildBackgroundCalls(getBackgroundCall());

                callEventsListener.updateMuteUIControls(currentCall.isMuted());
                callEventsListener.refreshCallFunctions();
                callEventsListener.removeVideoLayout();
            }

            updateCurrentCallInfo(currentCall);

            onNewIncomingCall(currentCall);
        } else {
            // If the ended call was the consult leg of this call's talk-first transfer, the
            // remaining call goes back to being a normal call.
            if (currentCall.isTransferTalkFirst() &&
                    currentCall.getTransferTalkFirstId() == callId) {
                currentCall.transformToNormalCall();
            }

            //order is important
            if (callEventsListener != null) {
                callEventsListener.rebuildBackgroundCalls(getBackgroundCall());
                callEventsListener.updateMuteUIControls(currentCall.isMuted());
                callEventsListener.refreshCallFunctions();
                callEventsListener.updateVideoLayout(currentCall);
            }

            if (currentCall.isVideo()) {
                playVideo();
            }

            updateCurrentCallInfo(currentCall);

            // The call state follows the new current call: local hold gives ONHOLD, anything else
            // gives INCALL.
            if (currentCall.isOnHold()) {
                switchCallState(CALLSTATUS_ONHOLD);

                notifyHoldStatus(false);
            } else {
                switchCallState(CALLSTATUS_INCALL);
            }

            if (callEventsListener != null) {
                callEventsListener.updateCallHoldAndVideoButtons(currentCall);
            }

            if(communicationEventsListener != null) {
                communicationEventsListener.onCallEnded();
            }

            notificationManager.updateCallNotification(currentCall);
        }
    }

    /**
     * Drops the call's video session and any pending merge, then routes the ending: remaining
     * calls go to handleCallTerminated(), and the last call goes to handleLastCallTerminated().
     */
    private void closeCalling(int callId, boolean isRejected) {
        AppLog.logDebug(TAG, SUB_TAG + "closeCalling() callId= " + callId + " isRejected =" + isRejected);

        videoSessions.remove(callId);
        isWaitingForMerge = false;

        if (sipCallManager.hasCalls()) {
            handleCallTerminated(callId);
        } else {
            handleLastCallTerminated(isRejected);
        }
    }

    /**
     * Starts or resyncs the timer only for calls with a start time, then refreshes mute, call info
     * and function rows on the call screen.
     */
    private void updateCurrentCallInfo(Call call) {

        if (call == null) {
            return;
        }

        AppLog.logDebug(TAG, SUB_TAG + "updateCurrentCallInfo() callId= " + call.getId() + " isConference=" + call.isConference());

        Date startDate = call.getStartTime();

        if (startDate != null) {
            //start call timer
            initCallTimer(call);
        }

        if (callEventsListener != null) {
            callEventsListener.updateMuteUIControls(call.isMuted());
            callEventsListener.updateCallsUI(call, false);
            callEventsListener.refreshCallFunctions();
        }
    }

    //=======================================================
    //Add Video action alert
    //=======================================================
    public boolean canAddVideo() {
        // Video can be added when video is enabled and either the call is neither an outgoing
        // conference with UVS audio on nor an outgoing call to the user's own room, or UVS video
        // is enabled. Handover and a pending upgrade block it, and test calls also need the test
        // flag. Example: an outgoing conference with UVS audio on and UVS video off gives false.
        String myRoomNumber = getMyRoomInfoData().getDialNumber();
        Call call = sipCallManager.getCurrentCall();
        if( call == null) {
            return false;
        }
        boolean blockVideoRequestOnHandover = isHandover || isAddingVideo;
        boolean isUVSLoadLicensed = call.isOutgoing() && call.isConference()
                && isUvsAudioEnabled();
        boolean callingMyRoom = call.isOutgoing()
                && call.getOriginalDialedNumber().equals(myRoomNumber);


        boolean isVideoAllowed = (isVideoEnabled() && (!isUVSLoadLicensed && !callingMyRoom || isUvsVideoEnabled()));
        if(call.isTestCall()){
            return isVideoAllowed && !blockVideoRequestOnHandover && isTestCallsAddRemoveVideoEnabled;
        }
        else {
            return isVideoAllowed && !blockVideoRequestOnHandover;
        }
    }

    public boolean isAddingVideo() {
        return isAddingVideo;
    }

    //=========================================================================================

    @Override
    public void endCall() {
        // The state switches to ended before the hangup is requested, and the call screen is told
        // at once instead of on termination.
        AppLog.logDebug(TAG, SUB_TAG + "endCall()");
        switchCallState(CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED);
        sipCallManager.hangupCurrentCall();
        if (callEventsListener != null) {
            callEventsListener.onCallStatusEndRequested();
        }
    }

    /**
     * An ID that is the current call goes through endCall(), so the state and the call screen
     * update too; any other call is hung up directly.
     */
    @Override
    public void endCall(int callId) {
        AppLog.logDebug(TAG, SUB_TAG + "endCall() " + callId);
        Call currentCall = sipCallManager.getCurrentCall();

        if (currentCall != null && currentCall.getId() == callId) {
            endCall();
            return;
        }

        sipCallManager.hangupCall(callId);
    }

    public void toggleHold() {
        AppLog.logDebug(TAG, SUB_TAG + "toggleHold()");
        sipCallManager.toggleHold();
    }

    /**
     * isAddingVideo is set before the upgrade request, so canAddVideo() blocks a second request at
     * once.
     */
    public void addVideo() {
        AppLog.logDebug(TAG, SUB_TAG + "addVideo()");
        isAddingVideo = true;
        sipCallManager.upgradeToVideo();
        notifyUpdateCurrentCalls();
    }

    public Call getConfCall() {
        return sipCallManager.getConferenceCall();
    }

    /**
     * Sends the spinner message at once; the handler still keeps the spinner up while a conference
     * is pending.
     */
    private void dismissBlockingSpinner() {
        callOperationSpinnerHandler.sendEmptyMessage(0);
    }

    /**
     * Each call posts another 30 s limit message; hideBlockingSpinner() removes all of them.
     */
    public void showBlockingSpinner(Activity activity, int statusTextRessourceId) {
        BlockingSpinner.show(activity, statusTextRessourceId, false);

        callOperationSpinnerHandler.sendEmptyMessageDelayed(0, 30000); //30sec max
    }

    public void hideBlockingSpinner() {
        AppLog.logDebug(TAG, "dismissCallOperationSpinner()");

        callOperationSpinnerHandler.removeMessages(0);

        BlockingSpinner.hide();
    }

    /**
     * Transfers the current call to the number, as a SIP URI, on a worker thread behind the
     * transferring spinner; a failure comes back through onTransferFailed().
     */
    public void startDirectTransfer(Activity activity, final String number) {
        showBlockingSpinner(activity, R.string.transferring);

        Thread thread = new Thread() {

            @Override
            public void run() {
                String transferParticipantNumber = ContactUtils.toSipUri(number);
                AppLog.logDebug(TAG, SUB_TAG + "startDirectTransfer() to " + transferParticipantNumber);
                sipCallManager.transferCurrentCall(transferParticipantNumber);
            }
        };

        thread.start();
    }

    /**
     * Transfers the current call to the other call, with the same spinner and thread pattern as
     * startDirectTransfer().
     */
    public void startTransferToBackgroundCall(Activity activity) {
        AppLog.logDebug(TAG, SUB_TAG + "startTransferToBackgroundCall()");

        showBlockingSpinner(activity, R.string.transferring);

        Thread thread = new Thread() {

            @Override
            public void run() {
                sipCallManager.transferToOtherCall();
            }
        };

        thread.start();
    }

    /**
     * Completes a talk-first transfer started by startTransferTalkFirstOnBackground(), behind the
     * transferring spinner.
     */
    public void finalizeTransferTalkFirst(Activity activity) {
        AppLog.logDebug(TAG, SUB_TAG + "finalizeTransferTalkFirst()");

        showBlockingSpinner(activity, R.string.transferring);

        Thread thread = new Thread() {

            @Override
            public void run() {
                sipCallManager.completeTransfer();
            }
        };

        thread.start();
    }

    /**
     * If a conference already exists, the call that is not the conference joins it. When that call
     * is video and the conference is not, the current call is downgraded first, and the add is
     * left to onVideoInviteAnswered(). Without a conference, both calls are merged into a new one
     * when conferencing is enabled. Example: current video call with a background audio conference
     * means downgrade first, then add.
     */
    public void mergeCalls(Activity activity) {
        AppLog.logDebug(TAG, SUB_TAG + "mergeCalls()");

        showBlockingSpinner(activity, R.string.dialing);

        final Call currentCall = sipCallManager.getCurrentCall();
        final Call backgroundCall = getBackgroundCall();

        if (currentCall == null || backgroundCall == null) { //safety check
            dismissBlockingSpinner();
        } else {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    Call confCall = sipCallManager.getConferenceCall();

                    if (confCall != null) {
                        // The joining call's contact info is added to the conference call before
                        // the add starts.
                        Call callToAdd = currentCall.isConference() ? backgroundCall : currentCall;
                        confCall.addRemoteContactInfo(callToAdd.getCallContactInfo());

                        if (callToAdd.isVideo() && !confCall.isVideo()) {
                            isWaitingForMerge = true;

                            executeRemoveVideo();
                        } else {
                            isWaitingForMerge = false;

                            int[] callIdsToAdd = {callToAdd.getId()};
                            //add part to current conference
                            startAddParticipantWithCallsOnBackground(callIdsToAdd);
                        }
                    } else {
                        if (isConferenceEnabled) {
                            sipCallManager.mergeCallsIntoConference(isUvsAudioEnabled());
                        }
                    }
                }
            };

            thread.start();
        }
    }

    //****************************************************************
    //****************************************************************

    @Override
    public void executeMute() {
        // Toggles mute on the current call, then pushes the call's mute flag to the call screen
        // and refreshes the call lists.
        AppLog.logDebug(TAG, SUB_TAG + "executeMute()");
        Call currentCall = sipCallManager.getCurrentCall();
        if (currentCall == null) {
            dismissBlockingSpinner();
            return;
        }

        if (currentCall.isMuted()) {
            sipCallManager.unmuteCurrentCall();
        } else {
            sipCallManager.muteCurrentCall();
        }

        if (callEventsListener != null) {
            callEventsListener.updateMuteUIControls(currentCall.isMuted());
        }

        notifyUpdateCurrentCalls();
    }

    /**
     * Starts video handling after a video upgrade is accepted and tells the communication
     * listener.
     */
    public void acceptVideoUpgrade() {
        playVideo();
        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }
    }

    /**
     * Tunes audio for video and tells the call screen that video started; with no current call,
     * only the spinner is dismissed.
     */
    private void playVideo() {
        AppLog.logDebug(TAG, SUB_TAG + "playVideo()");

        if (sipCallManager.getCurrentCall() == null) { //safety check
            dismissBlockingSpinner();
            return;
        }

        if (sipCallManager.hasCalls()) {
            audioController.tuneAudioForVideoCall();
            if (callEventsListener != null) {
                callEventsListener.videoStarted();
            }
        }
    }

    private void sendCallIntent(int callId) {
        callIntentHelper.sendCallIntent(callId);
    }

    /**
     * The call screen opens directly when the process is resumed, or on API 28 and lower.
     * Otherwise an incoming-call notification is shown, as newer Android versions limit starting
     * activities from the background.
     */
    private void sendIncomingCallIntent(Call incomingCall){
        LifecycleOwner lifecycleOwner = ProcessLifecycleOwner.get();
        Lifecycle.State lifestate = lifecycleOwner.getLifecycle().getCurrentState();
        AppLog.logDebug(TAG, "app is in state: " + lifestate);
        boolean isResumed = (lifestate == Lifecycle.State.RESUMED);

        if(isResumed || Build.VERSION.SDK_INT <=28){
            sendCallIntent(incomingCall.getId());
        } else {
            notificationManager.showIncomingCallNotification(incomingCall);
        }
    }

    //=========================================================================================
    //=====================================SipCallBacks========================================
    //=========================================================================================

    //region SipCallBacks

    @Override
    public void onNewIncomingCall(Call incomingCall) {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onNewIncomingCall() " + incomingCall.getId());

        // Audio is prepared first, so the Bluetooth button listener is in place while the call
        // rings.
        prepareAudioControllerForCall();

        this.incomingCall = incomingCall;
        switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL); //this will be immediately overwritten by ringing or established
        // The incoming call is declined by VideoActivityHandler after 120000 ms (two minutes)
        // unless the message is removed first, as accepting or declining the call does.
        mHandler.sendEmptyMessageDelayed(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT, 120000);

        if (callTonePlayer != null) {
            callTonePlayer.stopTone(-1);
        }

        // The wake lock is taken before the call screen or notification is raised.
        handleWakeLock();
        sendIncomingCallIntent(incomingCall);
    }

    /**
     * Under ringtoneLock, stops and releases a playing ringtone, turns the speaker back off unless
     * the model cannot use the handset, and tells the audio controller; the tone player's tones
     * are then stopped. Exceptions are logged, and the lock is released in finally.
     */
    public void stopRingtone() {
        AppLog.logDebug(TAG,"[videocall] stopRingtone");
        ringtoneLock.lock();
        try {
            if (isRingtonePlaying()) {
                try {
                    AppLog.logDebug(TAG, SUB_TAG + "[ringtone] stopRingtone() speaker state " + audioController.getSpeakerOn() + " set to false");
                    if (!audioController.isHandsetDisabledModel()) {
                        switchSpeakerphone(false);
                    }

                    ringtoneMediaPlayer.stop();
                    ringtoneMediaPlayer.release();
                    ringtoneMediaPlayer = null;
                } catch (Exception e) { // if not in call then catch exception -stop has no valid state
                    AppLog.logException(TAG, "Exception in ringtone stop - should not cause harm", e);
                }
                audioController.notifyBluetoothRingtoneStopped();
            }

            if (callTonePlayer != null) {
                callTonePlayer.stopTone(3);
                callTonePlayer.stopTone(2);
                callTonePlayer.stopTone(0);
            }
        } catch (Exception ex) {
            AppLog.logException(TAG, "stopRingtone - unexpected Exception", ex);
        } finally {
            ringtoneLock.unlock();
        }
    }

    /**
     * Any exception from isPlaying() is logged and treated as not playing.
     */
    private boolean isRingtonePlaying() {
        try {
            return ringtoneMediaPlayer != null && ringtoneMediaPlayer.isPlaying();
        } catch (Exception e) {
            AppLog.logException(TAG, "Exception when checking ringtone state isPlaying()", e);
        }

        return false;
    }

    /**
     * Returns at once while a native or XSI call is in progress. Vibration starts for a waiting or
     * incoming SIP call. Then, under ringtoneLock, Bluetooth is initialised; a waiting call gets
     * the waiting tone, and an incoming call gets the ringtone unless one is already playing.
     */
    public void startRingtoneAndVibration() {
        if (isNativeCallInProgress()
                || xsiCallManager.hasCall()) {
            //in case there is a native or XSI call handler class is doing the ringtone and vibration
            return;
        }

        if (sipCallManager.hasWaitingCall() || sipCallManager.hasIncomingCall()) {
            vibration.initVibration();
        }

        ringtoneLock.lock();
        try {
            audioController.initBluetooth();

            // wait one second after initialising Bluetooth before choosing the audio route
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // no need to handle it
            }

            AppLog.logDebug(TAG, "[bluetoothDevice] startRingtone");
            if (sipCallManager.hasWaitingCall()) {
                if(callTonePlayer == null) {
                    callTonePlayer = new CallTonePlayer(ctx);
                }
                callTonePlayer.playWaitingTone();
            } else if (sipCallManager.hasIncomingCall()) {
                if (!isRingtonePlaying()) {
                    ringtoneMediaPlayer = CallTonePlayer.getRingToneTypePhone(ctx);
                    int mode = audioManager.getRingerMode();

                    boolean hasBluetooth = isAudioThroughBluetooth() || isWaitingForAudioRouteChange();
                    // Over Bluetooth the ringtone plays on the voice call stream, otherwise on the ring stream
                    // when the ringer mode is normal.
                    boolean normal = (mode == AudioManager.RINGER_MODE_NORMAL);

                    if (hasBluetooth) {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        try {
                            ringtoneMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                            ringtoneMediaPlayer.prepare();
                            ringtoneMediaPlayer.start();
                        } catch (Exception e) {
                            AppLog.logException(TAG, "Cannot play ringtone", e);
                        }
                    } else if (normal) {
                        AppLog.logDebug(TAG, "[bluetoothDevice] startRingtone play STREAM_RING");
                        audioController.notifyBluetoothRingtoneStarted();
                        try {
                            ringtoneMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                            ringtoneMediaPlayer.prepare();
                            AppLog.logDebug(TAG, SUB_TAG + "[ringtone] startRingtoneAndVibration() speaker state " + audioController.getSpeakerOn() + " set to true");
                            // The speaker is switched on before start(), so the ringtone plays
                            // through it; stopRingtone() switches it back off.
                            switchSpeakerphone(true);
                            ringtoneMediaPlayer.start();
                        } catch (Exception e) {
                            AppLog.logException(TAG, "Cannot play ringtone", e);
                        }
                    } else {
                        // In silent or vibrate mode without Bluetooth, the new player is released
                        // unused, so only the vibration remains.
                        ringtoneMediaPlayer.release();
                        ringtoneMediaPlayer = null;
                    }
                }
            }
        } catch (Exception ex) {
            AppLog.logException(TAG, "startRingtoneAndVibration:: unexpected exception", ex);
        } finally {
            ringtoneLock.unlock();
        }
    }

    /**
     * Ring-back for outgoing calls; it and stopRingBack() both create the tone player when it is
     * null.
     */
    public void startRingBack() {
        if (callTonePlayer == null) {
            callTonePlayer = new CallTonePlayer(ctx);
        }
        callTonePlayer.playOutgoingTone();
    }

    public void stopRingBack() {
        if (callTonePlayer == null) {
            callTonePlayer = new CallTonePlayer(ctx);
        }
        callTonePlayer.stopTone(2);
    }


    @Override
    public void onNewOutgoingCall(Call outgoingCall) {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onNewOutgoingCall() " + outgoingCall.getId());

        // Same audio preparation as an incoming call. The call screen is opened directly, and
        // handset-disabled models start on the speaker.
        prepareAudioControllerForCall();

        if (callTonePlayer != null){
            callTonePlayer.stopTone(-1);
        }

        handleWakeLock();
        sendCallIntent(outgoingCall.getId());
        if(audioController.isHandsetDisabledModel()){
            switchSpeakerphone(true);
        }
    }

    private void prepareAudioControllerForCall() {
        audioController.prepareForCall(new BluetoothUiListener());
    }

    @Override
    public void onCallEstablished(Call call) {
        //We only want to mark the call as incall when we are really "in call". If the user is already on a phone call then
        // we must not create any UI and SIP notifications.
        if (isNativeCallInProgress()) {
            return;
        }

        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onCallEstablished() " + call.getId());

        // From here the call is INCALL, and proximity is re-checked because a call now exists.
        switchCallState(CALLSTATUS_INCALL);

        AppLog.logDebug(TAG, "[proximity] CallController::onCallEstablished::handleProximity()");
        handleProximity();

        // The incall status reaches the screen only for accepted or handed-over calls, while video
        // playback and the established event need accepted or early-media calls.
        if (callEventsListener != null && (call.isAcceptedOrHandover())) {
            callEventsListener.onCallStatusIncall(call.isFAC(), !isHandover);
        }

        refreshChatInfoForCall(call);

        updateCurrentCallInfo(call);

        if (call.isVideo() && call.isAcceptedOrEarlyMedia()) {
            playVideo();
        }

        if (callEventsListener != null && (call.isAcceptedOrEarlyMedia())) {
            callEventsListener.callEstablished(call, hasBackgroundCalls());
        }

        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }

        notificationManager.updateCallNotification(call);

        notifyUpdateCurrentCalls();
    }

    /**
     * When isFinished is true, the function rows are rebuilt for the layout in use and video is
     * played. When false, the video session is dropped and the accept dialog is closed. If a merge
     * was waiting on this, the current call is then added to the conference, provided it is not
     * the conference itself.
     */
    @Override
    public void onVideoInviteAnswered(Call currentCall, boolean isFinished) {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onVideoInviteAnswered() " + currentCall.getId() + " " + isFinished);
        isAddingVideo = false;

        if(callEventsListener != null) {
            callEventsListener.updateVideoLayout(currentCall);
        }

        if (isFinished) {
            if (isTabletSpecific()) {
                CallFunctionManager.getInstance().buildSecondaryRows(currentCall, hasBackgroundCalls());
            } else {
                CallFunctionManager.getInstance().buildRows(currentCall, hasBackgroundCalls());
            }
            playVideo();

            if (callEventsListener != null) {
                callEventsListener.refreshCallFunctions();
                callEventsListener.updateAudioSourceUI();
            }

            if (communicationEventsListener != null) {
                communicationEventsListener.onCallsUpdated();
            }
        } else {
            videoSessions.remove(currentCall.getId());
            if(callEventsListener != null){
                callEventsListener.removeVideoAcceptDialog();
            }
        }

        notifyUpdateCurrentCalls();

        //if we are waiting for conference connection
        if (!isFinished && isWaitingForMerge) {
            isWaitingForMerge = false;
            Call confCall = sipCallManager.getCurrentCall();
            Call otherCall = sipCallManager.getConferenceCall();
            // both of them could be the conference itself,thus safety check
            if (otherCall != null && confCall != null) {
                if (otherCall.getId() != confCall.getId()) {
                    int[] callIds = {confCall.getId()};
                    startAddParticipantWithCallsOnBackground(callIds);
                }
            }
        }
    }

    @Override
    public void onCallTerminated(boolean isRejected, Call call) {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onCallTerminated() " + call.getId() + " isRejected: " + isRejected);

        //close incoming call window if any (state 2: incoming, state 4: waiting)
        if (call.getState() == 2) {
            onIncomingCallTerminated();
        } else if (call.getState() == 4) {
            for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
                listener.onWaitingCallTerminated();
            }
            vibration.cancelVibrate(); //in case any incoming ringing is terminated
        }

        dismissBlockingSpinner(); // in case app is waiting for terminationResponse

        // Example: a missed incoming call is neither outgoing nor accepted, so it only loses its
        // timeout and gets no toast. An ended outgoing call shows the call-terminated toast unless
        // it was rejected, a pending conference or participant, in handover, or in a live-meeting
        // session.
        boolean isCompletedElsewhere = call.isCompletedElsewhere();

        //an incoming call is one that is neither outgoing nor accepted
        boolean isIncomingCall = !(call.isOutgoing() || call.isAccepted());

        //pending conference calls and participants are not reported as terminated
        boolean isPendingCall = call.isPendingConference() || call.isPendingParticipant();

        if (isCompletedElsewhere) {
            //close the calling progress if any
            for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
                listener.onWaitingCallTerminated();
            }
            onIncomingCallTerminated();
            vibration.cancelVibrate();
        }

        if (isCompletedElsewhere || isIncomingCall) {
            //don't inform user if it's an incoming call that we missed or completed elsewhere)
            mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
        } else {
            if (!isPendingCall && !isRejected && showCallTerminatedToast && !isHandover) {
                ToastHelper.show(ctx, ctx.getString(R.string.call_terminated));
            }
        }

        // closeCalling() runs the remaining-call or last-call flow before the listeners refresh
        // and the wake lock is re-evaluated, so the lock is released once no call remains.
        closeCalling(call.getId(), isRejected);

        notifyUpdateCurrentCalls();

        handleWakeLock();
    }

    /**
     * Early media is reported only when it belongs to the current call.
     */
    @Override
    public void onEarlyMediaReceived(Call call) {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onEarlyMediaReceived() " + call.getId());
        if (getCurrentCall() == call) {
            if (callEventsListener != null) {
                callEventsListener.onCallStatusEarlyMedia(call);
            }
        }
    }

    /**
     * Any call change refreshes the hold and video buttons and re-evaluates proximity.
     */
    @Override
    public void onCallUpdated(Call call) {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onCallUpdated() " +call.getId());
        if (callEventsListener != null) {
            callEventsListener.updateCallHoldAndVideoButtons(call);
        }

        AppLog.logDebug(TAG, "[proximity] CallController::onCallUpdated::handleProximity()");
        handleProximity();
    }

    /**
     * Local hold sets ONHOLD and calls notifyHoldStatus(false); onRemoteHold() uses
     * ACCEPT_ONHOLD_COMMAND and true.
     */
    @Override
    public void onExecuteCurrentCallHold() {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onExecuteCurrentCallHold()");
        switchCallState(CALLSTATUS_ONHOLD);
        notifyHoldStatus(false);

        notifyUpdateCurrentCalls();
    }

    @Override
    public void onExecuteCurrentCallResume() {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onExecuteCurrentCallResume()");
        switchCallState(CALLSTATUS_INCALL);
        if (callEventsListener != null) {
            callEventsListener.onCallStatusResume();
        }
        notifyUpdateCurrentCalls();
    }

    @Override
    public void onCallRinging() {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onCallRinging()");
        switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);
        Call currentCall = getCurrentCall();
        if ((callEventsListener != null) && (currentCall != null)) {
            callEventsListener.onCallStatusCallingOrRinging(false, currentCall);
        }
    }

    @Override
    public void askForVideoUpgrade(Call call, VideoUpgradeCallback callback) {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] askForVideoUpgrade() " + call.getId());

        if (callEventsListener != null) {
            callEventsListener.createVideoAcceptDialog(call, callback);
        }
    }

    @Override
    public void onDowngradedToAudio() {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onDowngradedToAudio()");
        videoSessions.remove(getCurrentCall().getId());
        if (callEventsListener != null) {
            callEventsListener.downgradedToAudio();
        }
    }

    @Override
    public void onRemoteHold() {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onRemoteHold()");
        switchCallState(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
        notifyHoldStatus(true);
        notifyUpdateCurrentCalls();
    }

    @Override
    public void onRemoteResume() {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onRemoteResume()");
        switchCallState(CALLSTATUS_INCALL);
        if (callEventsListener != null) {
            callEventsListener.onCallStatusResume();
        }
        notifyUpdateCurrentCalls();
    }

    /**
     * Sends new caller info to chat, to the call screen (flagging whether it is a background
     * call), to the notification and to every list listener.
     */
    @Override
    public void onCallInfoGathered(Call call) {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onCallInfoGathered() " + call.getId());

        refreshChatInfoForCall(call);

        if (getCurrentCall() != null){
            if (this.communicationEventsListener != null) {
                this.communicationEventsListener.onCallsUpdated();
            }
        }

        if (callEventsListener != null) {
            callEventsListener.updateCallsUI(call, sipCallManager.isOtherCall(call.getId()));
        }

        notificationManager.updateCallNotification(call);

        for (ActiveCallsUpdateListener listener : activeCallsUpdateListeners) {
            listener.onCallInfoUpdated(call);
            listener.updateCurrentCalls();
        }
    }

    @Override
    public void onAcceptWaitingCallSuccess(Call backcall, Call foregroundCall) {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onAcceptWaitingCallSuccess() backgroundCall: " + backcall.getId() + " foregroundCall: " + foregroundCall.getId());

        if (callEventsListener != null) {
            callEventsListener.updateBackgroundView(backcall, foregroundCall);
        }

        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }
    }

    @Override
    public void onAcceptWaitingCallFailed() {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onAcceptWaitingCallFailed()");
    }

    @Override
    public void onMobileCallEnded() {
        audioController.onMobileCallEnded();
    }

    /**
     * A new call became the foreground call: its call screen opens, and the background view and
     * call info are updated.
     */
    @Override
    public void onCallAdded(Call backgroundCall, Call foregroundCall) {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onCallAdded() backgroundCall: " + backgroundCall.getId() + " foregroundCall: " + foregroundCall.getId());

        sendCallIntent(foregroundCall.getId());

        if (callEventsListener != null) {
            callEventsListener.updateBackgroundView(backgroundCall, foregroundCall);
            callEventsListener.updateCallsUI(foregroundCall, false);
        }

        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }
    }

    @Override
    public void onSwapFailed() {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onSwapFailed()");
    }

    /**
     * The foreground call decides the hold status: remote hold gives ACCEPT_ONHOLD_COMMAND and
     * notifyHoldStatus(true), and anything else gives INCALL and resume. The background view is
     * rebuilt only if the background call still exists.
     */
    @Override
    public void onSwapSuccess(Call backgroundCall, Call foregroundCall) {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onSwapSuccess() backgroundCall: " + backgroundCall.getId() + " foregroundCall: " + foregroundCall.getId());

        updateCurrentCallInfo(foregroundCall);

        notificationManager.updateCallNotification(foregroundCall);

        if (foregroundCall.isRemoteHold()) {
            switchCallState(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
            notifyHoldStatus(true);
        } else {
            switchCallState(CALLSTATUS_INCALL);
            if (callEventsListener != null) {
                callEventsListener.onCallStatusResume();
            }
        }

        if (callEventsListener != null && getCall(backgroundCall.getId()) != null) {
            callEventsListener.rebuildBackgroundCalls(backgroundCall);
            callEventsListener.updateVideoLayout(foregroundCall);
        }

        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }

        notifyUpdateCurrentCalls();
    }

    @Override
    public void onTransferFailed() {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onTransferFailed()");
        dismissBlockingSpinner();
        ToastHelper.show(ctx, ctx.getString(R.string.operation_failed));
    }

    @Override
    public void onVideoCallChangeDebugText(String text) {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onVideoCallChangeDebugText() " + text);
        if (isCallQualityInfoEnabled() && callEventsListener != null) {
            callEventsListener.updateDebugText(text);
        }
    }

    /**
     * Refocuses everything on the current call, now the conference, before the spinner is hidden.
     * Hold state follows remote hold, as in onSwapSuccess().
     */
    @Override
    public void onCreateConferenceSuccess() {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onConferenceCreateSuccess()");
        Call currentCall = getCurrentCall();

        if(currentCall == null) {
            dismissBlockingSpinner();
            return;
        }

        if(callEventsListener != null) {
            callEventsListener.dismissCallDialogs();
            callEventsListener.rebuildBackgroundCalls(getBackgroundCall());
            callEventsListener.updateVideoLayout(currentCall);
        }

        if(currentCall.isVideo()) {
            playVideo();
        }

        refreshChatInfoForCall(currentCall);

        updateCurrentCallInfo(currentCall);

        if (currentCall.isRemoteHold()){
            switchCallState(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
            notifyHoldStatus(true);
        } else {
            switchCallState(CALLSTATUS_INCALL);
            if(callEventsListener != null) {
                callEventsListener.onCallStatusResume();
            }
        }

        dismissBlockingSpinner();

        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }

        notifyUpdateCurrentCalls();


        if (callEventsListener != null) {
            callEventsListener.updateCallHoldAndVideoButtons(currentCall);
        }

        notificationManager.updateCallNotification(currentCall);
    }

    @Override
    public void onCreateConferenceFailed() {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onCreateConferenceFailed()");
        ToastHelper.show(ctx, ctx.getString(R.string.cannot_connect_to_conference_bridge));
        dismissBlockingSpinner();
    }

    @Override
    public void onAddConferenceParticipantSuccess() {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onAddConferenceParticipantSuccess()");
        dismissBlockingSpinner();
        notifyUpdateCurrentCalls();
    }

    @Override
    public void onAddConferenceParticipantFailed() {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onAddConferenceParticipantFailed()");
        ToastHelper.show(ctx, ctx.getString(R.string.cannot_add_participant_to_the_conference));
        dismissBlockingSpinner();
    }

    /**
     * Quality updates need a current call; without one, only the spinner is dismissed.
     */
    @Override
    public void onCallQualityChanged(int level) {
        AppLog.logDebug(TAG, SUB_TAG + "[SipEvent] onCallQualityChanged() level:" + level);
        Call currentCall = sipCallManager.getCurrentCall();

        if(currentCall == null) {
            dismissBlockingSpinner();
            return;
        }

        if (callEventsListener != null) {
            callEventsListener.updateCallQuality(level, currentCall.isVideo());
        }
    }

    @Override
    public void onClearVideoInvite() {
        isAddingVideo = false;
    }

    /**
     * Plays the handover tone and shows handover status; onHandoverCompleted() stops the tone and
     * clears the flag.
     */
    @Override
    public void onStartHandover() {
        isHandover = true;
        if(callTonePlayer == null) {
            callTonePlayer = new CallTonePlayer(ctx);
        }
        callTonePlayer.playHandoverTone();

        if(callEventsListener != null) {
            callEventsListener.onCallStatusHandover();
        }
    }

    @Override
    public void onHandoverCompleted() {
        isHandover = false;
        if (callTonePlayer != null) {
            callTonePlayer.stopTone(4);
        }
    }

    /**
     * Works out the device's natural orientation. At 0° or 180° the current orientation is the
     * natural one, and at 90° or 270° it is swapped. Example: rotation 90° while in portrait means
     * the natural orientation is landscape, so the result is true.
     */
    public boolean isDefaultOrientationLandscape() {
        Configuration configuration = ctx.getResources().getConfiguration();
        WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();

        return (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public boolean isInHandover() {
        return isHandover;
    }

    @Override
    public boolean hasUCConfiguration() {
        return config != null;
    }

    @Override
    public void setMediaListener(VideoViewsAspectRatioListener listener) {
        sipCallManager.setVideoViewsListener(listener);
    }

    /**
     * Returns a new ChooserMode built from the current one, not the field itself.
     */
    @Override
    public ICallRequestMode getChooserMode() {
        return new ChooserMode(mode);
    }

    //endregion

    /**
     *
     * hand over to callCallbacks
     *
     */
    public String getApplicationName() {
        // This and the following pass-through methods call straight into the ICallCallbacks given
        // to init().
        return callCallbacks.getApplicationName();
    }

    public void displayProfileImage(String url, String name, ImageView view) {
        callCallbacks.displayProfileImage(url, name, view);
    }

    public void displayImage(String url, String name, ImageView view) {
        callCallbacks.displayImage(url, name, view);
    }

    public Bitmap getCallNotificationDisplayImage(Call call) {
        return callCallbacks.getCallNotificationDisplayImage(call);
    }

    public void notifyInCall() {
        callCallbacks.notifyInCall();
    }

    public void notifyNoCall() {
        callCallbacks.notifyNoCall();
    }

    public ConferenceData getConferenceData(String first, String second, String third) {
        return callCallbacks.getConferenceData(first, second, third);
    }

    public String getRoomCallName(Call call) {
        return callCallbacks.getRoomCallName(call);
    }

    public int getMessageCount() {
        return callCallbacks.getMessageCount();
    }

    public ConferenceData getMyRoomInfoData() {
        return callCallbacks.getMyRoomInfoData();
    }

    public void onForceLogout() {
        callCallbacks.onForceLogout();
    }

    public void onPNForceLogout() {
        callCallbacks.onPNForceLogout();
    }

    private void refreshChatInfoForCall(Call call) {
        callCallbacks.refreshChatInfoForCall(call);
    }

    public boolean isOldLoginProcedure() {
        return callCallbacks.isOldLoginProcedure();
    }

    public boolean hasFunctionChat() {
        return callCallbacks.hasFunctionChat();
    }

    public String getCallPushToken() {
        return callCallbacks.getCallPushToken();
    }

    public String getBusinessPhoneNumber() {
        return callCallbacks.getBusinessPhoneNumber();
    }

    public boolean hasXSIRequestManager() {
        return xsiRequestManager != null;
    }

    public boolean areAllHTTPCertificatesAllowed() {
        return callCallbacks.areAllHTTPCertificatesAllowed();
    }

    public boolean toShowNumberOnLogin() {
        return callCallbacks.toShowNumberOnLogin();
    }

    public void clearRestoreInfo() {
        callCallbacks.clearRestoreInfo();
    }

    public void storeRestoreInfo(String restoreInfo) {
        // The cached call settings go along with the restore info; they are null until
        // getCallSettingsData() succeeds, and again after deinit().
        callCallbacks.storeRestoreInfo(restoreInfo, getCachedCallSettingsData());
    }

    public String getScaIncomingLinePort() {
        return callCallbacks.getScaIncomingLinePort();
    }

    public String getScaOutgoingLinePort() {
        return callCallbacks.getScaOutgoingLinePort();
    }

    public String getOwnLinePort() {
        return callCallbacks.getOwnLinePort();
    }

    public String getShortNameOrder() {
        return callCallbacks.getShortNameOrder();
    }

    public String getNameDisplayOrder() {
        return callCallbacks.getNameDisplayOrder();
    }

    /**
     *
     * Events that will be propagated to Activities
     *
     */
    public void onVideoStarted() {
        if (callEventsListener != null) {
            callEventsListener.onVideoStarted();
        }
    }

    public void onVideoStopped() {
        if (callEventsListener != null) {
            callEventsListener.onVideoStopped();
        }
    }

    /**
     * Creates a default provider when the host has not set one.
     */
    public ColorProvider getColorProvider() {
        if (colorProvider == null) {
            colorProvider = new ColorProvider();
        }
        return colorProvider;
    }

    @Override
    public void setColorProvider(ColorProvider cp) {
        this.colorProvider = cp;
    }

    public boolean isVideoRemoteViewZoomEnabled() {
        return getUCConfiguration().isVideoRemoteViewZoomEnabled();
    }

    public void showMissedCallsNotification(IUri uri) {
        showMissedCallsNotification(uri.getUserName(), uri.getDisplayName());
    }

    /**
     * Counts missed calls since they were last resolved. The first one shows a single-call
     * notification with the given display name and then looks up a better name. The second and
     * later ones show a count notification instead. Example: counts 1, 2 and 3 give one named
     * notice, then count notices for 2 and 3.
     */
    public void showMissedCallsNotification(String uri, final String uriDisplayName) {
        newMissedCallsCount++;

        if (newMissedCallsCount > 1) {

            // more than 1 calls, only set notification.
            getAppNotificationManager().showMissedCallsCountNotification(newMissedCallsCount);
            return;
        }

        // first missed call.
        // insert the new one to screen.
        getAppNotificationManager().showMissedCallNotification(uriDisplayName);

        if (!TextUtils.isEmpty(uri)) {

            // Only the user part of the URI is used for the lookup.
            uri = ContactUtils.getUserPart(uri);
            callInfoLoader.loadCallInfo(uri, new CallInfoUpdateListener() {

                @Override
                public void onCallInfoUpdated(String displayName,
                                              String firstName,
                                              String lastName) {

                    // Name order when the lookup returns no display name: first and last name
                    // together, then either one alone, then the URI's display name. An empty
                    // result leaves the first notification as it is.
                    if (TextUtils.isEmpty(displayName)) {
                        if (!TextUtils.isEmpty(firstName)) {
                            if (!TextUtils.isEmpty(lastName)) {
                                displayName = firstName + " " + lastName;
                            } else {
                                displayName = firstName;
                            }
                        } else if (!TextUtils.isEmpty(lastName)) {
                            displayName = lastName;
                        } else {
                            displayName = uriDisplayName;
                        }
                    }

                    if (!TextUtils.isEmpty(displayName)) {
                        getAppNotificationManager().showMissedCallNotification(displayName);
                    }
                }
            });
        }
    }

    public void notifyEmergencyNumberDial(String number) {
        callCallbacks.notifyEmergencyNumberDial(number);
    }

    /**
     * Handles the incoming-call timeout posted by onNewIncomingCall(); any other message code is
     * only logged.
     */
    final class VideoActivityHandler extends Handler {
        static final int MSG_INCOMINGCALL_TIMEOUT = 9;

        @Override
        public void handleMessage(Message msg) {
            AppLog.logInfo(TAG, SUB_TAG + "Message arrived: " + msg);

            switch (msg.what) {
                case MSG_INCOMINGCALL_TIMEOUT:
                    // Declining here runs the full decline path, including closeCalling() and the
                    // incoming-UI listeners.
                    declineIncomingCall();
                    break;
            }
        }
    }
}
