/*
 * Holds process-wide session state for the XSI calling service in a singleton that initialize
 * creates and that every other method assumes exists. One XsiRequestManager carries most server
 * calls: contact lookups, device selection, feature access codes, config files and the hub token.
 * It is built from login credentials, or rebuilt from saved preferences by ensureSessionConnected.
 * Results are kept in fields (profile, primary user, codes, devices, user address) and in the
 * static bridgeIdCache, and clearSession empties them together. applyDialingOptions turns config
 * flags into stored dialing preferences and picks the outgoing call option, while several fetches
 * run on new threads or a pool and report through Rx emitters.
 */
package org.belrito.iris.calls;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ca.bell.btcmobile.R;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.prefs.PushSettings;
import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.http.HubAuthenticator;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.LoginCredentials;
import com.belrito.android.xsilibrary.SignOutListener;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.conference.MeetMeRoom;
import com.belrito.android.xsilibrary.conference.UvsSession;
import com.belrito.android.xsilibrary.model.ChatContact;
import com.belrito.android.xsilibrary.core.BroadWorksVersion;
import com.belrito.android.xsilibrary.core.CallFeature;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.DeviceInfo;
import com.belrito.android.xsilibrary.core.DeviceProfileCredentials;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.core.ServiceResult;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.rest.IResultCallback;
import com.belrito.xsicore.XsiManager;
import com.google.gson.Gson;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.UCaaSSubscriberDetails;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.HubRestInterface;
import org.belrito.iris.util.CallSettingsUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.SettingsUtils;
import org.belrito.iris.util.Utils;

import retrofit2.Retrofit;

/**
 * The private constructor means the only instance is the one initialize creates; getInstance
 * returns null until then.
 */
public class XsiSessionManager {
  /**
   * Local broadcast action for sign out.
   */
  private static final String ACTION_SIGN_OUT = "connect.app.SIGN_OUT";
  private static final String TAG = "XSIManager";
  /**
   * Set by initialize and read by error texts, device type checks, license checks and the sign-out
   * broadcast, so initialize must run before any of these.
   */
  private static Context appContext;
  private static XsiSessionManager instance;
  /**
   * Maps a bridge user id to the id found for it. cacheBridgeId and lookupDisplayName fill it,
   * resolveBridgeId reads it and clearSession empties it. Being public and static, it is shared by
   * every caller in the process.
   */
  public static HashMap<String, String> bridgeIdCache = new HashMap<>();
  private XsiRequestManager xsiRequestManager;
  private BroadWorksVersion broadWorksVersion;
  private UserProfileData userProfileData;
  private CallSettingsData primaryUser;
  private LoginCredentials loginCredentials;
  private FeatureAccessCodes facCodeInfo;
  private ConfigDetailsBean configDetails;
  private ExecutorService executor;
  private HubRestInterface hubRestInterface;
  private String userAddress;
  private List<DeviceInfo> devices;
  /**
   * Holds keys from buildLookupKey for config downloads already tried, so getDeviceConfig
   * downloads each path and device pair at most once until a successful save clears the list.
   */
  private List<String> failedLookups;
  /**
   * isConnectionActive counts 1 and 2 as active; the start value 0 is not.
   */
  private int connectionState = 0;
  /**
   * Starts with ENTERPRISE only, added by the constructor.
   */
  private List<DirectoryType> accountTypes =
      new ArrayList<>();

  private XsiSessionManager() {
    accountTypes.add(DirectoryType.ENTERPRISE);
  }

  /**
   * Creates the singleton only on the first call but replaces the stored context on every call, so
   * the latest context is the one used.
   */
  public static void initialize(Context context) {
    if (instance == null) {
      instance = new XsiSessionManager();
    }
    appContext = context;
  }

  public static XsiSessionManager getInstance() {
    return instance;
  }

  /**
   * Builds a manager only when none exists. Later calls return the existing one and ignore creds,
   * so new credentials take effect only after clearSession(true) or a finished disconnect has
   * nulled the field.
   */
  public XsiRequestManager ensureXsiRequestManager(LoginCredentials creds) {
    if (xsiRequestManager == null) {
      AppLog.logDebug(TAG, "Create XsiRequestManager");
      xsiRequestManager = new XsiRequestManager(appContext, creds, createSignOutListener(),
          Utils.getUserAgent());
    }
    return xsiRequestManager;
  }

