/*
 * Configures the calling module's controller from a configuration XML plus audio, video and UVS
 * licence flags, and acts as the app-wide entry point for call actions. One lazily created
 * instance holds the controller, a weak reference to the current activity, a CallHelper and the
 * XSI request manager. Configuration enters through loadConfigXml or ConfigLoadThread and reaches
 * configureCallingModule. The first run there calls configure and registers the notification
 * listener; later runs update the configuration and may recreate the XSI manager or start SIP.
 * Call-start methods check connectivity, request a permission, then dial through callHelper, so
 * attachActivity must come first. Notification callbacks and background tasks update counters and
 * post badge or broadcast updates to the UI.
 */
package org.belrito.iris.callbacks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ca.bell.btcmobile.R;

import com.belrito.android.common.activity.CallScreenController;
import com.belrito.android.common.activity.call.CallFragment;
import com.belrito.android.common.activity.call.InCallFragment;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CallingModule;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.calls.controller.ICallController;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.android.common.notification.CallNotificationListener;
import com.belrito.android.common.prefs.AppSettings;
import com.belrito.android.common.prefs.UcConfiguration;
import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.theme.StringUtils;
import com.belrito.android.xsilibrary.SignOutListener;
import com.belrito.android.xsilibrary.LoginCredentials;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.android.xsilibrary.conference.MeetMeRoom;
import com.belrito.android.xsilibrary.conference.UvsSession;
import com.belrito.android.xsilibrary.model.ChatContact;
import com.belrito.android.xsilibrary.contact.DirectorySearchListener;
import com.belrito.android.xsilibrary.core.DeviceInfo;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.MessageItem;
import com.belrito.android.xsilibrary.core.UserInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.UserService;
import com.belrito.android.xsilibrary.core.UvsInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.activity.FragmentBaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.call.dialog.CallDialogFragment;
import org.belrito.iris.calls.CallLauncher;
import org.belrito.iris.calls.ContactCache;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.NetworkUtils;
import org.belrito.iris.calls.PermissionHelper;
import org.belrito.iris.calls.RoomManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.fragment.BaseDialogFragment;
import org.belrito.iris.fragment.BaseFragment;
import org.belrito.iris.fragment.DialPadDialog;
import org.belrito.iris.fragment.NewCallFragment;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.AppColorProvider;
import org.belrito.iris.util.EncryptedSettings;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.SettingsUtils;
import org.belrito.iris.util.Utils;

/**
 * The CallingModuleManager class is used to configure and get reference to
 * Calling module.
 */
public class CallingModuleManager {

    /**
     * Lets the controller hold a single CommunicationEventsListener while any number of app
     * components receive the two events. Each event is forwarded to the registered listeners in
     * the order they were added. An equal listener is never added twice, and null entries are
     * skipped during dispatch.
     */
    public static class ListenerDispatcher implements CommunicationEventsListener {

        /**
         * The for-each loops in the dispatch methods iterate this list directly. A listener that
         * adds or removes listeners from inside a callback changes the list mid-iteration, and the
         * iterator then throws ConcurrentModificationException.
         */
        private ArrayList<CommunicationEventsListener> listeners;

        public ListenerDispatcher() {
            listeners = new ArrayList<>();
        }

        /**
         * contains compares with equals, so adding an equal listener a second time leaves the list
         * unchanged and it still gets one call per event.
         */
        public void addListener(CommunicationEventsListener lisnerObject) {
            if (!listeners.contains(lisnerObject)) {
                listeners.add(lisnerObject);
            }
        }

        public void removeListener(CommunicationEventsListener lisnerObject) {
            if (listeners.contains(lisnerObject)) {
                listeners.remove(lisnerObject);
            }
        }

        @Override
        public void onCallsUpdated() {
            for (CommunicationEventsListener lisner : listeners) {
                if (lisner != null) {
                    lisner.onCallsUpdated();
                }
            }
        }

        @Override
        public void onCallEnded() {
            for (CommunicationEventsListener lisner : listeners) {
                if (lisner != null) {
                    lisner.onCallEnded();
                }
            }
        }

        /**
         * removeCommunicationEventsListener uses this to decide when to detach the dispatcher from
         * the controller and drop it.
         */
        public boolean hasNoListeners() {
            return listeners.isEmpty();
        }
    }

    private final String logTag = "CallingModuleManager";
    private static CallingModuleManager instance;
    private static boolean initialized;
    Context appContext;
    private WeakReference<FragmentActivity> activityRef;
    private String configXml;
    private CallDialogFragment callDialogFragment;
    private ICallController callController;
    private CallScreenController callsUpdateListener;
    private UserProfileData userProfile;
    private CallHelper callHelper;
    private boolean callActive;
    private CallCallbacksImpl callDataFactory;
    private ArrayList<MeetMeRoom> meetMeRooms;
    private UvsInfo uvsInfo;
    private UvsSession activeUvsSession;
    private XsiRequestManager xsiManager;
    private AsyncTask<Void, Void, HashMap<String, String>> voiceMailTask;
    private long lastVoiceMailRefresh;
    private int unreadVoiceMailCount = 0;
    private boolean suspended = false;
    private boolean pendingAction;
    private int missedCallCount = 0;
    private CallUiDelayThread callDelayThread;
    private CallFragment uiHelper;
    private InCallFragment serviceHelper;
    private List<UserService> userServices;

    private ListenerDispatcher listenerDispatcher;

    /**
     * On first use the dispatcher is created and registered with the controller; later calls only
     * extend its list. A null listener still causes that creation. callController must be
     * non-null, which no longer holds on an instance after reset(true).
     */
    public void addCommunicationEventsListener(CommunicationEventsListener listener) {
        if (listenerDispatcher == null) {
            listenerDispatcher = new ListenerDispatcher();
            callController.setCommunicationEventsListener(listenerDispatcher);
        }
        if (listener != null) {
            listenerDispatcher.addListener(listener);
        }
    }

    /**
     * When the last listener is removed, the dispatcher is unregistered and set to null, so the
     * next add builds and registers a new one. A null argument on an already empty dispatcher also
     * tears it down.
     */
    public void removeCommunicationEventsListener(CommunicationEventsListener listener) {
        if (listenerDispatcher != null) {
            if (listener != null) {
                listenerDispatcher.removeListener(listener);
            }
            if (listenerDispatcher.hasNoListeners()) {
                callController.removeCommunicationEventsListener(listenerDispatcher);
                listenerDispatcher = null;
            }
        }
    }

  /**
   * The controller is created with a CallCallbacksImpl and given the color provider before
   * initialize runs. On a new instance configXml is still null, so initialize(false, false) only
   * logs "No Config xml"; real configuration waits for loadConfigXml or ConfigLoadThread.
   */
  private CallingModuleManager(Context context) {
    this.appContext = context;
    callDataFactory = new CallCallbacksImpl(appContext);

    callController = CallingModule.init(context, callDataFactory);
    callController.setColorProvider(new AppColorProvider());

    initialize(false, false);
  }

  /**
   * Inside the non-empty branch the first argument to configureCallingModule is always true.
   * doSIPInitWhileConfiguring is passed in the position configureCallingModule calls
   * fromCallInProgress, which gates SIP initialization in its update branch.
   */
  private void initialize(boolean fromCallInProgress, boolean doSIPInitWhileConfiguring) {
    if (!TextUtils.isEmpty(configXml)) {
      configureCallingModule(!TextUtils.isEmpty(configXml), doSIPInitWhileConfiguring, configXml);
    } else {
      AppLog.logDebug(logTag, "No Config xml");
    }
  }

  /**
   * Passes a null XML argument. If the module is already initialized, the update branch reads
   * this.configXml instead, so the stored XML is applied again with freshly computed licences, and
   * SIP may be started because the second flag is true.
   */
  public void refreshConfiguration() {
    configureCallingModule(false, true, null);
  }

  /**
   * topLevelReinit true makes the update branch recreate the XSI request manager unless a call
   * dialog has set suspended.
   */
  public void reInitialize() {
    if (!TextUtils.isEmpty(configXml)) {
      AppLog.logDebug(logTag, "ReInitialize");
      configureCallingModule(true, true, configXml);
    }
  }