  /**
   * Session fields are cleared at once on the caller's thread, while the server disconnect runs on
   * a new thread that the caller does not wait for.
   */
  public void disconnect(final boolean uiNotify) {
    if (xsiRequestManager != null) {
      // Captures the current manager so the thread disconnects this one even if the field is
      // replaced meanwhile.
      final XsiRequestManager manager = xsiRequestManager;
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            AppLog.logDebug(TAG, "Disconnect XsiRequestManager");
            // A failure here is only logged; the thread still goes on to null the field and update
            // the state.
            manager.disconnect();
          } catch (Exception ex) {
            AppLog.logException(TAG, ex.getMessage(), ex);
          }

          // Nulls the field only if no other manager was created while disconnecting, so a session
          // started in the meantime is kept.
          if (xsiRequestManager == manager) {
            xsiRequestManager = null;
          }
          if (uiNotify) {
            setConnectionState(2);
          }
        }
      });
      thread.start();
    }
    // Passing false leaves the manager field for the background thread to null once its disconnect
    // is done.
    clearSession(false);
  }

  public void clearSession(boolean clearXsiRequestManager) {
    if (clearXsiRequestManager) {
      xsiRequestManager = null;
    }
    // Passing null also clears the profile held by CallingModuleManager, but the stored business
    // number stays.
    setUserProfileData(null);
    setLoginCredentials(null);
    setPrimaryUser(null);
    configDetails = null;
    userAddress = null;
    facCodeInfo = null;
    devices = null;
    bridgeIdCache.clear();
  }

  /**
   * Codes -1, -2, -4, 1 and 4 return the localized message alone. Any other code returns a leading
   * space and the code, then a newline and the message, or a period when there is no message. For
   * example, 6004 gives " 6004\n" plus the bw_error_6004 text, and 500 with a null message gives "
   * 500.".
   */
  public static String getErrorMessage(String errorMessage, int errorCode) {
    String message = resolveErrorMessage(appContext, errorMessage, errorCode);
    AppLog.logDebug(TAG, message + " - Error code: " + errorCode);

    switch(errorCode) {
      case -1:
      case -2:
      case -4:
      case 1:
      case 4:
        return message;

      default:
        String errorCodeOutput = " " + errorCode;
        if (message != null) {
          errorCodeOutput += "\n" + message;
        } else {
          errorCodeOutput += ".";
        }

        return errorCodeOutput;
    }
  }

  /**
   * Replaces the incoming message with a string resource for the listed codes. Any other code
   * passes the caller's message through unchanged, null included.
   */
  private static String resolveErrorMessage(Context context, String message, int errorCode) {
    switch (errorCode) {
      case -1:
        message = context.getString(R.string.networkerror);
        break;
      case -2:
        message = context.getString(R.string.invalidpassword);
        break;
      case 1:
        message = context.getString(R.string.invalid_server_host);
        break;
      case 4:
        message = context.getString(R.string.invalid_server_path);
        break;
      case -4:
        // The template is filled with the app name and then flattened from HTML to plain text, so
        // no markup reaches the caller.
        message = Html.fromHtml(String.format(context
            .getString(R.string.bw_error_configuration_not_assigned), context
            .getString(R.string.app_name))).toString();
        break;
      case 111020:
        message = context.getString(R.string.bw_error_111020);
        break;
      case 111021:
        message = context.getString(R.string.bw_error_111021);
        break;
      case 111022:
        message = context.getString(R.string.bw_error_111022);
        break;
      case 111023:
        message = context.getString(R.string.bw_error_111023);
        break;
      case 111024:
        message = context.getString(R.string.bw_error_111024);
        break;
      case 111025:
        message = context.getString(R.string.bw_error_111025);
        break;
      case 6004:
        message = context.getString(R.string.bw_error_6004);
        break;
    }
    return message;
  }

  public BroadWorksVersion getBroadWorksVersion() {
    return broadWorksVersion;
  }

  /**
   * Also pushes the version into the CallSettings singleton, so both hold the same value.
   */
  public void setBroadWorksVersion(BroadWorksVersion version) {
    broadWorksVersion = version;
    CallSettings.getInstance().setBroadWorksVersion(version);
  }

  public boolean isVersionAtLeast20() {
    // False while no version has been set, such as before sign-in or after a cleared session.
    return broadWorksVersion != null && broadWorksVersion.getMajorVersion() >= 20;
  }

  public String getDefaultNumber() {
    // Returns null when no default number preference has been stored.
    return PreferenceUtil.getDefaultNumber(null);
  }

  public UserProfileData getUserProfileData() {
    return userProfileData;
  }

  /**
   * Logs the profile and always forwards it, even when null, to CallingModuleManager. The own
   * phone number is stored as a preference only for a non-null profile.
   */
  public void setUserProfileData(UserProfileData userProfile) {
    userProfileData = userProfile;
    if (userProfile != null) {
      AppLog.logDebug(TAG, "User Profile Data:" + userProfile.getName());
      AppLog.logDebug(TAG, "User Profile Data:" + userProfile.getImpId());
      AppLog.logDebug(TAG, "User Profile Data:" + userProfile.getEmailAddress());
      AppLog.logDebug(TAG, "User Profile Data:" + userProfile.getFirstName());
    } else {
      AppLog.logDebug(TAG, "User Profile Data is null");
    }
    CallingModuleManager.getInstance().setUserProfile(userProfile);
    if (userProfile != null) {
      PreferenceUtil.putString("KEY_CALL_FROM_BUSINESS_NUMBER",
          userProfile.getOwnPhoneNumber());
    }
  }

  /**
   * Null is ignored, so the last non-null value stays in place.
   */
  public void setPrimaryUser(CallSettingsData primaryUser) {
    if (primaryUser == null) return;
    this.primaryUser = primaryUser;
  }

  /**
   * Fetches from the server. A non-null result is stored and pushed through
   * CallSettingsUtils.update; a null result or an XsiException returns the value already held.
   * Needs xsiRequestManager to be set.
   */
  public CallSettingsData refreshPrimaryUser() {
    try {
      CallSettingsData refreshedPrimaryUser = xsiRequestManager.fetchPrimaryUser();

      if (refreshedPrimaryUser != null) {
        primaryUser = refreshedPrimaryUser;
        CallSettingsUtils.update(primaryUser);
      }

    } catch (XsiException e) {
      e.printStackTrace();
    }
    return primaryUser;
  }

  /**
   * Cached codes are emitted at once. Otherwise the fetch waits until subscribe, and each
   * subscription made before the cache fills starts its own fetch thread.
   */
  public Observable<FeatureAccessCodes> requestFacCode() {
    AppLog.logVerbose(TAG, "Requesting server for FAC code");
    if (facCodeInfo != null) {
      return Observable.just(facCodeInfo);
    } else {
      return Observable.create(new ObservableOnSubscribe<FeatureAccessCodes>() {
        @Override
        public void subscribe(ObservableEmitter<FeatureAccessCodes> emitter) throws Exception {
          subscribeFacCode(emitter);
        }
      });
    }
  }

  /**
   * The finally block makes sure the subscriber gets a value and completion even when the fetch
   * throws. The emitted value is whatever the field holds at that moment.
   */
  private void subscribeFacCode(final ObservableEmitter<FeatureAccessCodes> emitter) throws Exception {
    if (facCodeInfo == null) {
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            facCodeInfo = xsiRequestManager.fetchFeatureAccessCodes();

          } catch (Exception ex) {
            AppLog.logException(TAG, ex.getMessage(), ex);
          } finally {
            emitter.onNext(facCodeInfo);
            emitter.onComplete();
          }
        }
      });
      thread.start();
    } else {
      emitter.onNext(facCodeInfo);
      emitter.onComplete();
    }
  }

  public CallSettingsData getPrimaryUser() {
    return primaryUser;
  }

  public void changePassword(String oldPassword, String newPassword) throws XsiException {
    // Server errors propagate to the caller as XsiException.
    xsiRequestManager.changePassword(oldPassword, newPassword);
  }

  public List<DeviceInfo> getDevices() {
    return devices;
  }

  /**
   * Stores the fetched device list and applies the first device whose type starts,
   * case-insensitively, with the tablet or phone type text. An XsiException returns false. Finding
   * no match throws an XsiRequestException with code -4, which getErrorMessage turns into the
   * configuration-not-assigned text, so a normal return is always true.
   */
  public boolean selectConnectDevice() throws XsiRequestException {
    boolean conectDeviceSelected = false;
    try {
      devices = xsiRequestManager.fetchDevices();

      // The isTablet resource picks which type prefix counts as this app's device; the prefix is
      // matched with startsWith after lower-casing both sides.
      int deviceTypeTextId = appContext.getResources().getBoolean(R.bool.isTablet) ?
          R.string.device_type_connect_tablet : R.string.device_type_connect_mobile;
      for (DeviceInfo deviceInfo : devices) {
        if (deviceInfo.getDeviceType().toLowerCase().startsWith(appContext.getString(deviceTypeTextId).toLowerCase())) {
          applyDeviceSettings(deviceInfo);
          conectDeviceSelected = true;
          break;
        }
      }

    } catch (XsiException ex) {
      AppLog.logException(TAG, ex.getMessage(), ex);
      return false;
    }

    if (!conectDeviceSelected) {
      AppLog.logDebug(TAG, "Connect service not associated to this user");
      throw (new XsiRequestException(new ServiceResult(-4, null)));
    }
    return conectDeviceSelected;
  }

  /**
   * Does something only when the URL is valid. It stores the trimmed URL and the device
   * credentials in preferences and starts the config fetch. An invalid URL leaves the earlier
   * stored values and fetches nothing.
   */
  private void applyDeviceSettings(DeviceInfo deviceInfo) {
    String url = deviceInfo.getUrl();
    if (URLUtil.isValidUrl(url)) {
      HttpManager httpManager = HttpManager.getInstance();
      // The URL is trimmed both here and for the fetch, so the stored and requested URLs match.
      PreferenceUtil.putString("IHS_DEVICE_URL", url.trim());
      PreferenceUtil.putString("IHS_DEVICE_USERNAME",
          deviceInfo.getUserName());
      PreferenceUtil.putString("IHS_DEVICE_PASSWORD",
          deviceInfo.getPassword());
      PreferenceUtil.putString("KEY_IHS_DEVICE_NAME",
          deviceInfo.getName());
      PreferenceUtil.putString("KEY_IHS_DEVICE_LEVEL",
          deviceInfo.getLevel());

      // The device's profile server gives the config, as the fast sign-in reads it from these
      // stored values.
      DeviceProfileCredentials credentials = new DeviceProfileCredentials();
      credentials.setUrl(url.trim());
      credentials.setUserName(deviceInfo.getUserName());
      credentials.setPassword(deviceInfo.getPassword());
      credentials.setDeviceName(deviceInfo.getName());
      credentials.setDeviceLevel(deviceInfo.getLevel());
      httpManager.startConfigFetch(credentials, Utils.getConfigFileName(), false);
    }
  }

  public XsiRequestManager getXsiRequestManager() {
    return xsiRequestManager;
  }

  public LoginCredentials getLoginCredentials() {
    return loginCredentials;
  }

  public void setLoginCredentials(LoginCredentials loginCredentials) {
    this.loginCredentials = loginCredentials;
  }

  /**
   * Returns null when no credentials are set, which hasLoginCredentials relies on.
   */
  public String getLoginUserId() {
    String currentLoginUserId = null;
    if (loginCredentials != null) {
      currentLoginUserId = loginCredentials.getUserName();
    }
    return currentLoginUserId;
  }

  /**
   * Returns null while there is no profile or its user id is empty, and tries again on the next
   * call. Once built, the address is cached until clearSession. For example, user id "jdoe" and a
   * portal URL with segment "jdoe@dom" give "jdoe@dom". If no source holds a domain, the bare user
   * id is stored.
   */
  public String getUserAddress() {
    if (userAddress == null && userProfileData != null && !TextUtils.isEmpty(userProfileData.getUserId())) {
      // User address is by default in USER_ID@SERVICE_DOMAIN format.
      String addr = userProfileData.getUserId();
      // At times the userId contains the domain info. So we need to check if it contains the
      // service domain and avoid duplication.
      if (addr.contains("@")) {
        userAddress = addr;
      } else {
        // Service domain info is extracted from the userProfileData.
        String serviceDomain = extractDomain(userProfileData.getPortalPasswordChange());
        if (TextUtils.isEmpty(serviceDomain)) {
          serviceDomain = extractDomain(userProfileData.getFac());
          if (TextUtils.isEmpty(serviceDomain)) {
            serviceDomain = extractDomain(userProfileData.getRegistrations());
            if (TextUtils.isEmpty(serviceDomain)) {
              // Last fallback: the domain part of the login id, including the '@', or an empty
              // string when the login id has no '@'.
              String loginUei = getLoginUserId();
              serviceDomain = (loginUei != null && loginUei.contains("@"))
                  ? loginUei.substring(loginUei.indexOf("@")) : "";
            }
          }
        }
        userAddress = addr + serviceDomain;
      }
    }
    return userAddress;
  }

  private String extractDomain(String uri) {
    String domain = null;

    if (!TextUtils.isEmpty(uri)) {
      String[] uris = uri.split("/");
      if (uris != null && uris.length > 0) {
        for (String addr : uris) {
          if (!TextUtils.isEmpty(addr) && addr.contains("@")) {
            domain = addr.substring(addr.indexOf("@"));
            return domain;
          }
        }
      }
    }
    return domain;
  }

  /**
   * Tries to reconnect from saved credentials and returns null if no manager results. With UCaaS
   * configured it searches the enterprise over HTTP; otherwise it runs an XSI search. When there
   * are several results it prefers an exact match on bridge id, user id, phone number or
   * extension, and otherwise takes the first. Any exception returns null.
   */
  public ChatContact lookupContactByNumber(String number) {
    ensureSessionConnected();
    ChatContact contact = null;
    if (xsiRequestManager == null) {
      return contact;
    }
    AppLog.logVerbose(TAG, "Getting Directory contact Detail for Number " + number);

    try {
      List<DirectoryType> searchContacts = ContactsManager.getInstance().getEnabledSources();

      List<ChatContact> contacts = null;

      if (Utils.isUcaasConfigured()) {
        contacts = HttpManager.getInstance().searchEnterpriseByName(number);
      } else {
        // if the number search string is of small size(< 4) then search only for the first/short name
        boolean searchShortName = number.length() < 4;
        contacts = xsiRequestManager.searchContacts(number, searchContacts, searchShortName);
      }
      if (contacts != null && contacts.size() > 0) {
        // we have more than one contacts for the number. so try to find the exact match.
        // we check for the contact which has same number in any of the field.
        if(contacts.size() > 1) {
          // Since i runs from 0 to 10 inclusive, at most the first 11 results are checked.
          for (int i = 0; i <= 10 && i < contacts.size(); i++) {
            ChatContact contactTemp = contacts.get(i);
            if (number.equalsIgnoreCase(contactTemp.getBridgeId()) ||
                number.equalsIgnoreCase(contactTemp.getUserId()) ||
                number.equalsIgnoreCase(contactTemp.getPhoneNumber()) ||
                number.equalsIgnoreCase(contactTemp.getExtension())) {
              contact = contactTemp;
              break;
            }
          }
        }

        if(contact == null) {
          contact = contacts.get(0);
        }
        // added to cache
        cacheBridgeId(contact);
      }
    } catch (Exception ex) {
      return null;
    }
    return contact;
  }

  /**
   * Find a bridgeId of the ChatContact and store it for quick search.
   */
  private void cacheBridgeId(ChatContact contact) {
    if (contact != null) {
      try {
        String bridgeUserId = contact.getBridgeUserId();
        if (!TextUtils.isEmpty(bridgeUserId) && !bridgeIdCache.containsKey(bridgeUserId)) {

          String bridgeUserBridgeId = null;
          if (Utils.isUcaasConfigured()) {
            DatabaseManager databaseManager =
                ((IrisApp) Utils.getContext().getApplicationContext()).getDatabase();
            if (databaseManager != null) {
              // Try prioritised lookups using impId and then registrations.
              UCaaSSubscriberDetails bridgeContact =
                  databaseManager.findSubscriber(contact.getImpId(), (String) null);
              if (bridgeContact == null) {
                bridgeContact =
                    databaseManager.findSubscriber(null, contact.getRegistrations());
              }
              if (bridgeContact != null) {
                bridgeUserBridgeId = bridgeContact.getBridgeId();
              }
            }
          } else {
            List<ChatContact> bridgeUserList = xsiRequestManager.searchByUserId(bridgeUserId);
            if (bridgeUserList != null && bridgeUserList.size() > 0) {
              bridgeUserBridgeId = bridgeUserList.get(0).getBridgeId();
              if (TextUtils.isEmpty(bridgeUserBridgeId)) {
                bridgeUserBridgeId = bridgeUserList.get(0).getUserId();
              }
            }
          }
          if (!TextUtils.isEmpty(bridgeUserBridgeId)) {
            bridgeIdCache.put(bridgeUserId, bridgeUserBridgeId);
          }
        }
      } catch (Exception ex) {
        AppLog.logException(TAG, "Error while finding bridgeId", ex);
      }
    }
  }

  /**
   * Returns the configured portal number only when the server's list contains it. Returns null
   * when the list lacks it, when there is no manager, or on an XsiException.
   */
  public String getBroadWorksPortalNumber() {
    String rbwaanywhere = null;
    try {
      if (xsiRequestManager != null) {
        AppLog.logDebug(TAG, "Requesting getBroadWorksPortalNumber");
        List<String> waNumbers = xsiRequestManager.fetchAnywherePortalNumbers();
        if (waNumbers != null) {
          String strbroadWorksAnywherePortal = Utils.getAnywherePortalNumber();
          if (!TextUtils.isEmpty(strbroadWorksAnywherePortal)
              && waNumbers.contains(strbroadWorksAnywherePortal)) {
            rbwaanywhere = strbroadWorksAnywherePortal;
          }
        } else {
          AppLog.logDebug(TAG,
              "config broadWorksAnywherePortalPhoneNumber does not match any number in the list");
        }
      } else {
        AppLog.logDebug(TAG, "XsiRequestManager is null");
      }
    } catch (XsiException ex) {
      AppLog.logException(TAG, ex.getMessage(), ex);
    }
    return rbwaanywhere;
  }

  /**
   * Joins the resource and alias with an underscore; for example, ("cfg.xml", "dev1") gives
   * "cfg.xml_dev1".
   */
  private String buildLookupKey(String resource, String userAlias) {
    StringBuffer sb = new StringBuffer();
    return sb.append(resource).append("_").append(userAlias).toString();
  }

  /**
   * Tries the stored config first. On a miss that has not been tried for this path and device
   * name, it records the attempt and downloads. A file not yet stored is saved, which clears every
   * recorded attempt. A repeated miss returns null without a download, and so does an
   * XsiException.
   */
  public UvsSession getDeviceConfig(MeetMeRoom device, String configPath) {
    UvsSession configFile = null;
    try {
      configFile = xsiRequestManager.getConfigFile(device, configPath);
      if (failedLookups == null) {
        failedLookups = new ArrayList<String>();
      }
      if (configFile == null &&
          !failedLookups.contains(buildLookupKey(configPath, device.getName()))) {
        // add to list
        failedLookups.add(buildLookupKey(configPath, device.getName()));
        configFile = xsiRequestManager.downloadConfigFile(configPath, device.getName());
      }
      if (configFile != null && !configFile.isStored()) {
        xsiRequestManager.saveConfigFile(configFile);
        failedLookups.clear();
      }
    } catch (XsiException ex) {
      AppLog.logException(TAG, ex.getMessage(), ex);
      return null;
    }
    return configFile;
  }

  /**
   * Looks up the user on the server and caches the id found for it.
   */
  public String lookupDisplayName(String bridgeUserUei) {
    String bridgeUserDisplayName = null;
    try {
      List<ChatContact> bridgeUserList = xsiRequestManager.searchByUserId(bridgeUserUei);
      if (bridgeUserList != null && bridgeUserList.size() > 0) {

        bridgeUserDisplayName = bridgeUserList.get(0).getBridgeId();
        if (TextUtils.isEmpty(bridgeUserDisplayName)) {
          bridgeUserDisplayName = bridgeUserList.get(0).getImpId();
        }
        bridgeIdCache.put(bridgeUserUei, bridgeUserDisplayName);
      }
    } catch (XsiException exe) {
      AppLog.logException(TAG, exe.getMessage(), exe);
    }
    return bridgeUserDisplayName;
  }

  /**
   * Get the details of the chat contact by looking up server for a particular impId or uei.
   */
  public ChatContact lookupContactDetail(String impId) {
    ensureSessionConnected();
    ChatContact contact = null;
    if (xsiRequestManager == null) {
      return contact;
    }
    AppLog.logVerbose(TAG, "Getting Directory contact Detail for " + impId);
    try {
      List<ChatContact> contacts = null;

      if (Utils.isUcaasConfigured()) {
        contacts = HttpManager.getInstance().searchEnterpriseByImpId(impId);
      } else {
        contacts = xsiRequestManager.searchByImpId(impId);
      }

      if (contacts != null && contacts.size() > 0) {
        contact = contacts.get(0);
        cacheBridgeId(contact);
      }
    } catch (Exception ex) {
      return null;
    }
    return contact;
  }

  /**
   * Does nothing while the state is 1 or 2. Otherwise, if there is no manager, it rebuilds the
   * credentials from saved preferences and creates one. A missing user name or token leaves the
   * manager null, which callers then check. An existing manager is kept even when the state is not
   * active.
   */
  public void ensureSessionConnected() {
    if (isConnectionActive()) {
      return;
    }
    if (xsiRequestManager == null) {
      String resource = PreferenceUtil.getString("uServerAdd", "");
      String alias = PreferenceUtil.getString("uAction", "");
      String userName = PreferenceUtil.getString("uName", "");
      String token = PreferenceUtil.getAuthToken();
      // The token type falls back to -1 when none was saved.
      int type = PreferenceUtil.getInt("uTokenType", -1);

      if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(token)) {
        LoginCredentials creds =
            new LoginCredentials(
                userName,
                token,
                type,
                resource,
                alias,
                false);
        setLoginCredentials(creds);
        ensureXsiRequestManager(creds);
      }
    }
  }

  /**
   * Same lookup path as the others but by user id. It caches no bridge id, and exceptions are
   * logged with a null result.
   */
  public ChatContact lookupContactById(String impId) {
    ensureSessionConnected();
    ChatContact contact = null;
    if (xsiRequestManager == null) {
      return contact;
    }
    AppLog.logVerbose(TAG, "Getting Contact Detail for " + impId);
    try {

      List<ChatContact> contacts = null;
      if (Utils.isUcaasConfigured()) {
        contacts = HttpManager.getInstance().searchEnterpriseByUserId(impId);
      } else {
        contacts = xsiRequestManager.searchByUserId(impId);
      }

      if (contacts != null && contacts.size() > 0) {
        contact = contacts.get(0);
      }
    } catch (Exception ex) {
      AppLog.logException(TAG, "Error in getting contact by userId", ex);
    }
    return contact;
  }

  /**
   * Returns the cached bridge id for the user id, or the user id itself if none is cached.
   */
  public static String resolveBridgeId(String userId) {
    AppLog.logVerbose(TAG, "Getting Bridge Id for default Bridge User Id :" + userId);
    String bridgeId = null;
    if (bridgeIdCache != null && userId != null) {
      bridgeId = bridgeIdCache.get(userId);
      if (TextUtils.isEmpty(bridgeId)) {
        bridgeId = userId;
      }
    }
    return bridgeId;
  }

  /**
   * Throws if no license is available for this device type.
   */
  public void checkLicense() throws XsiException {
    if (SettingsUtils.getInstance().getLicense(
        appContext.getResources().getBoolean(
            R.bool.isTablet)) == null) {
      throw new XsiException(
          appContext.getString(R.string.license_not_available));
    }
  }

  public boolean isIdentifyEnterpriseCallsEnabled() {
    // A stored preference wins; otherwise the branding resource gives the default.
    return PreferenceUtil.getBoolean("IDENTIFY_ENTERPRISECALLS",
        appContext.getResources().getBoolean(
            R.bool.IDENTIFY_ENTERPRISECALLS));
  }

  public boolean hasLoginCredentials() {
    return getLoginUserId() != null;
  }

  public int getMemoryClassMb() {
    // Returns the per-app heap limit in megabytes that ActivityManager reports for this device.
    ActivityManager am = ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE));
    return am.getMemoryClass();
  }

  public String getAppName() {
    // A stored app name wins over the resource name.
    return PreferenceUtil.getString("app_name", appContext.getResources().getString(R.string.app_name));
  }

  /**
   * Sets the ConfigDetailsBean and applies the dialing options based on the details included in
   * this.config
   */
  public void setConfigDetails(ConfigDetailsBean configDetailsBean){
    configDetails = configDetailsBean;
    applyDialingOptions(false);
  }

  /**
   * Applies the dialing options based on the details included in this.config
   *
   * @param force should avoid applying any existing user preferences to the dialing options.
   */
  public void applyDialingOptions(boolean force) {
    if(configDetails == null){
      // Gson returns null for a null JSON string, so without stored config the branding path below
      // is taken.
      configDetails = new Gson().fromJson(
          PreferenceUtil.readString("CONFIG_DATA", null),
          ConfigDetailsBean.class);
    }
    if (configDetails != null) {
      boolean isEnableCallback =
          configDetails.isCallBackEnabled();
      boolean isEnableCallthrough =
          configDetails.isCallThroughEnabled();
      boolean isEnableNative =
          configDetails.isNativeCallingEnabled() &&
              !Utils.isPhoneCapableTablet();
      boolean isEnableVoip =
          configDetails.isCallVoipEnabled();
      boolean isDefaultToVoip =
          configDetails.isDefaultUseVoipEnabled();

      AppLog.logDebug(TAG,
          "Dialing Service Overriding With ConfigDetail-->" +
              "[CallBackDisable:" + !isEnableCallback + "]," +
              "[CallThroughDisable:" + !isEnableCallthrough + "]," +
              "[CallingNativeDisabled:" + !isEnableNative + "]");

      PreferenceUtil.putBoolean("callback_options",
          isEnableCallback);
      PreferenceUtil.putBoolean("callthrough_options",
          isEnableCallthrough);
      PreferenceUtil.putBoolean("native_calling_options",
          isEnableNative);
      PreferenceUtil.putBoolean("voip_options",
          isEnableVoip);

      String defaultCallingSrcFromConfig =
          configDetails.getDefaultCallingService();
      AppLog.logDebug(TAG, "Default Calling from Config detail :" + defaultCallingSrcFromConfig);

      int currentDialingOption = PushSettings.getOutgoingCallOption();
      AppLog.logDebug(TAG, "Current Outgoing Dialing option :" + currentDialingOption);

      // Starts at 3 and keeps that value whenever no branch below picks another.
      int type = 3;

      // If the current option is no longer enabled, the default has to be chosen again.
      if (currentDialingOption != -1 && currentDialingOption != 4 && !force
          && ((currentDialingOption == 0 && !PreferenceUtil.readBoolean("callthrough_options", false))
          || (currentDialingOption == 1 && !PreferenceUtil.readBoolean("callback_options", false))
          || (currentDialingOption == 2 && !PreferenceUtil.readBoolean("native_calling_options", false))
          || (currentDialingOption == 3 && !PreferenceUtil.readBoolean("voip_options", false)))) {
        // Dropping the config default sends the choice through the fallback order below instead of
        // to the service the config names.
        defaultCallingSrcFromConfig = null;
        force = true;
      }

      // If no outgoing option is set yet (-1 or 4) or a reset is forced, set the default.
      if ((currentDialingOption == -1 || currentDialingOption == 4) || force) {
        // set the default based on upstream server configuration
        if (defaultCallingSrcFromConfig != null) {
          // Default-to-VoIP wins over the named service only while VoIP itself is enabled.
          if (isDefaultToVoip && isEnableVoip) {
            type = 3;
          } else {
            if (defaultCallingSrcFromConfig.equalsIgnoreCase("callthrough") &&
                isEnableCallthrough) {
              type = 0;
            } else if (defaultCallingSrcFromConfig.equalsIgnoreCase("callback") &&
                isEnableCallback) {
              type = 1;
            } else if (defaultCallingSrcFromConfig.equalsIgnoreCase("native") &&
                isEnableNative) {
              type = 2;
            } else if (!isEnableVoip) {
              if (isEnableCallthrough) {
                type = 0;
              } else if (isEnableCallback) {
                type = 1;
              } else if (isEnableNative) {
                type = 2;
              } else {
                type = 4;
              }
            }
          }
        } else if (!isEnableVoip) {
          if (isEnableCallthrough) {
            type = 0;
          } else if (isEnableCallback) {
            type = 1;
          } else if (isEnableNative) {
            type = 2;
          } else {
            // With no config default and nothing enabled, the option becomes -1, which the check
            // above reads as no option set.
            type = -1;
          }
        }

        Utils.setOutgoingCallOption(type);
      }
    } else {
      // Without config, the branding resources are read as disabled flags and stored negated,
      // while VoIP is stored as false. The outgoing option itself is not changed. If appContext is
      // null, the three flags are stored as enabled.
      boolean isEnableCallback = false;
      boolean isEnableCallthrough = false;
      boolean isEnableNative = false;
      boolean isEnableVoip = false;
      if (appContext != null) {
        isEnableCallback = appContext.getResources().getBoolean(R.bool.callbackdisabled);
        isEnableCallthrough = appContext.getResources().getBoolean(R.bool.callthroughdisabled);
        isEnableNative = appContext.getResources().getBoolean(R.bool.callnativedisabled) ||
            Utils.isPhoneCapableTablet();

        AppLog.logDebug(TAG,
            "Dialing Service Branding-->" +
                "[CallBackDisable:" + isEnableCallback + "]," +
                "[CallThroughDisable:" + isEnableCallthrough + "]," +
                "[CallingNativeDisabled:" + isEnableNative + "]");
      }

      // Set the feature status.
      PreferenceUtil.putBoolean("callback_options", !isEnableCallback);
      PreferenceUtil.putBoolean("callthrough_options", !isEnableCallthrough);
      PreferenceUtil.putBoolean("native_calling_options", !isEnableNative);
      PreferenceUtil.putBoolean("voip_options", isEnableVoip);

    }
  }

  /**
   * Creates, on first use only, a five-thread pool that requestHubToken reuses.
   */
  protected void ensureExecutor() {
    if (executor == null) {
      executor = Executors.newFixedThreadPool(5);
    }
  }

  /**
   * Creates the hub REST interface, authenticated with the given credentials.
   */
  public void initHubRestInterface(LoginCredentials creds, String url) {
    // Token based authentication for hub.
    HubAuthenticator hubAuthenticator =
        new HubAuthenticator(
            creds.getUserName(),
            creds.getToken());
    OkHttpClient.Builder builder =
        Utils.newHttpClientBuilder(HttpManager.getInstance().getHttpClientFactory());
    builder.addInterceptor(hubAuthenticator);
    OkHttpClient hubHttpClient = builder.build();
    Retrofit hubHttpAdapter =
        new Retrofit.Builder()
            .baseUrl(url)
            .client(hubHttpClient)
            .build();
    hubRestInterface =
        hubHttpAdapter.create(HubRestInterface.class);
  }

  /**
   * Needs login credentials to be set. It builds server/actionsPath/v2.0/user/name/; for example
   * "srv", "act" and "u1" give "srv/act/v2.0/user/u1/". The REST interface is built at once, but
   * the token request waits until subscribe.
   */
  public Observable<String> authenticateHubUser() {
    LoginCredentials loginCredentials =
        XsiSessionManager.getInstance().getLoginCredentials();

    String userName = loginCredentials.getUserName();
    String version = loginCredentials.getXsiActionsPath();
    StringBuilder url = new StringBuilder();
    url.append(loginCredentials.getServerAddress());
    url.append("/");
    url.append(version);
    url.append("/v2.0");
    url.append("/user");
    url.append("/");
    url.append(userName);
    url.append("/");
    final String urlString = url.toString();

    AppLog.logDebug(TAG, "Authenticating User with XSP : " + urlString);
    initHubRestInterface(loginCredentials, urlString);
    return Observable.create(new ObservableOnSubscribe<String>() {
      @Override
      public void subscribe(ObservableEmitter<String> emitter) throws Exception {
        subscribeHubAuth(emitter);
      }
    });
  }

  private void subscribeHubAuth(ObservableEmitter<String> emitter) throws Exception {
    requestHubToken(emitter);
  }

  /**
   * Does nothing when initHubRestInterface has not run. Otherwise it fetches the token on the
   * pool: a non-empty token is emitted and completes, and an empty one becomes an "Empty Token"
   * error.
   */
  private void requestHubToken(final Emitter<? super String> emitter) {
    if (hubRestInterface == null) {
      return;
    }
    AppLog.logDebug(TAG, "Hub::log Authenticating Hub User");
    AnalyticsManager.getInstance().trackEvent("Authentication", "Hub");

    ensureExecutor();

    executor.execute(new Runnable() {
      @Override
      public void run() {
        String clientSession = null;
        try {
          clientSession = xsiRequestManager.fetchHubToken();
        } catch (NetworkProblemException e1) {
          // Network problems reach subscribers as UnknownHostException, so they can be told apart
          // from other failures, which pass through as they are.
          emitter.onError(new UnknownHostException("not reachable"));
          return;
        } catch (Exception e1) {
          emitter.onError(e1);
          return;
        }
        if (!TextUtils.isEmpty(clientSession)) {
          emitter.onNext(clientSession);
          emitter.onComplete();
        } else {
          AppLog.logDebug(TAG, "Hub Token is Empty : " + clientSession);
          emitter.onError(new Exception("Empty Token"));
        }
      }
    });
  }
  /**
   * The next requestFacCode fetches the codes from the server again.
   */
  public void clearFacCode() {
    facCodeInfo = null;
  }

  /**
   * Delegates to the XsiManager held by CallController and returns false when there is none.
   */
  public boolean retrieveAllCalls(IResultCallback callback) throws Exception {
    XsiManager xsiManager = CallController.getInstance().getXsiManager();
    if (xsiManager != null) {
      return xsiManager.callRetrieve("all", null, callback);
    }
    return false;
  }

  /**
   * When CallController has no XsiManager this does nothing and the callback is never called;
   * consultTransfer below behaves the same way.
   */
  public void fetchCalls(IResultCallback callback) throws Exception {
    XsiManager xsiManager = CallController.getInstance().getXsiManager();
    if (xsiManager != null) {
      xsiManager.getCalls(callback);
    }
  }

  public void consultTransfer(String callId, String transferNumber, IResultCallback callback) throws Exception {
    XsiManager xsiManager = CallController.getInstance().getXsiManager();
    if (xsiManager != null) {
      xsiManager.consultTransfer(callId, transferNumber, callback);
    }
  }

  /**
   * Creates a manager from the given credentials only when none exists; an existing one is asked
   * as it is.
   */
  public boolean isLoggedIn(LoginCredentials previousCredentials) throws XsiException {
    if (xsiRequestManager == null) {
      ensureXsiRequestManager(previousCredentials);
    }
    return xsiRequestManager.isLoggedIn();
  }

  /**
   * Like isLoggedIn, the given credentials are used only if no manager exists yet.
   */
  public CallFeature getCallFeature(LoginCredentials loginCredentials, String feature) throws XsiException {
    if (xsiRequestManager == null) {
      ensureXsiRequestManager(loginCredentials);
    }
    return xsiRequestManager.getCallFeature(feature);
  }

  /**
   * The listener sends ACTION_SIGN_OUT as a local broadcast, so only receivers registered inside
   * this app see it.
   */
  private SignOutListener createSignOutListener() {
    return new SignOutListener() {

      @Override
      public void onSignOut() {
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(
            new Intent(ACTION_SIGN_OUT));
      }
    };
  }

  public void setConnectionState(int state) {
    this.connectionState = state;
  }

  public boolean isConnectionActive() {
    return connectionState == 2 || connectionState == 1;
  }
}