  /**
   * The configXml parameter shadows the field. The first-run branch passes the parameter to
   * configure, while the update branch and the SIP step use this.configXml, so callers such as
   * ConfigLoadThread can supply XML the field does not yet hold.
   */
  void configureCallingModule(boolean topLevelReinit, boolean fromCallInProgress,
      String configXml) {

    boolean audioLicensed, videoLicensed, uvsAudioLicensed, uvsVideoLicensed;

    CallSettingsData callSettings = XsiSessionManager.getInstance().getPrimaryUser();

    // use stored value of licenses if we do not have them
    if (callSettings != null) {
      // Brand names are compared ignoring case. The video brand sets both audio and video, the
      // audio brand sets audio only, and any other brand leaves both false. The UVS flags come
      // from separate licence checks, not from the brand. All four are stored so that a later run
      // without a primary user can reuse them.
      String brandName =
          SettingsUtils.getInstance()
              .getBrandName(appContext.getResources().getBoolean(R.bool.isTablet), true);
      boolean hasUvsTelephono =
          SettingsUtils.getInstance().hasUvsAudioLicense();
      boolean hasUVSConferenceAudio = SettingsUtils.getInstance().hasUvsVideoLicense();
      audioLicensed =
          "broadtouch business communicator mobile - video".equalsIgnoreCase(brandName)
              || "broadtouch business communicator mobile - audio"
              .equalsIgnoreCase(brandName);
      videoLicensed =
          "broadtouch business communicator mobile - video".equalsIgnoreCase(brandName);
      uvsAudioLicensed = hasUvsTelephono;
      uvsVideoLicensed = hasUVSConferenceAudio;
      PreferenceUtil.putBoolean("audio_licensed", audioLicensed);
      PreferenceUtil.putBoolean("video_licensed", videoLicensed);
      PreferenceUtil.putBoolean("uvs_audio_licensed", uvsAudioLicensed);
      PreferenceUtil.putBoolean("uvs_video_licensed", uvsVideoLicensed);
      AppLog.logDebug(logTag,
          "License enabled -> Audio :: " + audioLicensed + ", Video :: " + videoLicensed
              + ", UvsAudio :: " + uvsAudioLicensed + ", UvsVideo :: " + uvsVideoLicensed);
    } else {
      // If nothing was stored yet, every flag defaults to true, so a run without a primary user on
      // a fresh install enables all four media types.
      audioLicensed = PreferenceUtil.getBoolean("audio_licensed", true);
      videoLicensed = PreferenceUtil.getBoolean("video_licensed", true);
      uvsAudioLicensed = PreferenceUtil.getBoolean("uvs_audio_licensed", true);
      uvsVideoLicensed = PreferenceUtil.getBoolean("uvs_video_licensed", true);
      AppLog.logDebug(logTag,
          "Stored License enabled -> Audio :: " + audioLicensed + ", Video :: " + videoLicensed
              + ", UvsAudio :: " + uvsAudioLicensed + ", UvsVideo :: " + uvsVideoLicensed);
    }

    // initialized is static, so only the first configuration in the process, or the first one
    // after reset(true), takes the configure branch; every later call updates.
    boolean callInInitialize = !initialized;

    if (callInInitialize) {
      AppLog.logDebug(logTag, "CM initialize");
      XsiRequestManager xsiManager = getXsiManager();
      // The parameter XML is used here and may be null when called from ConfigLoadThread or
      // refreshConfiguration.
      callController.configure(configXml, videoLicensed, uvsVideoLicensed, audioLicensed,
          uvsAudioLicensed, true,
          appContext.getResources().getBoolean(R.bool.ignoreRemoteOffice),
          true, new CallInfoLoader(), xsiManager, HomeScreenActivity.class);
      // The XSI manager is pushed to the controller only when both a manager and XML exist. If
      // CallUiDelayThread is sleeping in its polling loop, setting xsiReady makes it stop waiting
      // at its next check, within about one second.
      if (xsiManager != null && !TextUtils.isEmpty(configXml)) {
        callController.recreateXsiManagers(xsiManager);
        // The flag is set only while the thread is in TIMED_WAITING, the state of its sleep call.
        // A thread that is not yet started or is between sleeps keeps polling until its timeout or
        // until suspended is set.
        if (callDelayThread != null && callDelayThread.getState() == Thread.State.TIMED_WAITING) {
          callDelayThread.xsiReady = true;
        }
      }
      // The notification listener is registered only on this first-run path; reset(true) calls the
      // matching unregister.
      registerNotificationListener();
      initialized = true;
    } else {
      AppLog.logDebug(logTag, "CM initialize update config");
      // The cast requires the controller to be a CallController. The XSI manager is recreated when
      // the controller has none yet, or on a top-level reinit outside a suspended call dialog.
      if (!((CallController) callController).hasXSIRequestManager()
          || (topLevelReinit && !suspended)) {
        XsiRequestManager xsiMgr = getXsiManager();
        if (xsiMgr != null) {
          callController.recreateXsiManagers(xsiMgr);
          if (callDelayThread != null
              && callDelayThread.getState() == Thread.State.TIMED_WAITING) {
            callDelayThread.xsiReady = true;
          }
        }
      }
      callController
          .updateConfiguration(this.configXml, videoLicensed, uvsVideoLicensed, audioLicensed,
              uvsAudioLicensed);
      // SIP starts only when stored XML exists, the caller asked for it, and either VoIP mode or
      // the call service is on.
      if (!TextUtils.isEmpty(this.configXml) && fromCallInProgress
          && (isVoipModeEnabled() || SettingsUtils.getInstance().isCallServiceEnabled())) {
        AppLog.logDebug(logTag, "Do SIP Initialization");
        callController.getSipConnectionManager().initialize(this.configXml);
      }
    }
    // isActivityFinished returns early on a null reference or activity, so the get calls after it
    // are non-null here. The menu is told whether this was the first configuration.
    if (!isActivityFinished() && activityRef.get() instanceof HomeScreenActivity && Utils
        .isSliderMenuEnabled()) {
      AppLog.logDebug(logTag, "update slider list");
      ((HomeScreenActivity) activityRef.get()).updateVoipMenu(callInInitialize);
    }


    // The UC configuration is read from the CallController singleton, not through the
    // callController field.
    UcConfiguration ucConfiguration = CallController.getInstance().getUCConfiguration();

    // UCaaS users with no voice-mail number get one from getVoiceMailCenterNumber, which can fall
    // back to the user's own number or extension.
    if (Utils.isUcaasUser() && ucConfiguration != null && TextUtils
        .isEmpty(ucConfiguration.getVoiceMailNumber())) {
      ucConfiguration.setVoiceMailNumber(getVoiceMailCenterNumber());
    }

    // SIP reconnection runs on its own thread whenever a primary user exists and the configuration
    // has SIP settings.
    if (callSettings != null && CallController.getInstance().getUCConfiguration().getSipSettings()
        != null) {
      refreshSipConnection();
    }


    UcConfiguration config = CallController.getInstance().getUCConfiguration();
    if (config != null) {
      AppLog.logDebug(logTag, "VoIP over cellular state " + config.getVoipOverCellularMode());
      AppLog.logDebug(logTag,
          "VoIP over cellular network enabled " + AppSettings.isVoipOverCellularEnabled());
    }
  }

  /**
   * Lazily creates the manager under a lock on the XsiRequestManager class, checking again inside
   * the lock so two threads do not both create one. The result is null when no user name is
   * stored.
   */
  public XsiRequestManager getXsiManager() {
    if (xsiManager == null) {
      synchronized (XsiRequestManager.class) {
        if (xsiManager == null) {
          createXsiManager();
        }
      }
    }
    return xsiManager;
  }

  /**
   * A new manager is built, the old one is logged out in the background, and the current field
   * value is handed to the controller.
   */
  public void recreateXsiManager() {
    createXsiManager();
    callController.recreateXsiManagers(xsiManager);
  }

  /**
   * The old manager's logout is a network call, so it runs on a separate thread and the caller is
   * not blocked; the outer thread only starts the inner one. The reference is captured first
   * because the field is reassigned just below.
   */
  private void createXsiManager() {
    if (xsiManager != null) {
      final XsiRequestManager previousManager = xsiManager;
      new Thread() {
        @Override
        public void run() {
          if (previousManager != null) {
            final XsiRequestManager xsiRequestManager = previousManager;
            new Thread(() -> logoutOnThread(xsiRequestManager)).start();
          }
        }

        private void logoutOnThread(XsiRequestManager manager) {
          try {
            AppLog.logDebug(logTag, "Recreate XsiRequestManager & call JLogout");
            manager.logout();
          } catch (XsiException e) {
            AppLog.logException(logTag, "Error while doJLogout", e);
          }
        }
      }.start();
    }

    // Server address and action come from preferences with empty defaults. If the stored user name
    // is empty, no manager is built and the field keeps its previous value.
    LoginCredentials xsiInfo = buildXsiInfo(
        PreferenceUtil.getString("uServerAdd", ""),
        PreferenceUtil.getString("uAction", ""));
    if (!TextUtils.isEmpty(xsiInfo.getUserName())) {
      AppLog.logDebug(logTag, "Recreate XsiRequestManager");
      xsiManager = new XsiRequestManager(appContext, xsiInfo, createSignOutListener(),
          Utils.getXsiRequestOptions());
    }
  }

  /**
   * A null stored password becomes an empty string, and a missing token type becomes -1.
   */
  private LoginCredentials buildXsiInfo(String serverAddress, String serverAction) {
    String password = PreferenceUtil.getPassword();
    int tokenType = PreferenceUtil.getInt("uTokenType", -1);
    return new LoginCredentials(PreferenceUtil.getString("uName", ""),
        password == null ? "" : password,
        tokenType,
        serverAddress, serverAction, false);
  }

  /**
   * A sign-out reported by the XSI layer becomes a local broadcast, so in-app receivers react
   * without a direct reference to this class.
   */
  private SignOutListener createSignOutListener() {
    return new SignOutListener() {
      @Override
      public void onSignOut() {
        LocalBroadcastManager
            .getInstance(appContext).sendBroadcast(new Intent("connect.app.SIGN_OUT"));
      }
    };
  }

  /**
   * Not synchronized, so the first call should come from one thread. After reset(true) clears
   * instance, the next call builds a new manager whose first configuration takes the configure
   * branch again, because initialized was also cleared.
   */
  public static CallingModuleManager getInstance() {
    if (instance == null) {
      instance = new CallingModuleManager(Utils.getContext());
    }
    return instance;
  }

  /**
   * Replaces the weak activity reference and rebuilds callHelper and the call screen controller
   * for the new activity. The old controller is detached from active-call updates first. Methods
   * that dereference activityRef or callHelper directly need this to have run.
   */
  public void attachActivity(FragmentActivity activity) {
    this.activityRef = new WeakReference<>(activity);
    if (callsUpdateListener != null) {
      ((CallController) callController).removeActiveCallsUpdateListener(callsUpdateListener);
    }
    callHelper = new CallHelper(activity);
    callsUpdateListener = new CallScreenController(activity);
  }

  /**
   * Throws NullPointerException if attachActivity has never been called; returns null once the
   * activity is collected.
   */
  public Activity getActivity() {
    return activityRef.get();
  }

  public boolean isConfigured() {
    return !TextUtils.isEmpty(configXml);
  }


  public void loadConfig(String xml) {
    loadConfigXml(xml, true);
  }

  /**
   * The XML is replaced and initialize runs when none is stored or the new text differs ignoring
   * case. For example, loading the same XML twice skips initialize the second time, but meet-me
   * settings are still reloaded. fromCallInProgress is true unless a call dialog has set
   * suspended.
   */
  public void loadConfigXml(String config, boolean doSIPInitWhileConfiguring) {
    boolean fromCallInProgress = !suspended;
    if (TextUtils.isEmpty(configXml) || !TextUtils.isEmpty(configXml) && !configXml
        .equalsIgnoreCase(config)) {
      configXml = config;
      AppLog.logDebug(logTag, "XSI-Call-In-Progress" + fromCallInProgress);
      initialize(fromCallInProgress, doSIPInitWhileConfiguring);
    }

    UcConfiguration config1 = CallController.getInstance().getUCConfiguration();
    // loadMeetMeSettings makes network requests on the calling thread, so this method should not
    // be called on the main thread.
    loadMeetMeSettings();
    if (RoomManager.getInstance().isMeetMeEnabled()) {
      // config1 is dereferenced only when meet-me is enabled; the session is chosen by
      // findRoomSession from the loaded rooms.
      activeUvsSession = findRoomSession(config1.getUvsDeviceName(),
          config1.getUvsRoomId());
    }
  }

  public UvsSession getActiveUvsSession() {
    return activeUvsSession;
  }

  public void refreshActiveCalls() {
    if (callsUpdateListener != null) {
      callsUpdateListener.refresh();
    }

  }

  public ICallController getCallController() {

    return callController;
  }

  public void setUserProfile(UserProfileData userProfile) {
    this.userProfile = userProfile;
  }

  public UserProfileData getUserProfile() {
    return userProfile;
  }

  /**
   * The home screen's banner and dial-pad menu are refreshed only when the flag actually changes,
   * and that work is posted to the UI thread.
   */
  public void setCallActive(boolean callActive) {
    boolean makeUpdates = this.callActive != callActive;
    this.callActive = callActive;

    if (!isActivityFinished() && makeUpdates) {
      final FragmentActivity activity = activityRef.get();
      if (activity instanceof HomeScreenActivity) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ((HomeScreenActivity) activity).updateCallBanner();
            HomeScreenActivity homeActivity = (HomeScreenActivity) activity;
            homeActivity.updateDialpadMenu();
          }
        });
      }
    }
  }

  /**
   * suspended is set before anything else, which stops startCallUiMonitor and ends a running
   * CallUiDelayThread loop; onCallDialogDismissed clears it. The dialog is looked up by tag so
   * only one exists, and a new one gets CALL_TYPE 1.
   */
  public void showCallDialog() {
    suspended = true;
    final FragmentActivity activity = activityRef.get();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          callDialogFragment =
              (CallDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(
                  "calldialogfragment");
          Bundle bundle = new Bundle();
          if (callDialogFragment == null) {
            callDialogFragment = new CallDialogFragment();
            bundle.putInt("CALL_TYPE", 1);
            callDialogFragment.setArguments(bundle);
          }
          List<Fragment> mFragments = activity.getSupportFragmentManager().getFragments();
          for (Fragment fragment : mFragments) {
            if (fragment instanceof BaseDialogFragment) {
            }
          }

          // A dialog already on screen is shown again. Otherwise it is queued through the
          // activity's dialog queue when the activity is a FragmentBaseActivity, or shown
          // directly.
          if (callDialogFragment.getDialog() != null
              && callDialogFragment.getDialog().isShowing()) {
            callDialogFragment.getDialog().show();
          } else if (!callDialogFragment.isVisible()) {
            if (activity instanceof FragmentBaseActivity) {
              ((FragmentBaseActivity) activity).getDialogQueue()
                  .showDialogWithManager(callDialogFragment,
                      activity.getSupportFragmentManager(), "calldialogfragment");
            } else {
              callDialogFragment.show(activity.getSupportFragmentManager(),
                  "calldialogfragment");
            }
            Fragment commonDialog = activity.getSupportFragmentManager().findFragmentByTag
                ("CommonDialogFragment");
            // executePendingTransactions makes the show take effect at once. It is skipped on
            // tablets while a CommonDialogFragment is present.
            if (!activity.getResources().getBoolean(R.bool.isTablet) ||
                commonDialog == null) {
              activity.getSupportFragmentManager().executePendingTransactions();
            }
          }
        }
      });
    }
  }

  /**
   * Removes the new-call screen, if one is attached, once the activity is still alive.
   */
  public void refreshFragment() {
    if (!isActivityFinished()) {
      FragmentActivity activity = activityRef.get();
      NewCallFragment newCallFragment = (NewCallFragment) activity.getSupportFragmentManager()
          .findFragmentByTag(NewCallFragment.TAG);
      if (newCallFragment != null) {
        newCallFragment.removeFragment();
      }
    }
  }

  /**
   * Unlike showCallDialog, suspended is not set here. An incoming-call dialog is dismissed and
   * replaced with a new dialog of CALL_TYPE 2, while another existing call dialog is reused.
   */
  public void showSecondaryCallDialog() {
    final FragmentActivity activity = activityRef.get();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          callDialogFragment =
              (CallDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(
                  "calldialogfragment");

          if (callDialogFragment != null && callDialogFragment.isIncoming()) {
            callDialogFragment.dismissAllowingStateLoss();
            callDialogFragment = null;
          }

          Bundle bundle = new Bundle();
          if (callDialogFragment == null) {
            callDialogFragment = new CallDialogFragment();
            bundle
                .putInt("CALL_TYPE", 2);
            callDialogFragment.setArguments(bundle);
          }
          List<Fragment> mFragments = activity.getSupportFragmentManager().getFragments();
          for (Fragment fragment : mFragments) {
            if (fragment instanceof BaseDialogFragment) {
              BaseDialogFragment baseDialogFragment = (BaseDialogFragment) fragment;
            }
          }
          if (callDialogFragment.getDialog() != null
              && callDialogFragment.getDialog().isShowing()) {
            callDialogFragment.getDialog().show();
          } else if (!callDialogFragment.isVisible()) {
            // Adding the dialog with commitAllowingStateLoss avoids an IllegalStateException when
            // the activity has already saved its state.
            FragmentTransaction transaction =
                activity.getSupportFragmentManager().beginTransaction();
            transaction.add(callDialogFragment, "calldialogfragment");
            transaction.commitAllowingStateLoss();
            Fragment commonDialog = activity.getSupportFragmentManager().findFragmentByTag
                ("CommonDialogFragment");
            if (!activity.getResources().getBoolean(R.bool.isTablet) ||
                commonDialog == null) {
              activity.getSupportFragmentManager().executePendingTransactions();
            }
          }
        }
      });
    }
  }

  public boolean hasPendingAction() {
    return pendingAction;
  }

  public void setPendingAction(boolean pendingAction) {
    this.pendingAction = pendingAction;
  }

  /**
   * A call screen left pending is shown once the incoming-call dialog has gone.
   */
  public void runPendingAction() {
    showSecondaryCallDialog();
  }

  /**
   * The call dialog is gone: the call UI monitor may run again.
   */
  public void onCallDialogDismissed() {
    suspended = false;
  }

  /**
   * The runnable checks the activity state again because it runs later on the UI thread. The
   * dial-pad dialog is closed only together with a call dialog this manager still holds.
   */
  public void dismissCallDialogs() {
    if (isActivityFinished()) {
      return;
    }
    FragmentActivity activity = activityRef.get();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (callDialogFragment != null && !isActivityFinished()
              && activity.getFragmentManager() != null) {
            callDialogFragment.dismissAllowingStateLoss();
            DialPadDialog dialPadDialog =
                (DialPadDialog) activity.getSupportFragmentManager()
                    .findFragmentByTag("DialPadDialogFragment");
            if (dialPadDialog != null) {
              dialPadDialog.dismissAllowingStateLoss();
            }
          }
        }
      });
    }
  }

  /**
   * Hides the call bar on every BaseDialogFragment reachable through the fragment tree, recursing
   * into BaseFragment child managers, then updates the home-screen banner. When the controller
   * reports zero calls, the work runs after a 200 ms delay through postTaskDelayed; a null call
   * list or any active call runs it immediately on the UI thread.
   */
  public void refreshFragmentTree() {
    if (isActivityFinished()) {
      return;
    }
    final FragmentActivity activity = activityRef.get();
    if (activity instanceof HomeScreenActivity) {

      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          refreshFragments(activity.getSupportFragmentManager());
          HomeScreenActivity homeActivity = (HomeScreenActivity) activity;
          homeActivity.updateCallBanner();
        }

        public void refreshFragments(FragmentManager manager) {
          if (manager == null || manager.getFragments() == null) {
            return;
          }

          for (Fragment fragment : manager.getFragments()) {
            if (fragment == null && !fragment.isAdded()) {
              continue;
            }
            List<Fragment> childFragments = fragment.getChildFragmentManager().getFragments();
            if (childFragments != null) {
              for (Fragment childFragment : childFragments) {
                if (childFragment == null && !childFragment.isAdded()) {
                  continue;
                }
                if (childFragment instanceof BaseDialogFragment) {
                  ((BaseDialogFragment) childFragment).hideCallBar();
                } else if (fragment instanceof BaseFragment) {
                  BaseFragment baseFragment = (BaseFragment) fragment;
                  refreshFragments(baseFragment.getChildFragmentManager());
                }
              }
            }
            if (fragment instanceof BaseDialogFragment) {
              ((BaseDialogFragment) fragment).hideCallBar();
            } else if (fragment instanceof BaseFragment) {
              BaseFragment baseFragment = (BaseFragment) fragment;
              refreshFragments(baseFragment.getChildFragmentManager());
            }
          }
        }
      };

      if (getCallController() != null) {
        ArrayList<Call> calls = getCallController().getAllCalls();
        if (calls != null && calls.size() == 0) {
          ((HomeScreenActivity) activity).postTaskDelayed(runnable, 200L);
          return;
        }
      }
      activity.runOnUiThread(runnable);
    }
  }

  /**
   * Without a UC configuration, media calls are allowed.
   */
  public boolean isMediaCallAllowed() {
    UcConfiguration config = CallController.getInstance().getUCConfiguration();
    if (config != null) {
      return config.isMediaCallAllowed();
    }
    return true;
  }

  /**
   * UCaaS users always have calls available. With meet-me enabled, availability depends on an
   * active UVS session. Otherwise either UVS audio or UVS video must be enabled.
   */
  public boolean isAnyCallAvailable() {
    if (Utils.isUcaasUser()) {
      return true;
    } else if (RoomManager.getInstance().isMeetMeEnabled()) {
      return activeUvsSession != null;
    } else {
      return (isUvsAudioAvailable() || isUvsVideoAvailable());
    }
  }

  /**
   * Never for UCaaS users. With meet-me enabled, a UVS session is needed and media calls must be
   * disallowed. Otherwise it follows UVS video.
   */
  public boolean canUseUvsCall() {
    if (Utils.isUcaasUser()) {
      return false;
    } else if (RoomManager.getInstance().isMeetMeEnabled()) {
      return activeUvsSession != null && !isMediaCallAllowed();
    } else {
      return isUvsVideoAvailable();
    }
  }

  /**
   * This getter and the three below report false when no controller exists, for example after
   * reset(true).
   */
  public boolean isUvsAudioAvailable() {
    if (callController != null) {
      return callController.isUvsAudioEnabled();
    }

    return false;
  }

  public boolean isUvsVideoAvailable() {

    if (callController != null) {
      return callController.isUvsVideoEnabled();
    }

    return false;
  }

  public boolean isAudioAvailable() {

    if (callController != null) {
      return callController.isAudioEnabled();
    }

    return false;
  }

  public boolean isVideoAvailable() {

    if (callController != null) {
      return callController.isVideoEnabled();
    }
    return false;
  }

  /**
   * With no current call, the bar is hidden by refreshing the fragment tree. Otherwise the room
   * name wins over the call's display name, and the status is the on-hold string for a held call
   * or mediaInfo. Both are formatted with callbar_format and pushed to every dialog fragment and
   * to the home screen.
   */
  public void updateCallBar(final String mediaInfo) {
    if (getCallController().getCurrentCall() == null) {
      refreshFragmentTree();
      return;
    }
    // The cast requires the controller to be a CallController.
    String roomName = ((CallController) getCallController())
        .getRoomCallName(getCallController().getCurrentCall());
    String displayName = TextUtils.isEmpty(roomName) ?
            getCallController().getCurrentCall().getDisplayName() : roomName;
    String status = getCallController().getCurrentCall().isOnHold() ?
            Utils.getContext().getString(R.string.onhold_uppercase) : mediaInfo;

    final String text = String.format(appContext.getString(R.string.callbar_format),
        displayName, status);
    // activityRef is dereferenced without a null check, so attachActivity must have run; non-home
    // activities get no update.
    final FragmentActivity activity = activityRef.get();
    if (activity instanceof HomeScreenActivity) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          refreshCallBar(activity.getSupportFragmentManager(), text);
          HomeScreenActivity homeActivity = (HomeScreenActivity) activity;
          homeActivity.setCallProgressText(text);
        }

        public void refreshCallBar(FragmentManager manager, String text) {
          if (manager == null || manager.getFragments() == null) {
            return;
          }

          for (Fragment fragment : manager.getFragments()) {
            if (fragment == null && !fragment.isAdded()) {
              continue;
            }
            List<Fragment> childFragments = fragment.getChildFragmentManager().getFragments();
            if (childFragments != null) {
              for (Fragment childFragment : childFragments) {
                if (childFragment == null && !childFragment.isAdded()) {
                  continue;
                }
                if (childFragment instanceof BaseDialogFragment) {
                  ((BaseDialogFragment) childFragment).showCallBar(text);
                } else if (fragment instanceof BaseFragment) {
                  BaseFragment baseFragment = (BaseFragment) fragment;
                  refreshCallBar(baseFragment.getChildFragmentManager(), text);
                }
              }
            }
            if (fragment instanceof BaseDialogFragment) {
              ((BaseDialogFragment) fragment).showCallBar(text);
            } else if (fragment instanceof BaseFragment) {
              BaseFragment baseFragment = (BaseFragment) fragment;
              refreshCallBar(baseFragment.getChildFragmentManager(), text);
            }
          }
        }
      });
    }
  }

  /**
   * True when no activity was attached, the activity was collected, or it is finishing. UI methods
   * check this before touching the activity.
   */
  public boolean isActivityFinished() {
    return activityRef == null || activityRef.get() == null || activityRef.get().isFinishing();
  }

  public boolean hasMeetMeRooms() {
    return meetMeRooms != null && meetMeRooms.size() > 0;
  }

  /**
   * Picks the active room whose id matches, or else the first active room, and resolves its
   * session for the device name. For example, with rooms [id 1 inactive, id 2 active] and id "1",
   * no room matches and the fallback picks room 2. The result is null when the list is null or no
   * room is active.
   */
  private UvsSession findRoomSession(String deviceName, String roomOrAccessDeviceId) {
    if (meetMeRooms != null) {
      MeetMeRoom selected = null;
      for (MeetMeRoom room : meetMeRooms) {
        if (roomOrAccessDeviceId != null && roomOrAccessDeviceId.equals(room.getId())
            && room.isActive()) {
          selected = room;
          break;
        }
      }

      if (selected == null) {
        for (MeetMeRoom room : meetMeRooms) {
          if (room.isActive()) {
            selected = room;
            break;
          }
        }
        if (selected == null) {
          return null;
        }
      }
      return XsiSessionManager.getInstance().getDeviceConfig(selected, deviceName);
    }
    return null;
  }

  /**
   * Runs only past the server version check and performs network requests on the calling thread.
   * If a request throws, the exception is logged and the previous rooms or UVS info stay in place.
   * UVS info is fetched only for the audio or video brand.
   */
  public void loadMeetMeSettings() {
    if (CallSettings.getInstance().isBroadWorksVersionAbove20()) {
      XsiRequestManager xsiReqManager = XsiSessionManager.getInstance()
          .ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials());
      try {
        meetMeRooms = xsiReqManager.getMeetMeRooms();
      } catch (XsiException e) {
        AppLog.logException(AppLog.getCoreTag(CallingModuleManager.class), "", e);
      }

      if (getInstance().isAudioBrand() || getInstance().isVideoBrand()) {
        try {
          uvsInfo = xsiReqManager.getUvsInfo();
        } catch (XsiException e) {
          AppLog.logException(AppLog.getCoreTag(CallingModuleManager.class), "", e);
        }
      }
    }
  }

  /**
   * Classifies a number. A match on the UVS number or extension gives "UVS", with the UVS name
   * used when name is empty. A match on any meet-me room gives "Meet-me" with an optional PIN and
   * no name, and returns at once. Anything else gives "Other". An empty number returns an empty
   * ConferenceData.
   */
  public ConferenceData buildCallParams(String number, String userName,
      String pinCode, String name) {
    ConferenceData params = new ConferenceData();
    if (TextUtils.isEmpty(number)) {
      return params;
    }
    if (uvsInfo != null && (StringUtils.isEqual(number, uvsInfo.getNumber())
        || StringUtils.isEqual(number, uvsInfo.getExtension()))) {
      params.setNumber(number);
      params.setCallType("UVS");
      if (TextUtils.isEmpty(name)) {
        params.setName(uvsInfo.getName());
      } else {
        params.setName(name);
      }

      params.setUserName(userName);
    } else if (meetMeRooms != null && !meetMeRooms.isEmpty()) {
      for (MeetMeRoom room : meetMeRooms) {
        if (room != null && (StringUtils.isEqual(number, room.getNumber())
            || StringUtils.isEqual(number, room.getExtension()))) {
          params.setNumber(number);
          params.setCallType("Meet-me");
          params.setUserName(userName);
          if (!TextUtils.isEmpty(pinCode)) {
            params.setPinCode(pinCode);
          }
          return params;
        }
      }
      params.setNumber(number);
      params.setCallType("Other");
      params.setName(name);
      params.setUserName(userName);
    } else {
      params.setNumber(number);
      params.setCallType("Other");
      params.setName(name);
      params.setUserName(userName);
    }
    return params;
  }

  /**
   * Nothing happens without a live activity or network. Otherwise the call is placed from the
   * permission callback, so dialing waits until the audio permission is granted.
   */
  public void startVoiceConference(final String accessNumber, final String meetMeId,
      final String meetMeName) {
    if (!isActivityFinished() && NetworkUtils.getInstance().isConnected(activityRef.get())) {
      PermissionHelper.requestAudioPermission(activityRef.get(), () ->
          placeVoiceConferenceCall(accessNumber, meetMeId, meetMeName));
    }
  }

  private void placeVoiceConferenceCall(final String accessNumber,
      final String meetMeId, final String meetMeName) {
    ConferenceData params = callDataFactory.getConferenceData(accessNumber,
        meetMeId, meetMeName);

    // The dial number from the factory is replaced with a built string when the access number is
    // not a plain global phone number, for example when it holds letters.
    String number = params.getDialNumber();

    if (!PhoneNumberUtils.isGlobalPhoneNumber(accessNumber)) {
      number = buildDialString(params);
    }
    // A call to a number already dialed is refused with a toast rather than started a second time.
    if (isAlreadyInCall(number)) {
      AppLog.logDebug(logTag, "already exist in room");
    } else {
      callHelper.makeVoiceCall(number, params);
    }
  }

  /**
   * Same flow as startVoiceConference, but asks for the video permission and places a video call.
   */
  public void startVideoConference(final String accessNumber, final String meetMeId,
      final String meetMeName) {
    if (!isActivityFinished() && NetworkUtils.getInstance().isConnected(activityRef.get())) {
      PermissionHelper.requestVideoPermission(activityRef.get(), () ->
          placeVideoConferenceCall(accessNumber, meetMeId, meetMeName));
    }
  }

  private void placeVideoConferenceCall(final String accessNumber, final String meetMeId,
      final String meetMeName) {
    ConferenceData params = callDataFactory.getConferenceData(accessNumber,
        meetMeId, meetMeName);

    String number = params.getDialNumber();

    if (!PhoneNumberUtils.isGlobalPhoneNumber(accessNumber)) {
      number = buildDialString(params);
    }
    if (isAlreadyInCall(number)) {
      AppLog.logDebug(logTag, "already exist in room");
    } else {
      callHelper.makeVideoCall(number, params);
    }
  }

  /**
   * These start methods share one pattern: check the activity and connectivity, request the
   * permission, then dial from the callback.
   */
  public void startVoiceCall(String number) {
    if (!isActivityFinished() && NetworkUtils.getInstance().isConnected(activityRef.get())) {
      PermissionHelper.requestAudioPermission(activityRef.get(), () -> placeVoiceCall(number));
    }
  }

  private void placeVoiceCall(String number) {
    callHelper.makeVoiceCall(number);
  }

  /**
   * isVoIP is not passed on: both deep-link VoIP actions end in the same URL-scheme call with mode
   * 3.
   */
  public void startUrlSchemeCall(String number, boolean isVoIP) {
    if (!isActivityFinished() && NetworkUtils.getInstance().isConnected(activityRef.get())) {
      PermissionHelper.requestAudioPermission(activityRef.get(), () -> placeUrlSchemeCall(number));
    }
  }

  private void placeUrlSchemeCall(String number) {
    callHelper.makeUrlSchemeCall(number, 3);
  }

  public void startVideoCall(String number) {
    if (!isActivityFinished() && NetworkUtils.getInstance().isConnected(activityRef.get())) {
      PermissionHelper.requestVideoPermission(activityRef.get(), () -> placeVideoCall(number));
    }
  }

  private void placeVideoCall(String number) {
    callHelper.makeVideoCall(number);
  }

  /**
   * Joins number, user name and name with semicolons, stripping separators from a global number
   * and appending "#" after any part that ends in a digit. For example, number "12-34", user name
   * "5678" and name "Room" give "1234;5678#;Room".
   */
  private String buildDialString(ConferenceData params) {
    StringBuffer sb = new StringBuffer();
    if (PhoneNumberUtils.isGlobalPhoneNumber(params.getNumber())) {
      String destNumber = PhoneNumberUtils
          .stripSeparators(params.getNumber());
      sb.append(destNumber);
    } else {
      sb.append(params.getNumber());
    }

    if (!TextUtils.isEmpty(params.getUserName())) {
      sb.append(";");
      sb.append(params.getUserName());
      if (Character.isDigit(sb.charAt(sb.length() - 1))) {
        sb.append("#");
      }
    }
    if (!TextUtils.isEmpty(params.getName())) {
      sb.append(";");
      sb.append(params.getName());
      if (Character.isDigit(sb.charAt(sb.length() - 1))) {
        sb.append("#");
      }
    }

    return sb.toString();
  }

  /**
   * Lazily creates the controller from the attached activity, which may be null if it was
   * collected. Returns null if no activity was ever attached.
   */
  public CallScreenController getCallsUpdateListener() {
    if (callsUpdateListener == null) {
      if (activityRef != null) {
        Activity activity = activityRef.get();
        callsUpdateListener = new CallScreenController(activity);
      }
    }
    return callsUpdateListener;
  }

  public static boolean isInitialized() {
    return initialized;
  }

  /**
   * Runs the lookup on a raw AsyncTask and reports a found contact once through callback on the UI
   * thread. When every local source misses, the server search started in the background delivers
   * its results through the same callback, and onPostExecute gets null and does nothing.
   */
  public void resolveContact(String number, DirectorySearchListener callback, boolean includeCalls) {
    new AsyncTask() {
      @Override
      protected Object doInBackground(Object[] params) {
        return lookupContact((String[]) params);
      }

      @Override
      protected void onPostExecute(Object result) {
        onContactResolved((ChatContact) result);
      }

      // Reduces a SIP URI to its user part: "sip:1234@host" becomes "1234", and "1234@host" also
      // becomes "1234" because the start stays at 0 without "sip:".
      protected ChatContact lookupContact(String... params) {
        String number = params[0];
        int atSignPos = number.indexOf('@');
        if (atSignPos != -1) {
          int startPos = 0;
          int sipPos = number.indexOf("sip:");
          if (sipPos != -1) {
            startPos = sipPos + 4;
          }
          number = number.substring(startPos, atSignPos);
        }
        ChatContact result = null;
        // Restricted caller labels, compared ignoring case, get a placeholder contact instead of a
        // search.
        if ("Unavailable".equalsIgnoreCase(number)
            || "Unknown".equalsIgnoreCase(number)
            || "Anonymous".equalsIgnoreCase(number)
            || "Private".equalsIgnoreCase(number)) {
          result = new ChatContact();
          result.setDisplayName(Utils.getRestrictedCallerName(number));
        } else {
          AppLog.logDebug(logTag, "Search contact from native address book");
          // Sources are tried in order: native address book cache, local contact table, active
          // calls when includeCalls is set, enterprise lookup for global numbers, and finally an
          // asynchronous server search.
          result = findNativeContact(number);
          if (result == null) {
            AppLog.logDebug(logTag, "Search contact from local datable");
            ContactRecord record =
                ContactsManager
                    .getInstance().lookupContact(number);
            if (record != null) {
              result = ContactsManager.getInstance().toContactInfo(record);
            }
          }
          if (result == null && includeCalls) {
            AppLog.logDebug(logTag, "Search contact from CALL object");
            String name = getCallDisplayName(number);
            if (!TextUtils.isEmpty(name)) {
              result = new ChatContact();
              result.setDisplayName(name);
            }
          }
          if (result == null) {
            AppLog.logDebug(logTag, "Contact is being searched " +
                "in Enterprise search");
            if (PhoneNumberUtils.isGlobalPhoneNumber(number)) {
              result = XsiSessionManager.getInstance().lookupContactByNumber(number);
              if (result != null) {
                // Enterprise hits are cached against the number so a later lookup finds them in
                // the local stage.
                ContactsManager.getInstance().cacheContactInfo(result, number);
              }
            }
            if (result == null) {
              ContactsManager.getInstance().fetchContactsFromServer(Utils.toSearchQuery(number),
                  null, callback, -1, true);
            }
          }
        }
        return result;
      }

      protected void onContactResolved(ChatContact contact) {
        if (contact != null) {
          ArrayList<ChatContact> contacts = new ArrayList<>();
          contacts.add(contact);
          callback.onSearchCompleted(contacts, number);
        }
      }
    }.execute(new String[]{number});
  }

  /**
   * The first call whose display number matches, ignoring case, decides the result. An outgoing
   * call, or one with an empty name, returns null without checking the remaining calls.
   */
  public String getCallDisplayName(String number) {
    if (!TextUtils.isEmpty(number) && getCallController() != null) {
      ArrayList<Call> allCalls = getCallController().getAllCalls();
      if (allCalls != null && allCalls.size() > 0) {
        for (Call callInfo : allCalls) {
          if (callInfo != null
              && number.equalsIgnoreCase(callInfo.getDisplayNumber())) {
            if (!callInfo.isOutgoing()
                && !TextUtils.isEmpty(callInfo.getDisplayName())) {
              return callInfo.getDisplayName();
            } else {
              return null;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * A cache entry without a contact id counts as no match. A hit is copied into a ChatContact with
   * contact type 2.
   */
  private ChatContact findNativeContact(String simpleNumber) {
    ContactCache.ContactEntry contactEntry =
        ContactCache.getInstance().lookupContact(simpleNumber);
    ChatContact chatContact = null;
    if (contactEntry != null && contactEntry.getContactId() != null) {
      AppLog.logDebug(logTag, "Finding contact from native");
      chatContact = new ChatContact();
      chatContact.setNumber(simpleNumber);
      chatContact.setContactId("" + contactEntry.getContactId());
      chatContact.setName(contactEntry.getName());
      chatContact.setPhotoUri(contactEntry.getUri());
      chatContact.setContactType(2);
    }
    return chatContact;
  }

  public boolean isCallActive() {
    return callActive;
  }

  /**
   * Positions 1, 2 and 3 request a new SIP call, a transfer and a conference; any other value does
   * nothing. The activity must be a HomeScreenActivity or the cast throws.
   */
  public void showHomeScreenPanel(final int tabPosition) {
    final FragmentActivity activity = activityRef.get();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (tabPosition == 1) {
            ((HomeScreenActivity) activity).requestNewSipCall();
          } else if (tabPosition == 2) {
            ((HomeScreenActivity) activity).requestSipTransfer();
          } else if (tabPosition == 3) {
            ((HomeScreenActivity) activity).requestSipConference();
          }
        }
      });
    }
  }

  /**
   * Only the first recipient is used and the action is matched in lower case; a null action
   * throws. Unknown actions fall through to a plain start in mode 1.
   */
  public void handleDeepLink(String action, List<String> recipients) {
    if (isActivityFinished()) {
      return;
    }

    if (recipients != null && recipients.size() > 0) {
      final String number = recipients.get(0);
      AppLog.logDebug(logTag, "handleDeepLink, action : " + action + "\t recipients : " + number);
      switch (action.toLowerCase()) {
        case "callthrough":
          CallLauncher.getInstance().startCallWithMode(getActivity(), number, 1, 0);
          break;
        case "callback":
          CallLauncher.getInstance().startCallWithMode(getActivity(), number, 1, 1);
          break;
        case "callvoip":
          startUrlSchemeCall(number, true);
          break;
        case "callvoipvideo":
          startUrlSchemeCall(number, false);
          break;
        default:
          CallLauncher.getInstance().startCall(getActivity(), number, 1);
      }
    }
  }

  /**
   * A single CallFragment is kept and reused once created.
   */
  public CallFragment getUiHelper() {
    if (uiHelper == null) {
      uiHelper = new CallFragment();
    }
    return uiHelper;
  }

  public void sendDtmf(char toneChar) {
    if (callController != null) {
      AppLog.logDebug(logTag, "Sending DTMF : " + Character.toString(toneChar));
      callController.sendDTMF(toneChar);
    }
  }

  /**
   * Nothing is dialed during an active call, before attachActivity, or when no voice-mail number
   * resolves. Call type 2 dials by video, and anything else by voice.
   */
  public void callVoiceMail(int callType) {
    if (!callActive && callHelper != null) {
      AppLog.logDebug(logTag, "Make voice mail call");
      if (!TextUtils.isEmpty(getVoiceMailCenterNumber())) {
        if (callType == 2) {
          callHelper.makeVideoCall(getVoiceMailCenterNumber());
        } else {
          callHelper.makeVoiceCall(getVoiceMailCenterNumber());
        }
      }
    }
  }

  /**
   * The cast assumes the attached activity is a HomeScreenActivity.
   */
  public void notifyAppInBackground() {
    if (callController != null) {
      AppLog.logDebug(logTag, "call notifyApplicationOnBackground" +
          " on application goes background");
      callController.notifyApplicationOnBackground();
      if (!isActivityFinished()) {
        HomeScreenActivity activity = (HomeScreenActivity) getActivity();
        activity.refreshVoicemailFragment();
      }
    }
  }

  private void registerNotificationListener() {
    if (callController != null
        && callController.getAppNotificationManager() != null) {
      callController.getAppNotificationManager()
          .addListener(callNotificationListener);
    }
  }

  private void unregisterNotificationListener() {
    if (callController != null
        && callController.getAppNotificationManager() != null) {
      callController.getAppNotificationManager()
          .removeListener(callNotificationListener);
    }
  }

  /**
   * Both voice-mail callbacks ignore the passed count and read the total from the controller, then
   * post a badge refresh to the UI thread.
   */
  private CallNotificationListener callNotificationListener = new CallNotificationListener() {
    @Override
    public void onVoiceMailArrived(int count) {
      AppLog.logDebug(logTag, "on voice mail Arrived");
      if (callController != null) {
        unreadVoiceMailCount = callController.getVMCount();
        updateVoiceMailBadge();
      }
    }

    @Override
    public void onVoiceMailRead() {
      AppLog.logDebug(logTag, "on voice mail read");
      if (callController != null) {
        unreadVoiceMailCount = callController.getVMCount();
        updateVoiceMailBadge();
      }
    }

    // Missed-call callbacks likewise re-read the new-missed count from the controller instead of
    // counting events.
    @Override
    public void onMissedCallArrived() {
      AppLog.logDebug(logTag, "on miss call notification Arrived");
      if (callController != null) {
        missedCallCount = callController
            .getNewMissedCallsCount();
        updateMissedCallBadge();
      }
    }

    @Override
    public void onMissedCallRead() {
      AppLog.logDebug(logTag, "on miss call read notification Arrived");
      if (callController != null) {
        missedCallCount = callController
            .getNewMissedCallsCount();
        updateMissedCallBadge();
      }
    }
  };

  /**
   * Reports zero whenever voice mail is not available, even if a count is stored.
   */
  public int getUnreadVoiceMailCount() {
    return hasVoiceMail() ? unreadVoiceMailCount : 0;
  }

  public void setSuspended(boolean suspend) {
    this.suspended = suspend;
  }

  public boolean isSuspended() {
    return suspended;
  }


  /**
   * Sets the count and refreshes the badge on the home screen if it is attached.
   */
  public void setUnreadVoiceMailCount(int count) {
    unreadVoiceMailCount = count;
    updateVoiceMailBadge();
  }

  public int getMissedCallCount() {
    return missedCallCount;
  }

  /**
   * A new session: the names of the user's devices and the dual-persona call option are read
   * again.
   */
  public void onLoginComplete() {
    // Runs only once configuration XML exists; the dual-persona query runs on an AsyncTask.
    if (isConfigured()) {
      updateUcDisplayNames();
      checkDualPersonaOption();
    }
  }

  /**
   * The last call ended: the home screen runs its end-of-call work (update check, presence, the
   * current screen with the new call log entry).
   */
  public void refreshHomeScreen() {
    Activity activity = getActivity();
    if (activity instanceof HomeScreenActivity) {
      ((HomeScreenActivity) activity).onCallEnded();
    }
  }

  public void checkDualPersonaOption() {
    new DualPersonaTask().execute();
  }

  /**
   * The refresh runs on a new thread because it can do network work.
   */
  public void refreshSipConnection() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        CallController.getInstance().getSipConnectionManager().refreshConnection();
      }
    }).start();
  }

  public InCallFragment getServiceHelper() {
    if (serviceHelper == null) {
      serviceHelper = new InCallFragment();
    }
    return serviceHelper;
  }

  /**
   * Device names are filled only with multi-line enabled and a device list present; otherwise both
   * are stored as empty, which clears earlier names. The UC configuration must exist here.
   */
  public void updateUcDisplayNames() {
    String primaryDeviceName = "";
    String secondaryDeviceName = "";
    List<DeviceInfo> devices = XsiSessionManager.getInstance()
        .getDevices();

    UcConfiguration config = CallController.getInstance().getUCConfiguration();
    if (config.isMultiLineEnabled() && devices != null)
    {
      for (DeviceInfo device : devices) {
        if (device.getDeviceId().equals(config.getPrimaryDeviceId())) {

          primaryDeviceName = device.getDeviceName();
        }

        if (device.getDeviceId().equals(config.getSecondaryDeviceId())) {
          secondaryDeviceName = device.getDeviceName();
        }
      }
    }

    EncryptedSettings.setPrimaryDeviceName(primaryDeviceName);
    EncryptedSettings.setSecondaryDeviceName(secondaryDeviceName);
  }

  public void handleCallsIntent(Intent intent) {
    getCallsUpdateListener().handleIntent(intent);
  }

  /**
   * Any failure is logged and leaves userServices null, so the next lookupUserName retries the
   * request.
   */
  private void loadUserServices() {
    try {
      XsiRequestManager xsiManager = CallController.getInstance().getXsiRequestManager();
      if (xsiManager != null) {
        userServices = xsiManager.getUserServices();
      }
    } catch (Exception e) {
      AppLog.logException(logTag, e.getMessage(), e);
    }
  }

  /**
   * Loads the service list on first use (a network call) and returns the extension of the first
   * service whose number equals the given one. It returns "" when nothing matches or loading
   * fails.
   */
  public String lookupUserName(String number) {
    if (userServices == null) {
      loadUserServices();
    }

    if (userServices == null) {
      return "";
    }

    for (UserService userService : userServices) {
      if (StringUtils.isEqual(userService.getNumber(), number)) {
        return userService.getExtension();
      }
    }
    return "";
  }

  /**
   * Ends each call by id and cancels a running voice-mail count task so its result is not applied
   * after the calls are gone.
   */
  public void endAllCalls() {
    if (callController != null) {
      ArrayList<Call> calls = callController.getAllCalls();
      for (Call call : calls) {
        AppLog.logDebug(logTag, "Terminating call " + call.getId());
        callController.endCall(call.getId());
      }
    }
    if (voiceMailTask != null) {
      voiceMailTask.cancel(true);
      voiceMailTask = null;
    }
  }

  /**
   * Detaches the call screen controller and drops the UVS session. With removeAllInfo, the
   * controller and the static instance and initialized flag are cleared, so the next getInstance
   * builds and configures a new manager.
   */
  public void reset(boolean removeAllInfo) {
    try {
      ((CallController) callController)
          .removeActiveCallsUpdateListener(callsUpdateListener);
    } catch (Exception e) {
      AppLog.logException(logTag, e.getMessage(), e);
    }
    activeUvsSession = null;
    if (removeAllInfo) {

      callController = null;

      initialized = false;
      instance = null;
      unregisterNotificationListener();
    }
  }

  /**
   * Starts a new count request only when voice mail exists, no call is active, and the interval
   * has passed since the last success. For example, with interval 60000 and a last refresh at time
   * T, it runs only after T + 60000 ms. A failed request leaves the time unchanged, so the next
   * call retries.
   */
  public void refreshVoiceMailCount(long refreshInterval) {
    if (hasVoiceMail() && !isCallActive() && lastVoiceMailRefresh + refreshInterval < System
        .currentTimeMillis()) {
      if (voiceMailTask != null) {
        voiceMailTask.cancel(true);
        voiceMailTask = null;
      }
      voiceMailTask = new ReadVisualVoiceMailTask().execute();
    }
  }

  /**
   * This method and updateMissedCallBadge return early when no activity is attached, and post the
   * refresh to the UI thread for the home screen.
   */
  private void updateVoiceMailBadge() {
    if (activityRef == null || activityRef.get() == null) {
      return;
    }
    final FragmentActivity activity = activityRef.get();
    if (activity != null && activity instanceof HomeScreenActivity) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ((HomeScreenActivity) activity).refreshVoicemailBadge();
        }
      });
    }
  }

  private void updateMissedCallBadge() {
    if (activityRef == null || activityRef.get() == null) {
      return;
    }
    final FragmentActivity activity = activityRef.get();
    if (activity != null && activity instanceof HomeScreenActivity) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ((HomeScreenActivity) activity).refreshVoicemailCount();
        }
      });
    }
  }

  /**
   * Settings change only when a controller exists; file logging follows isEnabled, and console
   * logging is switched off.
   */
  public void applyLoggingInfo(boolean isEnabled,
      boolean isDetailedLoggingEnabled, String severity) {
    if (callController != null) {
      AppSettings.setLoggingEnabled(isEnabled);
      AppSettings.setLogWritingEnabled(isEnabled);
      AppSettings.setConsoleLoggingEnabled(false);
      callController.setLoggingInfo(isEnabled,
          isDetailedLoggingEnabled, severity);
    }
  }

  public boolean isVoipModeEnabled() {
    return AppSettings.isVoipModeActive();
  }

  /**
   * SIP logout runs in VoIP mode or when SIP registration is on. XSI logout runs on a thread with
   * a captured reference, because the field is set to null right after. Clearing configXml makes
   * isConfigured false so the next loadConfigXml applies its XML; initialized is left set, so that
   * run takes the update branch.
   */
  public void shutdown() {
    boolean voipModeEnable = getInstance().isVoipModeEnabled();

    AppLog.logDebug(logTag, "VoIP mode enabled: " + voipModeEnable);
    if (voipModeEnable || CallController.getInstance().getUCConfiguration().isSipRegistrationEnabled()) {
      if (CallController.getInstance().getSipConnectionManager() != null) {
        CallController.getInstance().getSipConnectionManager().logout();
      }
    }
    if (xsiManager != null) {
      final XsiRequestManager xsiManager = this.xsiManager;
      new Thread(() -> logoutXsi(xsiManager)).start();
    }

    if (callController != null) {
      callController.deinit();
    }

    configXml = null;
    xsiManager = null;
    unreadVoiceMailCount = 0;
    lastVoiceMailRefresh = 0;
  }

  private void logoutXsi(XsiRequestManager xsiManager) {
    try {
      AppLog.logDebug(logTag, "Perform logoutSIP call JLogout");
      xsiManager.logout();
    } catch (XsiException e) {
      AppLog.logException(logTag, "[looutSIP] Error while JLogout", e);
    }
  }

  /**
   * Without a primary user, no brand matches. The comparison ignores case.
   */
  public boolean isBrandName(String brandName) {
    CallSettingsData callSettingsData = XsiSessionManager
        .getInstance()
        .getPrimaryUser();
    if (callSettingsData != null) {
      String brand =
          SettingsUtils.getInstance()
              .getBrandName(appContext.getResources().getBoolean(R.bool.isTablet), true);
      return !TextUtils.isEmpty(brand) && brand.equalsIgnoreCase(brandName);
    }
    return false;
  }

  private boolean isVideoBrand() {
    return isBrandName("broadtouch business communicator mobile - video");
  }

  private boolean isAudioBrand() {
    return isBrandName("broadtouch business communicator mobile - audio");
  }

  /**
   * Counts items not yet read; a null or empty list gives 0. Elements must be non-null.
   */
  public int countUnreadItems(List<? extends MessageItem> items) {
    int count = 0;
    if (items != null && items.size() > 0) {
      for (MessageItem item : items) {
        if (!item.isRead()) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Needs voice mail first. Missing config details count as enabled; otherwise the UCaaS detail is
   * used for UCaaS users, then the other detail, and false if neither exists.
   */
  public boolean isVisualVoiceMailEnabled() {
    if (hasVoiceMail()) {
      ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
      if (configDetailsBean == null) {
        return true;
      }

      if (Utils.isUcaasUser()
          && configDetailsBean.getuCaaSVMConfigDetail() != null) {
        return configDetailsBean.getuCaaSVMConfigDetail().isVisualVMEnabled();
      }

      if (configDetailsBean.getBkwsVMConfigDetail() != null) {
        return configDetailsBean.getBkwsVMConfigDetail().isVisualVMEnabled();
      }
    }
    return false;
  }

  /**
   * With the call service off, voice mail is unavailable. With no config details, it is available
   * unless hidden. Otherwise the same detail priority as isVisualVoiceMailEnabled applies.
   */
  public boolean hasVoiceMail() {
    if (SettingsUtils.getInstance().isCallServiceEnabled()) {
      ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
      if (configDetailsBean == null) {
        return !Utils.isVoiceMailHidden();
      }

      if (Utils.isUcaasUser()
          && configDetailsBean.getuCaaSVMConfigDetail() != null) {
        AppLog.logDebug(logTag, "uCaaS VM Enabled ::"
            + configDetailsBean.getuCaaSVMConfigDetail().isVmEnabled());
        return configDetailsBean.getuCaaSVMConfigDetail().isVmEnabled();
      }

      if (configDetailsBean.getBkwsVMConfigDetail() != null) {
        AppLog.logDebug(logTag, "BkWS VM Enabled ::"
            + configDetailsBean.getBkwsVMConfigDetail().isVmEnabled());
        return configDetailsBean.getBkwsVMConfigDetail().isVmEnabled();
      }
    }
    return false;
  }


  /**
   * The UCaaS detail is used for UCaaS users when present, otherwise the other detail. The result
   * can be null when no source yields a number.
   */
  public String getVoiceMailCenterNumber() {
    ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();
    String vmCenterNumber = null;
    if (configDetailsBean != null) {
      if (Utils.isUcaasUser()
          && configDetailsBean.getuCaaSVMConfigDetail() != null) {
        vmCenterNumber = configDetailsBean.getuCaaSVMConfigDetail().getVmCenterNumber();
      } else if (configDetailsBean.getBkwsVMConfigDetail() != null) {
        vmCenterNumber = configDetailsBean.getBkwsVMConfigDetail().getVmCenterNumber();
      }
    }

    // fall back to the user's own number or extension
    if (TextUtils.isEmpty(vmCenterNumber) && getUserProfile() != null) {
      vmCenterNumber = getUserProfile().getOwnPhoneNumber();
      if (TextUtils.isEmpty(vmCenterNumber)) {
        vmCenterNumber = getUserProfile().getExtension();
      }
    }
    return vmCenterNumber;
  }

  /**
   * Opens the call dialog and reports true only when the chooser mode's call type is 1.
   */
  public boolean handleChooserMode() {
    if (callController != null) {
      ICallRequestMode requestMode = callController.getChooserMode();
      if (requestMode != null
          && requestMode.getCallType() == 1) {
        showCallDialog();
        return true;
      }
    }
    return false;
  }

  /**
   * No monitor starts without a native call in progress, while a call dialog has set suspended, or
   * when a monitor thread is already recorded.
   */
  public void startCallUiMonitor() {
    if (callDelayThread != null || callController == null
        || !callController.isNativeCallInProgress() || suspended) {
      return;
    }
    callDelayThread = new CallUiDelayThread();
    callDelayThread.start();
  }

  /**
   * Polls once per second until XSI is ready, suspended is set, or 15000 ms have passed, which is
   * at most 15 rounds. An interrupt is only logged; elapsed does not grow, so that round is
   * repeated.
   */
  private class CallUiDelayThread extends Thread {
    private long timeout = 15000; // millis
    private long elapsed = 0;
    public boolean xsiReady = false;

    @Override
    public void run() {
      super.run();
      while (!xsiReady && elapsed < timeout && !suspended) {
        try {
          sleep(1000);
          elapsed += 1000;
        } catch (InterruptedException e) {
          AppLog.logError(logTag, "show xsi call interrupted");
        }
      }
      // The cast assumes the attached activity is a HomeScreenActivity. If the call screen is
      // already visible, nothing more is needed.
      if (isActivityFinished() || ((HomeScreenActivity) getActivity()).isCallScreenVisible()) {
        return;
      }
      // Any call already happened from native.
      if (callController != null && callController.isNativeCallInProgress()
          && !suspended) {
        AppLog.logDebug(logTag, "Call CallUIHelper onPostResume");
        CallingModuleManager.getInstance().getCallsUpdateListener().onPostResume();
      }
    }
  }

  public UvsInfo getUvsInfo() {
    return uvsInfo;
  }

  /**
   * Needs visual voice mail and login credentials. 86400000 ms is 24 h, and a stored time of 0
   * means never refreshed. The timestamp is written only after a successful request, so a failure
   * is retried on the next call.
   */
  public void refreshVisualVoiceMail() {
    if (isVisualVoiceMailEnabled() && XsiSessionManager.getInstance().getLoginCredentials() != null) {
      long lastRefreshTime = PreferenceUtil.getVisualVmLastRefreshedTime();
      TimeUnit.MILLISECONDS.toHours(lastRefreshTime - System.currentTimeMillis());
      // refresh at most once a day
      if (System.currentTimeMillis() - lastRefreshTime > 86400000L || lastRefreshTime == 0L) {
        new Thread(new Runnable() {
          @Override
          public void run() {
            XsiRequestManager xsiReqManager = XsiSessionManager.getInstance()
                .ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials());
            try {
              xsiReqManager.refreshVisualVoiceMail();
              PreferenceUtil.putLong("KEY_VISUAL_VM_LAST_REFRESHED_TIME", System.currentTimeMillis());
            } catch (XsiException e) {
              AppLog.logException(logTag, "Error while calling Visual VoiceMail Refresh", e);
            }
          }
        }).start();
      }
    }
  }

  /**
   * Reads the new voice-message count off the UI thread and applies it in onPostExecute.
   */
  class ReadVisualVoiceMailTask extends AsyncTask<Void, Void, HashMap<String, String>> {
    @Override
    protected void onPreExecute() {
      // Cancelling here skips doInBackground and onPostExecute, so nothing is requested without
      // login credentials.
      if (XsiSessionManager.getInstance().getLoginCredentials() == null) {
        cancel(true);
      }
    }

    @Override
    protected HashMap<String, String> doInBackground(Void... params) {
      HashMap<String, String> vmInfo = null;
      try {
        AppLog.logDebug(logTag, "Requesting for voice message");
        XsiRequestManager xsiReqManager =
            XsiSessionManager
                .getInstance().ensureXsiRequestManager(XsiSessionManager.getInstance().getLoginCredentials());
        vmInfo = xsiReqManager.getVoiceMessageInfo();
      } catch (XsiException e) {
        AppLog.logException(logTag, "Error while request voice message", e);
      }
      return vmInfo;
    }

    @Override
    protected void onPostExecute(HashMap<String, String> vmInfo) {
      AppLog.logDebug(logTag, "on response voice message");
      if (vmInfo != null) {
        lastVoiceMailRefresh = System.currentTimeMillis();
        // For example, {"newVM": "3"} sets the count to 3. An unparseable value uses the fallback
        // argument 0. A response without the key only updates the refresh time.
        if (vmInfo.containsKey("newVM")) {
          unreadVoiceMailCount = Utils.parseInt(vmInfo.get("newVM"), 0);
          AppLog.logDebug(logTag, "unread voice message count " + unreadVoiceMailCount);
          updateVoiceMailBadge();
        }
      }
    }

  }

  /**
   * Asynchronous task class to query dual persona call option based upon the
   * users service integration settings.
   */
  private class DualPersonaTask extends AsyncTask<Void, Void, Integer> {

    @Override
    protected Integer doInBackground(Void... params) {
      return queryDualPersonaOption(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
      applyDualPersonaOption(result);
    }

    /**
     * Clears userServices so lookupUserName fetches a fresh list. It returns 2 when the user info
     * reports enabled, 1 when the user's extension has an active service, and 0 otherwise,
     * including on an XSI error.
     */
    protected Integer queryDualPersonaOption(Void... params) {
      try {
        // reset services list
        userServices = null;
        // get user extension if exists
        String extension = lookupUserName(
            CallSettings.getInstance().getOwnPhoneNumber());

        // get call controller and retrieve xsi request manager
        CallController cController = CallController.getInstance();
        XsiRequestManager xsiManager = cController.getXsiRequestManager();
        if (xsiManager != null) {
          UserInfo userInfo = xsiManager.getUserInfo(206);
          if (userInfo != null) {
            if (userInfo.isEnabled()) {
              return 2;
            }
            if (!TextUtils.isEmpty(extension)) {
              // get user service if exists
              UserService userService = xsiManager.getUserService(extension);
              if (userService != null && userService.isActive()) {
                return 1;
              }
            }
          }
        }
      } catch (XsiException e) {
        AppLog.logException(logTag, "Error while get dual persona", e);
      }
      return 0;
    }

    protected void applyDualPersonaOption(Integer dualPersonaOption) {
      AppLog.logDebug(logTag, "Dual Persona Call Option " + dualPersonaOption);
      // apply dual persona call option
      AppSettings.setPersonaManagement(dualPersonaOption.intValue());
      // send broadcast to update ui
      LocalBroadcastManager.getInstance(appContext)
          .sendBroadcast(new Intent(
              "dual_persona_call_option_update"));

      // A shown foreground or call notification is rebuilt so it reflects the new option.
      if (Utils.isForegroundNotificationShown() || Utils.isCallNotificationShown()) {
        Utils.updateNotification(appContext, "notification_update_call_from");
      }

    }
  }

  public void startVoipCallWithData(String number, String userName,
      String pinCode) {
    if (!isActivityFinished() && NetworkUtils.getInstance().isConnected(activityRef.get())) {
      PermissionHelper.requestAudioPermission(activityRef.get(),
          () -> placeVoipCallWithData(number, userName, pinCode));
    }
  }

  /**
   * The factory builds the conference data, and its dial number and data go to the VoIP call.
   */
  private void placeVoipCallWithData(String number, String userName,
      String pinCode) {
    ConferenceData params = callDataFactory.getConferenceData(number,
        userName, pinCode);
    callHelper.makeVoIPCall(params.getDialNumber(), params);
  }

  public void startVoipCall(String number) {
    if (!isActivityFinished() && NetworkUtils.getInstance().isConnected(activityRef.get())) {
      PermissionHelper.requestAudioPermission(activityRef.get(), () -> placeVoipCall(number));
    }
  }

  private void placeVoipCall(String number) {
    callHelper.makeVoIPCall(number);
  }

  /**
   * The cast assumes the attached activity is a HomeScreenActivity.
   */
  public void startVoipCallWithRecipient() {
    if (!isActivityFinished()) {
      HomeScreenActivity activity = (HomeScreenActivity) activityRef.get();
      activity.requestNewSipCall();
    }
  }

  /**
   * During an active call, each call's originally dialed number, or else its display number, is
   * compared with libphonenumber. Exact, national-number and short national-number matches all
   * count as the same party, so a number dialed with a country code blocks the same national
   * number without one. The first match shows a toast and returns true.
   */
  public boolean isCallBlocked(String number) {
    boolean isCallBlock = false;
    if (!TextUtils.isEmpty(number) && isCallActive() && getCallController()
        != null) {
      String toCallNumber = number;
      ArrayList<Call> allCalls = getCallController().getAllCalls();
      if (allCalls != null && allCalls.size() > 0) {
        for (Call callInfo : allCalls) {
          String callToNumber = "";

          if (!TextUtils.isEmpty(callInfo.getOriginalDialedNumber())) {
            callToNumber = callInfo.getOriginalDialedNumber();
          } else if (!TextUtils.isEmpty(callInfo.getDisplayNumber())) {
            callToNumber = callInfo.getDisplayNumber();
          }

          PhoneNumberUtil.MatchType matchType =
              PhoneNumberUtil.getInstance().isNumberMatch(toCallNumber, callToNumber);

          isCallBlock = PhoneNumberUtil.MatchType.EXACT_MATCH.equals(matchType) ||
              PhoneNumberUtil.MatchType.NSN_MATCH.equals(matchType) ||
              PhoneNumberUtil.MatchType.SHORT_NSN_MATCH.equals(matchType);

          if (isCallBlock) {
            Toast.makeText(Utils.getContext(),
                Utils.getContext().getString(R.string.cannot_call),
                Toast.LENGTH_LONG).show();
            return isCallBlock;
          }

        }
      }
    }
    return isCallBlock;
  }

  /**
   * Uses plain case-insensitive string equality instead of the phone-number matching in
   * isCallBlocked. A match shows the same cannot-call toast.
   */
  private boolean isAlreadyInCall(String number) {
    boolean isAlreadyInCall = false;
    if (!TextUtils.isEmpty(number) && isCallActive() && getCallController()
        != null) {
      ArrayList<Call> allCalls = getCallController().getAllCalls();
      if (allCalls != null && allCalls.size() > 0) {
        for (Call callInfo : allCalls) {
          String callToNumber = "";

          if (!TextUtils.isEmpty(callInfo.getOriginalDialedNumber())) {
            callToNumber = callInfo.getOriginalDialedNumber();
          } else if (!TextUtils.isEmpty(callInfo.getDisplayNumber())) {
            callToNumber = callInfo.getDisplayNumber();
          }

          isAlreadyInCall = number.equalsIgnoreCase(callToNumber);

          if (isAlreadyInCall) {
            Toast.makeText(Utils.getContext(),
                Utils.getContext().getString(R.string.cannot_call),
                Toast.LENGTH_LONG).show();
            return isAlreadyInCall;
          }
        }
      }
    }
    return isAlreadyInCall;
  }

  /**
   * Opens the call list unfiltered, only when the attached activity is the home screen.
   */
  public void openCallHistory() {
    FragmentActivity fragmentActivity = activityRef.get();
    if (fragmentActivity instanceof HomeScreenActivity) {
      HomeScreenActivity activity = (HomeScreenActivity) fragmentActivity;
      activity.showCalls(null, null);
    }
  }
}
