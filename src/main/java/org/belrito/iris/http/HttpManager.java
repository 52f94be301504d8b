/*
 * Builds the HTTP clients for the UMS, HS and UCaaS services and runs the app's config, login,
 * messaging, contact, vCard, presence, room and directory requests through one singleton. Config
 * loading starts in startConfigFetch or fetchConfig. It downloads the UCaaS config, then fetches
 * config.xml (or config.json after a 404), merges the two into configDetails, and applies the
 * result in onConfigReceived, which may open the UMS client through connectUms. UMS calls are
 * queued on a shared four-thread executor. Many of them are gated by isUmsReady, which turns true
 * once push registration through registerDevice succeeds. UCaaS calls carry a bearer token cached
 * in a field and in preferences; on a 401 the callers block in refreshUcaasToken until a new token
 * arrives, then retry once. Results leave the class through Retrofit callbacks, Rx observers,
 * local broadcasts such as on_config_complete, database change dispatches and error notifications.
 */
package org.belrito.iris.http;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.collection.ArraySet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ca.bell.btcmobile.R;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.notification.NotificationCenter;
import com.belrito.android.common.prefs.UcConfiguration;
import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.gson.GsonExclusionStrategy;
import com.belrito.android.umslibrary.gson.UmsConverterFactory;
import com.belrito.android.umslibrary.http.BasicAuthInterceptor;
import com.belrito.android.umslibrary.http.UCAASRestInterface;
import com.belrito.android.umslibrary.http.UMSRestInterface;
import com.belrito.android.umslibrary.http.UserAgentInterceptor;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.StartMyRoomRequest;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.model.attachment.Attachment;
import com.belrito.android.umslibrary.request.AuthenticateSubscriberRequest;
import com.belrito.android.umslibrary.request.AuthoriseMUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.DeviceRegistrationRequest;
import com.belrito.android.umslibrary.request.FreeTextRequest;
import com.belrito.android.umslibrary.request.LocationRequest;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.request.MUCCreateRoom;
import com.belrito.android.umslibrary.request.MUCGuestRequest;
import com.belrito.android.umslibrary.request.MUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.PresenceInfoRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.request.SetContactStorageRequest;
import com.belrito.android.umslibrary.request.SetVCardRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV3;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV4;
import com.belrito.android.umslibrary.request.SubscriberDetailsRequest;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.android.umslibrary.response.AuthenticateSubscriberResponse;
import com.belrito.android.umslibrary.response.BAMAPIVersion;
import com.belrito.android.umslibrary.response.ContactStorageResponse;
import com.belrito.android.umslibrary.response.CreateRoomResponse;
import com.belrito.android.umslibrary.response.DiscoverBAMResponse;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.MUCParticipantList;
import com.belrito.android.umslibrary.response.MUCQueueResponse;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomListResponse;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.RegistrationResponse;
import com.belrito.android.umslibrary.response.SendMessageResponse;
import com.belrito.android.umslibrary.response.SetPresenceInfoResponse;
import com.belrito.android.umslibrary.response.SetVCardResponse;
import com.belrito.android.umslibrary.response.StartMyRoomResponse;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;
import com.belrito.android.umslibrary.response.UMSPersonalAssistantData;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.umslibrary.response.VersionResponse;
import com.belrito.android.xsilibrary.LoginCredentials;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.model.ChatContact;
import com.belrito.android.xsilibrary.contact.DirectorySearchListener;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.DeviceProfileCredentials;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.UvsInfo;
import com.belrito.android.xsilibrary.core.UvsPhoneNumber;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.conference.UvsSession;
import com.belrito.android.xsilibrary.query.XsiQueryBuilder;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calls.AutomaticUpgradeManager;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.FeatureFlags;
import org.belrito.iris.calls.HubManager;
import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.calls.NetworkUtils;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.calls.RoomManager;
import org.belrito.iris.calls.SystemNotificationManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.datamodel.ErrorInfo;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.AttachmentDeserializer;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.ContactStorage;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.UCaaSSubscriberDetails;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.MessageDeserializer;
import org.belrito.iris.datamodel.db.SpstnAccessNumber;
import org.belrito.iris.push.PushTokenRegistrationThread;
import org.belrito.iris.util.CacheManager;
import org.belrito.iris.util.CallSettingsStore;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.belrito.iris.util.XmlDirectoryParser;
import org.simpleframework.xml.core.Persister;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Handles HTTP interaction with the UMS, HS and UCaaS services.
 */
public class HttpManager {
    /**
     * The tag string doubles as a lock: getInstance and the null check in registerDevice
     * synchronize on it. Because string literals are interned, any other code that synchronizes on
     * an equal literal contends for the same monitor.
     */
    protected static final String TAG = "HttpManager";

    /**
     * One logging interceptor is handed to Utils.newHttpClientBuilder for every client built here
     * (UMS, HS, UCaaS and discovery). A level change made through updateHttpClientHeaders
     * therefore reaches each client that uses it.
     */
    private okhttp3.logging.HttpLoggingInterceptor clientFactory;
    /**
     * UMS login credentials, filled by setCredentialsFromConfig from the username and password in
     * the loaded config. While this is null, getUserJid falls back to the XSI login id.
     * registerDevice, setVCard and setContactStorage read its user name directly and expect it to
     * be set.
     */
    protected LoginCredentials credentials;
    /**
     * Stays null until connectUms builds it, is rebuilt when the connect interceptor reports a new
     * base URL, and is cleared by resetClients. Many UMS methods test it, directly or through
     * isUmsReady, and return without calling their callback while it is null.
     */
    protected UMSRestInterface umsService;
    /**
     * Built lazily by initHsService against bwksBaseUrl with configCredentials. It is used here
     * only for the config.json fallback after a 404 on config.xml.
     */
    protected IHSRestInterface hsService;
    /**
     * Replaced every time createUcaasService runs. callDiscover nulls it so that the next
     * ensureUcaasService picks up the newly stored BAM URL.
     */
    private UCAASRestInterface ucaasService;
    /**
     * Shared pool created by ensureExecutor. UMS calls are enqueued from it, and several Retrofit
     * callbacks hop back onto it so that their processing leaves the callback thread.
     */
    protected ExecutorService executor;
    /**
     * A separate pool for directory searches, so stopSearchExecutor can cancel searches without
     * touching UMS and config work. ensureSearchExecutor creates a new pool after a shutdown.
     */
    protected ExecutorService searchExecutor;
    /**
     * The Retrofit instance behind umsService. connectUms and the base-URL listener replace it,
     * and updateHttpClientHeaders does nothing while it is null.
     */
    private Retrofit umsRetrofit;
    /**
     * Gson converter with the custom deserializers. The UMS and HS Retrofit builders need it,
     * which is why initUmsIfNeeded, onConfigReceived and initHsService create it first when it is
     * still null.
     */
    protected GsonConverterFactory gsonConverterFactory;
    /**
     * The singleton returned by getInstance. resetClients sets it to null, so the next getInstance
     * builds a fresh manager while older references keep pointing at the old one.
     */
    protected static HttpManager instance;
    /**
     * Application context shared by all instances. setAppContext must run before any method that
     * reads resources, sends broadcasts or reaches the database through it.
     */
    protected static Context appContext;
    /**
     * Highest number of database jids seen by syncPendingContacts. A sync refreshes contacts only
     * when the count has grown past this value; fetchVCards resets it to 0 when UMS is missing, so
     * the next sync starts from scratch.
     */
    private int lastContactCount = 0;
    // for debounce logic
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created once by queueContactFetch and reused, because removeCallbacks cancels a pending post
     * only when it is given the same Runnable object.
     */
    private Runnable debounceRunnable = null;
    /**
     * Serializes refreshUcaasToken. Callers that arrive while a token fetch is under way wait for
     * it, then return without fetching a second token.
     */
    private Object tokenLock = new Object();

    /**
     * Jids collected during the debounce window of queueContactFetch. It is a set, so a jid queued
     * twice is fetched once.
     */
    private HashSet<String> pendingJids;
    /**
     * Subscription of the own-vCard update chain in fetchVCards. A new chain starts only while
     * this is null or disposed, so overlapping responses do not run two updates at once.
     */
    private Disposable vCardDisposable;
    /**
     * Subscription of the background load started by getStoredRawConfig; it prevents a second load
     * while the first is still running.
     */
    private Disposable rawConfigDisposable;
    /**
     * Cached UCaaS authorization value: "Bearer " followed by the token. Null means getUcaasToken
     * must rebuild it from the UCAAS_TOKEN preference; clearUcaasToken resets both.
     */
    private String ucaasAuthToken;
    /**
     * UCaaS user id taken from the same authentication response as the token. startMyRoom sends it
     * in the room profile and treats a 400 as an auth failure when it is empty.
     */
    private String ucaasUserId;
    /**
     * Base URL of the HS service, copied from the device profile credentials in fetchBwksConfig.
     */
    private String bwksBaseUrl;
    /**
     * Basic-auth credentials for the HS client, built from the device profile user name and
     * password in fetchBwksConfig.
     */
    private LoginCredentials configCredentials;
    /**
     * Active configuration, possibly the UCaaS config merged with the device config. Null means no
     * config is loaded: isConfigLoaded reports false and updateAppMode selects ML_MODE.
     */
    private ConfigDetailsBean configDetails;
    /**
     * Set under the instance lock by syncContactStorage and cleared by its response handlers.
     * While it is true, further sync requests are dropped, not queued.
     */
    private boolean contactStorageInProgress;
    /**
     * Raw device config XML. It is set when config.xml is fetched or by the stored-data load, and
     * returned by getStoredRawConfig.
     */
    private String rawConfig;
    /**
     * Becomes true after a successful push registration and is one half of isUmsReady. Nothing in
     * this class sets it back to false, so only a fresh instance after resetClients starts
     * unregistered.
     */
    private boolean pushRegistered;
    /**
     * Last UCaaS API version delivered by fetchUcaasApiVersion.
     */
    private BAMAPIVersion bamApiVersion;

    public ConfigDetailsBean getConfigDetails() {
        // Null before any config load, and after a config.json response with no body.
        return configDetails;
    }

    protected HttpManager() {
        // The constructor is protected so that instances come from getInstance. The logging level
        // is read once here and reapplied later by updateHttpClientHeaders.
        AppLog.logDebug(TAG, "HttpManager instance created");
        clientFactory = new okhttp3.logging.HttpLoggingInterceptor();
        clientFactory.setLevel(Utils.getLoggingLevel());
    }

    /**
     * Initialize GSON converter.
     */
    void initGsonConverter() {
        // Message and MessageBean both use MessageDeserializer, so UMS payloads parse into the
        // same shape whichever type a Retrofit interface declares.
        GsonBuilder builder = new GsonBuilder();
        builder.setExclusionStrategies(new GsonExclusionStrategy());
        builder.registerTypeAdapter(ConfigDetailsBean.class, new ConfigDetailsBean.Deserializer());
        builder.registerTypeAdapter(Message.class, new MessageDeserializer());
        builder.registerTypeAdapter(MessageBean.class, new MessageDeserializer());
        builder.registerTypeAdapter(Attachment.class, new AttachmentDeserializer());
        final Gson gson = builder.create();
        // Only the UMS and HS clients use this factory; createUcaasService builds a separate Gson
        // without these type adapters.
        gsonConverterFactory = GsonConverterFactory.create(gson);
    }

    /**
     * Initialize thread pool for requests.
     */
    protected void ensureExecutor() {
        // One fixed pool of four threads dispatches and post-processes all UMS and config
        // requests. It is shut down only by resetClients; what the reset manager's late answers
        // still hand it then is dropped.
        if (executor == null) {
            // The queue is unbounded, so while the pool runs, every task beyond the four busy
            // threads waits in line instead of being rejected.
            executor = new ThreadPoolExecutor(4, 4, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());
        }
    }

    /**
     * Ensure search executor service is created.
     */
    protected void ensureSearchExecutor() {
        // A shut-down pool cannot accept work, so a search after stopSearchExecutor or
        // resetClients gets a fresh four-thread pool.
        if (searchExecutor == null || searchExecutor.isShutdown()) {
            AppLog.logDebug(TAG, "Create search executor");
            searchExecutor = Executors.newFixedThreadPool(4);
        }
    }

    /**
     * Stop search executor service.
     */
    public void stopSearchExecutor() {
        if (searchExecutor != null) {
            AppLog.logDebug(TAG, "Stop search executor");
            // shutdownNow interrupts running search tasks and drops queued ones. Search responses
            // arriving afterwards check isShutdown and return without telling their listener.
            searchExecutor.shutdownNow();
        }
    }

    public String getUserJid() {
        // The UMS user name wins once credentials exist. This value, and every udid looked up by
        // it, can therefore change when the config supplies credentials.
        if (credentials != null) {
            return credentials.getUserName();
        }
        return XsiSessionManager.getInstance().getLoginUserId();
    }

    /**
     * Create UMS service if needed.
     * @param retrofit Retrofit client.
     */
    private void createUmsService(Retrofit retrofit) {
        // The null check makes repeated calls harmless. The base-URL listener nulls umsService
        // first precisely so that this method builds a new service for the new Retrofit.
        if (umsService == null) {
            umsService = retrofit.create(UMSRestInterface.class);
            // Reapplies the current logging level now that umsRetrofit exists.
            updateHttpClientHeaders();
        }
    }

    /**
     * Initialize HS service if needed.
     */
    private void initHsService() {
        // Expects fetchBwksConfig to have set bwksBaseUrl and configCredentials already. The
        // converter is created first because the Retrofit below needs it.
        if (gsonConverterFactory == null) {
            initGsonConverter();
        }
        // Built once: later changes to the device profile credentials do not rebuild this client
        // until resetClients clears it.
        if (hsService == null) {
            BasicAuthInterceptor authInterceptor =
                    new BasicAuthInterceptor(configCredentials.getUserName(), configCredentials.getPassword());
            OkHttpClient.Builder clientBuilder = Utils.newHttpClientBuilder(clientFactory);
            clientBuilder.addInterceptor(authInterceptor);
            // OkHttp runs application interceptors in the order they are added, so the connect
            // interceptor sees each request after the basic-auth interceptor has run.
            clientBuilder.interceptors().add(new ConnectHttpInterceptor());
            OkHttpClient client = clientBuilder.build();
            // No call adapter is registered, so the HS interface's methods return plain Call
            // objects, which fetchConfigJson enqueues.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(bwksBaseUrl)
                    .client(client)
                    .addConverterFactory(gsonConverterFactory)
                    .build();

            hsService = retrofit.create(IHSRestInterface.class);
        }
    }

    public void refreshUcaasService(boolean force) {
        // Reads BAM_URL again on every rebuild, so a forced refresh points the service at whatever
        // discovery stored last.
        if (ucaasService == null || force) {
            ucaasService = createUcaasService(getBamUrl(), false);
        }
    }

    /**
     * Ensure UCaaS Rest service is created.
     */
    public void ensureUcaasService() {
        // Builds the service only when none exists; an existing service keeps its old base URL.
        // That is why callDiscover clears the field before calling this.
        refreshUcaasService(false);
    }

    /**
     * Get BAM URL from preferences.
     * @return BAM URL.
     */
    private String getBamUrl() {
        // callDiscover stores the URL with a trailing slash. It stays null before discovery, and
        // Retrofit refuses a null base URL, so fetchUcaasApiVersion checks it before building the
        // service.
        return PreferenceUtil.get("BAM_URL", null);
    }

    /**
     * Create UCaaS Rest Service.
     * @param baseUrl Base url.
     * @param forceCacheRefresh Not used.
     */
    public UCAASRestInterface createUcaasService(String baseUrl, boolean forceCacheRefresh) {
        // A plain Gson with only the exclusion strategy; the UMS and HS type adapters from
        // initGsonConverter are not registered for UCaaS payloads.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setExclusionStrategies(new GsonExclusionStrategy());
        Gson gson = gsonBuilder.create();

        OkHttpClient.Builder clientBuilder = Utils.newHttpClientBuilder(clientFactory);
        clientBuilder.interceptors().add(new ConnectHttpInterceptor());
        // Connect timeout of 60 seconds for UCaaS requests; other client settings come from
        // Utils.newHttpClientBuilder.
        clientBuilder.connectTimeout(60L, TimeUnit.SECONDS);

        OkHttpClient client = clientBuilder.build();

        // Retrofit asks converter factories in registration order, so UmsConverterFactory gets the
        // first chance at each type and GsonConverterFactory handles what it declines. The RxJava2
        // adapter lets interface methods return Observables that run the request on the
        // subscribing thread. The built service is also stored in the shared field.
        ucaasService = new retrofit2.Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(UmsConverterFactory.create(gson))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(UCAASRestInterface.class);
        // Callers of the UCaaS service later post follow-up work to the executor, so it is created
        // here as well.
        ensureExecutor();
        return ucaasService;
    }

    /**
     * Get Credentials.
     * @return Credentials.
     */
    public LoginCredentials getCredentials() {
        return credentials;
    }

    /**
     * Method fetches details for an enterprise contact from the server.
     * @param jids User Id of the contacts.
     */
    protected void updateEnterpriseContacts(final List<String> jids) {
        // Looks up each jid in the XSI directory on the executor and writes the details into the
        // contacts database. Existing contacts are merged with the directory data. A jid with no
        // local contact is saved only when it is the user's own IMP id. An exception for one jid
        // is logged and the loop moves on to the next.
        ensureExecutor();
        executor.execute(new Runnable() {
            @Override public void run() {
                // Loaded once for the whole batch; each jid is then matched against this list
                // instead of reading the database per contact. If the list is null, nothing in the
                // loop is saved.
                List<ContactRecord> localContacts = ContactsManager.getInstance().getContactsByIds(jids);
                Set<String> aorsToUpdate = new ArraySet<>();
                for (String contactId : jids) {
                    try {
                        // Checked for every jid, so an XSI connection that becomes active during
                        // the run stops all remaining lookups. This is a return from run, not a
                        // skip of one jid.
                        if (XsiSessionManager.getInstance().isConnectionActive()) {
                            return;
                        }
                        ChatContact contactDetail = XsiSessionManager.getInstance()
                                .lookupContactDetail(contactId);
                        if (contactDetail != null) {
                            ContactRecord cr = new ContactRecord();
                            cr.setUserId(contactId);
                            if (localContacts != null) {
                                // indexOf compares against a record carrying only the user id, so
                                // whether a local contact is found depends on how ContactRecord
                                // defines equality.
                                int index = localContacts.indexOf(cr);
                                if (index != -1) {
                                    AppLog.logDebug(TAG, "Updating contact for "
                                            + contactId + " with enterprise details");
                                    ContactRecord current = localContacts.get(index);
                                    ContactRecord contactRecord = ContactsManager
                                            .getInstance().updateContactFromInfo(current,
                                                            contactDetail);
                                    ContactsManager.getInstance().saveContactToDb(contactRecord);
                                } else {
                                    // Unknown jids other than the user's own are skipped, so this
                                    // path creates no contacts for other people.
                                    if (contactId.equalsIgnoreCase(XsiSessionManager.getInstance().
                                            getUserProfileData().getImpId())) {
                                        AppLog.logDebug(TAG, "Updating contact for "
                                                + contactId + " with enterprise details");
                                        ContactRecord contactRecord = ContactsManager
                                                .getInstance().toContact(contactDetail);
                                        ContactsManager.getInstance().saveContactToDb(contactRecord);
                                    }
                                }

                                if (Utils.isUcaasMode()) {
                                    if (contactDetail.getUserId() != null) {
                                        aorsToUpdate.add(contactDetail.getUserId());
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppLog.logException(TAG, e.getMessage(), e);
                    }
                }

                AppLog.logDebug("Contact Data", "contact");
            }
        });
    }

    /**
     * Get UCaaS config and then the BWKS config.
     * @param credentials Credentials of the user.
     */
    public void fetchConfig(final DeviceProfileCredentials credentials,
                            final String configFile, final boolean fastLogin) {
        // Runs the UCaaS config download first. Its result, possibly null, is then handed to
        // fetchBwksConfig, so the device config is fetched second and merged into it.
        AppLog.logDebug(TAG, "Fetching UCaaS Config file");

        // The download goes through the current singleton, which is a different object from this
        // one once resetClients has replaced it.
        getInstance().getUcaasConfig(new io.reactivex.observers.DisposableObserver<ConfigDetailsBean>() {
            @Override
            public void onNext(ConfigDetailsBean configDetailsBean) {
                // downloadUcaasConfig calls onNext with null when no UCaaS server has been
                // discovered, so the bean here can be null.
                handleUcaasConfig(configDetailsBean);
            }

            @Override
            public void onComplete() {
                AppLog.logDebug(TAG, "onCompleted");
            }

            @Override
            public void onError(Throwable e) {
                // Without a device profile user name there is no device config to fall back on, so
                // a UCaaS failure ends in finishConfigFetch. With one, the error is reported and
                // the device config is not fetched.
                if (credentials == null || TextUtils.isEmpty(credentials.getUserName())) {
                    finishConfigFetch();
                } else {
                    reportConfigError(e, fastLogin);
                }
            }

            public void handleUcaasConfig(ConfigDetailsBean bean) {
                // A null UCaaS bean with a device profile still goes on to fetchBwksConfig, where
                // the device config alone becomes the config.
                if ((credentials == null || TextUtils.isEmpty(credentials.getUserName()))
                        && bean == null) {
                    finishConfigFetch();
                    return;
                }
                // The upgrade manager receives the UCaaS bean before the merge. Because
                // mergeConfigs mutates and returns this same object, it later sees the merged
                // values too.
                AutomaticUpgradeManager.getInstance().setConfigDetails(bean);
                fetchBwksConfig(credentials, configFile, fastLogin, bean);
            }
        });
    }

    private void finishConfigFetch() {
        // Ends a config fetch that produced no config. A successful MobileLink login yields a
        // plain completion broadcast; otherwise this broadcast carries the error. In that case
        // reportConfigError, called with fastLogin false, sends its own on_config_complete with
        // the error text unless that text equals the gateway message, so listeners can receive
        // two.
        Intent intent = new Intent("on_config_complete");
        CallSettingsData settingsData = XsiSessionManager.getInstance().getPrimaryUser();
        IrisApp app = (IrisApp) appContext.getApplicationContext();
        String error = null;
        if (!LoginHelper.tryMobileLinkLogin(app, settingsData)) {
            // No MobileLink login.
            error = XsiSessionManager.getErrorMessage(null, -4);
            reportConfigError(new Exception(error), false);
            intent.putExtra("error", error);
        }
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    public void startConfigFetch(final DeviceProfileCredentials credentials, final String configFile,
                                 boolean fastLogin) {
        // UCaaS mode chains the UCaaS config and then the device config. Other modes fetch the
        // device config with no UCaaS bean, so no merge happens.
        if (Utils.isUcaasMode()) {
            fetchConfig(credentials, configFile, fastLogin);
        } else {
            fetchBwksConfig(credentials, configFile, fastLogin, null);
        }
    }

    private void fetchBwksConfig(
            final DeviceProfileCredentials credentials,
            final String configFile, final boolean fastLogin,
            final ConfigDetailsBean bean) {
        AppLog.logDebug(TAG, "Fetching BWKS Config file");
        // With null credentials, the previous base URL and HS credentials are kept for the
        // config.json fallback, and handleConfigFetch decides what happens next.
        if (credentials != null) {
            bwksBaseUrl = credentials.getBaseUrl();
            configCredentials =
                    new LoginCredentials(credentials.getUserName(),
                    credentials.getPassword(), null, null, false);
        }

        // The converter must exist before the config.json fallback builds the HS client.
        if (gsonConverterFactory == null) {
            initGsonConverter();
        }

        // The fetch runs when the Observable is subscribed. onConfigReceived later signals onNext
        // and onComplete, or an error, through this emitter.
        Observable<String> configObservable =
                Observable.create(emitter -> handleConfigFetch(credentials, bean, fastLogin,
                        configFile, emitter));
        configObservable.subscribeOn(AndroidSchedulers.from(Utils.getBackgroundLooper()));

        configObservable.observeOn(AndroidSchedulers.mainThread());
        // Success broadcasts completion. Any error from the chain, including the gateway error
        // from onConfigReceived, goes to reportConfigError.
        configObservable.subscribe(s -> onConfigSuccess(fastLogin, s),
                e -> onConfigError(fastLogin, e));
    }

    private void handleConfigFetch(DeviceProfileCredentials credentials,
                                   ConfigDetailsBean bean, boolean fastLogin, String configFile,
                                   ObservableEmitter<String> emitter) throws Exception {
        // In UCaaS mode without a device profile, the UCaaS config alone becomes the active config
        // and no config.xml is requested. Every other case goes through fetchConfigXml, which
        // merges with the bean when one is given.
        if (Utils.isUcaasMode()
                && (credentials == null || TextUtils.isEmpty(credentials.getUserName()))) {
            AppLog.logDebug(TAG,
                    "Device profile not available, UCaaS config set as actual config");
            this.configDetails = bean;
            // The stored raw UCaaS config, written by downloadUcaasConfig, is fed to the calling
            // module in place of a device config.
            String ucaasRawConfig = PreferenceUtil.read("RAW_UCAAS_CONFIG_DATA", null);
            if (ucaasRawConfig != null) {
                CallingModuleManager.getInstance().loadConfig(ucaasRawConfig);
            }
            // The app mode is set before the landing page is resolved, as in the config.xml path.
            updateAppMode();
            // Update Home screen type.
            resolveLandingPage();
            onConfigReceived(emitter, fastLogin);
        } else {
            fetchConfigXml(credentials, configFile,
                    fastLogin, bean, emitter);
        }
    }

    private void onConfigSuccess(boolean fastLogin, String s) throws Exception {
        // Sends the completion broadcast with the fast-login flag, then in limited mode wipes
        // stored messages and the cache through resetLocalDbIfNeeded.
        AppLog.logDebug(TAG, "get config with success");
        Intent intent;
        intent = new Intent("on_config_complete");
        intent.putExtra("isFastLogin", fastLogin);
        LocalBroadcastManager.getInstance(appContext)
                .sendBroadcast(intent);
        resetLocalDbIfNeeded();
    }

    private void onConfigError(boolean fastLogin, Throwable e) throws Exception {
        reportConfigError(e, fastLogin);
    }

    /**
     * Report or process errors received during config.
     * @param e Throwable (exception).
     */
    private void reportConfigError(Throwable e, boolean fastLogin) {
        // Chooses one of three messages. The gateway text passes through unchanged; JSON or XML
        // parse failures get the parse-error text; anything else gets the generic config error.
        // Both of the last two are formatted with the app name. A non-gateway error on a normal
        // login is broadcast and handling ends there.
        String errorStr;
        // equalsIgnoreCase returns false for a null message, so an exception without a message
        // takes the non-gateway path.
        if (e != null && e instanceof Exception
                && appContext
                .getResources()
                .getString(R.string.error_message_gateway)
                .equalsIgnoreCase(e.getMessage())) {
            AppLog.logDebug(TAG, "Message Gateway Error");
            errorStr = e.getMessage();
        } else {
            if (e != null && (e instanceof JsonSyntaxException
                    || e instanceof XmlPullParserException)) {
                errorStr = String.format(
                appContext.getResources().
                        getString(R.string.config_file_parse_error),
                appContext.getResources()
                        .getString(R.string.app_name));
            } else {
                errorStr = String.format(appContext.getResources()
                        .getString(R.string.config_file_error),
                appContext.getResources()
                        .getString(R.string.app_name));
            }
            AppLog.logError(TAG, "Config Error " + errorStr);
            // Example: a network failure during a fast login skips this broadcast and continues
            // below. The failure surfaces as a notification, while completion is broadcast without
            // an error extra.
            if (!fastLogin) {
                Intent intent;
                intent = new Intent("on_config_complete");
                intent.putExtra("error", errorStr);
                intent.putExtra("isFastLogin", fastLogin);
                LocalBroadcastManager.getInstance(appContext)
                        .sendBroadcast(intent);
                return;
            }
        }
        // Gateway errors and fast-login errors still register the push token and record
        // notification 1011 before completion is signalled.
        registerFirebaseToken();
        ErrorInfo errorInfo = new ErrorInfo(1011,
                errorStr, System.currentTimeMillis());
        SystemNotificationManager.getInstance().addNotification(errorInfo);
        AppLog.logDebug(TAG, "Unable to resolve the UMS URL, Error : " + errorStr);

        DatabaseManager database = ((IrisApp) appContext.getApplicationContext()).getDatabase();
        // Both the message-update dispatch and this completion broadcast depend on the database
        // being available.
        if (database != null) {
            database.dispatchChange(false, Uri.parse(appContext
                    .getString(R.string.messageupdate)));
            AppLog.logDebug(TAG, "get config with error");
            LocalBroadcastManager.getInstance(appContext)
                    .sendBroadcast(new Intent("on_config_complete"));
        }
    }

    /**
     * Obtain and parse the config.xml.
     * @param credentials User credentials
     * @param configFile Config file to be fetched
     */
    private void fetchConfigXml(DeviceProfileCredentials credentials,
                                String configFile, boolean fastLogin, ConfigDetailsBean bean,
                                Emitter<? super String> emitter) {
        // Builds the config URL and uses a device token when device credentials exist. It
        // downloads config.xml through XSI, stores and parses it, and merges it into the UCaaS
        // bean when one is given. A 404 switches to config.json; other failures reach the emitter
        // as errors.
        AppLog.logDebug(TAG, "Making Config.xml Request");
        try {
            String realUrl = credentials.getBaseUrl();
            if (!TextUtils.isEmpty(realUrl)
                    && !realUrl.endsWith("/")){
                realUrl += "/";
            }
            realUrl += configFile;
            XsiRequestManager mRequestManager =
                    XsiSessionManager.getInstance()
                            .getXsiRequestManager();
            String dToken = null;

            if (!TextUtils.isEmpty(credentials.getDeviceUserName())
                    && !TextUtils.isEmpty(credentials.getDevicePassword())) {

                // Any failure to get a device token is logged, and the request falls back to the
                // user name and password below.
                try {
                    dToken = mRequestManager.getDeviceToken(
                            credentials.getDeviceUserName(), credentials.getDevicePassword());
                } catch (Throwable t) {
                    AppLog.logException(TAG, "getConfig cannot get DeviceToken", t);
                }
            }

            String configXmlData;
            if (TextUtils.isEmpty(dToken)) {
                configXmlData = mRequestManager.fetchConfigData(realUrl,
                        credentials.getUserName(), credentials.getPassword());
            } else {
                configXmlData = mRequestManager.fetchConfigDataWithToken(realUrl, dToken);
            }

            // When nothing comes back, onConfigReceived still runs below with whatever
            // configDetails already held, and emits an error if that is null.
            if (configXmlData != null) {
                AppLog.logDebug(TAG, "Config data fetched");
                // The raw XML is stored before parsing, so it is kept even when the Simple XML
                // read below throws and the error goes to the emitter.
                rawConfig = configXmlData;
                // Store the raw config data.
                PreferenceUtil.write("RAW_CONFIG_DATA",
                        configXmlData);
                CallingModuleManager.getInstance()
                        .loadConfig(configXmlData);
                // Non-strict read: elements and attributes that ConfigDetailsBean does not map are
                // ignored rather than failing the parse.
                ConfigDetailsBean bean2 = new Persister().read(ConfigDetailsBean.class,
                        new StringReader(configXmlData), false);
                if (bean != null) {
                    // The merged result is the UCaaS bean object itself, with the device config
                    // applied to it by mergeConfigDetailBeans.
                    configDetails = mergeConfigs(bean, bean2);
                } else {
                    configDetails = bean2;
                }
                AppLog.logDebug(TAG, "Update phone mode & landing page");
                updateAppMode();
                // Update Home screen type.
                resolveLandingPage();
            }
            onConfigReceived(emitter, fastLogin);
        } catch (Exception ex) {
            // If config.xml is not found, fall back to config.json.
            if (ex instanceof HttpXsiException
                    && ((HttpXsiException)ex).getStatusCode()
                    == 404) {
                AppLog.logError(TAG, "config xml file not found");

                // config.json is read through the HS client with the device profile's basic-auth
                // credentials and delivered to the same emitter.
                fetchConfigJson(emitter, fastLogin);
            } else {
                // all other errors
                AppLog.logException(TAG, "Error while getting config xml", ex);
                // Other failures, including parse exceptions, reach onConfigError through the
                // emitter.
                emitter.onError(ex);
            }
        }
    }

    private ConfigDetailsBean mergeConfigs(ConfigDetailsBean bean, ConfigDetailsBean bean2) {
        // Mutates the first bean in place and returns it, so callers holding that object see the
        // merged values.
        bean.mergeConfigDetailBeans(bean2);
        return bean;
    }

    /**
     * Make config json request.
     * @param emitter Emitter for the retrofit response.
     */
    private void fetchConfigJson(final Emitter<? super String> emitter, final boolean fastLogin) {
        // The request is enqueued from the executor and the response is handled on the executor
        // again. onConfigReceived and its blocking work therefore stay off the Retrofit callback
        // thread.
        initHsService();
        AppLog.logDebug(TAG, "Making Config.json Request");
        if (hsService == null) {
            AppLog.logDebug(TAG, "NOT Making Config.json since HTTP Service is null");
            return;
        }
        ensureExecutor();
        executor.execute(new Runnable() {
            @Override public void run() {
                Callback<ConfigDetailsBean> callback = new Callback<ConfigDetailsBean>() {
                    @Override public void onResponse(
                            Call<ConfigDetailsBean> call,
                            final Response<ConfigDetailsBean> response) {
                        executor.execute(new Runnable() {
                            @Override public void run() {
                                // A non-2xx response has a null body, which clears configDetails
                                // and makes onConfigReceived emit an error. Unlike the config.xml
                                // path, the landing page here is resolved after onConfigReceived
                                // has run.
                                configDetails = response.body();
                                onConfigReceived(emitter, fastLogin);
                                // Update Home screen type.
                                resolveLandingPage();
                            }
                        });
                    }

                    @Override public void onFailure(
                            Call<ConfigDetailsBean> call, Throwable t) {
                        AppLog.logException(TAG, "getConfig Failed ", t);
                        // The Retrofit failure goes straight to the emitter and so to
                        // reportConfigError.
                        emitter.onError(t);
                    }
                };
                hsService.getConfig().enqueue(callback);
            }
        });
    }

    /**
     * Handle config response.
     */
    private void onConfigReceived(Emitter<? super String> emitter, boolean fastLogin) {
        // Applies a freshly loaded config in a fixed order. It resets call settings, refreshes the
        // XSI session (passing true unless this is a fast login), stores the config as JSON under
        // CONFIG_DATA, and hands it to the XSI, hub, credential, DNS and feature-flag holders.
        // Only then does it decide whether UMS can be reached.
        AppLog.logDebug(TAG, "Received config response");
        if (configDetails != null) {
            CallSettingsManager.getInstance().reset();

            PresenceManager.getInstance().refreshXsiSession(!fastLogin);

            // Save config
            Gson gson = new Gson();
            String configJson = gson.toJson(configDetails);
            PreferenceUtil.write("CONFIG_DATA", configJson);
            XsiSessionManager.getInstance().setConfigDetails(configDetails);
            HubManager.getInstance().loadConfig(configDetails);
            // Must come before initUmsIfNeeded, which connects only once credentials exist.
            setCredentialsFromConfig(configDetails);
            // Update the dns service with the new config.
            DnsResolver.setConfig(configDetails);

            FeatureFlags.getInstance()
                    .setAttachmentsReady(configDetails.getAttachmentDetail().isEnabled());

            // Limited mode never opens UMS; only the push token is registered and the progress
            // dialog is dismissed.
            if (Utils.isLimitedMode()) {
                AppLog.logDebug(TAG, "Mobile Link Mode UMS Is Disabled");
                registerFirebaseToken();
                Utils.dismissProgress();
            } else {
                // DnsResolver received the config just above. When it still yields no UMS URL, the
                // stream errors with the gateway message, which reportConfigError recognizes: it
                // then registers the push token and posts a notification instead of an error
                // broadcast.
                if (DnsResolver.getBaseUrl() == null) {
                    emitter.onError(new Exception(
                            appContext.getResources().getString(R.string.error_message_gateway)));
                    return;
                }
                // Only a fast login connects UMS here, using the config's own credentials; a
                // normal login leaves it to initUmsIfNeeded.
                if (fastLogin) {
                    // Initialize UMS service.
                    if (gsonConverterFactory == null) {
                        initGsonConverter();
                    }
                    // Goes through the static instance, which is this object unless resetClients
                    // has replaced it.
                    instance.connectUms(configDetails.getUsername(),
                            configDetails.getPassword(), fastLogin);
                }
            }
            emitter.onNext("config completed");
            emitter.onComplete();
        } else {
            // A missing config ends the stream with an error, which onConfigError reports as a
            // generic config failure.
            emitter.onError(new Exception(""));
            AppLog.logDebug(TAG, "Config details bean is null!");
        }
    }

    /**
     * Picks the start screen and stores its ordinal under landing_page, so the stored value
     * depends on the enum's declaration order. Example: a config target of MESSAGING outside full
     * mode becomes RECENT_CALLS. MobileLink mode ignores the config and chooses DIAL_PAD or
     * RECENT_CALLS from a resource flag. With no target at all, full mode gets MESSAGING and other
     * modes get RECENT_CALLS.
     */
    public DeploymentModel.TargetType resolveLandingPage() {
        DeploymentModel.TargetType landingPage = null;
        if (configDetails != null
                && configDetails.getDeploymentModel() != null) {
            landingPage = configDetails.getDeploymentModel().getTargetType();
            if (landingPage != null && !Utils.isFullMode()
                    && landingPage == DeploymentModel.TargetType.MESSAGING) {
                landingPage = DeploymentModel.TargetType.RECENT_CALLS;
            }
        }

        // For mobile link overriding landing page.
        if (Utils.isMlMode()) {
            if (appContext.getResources().getBoolean(R.bool.dialpadAsHomescreen)) {
                landingPage = DeploymentModel.TargetType.DIAL_PAD;
            } else {
                landingPage = DeploymentModel.TargetType.RECENT_CALLS;
            }
        } else if (landingPage == null) {
            if (!Utils.isFullMode()) {
                landingPage = DeploymentModel.TargetType.RECENT_CALLS;
            } else {
                landingPage = DeploymentModel.TargetType.MESSAGING;
            }
        }
        PreferenceUtil.put("landing_page", landingPage.ordinal());
        return landingPage;
    }

    public boolean isConfigLoaded() {
        return configDetails != null;
    }

    /**
     * Initialize UMS if needed.
     */
    public void initUmsIfNeeded() {
        // Connects UMS with the stored credentials and fastLogin false, but only when no UMS
        // service exists yet; limited mode only dismisses the progress dialog.
        if (Utils.isLimitedMode()) {
            AppLog.logDebug(TAG, "Mobile Link Mode UMS Is Disabled");
            Utils.dismissProgress();
            return;
        }
        if (umsService == null && credentials != null) {
            // Initialize UMS service.
            if (gsonConverterFactory == null) {
                initGsonConverter();
            }
            connectUms(credentials.getUserName(),
                    credentials.getPassword(), false);
        }
    }

    /**
     * Initiate push registration and the MUC queue fetch when a room is available.
     */
    public void registerPushToken() {
        // register for push.
        registerPushMessage(PreferenceUtil.getPushToken());
        // The MUC queue fetch starts right away and does not wait for the push registration above
        // to finish.
        if (RoomManager.getInstance().isMyRoomAvailable()) {
            MUCManager.getInstance().fetchMucQueue((Bundle) null);
        }
    }

    /**
     * Connect to UMS.
     * @param userId User Id.
     * @param password Password of the user.
     */
    public void connectUms(String userId, String password, boolean fastLogin) {
        // Builds the UMS client: basic auth with the given credentials, the app user agent, and a
        // connect interceptor that knows the DNS-resolved domain. With no resolved URL it records
        // a registration-failure notification (only when online), dismisses progress and leaves
        // UMS unset. Otherwise it creates the service and starts push-token registration.
        String resolvedUrl = DnsResolver.getBaseUrl();

        // The client is final and captured by the listener below, so a rebuilt Retrofit reuses the
        // same client, credentials and interceptor.
        final OkHttpClient.Builder clientBuilder1 = Utils.newHttpClientBuilder(clientFactory);
        clientBuilder1.addInterceptor(new BasicAuthInterceptor(userId, password));
        clientBuilder1.interceptors().add(new UserAgentInterceptor(Utils.getUserAgent()));
        final ConnectHttpInterceptor interceptor = new ConnectHttpInterceptor();
        interceptor.setConnectDomain(resolvedUrl);
        clientBuilder1.interceptors().add(interceptor);
        clientBuilder1.connectTimeout(60L, TimeUnit.SECONDS);
        final OkHttpClient client = clientBuilder1.build();
        // The listener is installed before any Retrofit exists. When the interceptor reports a new
        // base URL, a new Retrofit and a new UMS service replace the old ones.
        interceptor.setListener(new BaseUrlListener() {
            @Override
            public synchronized void onBaseUrlChanged(String baseUrl) {
                umsRetrofit = new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .client(client)
                        .addConverterFactory(gsonConverterFactory)
                        .build();
                // Cleared first, because createUmsService builds a service only when the field is
                // null.
                umsService = null;
                createUmsService(umsRetrofit);
            }
        });
        if (TextUtils.isEmpty(resolvedUrl)) {
            AppLog.logDebug(TAG, "DNS Resolved URL is empty: : Push Registration failed");
            // Offline, the missing URL is not turned into a notification; progress is still
            // dismissed.
            if (NetworkUtils.getInstance().isConnected(appContext)) {
                ErrorInfo errorInfo = new ErrorInfo(1005,
                        String.format(appContext
                        .getResources().getString(R.string.device_registration_failed),
                appContext
                        .getString(R.string.unable_to_process)), System.currentTimeMillis());
                SystemNotificationManager.getInstance().addNotification(errorInfo);
            }
            Utils.dismissProgress();
            return;
        }
        umsRetrofit =
                new Retrofit.Builder()
                        .baseUrl(resolvedUrl)
                        .client(client)
                        .addConverterFactory(gsonConverterFactory)
                        .build();
        createUmsService(umsRetrofit);
        // Push registration starts only after the UMS service exists.
        registerFirebaseToken();
    }

    public void registerFirebaseToken() {
        try {
            // getToken with a sender id and scope fetches the token synchronously and throws
            // IOException when it cannot. The token then goes to a PushTokenRegistrationThread.
            String token = FirebaseInstanceId.getInstance().getToken(
                    appContext.getString(R.string.gcm_defaultSenderId),
                    "FCM");
            PushTokenRegistrationThread pushTokenRegistrationThread =
                    new PushTokenRegistrationThread(token);
            pushTokenRegistrationThread.start();
        } catch (IOException | IllegalArgumentException e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Update the HTTP logging level.
     */
    public void updateHttpClientHeaders() {
        // Only the logging level changes, and not before the UMS Retrofit exists. The level lives
        // in the shared interceptor, so every client using it follows.
        if (umsRetrofit == null) {
            return;
        }
        clientFactory.setLevel(Utils.getLoggingLevel());
    }

    public void setCredentialsFromConfig(ConfigDetailsBean bean) {
        // Update user credentials if any.
        if (bean != null && !TextUtils.isEmpty(bean.getUsername())
                && !TextUtils.isEmpty(bean.getPassword())) {
            // Both values must be non-empty; otherwise the previous credentials stay.
            credentials = new LoginCredentials(bean.getUsername(),
                    bean.getPassword(), null, null, false);
        }
    }

    /**
     * Get singleton instance of the class.
     * @return Http Manager instance.
     */
    public static HttpManager getInstance() {
        // Lazily creates the singleton under the TAG lock, so two threads cannot create two
        // instances.
        synchronized(TAG) {
            if (instance == null) {
                instance = new HttpManager();
            }
            return instance;
        }
    }

    public void setPresenceOnline() {
        final PresenceBean presenceBean = new PresenceBean();
        presenceBean.setJid(getUserJid());
        presenceBean.setRes(PreferenceUtil.getInstance().getUdid(getUserJid()));
        presenceBean.setPriority(-10);
        final String status = Utils.getContext().getString(R.string.internal_status_online);
        presenceBean.setShow(status);

        new Callback<SetPresenceInfoResponse>() {
            @Override
            public void onResponse(
                    Call<SetPresenceInfoResponse> call,
                    Response<SetPresenceInfoResponse> response) {
                SetPresenceInfoResponse setPresenceResponse = response.body();
                if (setPresenceResponse == null || setPresenceResponse.isErrorResponse()) {
                    AppLog.logDebug(TAG, "Error setting presence during login : "
                            + response.code() + "::" + response.message());
                } else {
                    AppLog.logDebug(TAG, "Presence set to Online during login");
                    PresenceBean presenceBean = setPresenceResponse.getPresence();
                    if (presenceBean != null) {
                        AppLog.logDebug(TAG, "Set Presence API returned aggregated presence.");
                        PresenceManager.getInstance().setPresence(presenceBean);
                    } else {
                        AppLog.logDebug(TAG, "Test-> get Presence HM");
                        getUserPresence(null);
                    }
                }
            }

            @Override
            public void onFailure(Call<SetPresenceInfoResponse> call, Throwable t) {
                AppLog.logException(TAG, "Error setting presence during login : ", t);
            }
        };
    }

    public static void setAppContext(Context context) {
        // Static, so the context survives resetClients and is shared by the next instance.
        appContext = context;
    }

    /**
     * Method to fetch message stored at the server.
     *
     * @param index Timestamp to send in the API request.
     */
    public void fetchMessagesSince(final long index) {
        // Same as the two-argument form, with no caller callback.
        fetchMessagesSince(index, null);
    }

    /**
     * Method to fetch message stored at the server.
     *
     * @param index Timestamp to send in the API request.
     */
    public void fetchMessagesSince(final long index, final Callback<MessageResponse> callback) {
        // Skipped while an XSI connection is active or UMS is not ready; the callback is not
        // called in that case.
        if (XsiSessionManager.getInstance().isConnectionActive() || !isUmsReady()) {
            return;
        }
        ensureExecutor();
        AppLog.logVerbose(TAG, "Getting updated messages with arguments" + index);
        if (umsService != null) {
            executor.execute(new Runnable() {
                @Override public void run() {
                    try {
                        // The request is identified by this device's udid for the current jid and
                        // asks for changes since index.
                        String udid = PreferenceUtil.getInstance().getUdid(getUserJid());
                        umsService.getChangeLog(udid,
                                index).enqueue(new Callback<MessageResponse>() {
                            @Override
                            public void onResponse(
                                    final Call<MessageResponse> call, final Response<MessageResponse> response) {
                                // && binds tighter than ||. The response is treated as a failure
                                // when it is unsuccessful, and also when it succeeded if an XSI
                                // connection became active while the request was in flight.
                                if (response != null && !response.isSuccessful()
                                        || XsiSessionManager.getInstance().isConnectionActive()) {
                                    AppLog.logDebug(TAG, "Error while fetching messages");
                                    String error;
                                    ResponseBody errorBody = response.errorBody();
                                    if (errorBody != null) {
                                        error = errorBody.toString();
                                    } else {
                                        error = "" + response.code();
                                    }

                                    // Routes through this callback's own onFailure, so the same
                                    // notification, database dispatch and caller callback apply.
                                    onFailure(
                                            call, new Exception(error));
                                    return;
                                }
                                // Retrofit on Android delivers enqueue callbacks on the main
                                // thread, so storing messages and syncing contacts run on a new
                                // thread.
                                new Thread(() -> handleMessagesResponse(response, callback, call)).start();
                            }

                            private void handleMessagesResponse(Response<MessageResponse> response, Callback<MessageResponse> callback, Call<MessageResponse> call) {
                                MessageResponse messageResponse = response.body();
                                if (messageResponse != null) {
                                    List<Message> messageList = messageResponse.getMessages();
                                    // The last-sync time is updated only when the batch had
                                    // messages; an empty reply keeps the previous
                                    // KEY_LAST_MH_SYNC.
                                    if (messageList != null && messageList.size() > 0) {
                                        AppLog.logDebug(TAG,
                                                "Completed getAllMessages, fetched # messages : "
                                                +
                                                        messageList.size());
                                        MessageHistoryManager.getInstance().
                                                storeMessages(messageList);

                                        PreferenceUtil.put("KEY_LAST_MH_SYNC",
                                                response.body().getStatus().getLatestTime());
                                    } else {
                                        AppLog.logDebug(TAG,
                                                "getAllMessages -> No new messages from the server");
                                    }
                                    // Sync contacts after sync messages.
                                    long mTimestamp = PreferenceUtil.getLastContactSyncTime();
                                    AppLog.logDebug(TAG,
                                            "SyncIssue::getContactStorage after message sync completed");
                                    // Each successful fetch with a body triggers a contact storage
                                    // sync from the last stored contact sync time.
                                    // syncContactStorage drops it if a sync is already running.
                                    syncContactStorage(mTimestamp);

                                    DatabaseManager realBase =
                                            ((IrisApp)appContext.getApplicationContext()).getDatabase();
                                    if (realBase != null) {
                                        // The "/server" suffix on the change URI separates this
                                        // dispatch from the plain message-update URI used on
                                        // failure.
                                        Uri uri = Uri.parse(appContext
                                                .getString(R.string.messageupdate) + "/server");
                                        AppLog.logDebug(TAG,
                                                "getAllMessages->dispatch for message update");
                                        realBase.dispatchChange(false, uri);
                                    }
                                    // Clears a retrieval-failure notification that an earlier
                                    // failed fetch may have added.
                                    SystemNotificationManager.getInstance().removeNotification(1006, true);
                                    // The caller's callback fires only when the body is non-null;
                                    // a null body ends silently.
                                    if (callback != null) {
                                        callback.onResponse(call, response);
                                    }
                                }
                            }

                            @Override public void onFailure(
                                    Call<MessageResponse> call, Throwable t) {
                                // On failure the plain message-update URI is dispatched, and when
                                // the device is online a retrieval-failure notification is added.
                                // The caller's callback is told last.
                                AppLog.logException(TAG, "getAllMessages Failed",
                                        t);
                                DatabaseManager realBase = ((IrisApp)appContext
                                        .getApplicationContext()).getDatabase();
                                if (realBase != null) {
                                    realBase.dispatchChange(false, Uri.parse(appContext
                                            .getString(
                                            R.string.messageupdate)));
                                }
                                if (NetworkUtils.getInstance().isConnected(appContext)) {
                                    ErrorInfo errorInfo = new ErrorInfo(
                                            1006,
                                            appContext
                                                    .getResources()
                                                    .getString(R.string.message_retrieval_failed),
                                            System.currentTimeMillis());
                                    SystemNotificationManager.getInstance().addNotification(errorInfo);
                                }
                                if (callback != null) {
                                    callback.onFailure(call, t);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        // Exceptions thrown while building or enqueueing the request get the same
                        // retrieval-failure notification, but do not reach the caller's callback.
                        AppLog.logException(TAG,
                                "getAllMessages Failed", ex);
                        if (NetworkUtils.getInstance().isConnected(appContext)) {
                            ErrorInfo errorInfo = new ErrorInfo(
                                    1006,
                                    appContext
                                            .getResources()
                                            .getString(R.string.message_retrieval_failed),
                                    System.currentTimeMillis());
                            SystemNotificationManager.getInstance().addNotification(errorInfo);
                        }
                    }
                }
            });
        }
    }


    /**
     * Sends the message to the server and stores it in the local database.
     *
     * @param sendMessageRequest
     *            Message to be sent
     * @param attachmentBeanList
     *            Attachments of the message, may be null
     */
    public void sendMessage(final SendMessageRequest sendMessageRequest,
                            final List<AttachmentBean> attachmentBeanList) {
        // The executor is ensured before the readiness check. When UMS is not ready the message is
        // dropped without a database write or a notification.
        ensureExecutor();
        AppLog.logVerbose(TAG, "Sending New Message");
        if (!isUmsReady()) {
            return;
        }
        Runnable command = new Runnable() {
            @Override
            public void run() {
                try {
                    final Message message = sendMessageRequest.getMessage();

                    String modifiedContent = message.getBody();
                    message.setBody(modifiedContent);
                    String userId = PreferenceUtil.getInstance().getUdid(getUserJid());
                    final String originalFrom = message.getFrom();
                    // The sender gets this device's udid as a resource, so "user@dom" becomes
                    // "user@dom/<udid>". originalFrom keeps the bare value for the local copy.
                    message.setFrom(message.getFrom() + "/" + userId);
                    // Status 16 is set before sending; the callbacks replace it with 8 or 2 before
                    // storing.
                    message.setMsgStatus(16);

                    message.setIsSender(true);
                    if (!TextUtils.isEmpty(message.getTo())) {
                        message.setTo(message.getTo().toLowerCase());
                    }
                    //Checking if the message is format is in SMS.
                    boolean isSMS = false;
                    // An SMS goes out as a chat message marked by its custom type, which the
                    // response callback uses to restore the SMS type.
                    if (message.getType().equalsIgnoreCase("SMS")) {
                        isSMS = true;
                        message.setType("chat");
                        message.setCustomType("SMS");
                    } else {
                        isSMS = false;
                    }
                    //if sending message contains any attachment file.
                    if (attachmentBeanList != null) {
                        // With attachments, updateAttachments handles the database side, the
                        // message must be a MessageBean for the cast, and the server gets
                        // Attachment objects from toAttachment. Without attachments, the message
                        // is saved in the else branch before sending.
                        MessageHistoryManager.getInstance().updateAttachments(message,
                                attachmentBeanList);
                        ((MessageBean) message).setAttachments(attachmentBeanList);
                        // The server gets them in the form the receiving side reads.
                        List<Attachment> attachments = new ArrayList<>();
                        for (AttachmentBean attachmentBean : attachmentBeanList) {
                            attachments.add(attachmentBean.toAttachment());
                        }
                        message.setAttachmentsList(attachments);
                    } else {
                        //saves the message to DB.
                        MessageHistoryManager.getInstance()
                                .sendMessage(message, originalFrom);
                    }

                    // The typed window id is kept so both callbacks can restore it; the server
                    // receives the id without its type.
                    final String winId = message.getWindowId();

                    message.setWindowId(message.getWindowWithoutType());

                    if (isSMS) {
                        message.setTo(message.getTo() + Utils.getSmsDomainSuffix());
                    }
                    // The sound plays when the request is queued, before the server has answered.
                    Utils.playSound(R.raw.send_sound);
                    umsService.sendNewMessage(
                            userId,
                            sendMessageRequest)
                            .enqueue(new Callback<SendMessageResponse>() {
                                @Override
                                public void onResponse(
                                        Call<SendMessageResponse> call, Response<SendMessageResponse> response) {
                                    AppLog.logVerbose(TAG, "Send New MessageBean Successful");
                                    SendMessageResponse sendMessageResponse = response.body();
                                    if (sendMessageResponse == null
                                            || sendMessageResponse.isErrorResponse()) {
                                        // An empty body or an error response marks the stored
                                        // message with status 8; a good response marks it with
                                        // status 2.
                                        message.setMsgStatus(8);
                                    } else {
                                        message.setMsgStatus(2);
                                    }

                                    message.setWindowId(winId);
                                    message.setFrom(originalFrom);
                                    if (message.getCustomType() != null
                                            && message.getCustomType().equalsIgnoreCase("SMS")) {
                                        message.setType("SMS");
                                        // The custom type marks SMS, so only SMS recipients lose
                                        // the domain suffix added before sending.
                                        message.setTo(message.getTo().replace(Utils.getSmsDomainSuffix(), ""));
                                    }
                                    MessageHistoryManager.getInstance().sendMessage(message, originalFrom);
                                }

                                @Override
                                public void onFailure(
                                        Call<SendMessageResponse> call, Throwable t) {
                                    AppLog.logVerbose(TAG, "Send New MessageBean Failed");
                                    message.setWindowId(winId);
                                    // A transport failure stores the message with status 8 and
                                    // restored addressing, then adds a delivery-failure
                                    // notification.
                                    message.setMsgStatus(8);
                                    message.setFrom(originalFrom);
                                    MessageHistoryManager.getInstance().sendMessage(message, originalFrom);

                                    ErrorInfo errorInfo = new ErrorInfo(
                                            1004,
                                            appContext
                                                    .getResources()
                                                    .getString(R.string.message_delivery_failed),
                                            System.currentTimeMillis());
                                    SystemNotificationManager.getInstance().addNotification(errorInfo);
                                }
                            });
                } catch (Exception ex) {
                    // An exception before the request is queued shows a delivery-failure
                    // notification, but the stored message status is not changed here.
                    AppLog.logException(TAG,
                            ex.getMessage(), ex);
                    ErrorInfo errorInfo = new ErrorInfo(
                            1004,
                            appContext.getResources()
                                    .getString(R.string.message_delivery_failed),
                            System.currentTimeMillis());
                    SystemNotificationManager.getInstance().addNotification(errorInfo);
                }
            }
        };
        executor.execute(command);
    }

    /**
     * Sends the message to the server and stores it in the local database.
     *
     * @param sendMessageRequest
     *         Message to be sent
     */
    public void sendMessage(final SendMessageRequest sendMessageRequest) {
        sendMessage(sendMessageRequest, null);
    }

    /**
     * Checks the UMS version. If the server version is compatible
     * it proceeds to the push registration step, else it shows an error.
     *
     * @param pushToken Push token.
     */
    public void checkUmsVersion(final String pushToken, final Callback callback) {
        AppLog.logVerbose(TAG, "Checking UMS version");
        // Checks the server version. An empty or error body posts notification 1009 and dispatches
        // a message update. Success clears 1009, applies the version's feature flags, and then
        // registers the device: with the caller's callback if one is given, through
        // registerPushMessage otherwise. A transport failure is only logged.
        final Callback<VersionResponse> versionCallback =
                new Callback<VersionResponse>() {
                    @Override
                    public void onResponse(
                            Call<VersionResponse> call, Response<VersionResponse> response) {
                        VersionResponse versionResponse = response.body();
                        if (versionResponse == null || versionResponse.isErrorResponse()) {
                            showVersionError(String.format(Utils.getContext().getString(R.string.hub_authentication_failed),
                                    Utils.getContext().getString(R.string.app_name)));
                        } else {
                            SystemNotificationManager.
                                    getInstance().removeNotification(1009, true);
                            FeatureFlags.getInstance().applyVersionResponse(versionResponse);
                            if (callback != null) {
                                AppLog.logVerbose(TAG, "UMS version is compatible");
                                // The caller's callback is passed as a raw type, so it receives
                                // the RegistrationResponse callbacks unchecked.
                                registerDevice(pushToken, callback);
                            } else {
                                AppLog.logDebug(TAG, "Token is set in getConfig, doing token registration");
                                registerPushMessage(pushToken);
                            }
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<VersionResponse> call, Throwable t) {
                        AppLog.logException(TAG,
                                t.getMessage(), t);
                    }

                    private void showVersionError(String msg) {
                        ErrorInfo errorInfo = new ErrorInfo(
                                1009, msg,
                                System.currentTimeMillis());
                        SystemNotificationManager.getInstance().addNotification(errorInfo);
                        DatabaseManager realBase = ((IrisApp)appContext
                                .getApplicationContext()).getDatabase();
                        if (realBase != null) {
                            realBase.dispatchChange(false, Uri.parse(appContext
                                    .getString(
                                    R.string.messageupdate)));
                        }
                    }

                };
        // Without a UMS service nothing is sent and no callback is called.
        if (umsService == null) return;
        ensureExecutor();
        Runnable version = new Runnable() {
            @Override
            public void run() {
                umsService.getVersion().enqueue(versionCallback);
            }
        };

        executor.execute(version);
    }

    /**
     * Method to register GCM push message in server.
     *
     * @param pushToken Push token.
     */
    public void registerPushMessage(final String pushToken) {
        // Registers the device with its push token. On success pushRegistered becomes true, which
        // makes isUmsReady true. Presence is then set online, the MUC queue is fetched when a room
        // exists, and the own vCard is requested.
        AppLog.logVerbose(TAG, "Registering for GCM Push Message");
        final Callback<RegistrationResponse> callback =
                new Callback<RegistrationResponse>() {
                    @Override public void onResponse(Call<RegistrationResponse> call,
                    Response<RegistrationResponse> response) {
                        RegistrationResponse registrationResponse = response.body();
                        if (registrationResponse == null || registrationResponse.isErrorResponse()) {
                            AppLog.logVerbose(TAG, "Push Registration Failed::"
                                    + response.code() + "::" + response.message());
                            // An error body dismisses progress and records notification 1005 with
                            // the HTTP code and message. A transport failure records it with the
                            // exception message.
                            Utils.dismissProgress();
                            showRegistrationError(response.code() + "::" + response.message());
                        } else {
                            AppLog.logVerbose(TAG, "Push Registration Successful");
                            pushRegistered = true;
                            setPresenceOnline();
                            if (RoomManager.getInstance().isMyRoomAvailable()) {
                                MUCManager.getInstance().fetchMucQueue((Bundle) null);
                            }
                            fetchOwnVCard();
                        }
                    }

                    @Override public void onFailure(
                        Call<RegistrationResponse> call,
                            Throwable t) {
                        AppLog.logException(TAG,
                                "Push Registration Failed", t);
                        showRegistrationError(t.getMessage());
                    }

                    private void showRegistrationError(String msg) {
                        ErrorInfo errorInfo = new ErrorInfo(
                                1005,
                                String.format(
                                        appContext
                                                .getResources()
                                                .getString(R.string.device_registration_failed),
                                        msg),
                                System.currentTimeMillis());
                        SystemNotificationManager.getInstance().addNotification(errorInfo);
                        DatabaseManager realBase = ((IrisApp)appContext
                                .getApplicationContext()).getDatabase();
                        if (realBase != null) {
                            realBase.dispatchChange(false, Uri.parse(appContext
                                    .getString(
                                    R.string.messageupdate)));
                        }
                    }
                };
        registerDevice(pushToken, callback);
    }

    /**
     * Device registration with push token.
     * @param pushToken Push token
     * @param callback UMS Response callback.
     */
    public void registerDevice(final String pushToken, final Callback<RegistrationResponse> callback) {
        // Only the null check is locked; the rest builds and posts the request outside the lock.
        synchronized (TAG) {
            if (umsService == null) {
                AppLog.logDebug(TAG, "UMS Http service is null in registerForPushMessage, so ignoring the call");
                return;
            }
        }
        String appID = appContext.getPackageName();

        // Registration flags come from the config. Chat rooms (and the enhanced-registration flag)
        // are requested only when the user's room is available. Messaging stays true unless the
        // deployment model lacks the messaging component or the message gateway is disabled. With
        // no config, the request asks for messaging only.
        ConfigDetailsBean bean = HttpManager.getInstance().getConfigDetails();
        boolean chatRooms = false;
        boolean messaging = true;
        boolean enhancedRegistration = false;
        if (bean != null) {
            if (RoomManager.getInstance().isMyRoomAvailable()) {
                AppLog.logDebug(TAG, "Push registrar for chat room");
                enhancedRegistration = FeatureFlags.getInstance().isEnhancedPushRegistration();
                chatRooms = true;
            }
            if (bean.getDeploymentModel() != null) {
                messaging =
                        bean.getDeploymentModel().isComponentPresent("messaging",
                                true);
            }
            if (messaging) {
                messaging = bean.isMessageGatewayEnabled();
            }
        }

        DeviceRegistrationRequest request = new DeviceRegistrationRequest(
                chatRooms, messaging, enhancedRegistration);
        request.setToken(pushToken);
        request.setAppId(appID);
        request.setDeviceType(appContext.getString(R.string.gcm_device_Type));
        request.setClientVersion(Utils.getAppVersion());
        request.setDeviceVersion(Build.VERSION.RELEASE);
        String userId = PreferenceUtil.getInstance().getUdid(getUserJid());
        // credentials must already be set when this runs.
        final String userJid = credentials.getUserName();
        request.setClientVersion(Utils.getAppVersion());
        ensureExecutor();

        Runnable command = new Runnable() {
            @Override public void run() {
                Call<RegistrationResponse> call;
                // The API version in the path follows the presence-aggregation feature flag: "v3"
                // when it is on, "v2" otherwise.
                if (FeatureFlags.getInstance().isPresenceAggregationV3()) {
                    call = umsService.register("v3",
                            userJid, userId, request);
                } else {
                    call = umsService.register("v2",
                            userJid, userId, request);
                }
                call.enqueue(callback);
            }
        };
        executor.execute(command);
    }

    /**
     * Request UMS for 360 presence.
     */
    public void getUserPresence(final Callback<PresenceInfoResponse> callback) {
        // Skipped entirely, callback included, when presence is disabled.
        if (!Utils.isPresenceEnabled()) {
            return;
        }
        AppLog.logDebug(TAG, "Calling getUserPresence");
        // Asks for the user's own presence only, so the reply is expected to hold a single user.
        List<String> jids = new ArrayList<>();
        jids.add(getUserJid());
        requestPresence(jids, new Callback<PresenceInfoResponse>() {

            private final Callback<PresenceInfoResponse> outerCallback = callback;

            @Override
            public void onResponse(
                    Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
                PresenceInfoResponse presenceInfoResponse = response.body();
                if (presenceInfoResponse == null || presenceInfoResponse.isErrorResponse()) {
                    AppLog.logDebug(TAG, "Error in getUserPresence. "
                            + response.code() + "::" + response.message());
                } else {
                    AppLog.logDebug(TAG, "Calling getUserPresence successful. "
                            + presenceInfoResponse.toString());
                    if (presenceInfoResponse.getUsers() != null
                            && presenceInfoResponse.getUsers().size() > 0) {
                        // Only the first returned user is applied. Any other outcome (error body,
                        // empty list or null entry) falls through to onFailure with the response
                        // message.
                        PresenceBean presenceBean = presenceInfoResponse.getUsers().get(0);
                        if (presenceBean != null) {
                            PresenceManager.getInstance().setPresence(presenceBean);
                            PresenceManager.getInstance().refreshAutomaticLocation(true);
                            // A caller's callback takes the place of the self-presence broadcast,
                            // on success and on failure alike.
                            if (outerCallback != null) {
                                outerCallback.onResponse(call, response);
                            } else {
                                broadcastSelfPresence();
                            }
                            return;
                        }
                    }
                }
                onFailure(call, new Throwable(response.message()));
            }

            @Override
            public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                AppLog.logException(TAG, t.getMessage(), t);
                if (outerCallback != null) {
                    outerCallback.onFailure(call, t);
                } else {
                    broadcastSelfPresence();
                }
            }
        });
    }

    private void broadcastSelfPresence() {
        // The action comes from the gcm_broadcast_event_name resource; a bundle of type
        // SelfPresence rides under the "message" extra.
        Intent intent = new Intent(
                appContext.getString(R.string.gcm_broadcast_event_name));
        Bundle bundle = new Bundle();

        bundle.putString("type",
                "SelfPresence");
        intent.putExtra("message", bundle);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /***
     * Syncs contact storage with the server.
     *
     * @param timestamp
     *         The timestamp
     */
    public void syncContactStorage(final long timestamp) {
        // Single-flight guard: a request arriving while another is pending is logged and dropped,
        // not queued. Example: calls with timestamps 100 and 200 in quick succession send one
        // request, for 100.
        synchronized (this) {
            if (contactStorageInProgress) {
                AppLog.logDebug(TAG, "Contact Storage is in " +
                        "progress, ignoring duplicate request with timestamp " + timestamp);
                return;
            }
            contactStorageInProgress = true;
            getContactStorage(timestamp,
                    new Callback<ContactStorageResponse>() {
                        @Override
                        public void onResponse(final Call<ContactStorageResponse> call,
                                               final Response<ContactStorageResponse> response) {
                            // Parsing and saving run on a new thread, since Retrofit delivers this
                            // callback on the main thread.
                            new Thread(() -> storeContactResponse(response, timestamp)).start();
                        }

                        private void storeContactResponse(Response<ContactStorageResponse> response, long timestamp) {
                            ContactsManager contactsManager =
                                    ContactsManager.getInstance();
                            try {
                                ContactStorageResponse contactStorageResponse =
                                        response.body();
                                // A null body is an error only on a full sync (timestamp 0); for
                                // an incremental sync it is just logged. The sync time advances
                                // only when the server returns a non-zero timestamp.
                                if (contactStorageResponse != null) {
                                    ContactStorage contactStorage =
                                            contactsManager.parseContactStorage(
                                                    contactStorageResponse.getContactStorage());
                                    if (contactStorage != null) {
                                        contactsManager.saveContactStorage(contactStorage);
                                        AppLog.logDebug(TAG,
                                                "getContactStorage successful. Fetched " +
                                                        "Contacts");
                                        if (contactStorageResponse.getTimestamp() != 0) {
                                            PreferenceUtil.put(
                                                    "KEY_LAST_CONTACT_SYNC",
                                                    contactStorageResponse.getTimestamp());
                                        }
                                    } else {
                                        AppLog.logDebug(TAG,
                                                "getContactStorage successful. No New " +
                                                        "Contacts  Found");
                                    }
                                } else {
                                    if (timestamp != 0) {
                                        AppLog.logDebug(TAG,
                                                "getContactStorage response body is null.");
                                    } else {
                                        throw new Exception("Unavailable.");
                                    }

                                }
                            } catch (Exception ex) {
                                // Parse or save errors, and a missing body on a full sync, add
                                // notification 1007.
                                AppLog.logException(TAG, ex.getMessage(), ex);
                                ErrorInfo errorInfo = new ErrorInfo(
                                        1007,
                                        appContext
                                                .getResources()
                                                .getString(R.string.contact_parse_error),
                                        System.currentTimeMillis());

                                SystemNotificationManager.getInstance().
                                        addNotification(errorInfo);
                            }
                            // Cleared so the next syncContactStorage can go out. Pending contacts
                            // are then processed, and listeners are told all contacts changed.
                            contactStorageInProgress = false;
                            processPendingContacts();
                            ContactsManager.getInstance().notifyAllContactsChanged();
                        }

                        @Override
                        public void onFailure(final Call<ContactStorageResponse> call,
                                              final Throwable t) {
                            // On failure the flag is cleared and a notification added. Pending
                            // contacts are not processed, but the user's own vCard is requested on
                            // a new thread.
                            AppLog.logException(TAG, t.getMessage(), t);
                            ContactsManager.getInstance().notifyAllContactsChanged();
                            ErrorInfo errorInfo = new ErrorInfo(
                                    1007,
                                    appContext
                                            .getResources()
                                            .getString(R.string.contact_parse_error),
                                    System.currentTimeMillis());
                            SystemNotificationManager.getInstance().
                                    addNotification(errorInfo);
                            contactStorageInProgress = false;
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    uploadOwnVCard();
                                }
                            }.start();
                        }
                    });
        }
    }

    /**
     * Get Contact storage from UMS.
     * @param timestamp time stamp to search from.
     * @param callback Callback.
     */
    public void getContactStorage(
            final long timestamp,
            final Callback<ContactStorageResponse> callback) {
        // Without UMS this returns without calling the callback.
        if (umsService == null) {
            return;
        }
        ensureExecutor();
        Runnable command = () -> enqueueContactStorage(timestamp, callback);
        executor.execute(command);
    }

    private void enqueueContactStorage(long timestamp, Callback callback) {
        // The raw Callback is accepted unchecked for the storage response type.
        umsService.getContactStorage(timestamp).enqueue(callback);
    }

    /**
     * Refresh contacts from server and wait for the response.
     */
    public void refreshContactStorage() {
        // Blocks the calling thread until the response or failure arrives. Retrofit delivers the
        // callback on the main thread, so this must run on another thread: on the main thread the
        // notify could never run.
        AppLog.logVerbose(TAG, "Refreshing the contact storage");
        if (umsService == null) {
            return;
        }
        final long mTimestamp = PreferenceUtil.getLastContactSyncTime();
        final Object lock = new Object();
        // The request goes out with the lock held, so the answer's notify can only come once this
        // thread waits (wait releases it).
        synchronized (lock) {
        getContactStorage(mTimestamp,
                new Callback<ContactStorageResponse>() {

                    @Override
                    public void onResponse(
                            Call<ContactStorageResponse> call, Response<ContactStorageResponse>
                                    response) {
                        ContactsManager contactsManager = ContactsManager.getInstance();
                        try {
                            // A null body throws inside the try; the finally block still wakes the
                            // waiting thread.
                            ContactStorageResponse contactStorageResponse = response.body();
                            ContactStorage contactStorage =
                                    contactsManager.parseContactStorage(contactStorageResponse
                                            .getContactStorage());
                            if (contactStorage != null) {
                                contactsManager.saveContactStorage(contactStorage);
                                // The sync time advances only for a non-zero server timestamp.
                                if (contactStorageResponse.getTimestamp() != 0) {
                                    PreferenceUtil.put(
                                            "KEY_LAST_CONTACT_SYNC",
                                            contactStorageResponse.getTimestamp());
                                }
                            }
                        } catch (Exception ex) {
                            AppLog.logException(TAG, ex.getMessage(), ex);
                        } finally {
                            notifyWaiter();
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<ContactStorageResponse> call, Throwable t) {
                        // A failure changes nothing locally and only releases the waiter.
                        notifyWaiter();
                    }

                    private void notifyWaiter() {
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                });

         try {
            synchronized (lock) {
                lock.wait();
            }
        } catch (Exception ex) {
            AppLog.logException(TAG, ex.getMessage(), ex);
        }
        }
    }

    public void processPendingContacts() {
        synchronized(this) {
            // The lock covers only the thread start; the sync itself runs unlocked on the new
            // thread.
            new Thread(() -> syncPendingContacts()).start();
        }
    }


    private void syncPendingContacts() {
        // Example: with lastContactCount 20 and 30 jids in the database, the count becomes 30 and
        // all 30 get an enterprise-directory refresh and a vCard fetch. A later call that still
        // finds 30 does neither.
        DatabaseManager databaseManager =
                ((IrisApp) appContext.getApplicationContext()).getDatabase();
        if (databaseManager == null) {
            return;
        }
        List<String> userIds = databaseManager.getAllJids();
        if (userIds != null && userIds.size() > lastContactCount) {
            lastContactCount = userIds.size();
            updateEnterpriseContacts(userIds);
            updateProfileFromSubscriber(userIds, 0);
        }
        // When the user's own jid is not among the stored jids, the own vCard is requested too.
        if (userIds == null || !userIds.contains(getInstance().getUserJid())) {
            uploadOwnVCard();
        }
    }

    public void uploadOwnVCard() {
        // Fetches, rather than sends, the own vCard: a one-jid batch through
        // updateProfileFromSubscriber.
        List<String> jids = new ArrayList<>();
        jids.add(getInstance().getUserJid());
        updateProfileFromSubscriber(jids, 0);
    }

    /**
     * Queue requests for contact fetch to the server.
     * <p>All requests within the delay are combined into one request.
     *
     * @param jid User JID
     */
    public void queueContactFetch(String jid) {
        // Execute with a delay of 3 secs to combine the requests
        if (debounceRunnable == null) {
            // Created on the first call only; later calls reuse the same set and Runnable.
            pendingJids = new HashSet<>();
            debounceRunnable = new Runnable() {
                @Override public void run() {
                    // Copied before clearing, so the list handed on is not emptied under the
                    // request.
                    List<String> jids = new ArrayList<>(pendingJids);
                    updateProfileFromSubscriber(jids, 0);
                    pendingJids.clear();
                }
            };
        }
        // Each call removes the pending post and re-posts it, so requests keep merging until 3
        // seconds pass without a new one. Example: calls at 0 s, 1 s and 2.5 s yield one fetch for
        // all three jids at about 5.5 s.
        mainHandler.removeCallbacks(debounceRunnable);
        pendingJids.add(jid);
        mainHandler.postDelayed(debounceRunnable, 3000L);
    }

    /**
     * Fetches vCards of the contacts in batches of 50.
     *
     * @param userIds  User Ids for which details are to be retrieved
     * @param index Index of the first user of the batch
     */
    public void updateProfileFromSubscriber(final List<String> userIds,
                                            final int index) {
        // Fetches vCards for up to 50 ids per request. fetchVCards calls back here with the next
        // start index after each response or failure, so batches run one after another. Skipped
        // while an XSI connection is active.
        if (XsiSessionManager.getInstance().isConnectionActive()) {
            return;
        }

        if (userIds != null && userIds.size() >= 0) {
            // Reaching the end of the list stops the chain of batches.
            if (index >= userIds.size()) {
                return;
            }
            int max = index + 50;
            if (max > userIds.size()) {
                max = userIds.size();
            }
            DatabaseManager databaseManager =
                    ((IrisApp) appContext.getApplicationContext()).getDatabase();
            if (databaseManager == null) {
                AppLog.logDebug(TAG, "Database Manager instance is null");
                return;
            }
            List<String> userIdsToFetch = userIds;
            // Example: 120 ids send 0–49, then 50–99, then 100–119, and the call with index 120
            // stops. Lists under 50 are sent whole in one request, with max set to the size so
            // that the next call stops.
            if (userIds.size() >= 50) {
                userIdsToFetch = userIds.subList(index, max);
            } else {
                max = userIds.size();
            }
            // The request body comes from the database, which knows what it already holds for
            // these ids.
            VCardsRequest request =
                    databaseManager
                            .getVCardsRequest(
                                    userIdsToFetch);
            AppLog.logDebug(TAG,
                    "Getting VCard for contacts " + index + " to " + max);
            fetchVCards(request, userIds, max, false);
        }
    }

    /**
     * Fetches own vCard from server.
     */
    public void fetchOwnVCard() {
        fetchVCard(getUserJid());
    }

    /**
     * getVCard is for making a vCard request.
     */
    public void getVCard(final String contactId,
                         final Callback<VCardResponse> callBack) {
        // Without a database the request is null and nothing is sent; without UMS the callback is
        // never called.
        VCardsRequest request = buildVCardsRequest(contactId);
        if (request != null) {
            if (umsService == null) {
                AppLog.logDebug(TAG, "UMS Http Service mUMSHttpService is null");
                return;
            }
            ensureExecutor();
            executor.execute(new Runnable() {
                @Override public void run() {
                    umsService.getVCards(request).enqueue(
                            callBack);
                }
            });
        }
    }

    /**
     * Fetches vCard from server.
     * @param contactId Of the contact for which the vCard is to be fetched.
     */
    public void fetchVCard(final String contactId) {
        VCardsRequest request = buildVCardsRequest(contactId);
        if (request != null) {
            // getOwn is true when the id matches the user's jid, ignoring case. That enables the
            // room and conference update of the own vCard in fetchVCards.
            fetchVCards(request, null, 0, contactId.equalsIgnoreCase(getUserJid()));
        } else {
            AppLog.logDebug(TAG, "[HttpManagerV2] Vcards Request is null for jid " + contactId);
        }
    }

    private VCardsRequest buildVCardsRequest(String contactId) {
        // Returns null when the database is unavailable; callers treat that as nothing to fetch.
        VCardsRequest request = null;
        DatabaseManager databaseManager =
                (
                        (IrisApp) appContext
                                .getApplicationContext()).getDatabase();
        List<String> userIds = new ArrayList<>();
        userIds.add(contactId);
        if (databaseManager != null) {
            request =
                    databaseManager.getVCardsRequest(userIds);
        }
        return request;
    }

    /**
     * Uploads own vCard to the server.
     */
    public void uploadVCard(String freetext) {

        // Sends the locally stored own vCard. freetext is passed on so that a chat jid is
        // remembered until the server accepts it.
        DatabaseManager databaseManager =
                ((IrisApp) appContext.getApplicationContext()).getDatabase();
        if (databaseManager != null) {
            VCardBean mVCardBean =
                    databaseManager
                            .getVCard(getInstance().getUserJid());
            setVCard(freetext, ContactsManager.getInstance().encodeVCard(mVCardBean), null);
        }
    }

    /**
     * Uploads own vCard to the server.
     */
    public void uploadVCard() {
        uploadVCard((String) null);
    }

    /**
     * Make call to UMS to upload the new vCard.
     *
     * @param vcard     vCard content
     * @param callBack the call back.
     */
    public void setVCard(final String freetext,
                         final String vcard, final Callback<SetVCardResponse> callBack) {
        // A null vCard or a missing UMS service means nothing is sent and the callback is not
        // called.
        if (umsService == null || vcard == null) {
            return;
        }
        ensureExecutor();
        executor.execute(new Runnable() {
            @Override public void run() {
                SetVCardRequest vCardRequest = new SetVCardRequest();
                String userId = PreferenceUtil.getInstance().getUdid(getUserJid());
                vCardRequest.setUdid(userId);
                vCardRequest.setVcard(vcard);
                vCardRequest.setUdid(userId);
                // The user segment of the request is the lower-cased credentials user name.
                String userJid = credentials.getUserName().toLowerCase();
                final Callback<SetVCardResponse> mUmsCallback = new Callback
                        <SetVCardResponse>() {
                    @Override
                    public void onResponse(
                        Call<SetVCardResponse> call,
                            Response<SetVCardResponse> response) {
                        SetVCardResponse setVCardResponse = response.body();
                        if (setVCardResponse == null
                                || setVCardResponse.isErrorResponse()) {
                            AppLog.logDebug(TAG, "Error while updating VCard" + response.code());
                            // A failed or rejected upload keeps the chat jid in myroom_chat_jid,
                            // where buildChatJid reuses it instead of creating another room. A
                            // good reply deletes it.
                            if (!TextUtils.isEmpty(freetext)) {
                                PreferenceUtil.write("myroom_chat_jid",
                                        freetext);
                            }
                        } else {
                            AppLog.logDebug(TAG, "VCard updated successfully");
                            // the value is now in sync with server,
                            // no need to keep it in preference
                            if (!TextUtils.isEmpty(freetext)) {
                                PreferenceUtil.delete("myroom_chat_jid");
                            }
                        }
                        if (callBack != null) {
                            callBack.onResponse(call, response);
                        }
                    }

                    @Override
                    public void onFailure(
                            Call<SetVCardResponse> call, Throwable t) {
                        AppLog.logDebug(TAG, "Set vCardResponse : " + t);
                        if (callBack != null) {
                            callBack.onFailure(call, t);
                        }
                        if (!TextUtils.isEmpty(freetext)) {
                            PreferenceUtil.write("myroom_chat_jid",
                                    freetext);
                        }
                    }
                };
                umsService.setVCard(
                    userJid, vCardRequest).enqueue(mUmsCallback);
            }
        });
    }

    /**
     * Method to fetch the v cards for a list of userIds (jid) from the
     * server.
     *
     * @param request  VCard Request
     * @param userIds  List of User Ids for whom we are requesting the VCard.
     * @param maxIndex Last User for which the details are to be fetched.
     * @param getOwn Whether we are getting our own vCard or not.
     */
    public void fetchVCards(final VCardsRequest request, final List<String> userIds,
                            final int maxIndex, final boolean getOwn) {
        // Each response is handled on the executor, where vCards are stored and dispatched. When
        // the first returned vCard is the user's own, or getOwn is set, a background chain fills
        // in the chat room, conference numbers and SIP address. The next batch, if any, is
        // requested after each response or failure.
        if (umsService == null) {
            AppLog.logDebug(TAG, "In getVCards() mUMSHttpService is null");
            // Resetting the count makes the next syncPendingContacts treat every stored jid as new
            // and try again.
            lastContactCount = 0;
            return;
        }

        ensureExecutor();
        executor.execute(new Runnable() {
            @Override public void run() {
                umsService.getVCards(request)
                        .enqueue(new Callback<VCardResponse>() {

                            @Override public void onResponse(
                                    Call<VCardResponse> call, Response<VCardResponse> response) {
                                // Processing leaves the Retrofit callback thread, since the
                                // own-vCard chain and the database work should not run there.
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // A null body throws inside the try and is logged;
                                            // batching still continues after it.
                                            VCardResponse vResponse = response.body();
                                            ContactsManager.getInstance()
                                                    .initializeVCards(vResponse.getVcards(), true);

                                            if (vResponse.getVcards().size() > 0) {
                                                Uri uri =
                                                        Uri.parse(appContext
                                                                .getString(
                                                                R.string.vcardupdate));
                                                DatabaseManager realBase = ((IrisApp)appContext
                                                        .getApplicationContext()).getDatabase();
                                                if (realBase != null) {
                                                    realBase.dispatchChange(false, uri);
                                                }
                                                // Only the first vCard in the response is checked
                                                // for ownership.
                                                VCardBean vCardBean = vResponse.getVcards().get(0);
                                                if (vCardBean != null
                                                        && (getOwn || vCardBean.getJid().equalsIgnoreCase(getInstance().getUserJid()))) {
                                                    // A chain that is already running is not restarted;
                                                    // the response's other work still happens.
                                                    if (vCardDisposable == null || vCardDisposable.isDisposed()) {

                                                        // Finds the chat room jid first, then compares it
                                                        // and the conference data with the stored vCard. The
                                                        // work runs on the computation scheduler and the
                                                        // result is delivered on the main thread.
                                                        Observable<Boolean> disposableObservable =
                                                                Observable.just(vCardBean)
                                                                        .flatMap(vCardBean1 -> buildChatJid(realBase, vCardBean, vCardBean1))
                                                                        .flatMap(chatJid -> updateVCardConference(realBase, vCardBean, chatJid));
                                                        vCardDisposable = disposableObservable
                                                                .subscribeOn(Schedulers
                                                                        .computation())
                                                                .observeOn(AndroidSchedulers
                                                                        .mainThread())
                                                                .subscribe(
                                                                        success -> onVCardUpdated(success),
                                                                        throwable -> onVCardError(throwable));
                                                    }
                                                }
                                            } else {
                                                AppLog.logDebug(TAG,
                                                        "In onResponse() of getVCards() Response" +
                                                                " Code: " + response.code() +
                                                                " Response" +
                                                                " Message: " + response.message());
                                            }
                                        } catch (Exception ex) {
                                            AppLog.logException(TAG,
                                                    ex.getMessage(), ex);
                                        }
                                        if (userIds != null) {
                                            updateProfileFromSubscriber(userIds, maxIndex);
                                        }
                                    }

                                    private Observable<String> buildChatJid(DatabaseManager realBase,
                                                                            VCardBean vCardBean,
                                                                            VCardBean vCardBean1) throws Exception {
                                        // Chooses the chat jid. With the user's room available and
                                        // no chat stored, a pending jid saved in myroom_chat_jid
                                        // is reused, or a new room jid is created on UMS.
                                        // Otherwise it is the stored chat, or an empty string when
                                        // none exists.
                                        VCardBean vCard = realBase
                                                .getVCard(vCardBean.getJid());
                                        String freetext =
                                                PreferenceUtil.read("myroom_chat_jid",
                                                        null);
                                        if (RoomManager.getInstance().isMyRoomAvailable()
                                                && TextUtils.isEmpty(vCard.getChat())) {
                                            if (!TextUtils.isEmpty(freetext)) {
                                                return Observable.just(freetext);
                                            } else {
                                                return getInstance()
                                                        .createRoomJid(vCard.getJid());
                                            }
                                        } else if (TextUtils.isEmpty(vCard.getChat())) {
                                            return Observable.just("");
                                        } else {
                                            return Observable.just(vCard.getChat());
                                        }
                                    }

                                    private Observable<Boolean> updateVCardConference(
                                            DatabaseManager realBase, VCardBean
                                            vCardBean, String chatJid)
                                            throws Exception {
                                        // Works out what the stored vCard lacks: conference
                                        // numbers and SIP address (outside UCaaS mode only), a
                                        // chat room jid when none is stored, or a conference entry
                                        // to delete. Nothing is written when nothing changed.
                                        // Otherwise the vCard is saved and uploaded, and the
                                        // active room list is refreshed.
                                        VCardBean storedVCard =
                                                realBase.getVCard(
                                                        vCardBean.getJid());
                                        String confCall = null;
                                        String sipURI = vCardBean.getSipURI();
                                        String sip = null;
                                        boolean delConf = false;
                                        if (!Utils.isUcaasMode()) {
                                            UvsSession session =
                                                    CallingModuleManager.getInstance()
                                                            .getActiveUvsSession();
                                            UvsInfo uvsInfo =
                                                    CallingModuleManager.getInstance().getUvsInfo();
                                            if (session != null
                                                    && RoomManager.getInstance()
                                                    .isMeetMeEnabled()) {
                                                // Example: stored "100" with session numbers "100"
                                                // leaves confCall null, while stored "100" with
                                                // "200" sets it to "200".
                                                String numbers = session.getConferenceNumbers();
                                                // to avoid repeated writing into db
                                                if (TextUtils.isEmpty(storedVCard.getConfCall())
                                                        || (!TextUtils.isEmpty(numbers)
                                                                && !numbers.equalsIgnoreCase(
                                                                storedVCard.getConfCall()))) {
                                                    confCall = numbers;
                                                }
                                            } else if (uvsInfo != null
                                                    && RoomManager
                                                    .getInstance().isUvsEnabled()) {
                                                StringBuffer phoneNumberToSend =
                                                        new StringBuffer();
                                                // The UVS user name stands in when there is no
                                                // default number. Example: default "100" with a
                                                // MyRoom number "200" and one number of another type
                                                // gives "100;200".
                                                String defaultNumber = uvsInfo.getDefaultNumber();
                                                if (TextUtils
                                                        .isEmpty(defaultNumber)
                                                        && !TextUtils.
                                                        isEmpty(uvsInfo.getUserName())) {
                                                    defaultNumber = uvsInfo.getUserName();
                                                }
                                                if (!TextUtils.isEmpty(defaultNumber)) {
                                                    phoneNumberToSend.append(defaultNumber);
                                                    ArrayList<UvsPhoneNumber> phoneNumbers =
                                                            uvsInfo.getPhoneNumbers();
                                                    if (phoneNumbers != null) {
                                                        for (UvsPhoneNumber contact : phoneNumbers) {
                                                            if ("MyRoom"
                                                                    .equalsIgnoreCase(contact.getType())) {
                                                                phoneNumberToSend.append(";");
                                                                phoneNumberToSend.
                                                                        append(contact.getNumber());
                                                            }
                                                        }
                                                    }
                                                    String user = phoneNumberToSend.toString();
                                                    // to avoid repeated writing into db
                                                    if (TextUtils.isEmpty(storedVCard.getConfCall())
                                                            || (!TextUtils.isEmpty(user)
                                                            && !user.equalsIgnoreCase(
                                                            storedVCard.getConfCall()))) {
                                                        confCall = user;
                                                    }
                                                }
                                            } else if (!RoomManager.getInstance().isUvsEnabled()
                                                    && !RoomManager.getInstance().isMeetMeEnabled()
                                                    || !CallingModuleManager.getInstance().hasMeetMeRooms()
                                                    && TextUtils.isEmpty(storedVCard.getConfCall())
                                                    && RoomManager.getInstance().isMeetMeEnabled()) {
                                                // && binds tighter than ||. The conference entry is
                                                // deleted when neither UVS nor MeetMe is enabled, or
                                                // when MeetMe is enabled but has no rooms and no
                                                // conference is stored.
                                                delConf = true;
                                            }

                                            UcConfiguration
                                                    ucConfiguration = CallController
                                                    .getInstance().getUCConfiguration();
                                            // The SIP address is built from the SIP user name and
                                            // domain, and written when the vCard has none or a
                                            // different one.
                                            String sipAddress = ucConfiguration.getSipUserName()
                                                    + "@" + ucConfiguration.getSipDomain();
                                            // to avoid repeated writing into db
                                            if (TextUtils.isEmpty(sipURI)
                                                    || (!TextUtils.isEmpty(sipAddress)
                                                    && !sipAddress.equalsIgnoreCase(sipURI))) {
                                                sip = sipAddress;
                                            }
                                        }

                                        String myRoomJid = null;
                                        // to avoid repeated writing into db
                                        if (TextUtils.isEmpty(storedVCard.getChat())
                                                && !TextUtils.isEmpty(chatJid)) {

                                            // An existing chat jid is never replaced here; only an
                                            // empty one is filled.
                                            myRoomJid = chatJid;
                                        }
                                        if (realBase != null && (confCall != null
                                                || myRoomJid != null
                                                || sip != null
                                                || delConf)) {
                                            VCardBean mVCardBean =
                                                    realBase.getVCard(
                                                            vCardBean.getJid());

                                            if (mVCardBean != null) {
                                                if (TextUtils.isEmpty(mVCardBean.getJid())) {
                                                    mVCardBean.setJid(vCardBean.getJid());
                                                }
                                                if (!TextUtils.isEmpty(myRoomJid)) {
                                                    mVCardBean.setChat(myRoomJid);
                                                }
                                                if (!TextUtils.isEmpty(confCall)) {
                                                    mVCardBean.setConfCall(confCall);
                                                }
                                                if (!TextUtils.isEmpty(sip)) {
                                                    mVCardBean.setSipURI(sip);
                                                }

                                                if (delConf) {
                                                    mVCardBean.setConfCall(null);
                                                }
                                                // Waits for the save, so that uploadVCard, which
                                                // reads the own vCard from the database, sends the
                                                // updated copy.
                                                realBase.saveVCard(mVCardBean).waitForCompletion();
                                                // The chat jid goes along as freetext, so it stays
                                                // in myroom_chat_jid until the server accepts the
                                                // upload.
                                                uploadVCard(chatJid);
                                                MUCManager.getInstance().refreshActiveRoomList();
                                            }
                                        }
                                        return Observable.just(true);
                                    }

                                    private void onVCardUpdated(Boolean success) throws Exception {
                                        // Runs on the main thread after the chain succeeds.
                                        MUCManager.getInstance().fetchRoomConfiguration();
                                    }

                                    private void onVCardError(Throwable throwable) throws Exception {
                                        AppLog.logError(TAG, throwable.getMessage());
                                    }
                                });
                            }

                            @Override public void onFailure(
                                    Call<VCardResponse> call, Throwable t) {
                                AppLog.logDebug(TAG, "vCardResponse : " + t);
                                // A failed batch is skipped and the next one is requested, so one
                                // failure does not stop the rest.
                                updateProfileFromSubscriber(
                                        userIds,
                                        maxIndex);
                            }
                        });
            }
        });
    }

    /**
     * Method fetches the presence for the userIds from the server.
     * @param userIds the list of user ids
     * @param callback request callback.
     */
    public void requestPresence(final List<String> userIds,
                                final Callback<PresenceInfoResponse> callback) {
        // Without UMS the callback is not called.
        if (umsService == null) {
            return;
        }
        ensureExecutor();
        final PresenceInfoRequest presenceInfoRequest = new PresenceInfoRequest();
        presenceInfoRequest.setJids(userIds);
        Runnable command = new Runnable() {
            @Override
            public void run() {
                // Checked again on the executor, since the service may have been cleared after the
                // request was queued.
                if (umsService != null) {
                    Call<PresenceInfoResponse> call;
                    // The request body is the same either way; only the endpoint follows the V2
                    // presence setting.
                    if (Utils.isV2PresenceEnabled()) {
                        call =
                                umsService
                                        .getV2PresenceInfo(
                                                presenceInfoRequest);
                    } else {
                        call =
                                umsService
                                        .getPresenceInfo(
                                                presenceInfoRequest);
                    }
                    call.enqueue(callback);
                }
            }
        };
        executor.execute(command);

    }

    /**
     * Get Personal assistant data from UMS.
     * @param callback Callback for the response.
     */
    public void getPersonalAssistantData(final Callback<UMSPersonalAssistantData> callback) {
        // No ensureExecutor here: isUmsReady is true only after registerDevice has run, and
        // registerDevice creates the executor.
        if (!isUmsReady()) {
            return;
        }
        Runnable command = new Runnable() {
            @Override
            public void run() {
                String userId = PreferenceUtil.getInstance().getUdid(getUserJid());
                Call<UMSPersonalAssistantData> call;
                boolean isPaEnabled = FeatureFlags.getInstance().isPersonalAssistant();
                // The feature flag picks the V2 endpoint; both endpoints use the device udid.
                if (isPaEnabled) {
                    call = umsService.getV2PersonalAssistantData(userId);
                } else {
                    call = umsService.getPersonalAssistantData(userId);
                }
                if (call != null) {
                    call.enqueue(callback);
                }
            }
        };
        executor.execute(command);
    }

    /**
     * Set super presence to UMS.
     * @param presenceType Version of the super presence API.
     * @param presenceBean Presence being set.
     * @param callback Callback for the response.
     */
    public void showSuperPresence(final PresenceType presenceType,
                                  final PresenceBean presenceBean, final Callback<UMSResponse> callback) {
        if (!isUmsReady()) {
            return;
        }
        Runnable command = new Runnable() {
            @Override
            public void run() {
                String userId = PreferenceUtil.getInstance().getUdid(getUserJid());
                // V4 adds alert-me-first to the V3 fields. The V4 check stands alone, while V3 and
                // the base type form an if/else-if pair, so a V4 call sends exactly one V4
                // request.
                if (presenceType == PresenceType.SuperPresenceV4) {
                    ShowPresenceRequestV4 request = new ShowPresenceRequestV4();
                    request.setShow(presenceBean.getShowValue(PresenceManager.getInternalShow(presenceBean)));
                    request.setPriority(presenceBean.getPriority());
                    request.setExpirationDate(presenceBean.getExpTime());
                    request.setRingsplash(presenceBean.isRingSplash());
                    request.setXfernumber(presenceBean.getAttendantNumber());
                    request.setAlertMeFirst(presenceBean.getAlertMeFirst());
                    umsService.showSuperPresenceV4(
                            userId, request).enqueue(callback);
                }
                if (presenceType == PresenceType.SuperPresenceV3) {
                    ShowPresenceRequestV3 request = new ShowPresenceRequestV3();
                    request.setShow(presenceBean.getShowValue(
                            PresenceManager.
                                    getInternalShow(presenceBean)));
                    request.setPriority(presenceBean.getPriority());
                    request.setExpirationDate(
                            presenceBean.getExpTime());
                    request.setRingsplash(
                            presenceBean.isRingSplash());
                    request.setXfernumber(
                            presenceBean.getAttendantNumber());
                    umsService.showSuperPresenceV3(
                            userId, request).enqueue(callback);
                } else if (presenceType == PresenceType.SuperPresence){
                    // The base version sends only the show value and the priority.
                    ShowPresenceRequest request = new ShowPresenceRequest();
                    request.setShow(presenceBean.getShowValue());
                    request.setPriority(presenceBean.getPriority());
                    umsService.showSuperPresence(
                            userId, request).enqueue(callback);
                }
            }
        };
        executor.execute(command);
    }

    /**
     * Set super presence location.
     * @param locationType Type of location.
     * @param callback Callback for the response.
     */
    public void setSuperPresenceLocation(final PresenceBean.PresenceLocation locationType,
                                         final Callback<UMSResponse> callback) {
        if (!isUmsReady()) {
            return;
        }

        // Any HTTP reply, good or bad, restores the location in PresenceManager and goes to the
        // caller's callback, or is broadcast as self presence when there is none. A transport
        // failure only reaches a caller's callback.
        final Callback<UMSResponse> umsCallback = new Callback<UMSResponse>() {
            @Override
            public void onResponse(
                    Call<UMSResponse> call, Response<UMSResponse> response) {
                PresenceManager.getInstance().restoreLocation();
                if (callback != null) {
                    callback.onResponse(call, response);
                } else {
                    broadcastSelfPresence();
                }
            }

            @Override
            public void onFailure(
                    Call<UMSResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(call, t);
                }
            }
        };
        Runnable command = new Runnable() {
            @Override
            public void run() {
                String userId = PreferenceUtil.getInstance().getUdid(getUserJid());
                // The location type is wrapped and sent under this device's udid.
                LocationRequest request = new LocationRequest(locationType);
                umsService.setSuperPresenceLocation(
                        userId, request).enqueue(umsCallback);
            }
        };
        executor.execute(command);
    }

    /**
     * Set super presence location text.
     * @param request Location text request.
     * @param callback Callback to handle the response.
     */
    public void setSuperPresenceLocationText(final LocationTextRequest request,
                                             final Callback<UMSResponse> callback) {
        if (!isUmsReady()) {
            return;
        }
        Runnable command = new Runnable() {
            @Override
            public void run() {
                // The request is passed through unchanged.
                String userId = PreferenceUtil.getInstance().getUdid(getUserJid());
                umsService.setSuperPresenceLocationText(
                        userId, request).enqueue(callback);
            }
        };
        executor.execute(command);
    }

    /**
     * Set Free text for the super presence.
     * @param freeText Free text for super presence.
     * @param callback Callback for the response.
     */
    public void setSuperPresenceFreeText(final String freeText,
                                         final Callback<UMSResponse> callback) {
        if (!isUmsReady()) {
            return;
        }
        Runnable command = new Runnable() {
            @Override
            public void run() {
                String userId = PreferenceUtil.getInstance().getUdid(getUserJid());
                // The free text is sent as given; deletion goes through deleteSuperPresence.
                FreeTextRequest request = new FreeTextRequest();
                request.setFreeText(freeText);
                umsService.setSuperPresenceFreeText(
                        userId, request).enqueue(callback);
            }
        };
        executor.execute(command);
    }

    /**
     * Delete free text, location and super presence.
     * @param type Type of the details to be deleted.
     * @param callback Callback for the response.
     */
    public void deleteSuperPresence(final PresenceDeleteType type,
                                    final Callback<UMSResponse> callback) {
        if (!isUmsReady()) {
            return;
        }
        Runnable command = new Runnable() {
            @Override
            public void run() {
                String userId = PreferenceUtil.getInstance().getUdid(getUserJid());
                Call<UMSResponse> call = null;
                // Each of the five delete types maps to its own endpoint.
                switch (type) {
                    case DeleteFreeText:
                        call =
                                umsService
                                        .deleteSuperPresenceFreeText(
                                                userId);
                        break;
                    case DeleteLocation:
                        call =
                                umsService
                                        .deleteSuperPresenceLocation(
                                                userId);
                        break;
                    case DeletePresence:
                        call =
                                umsService
                                        .deleteSuperPresence(
                                                userId);
                        break;
                    case DeletePresenceV3:
                        call =
                                umsService.
                                        deleteSuperPresenceV3(userId);
                        break;
                    case DeletePresenceV4:
                        call =
                                umsService.
                                        deleteSuperPresenceV4(userId);
                        break;
                }
                if (call != null) {
                    call.enqueue(callback);
                }
            }
        };
        executor.execute(command);
    }

    /**
     * Marks all the messages as read.
     */
    public void requestAllMessages() {
        // Goes through markMessagesRead, so offline it is stored for later like any other read
        // request.
        MessageListRequest request = new MessageListRequest();
        request.setFrom("all");
        List<MessageListRequest.MessageId> ids =
                new ArrayList<>();
        ids.add(new MessageListRequest.MessageId("0"));
        request.setMessages(ids);
        markMessagesRead(request);
    }

    /**
     * Notifies the backend that the messages have been read.
     * Without a network connection the read state is stored offline.
     *
     * @param request
     *         Message List Request.
     */
    public void markMessagesRead(final MessageListRequest request) {
        if (!isUmsReady()) {
            return;
        }
        // Offline, the read state goes to MessageHistoryManager instead of the server, and nothing
        // is sent.
        if (!NetworkUtils.getInstance().isConnected(appContext)) {
            AppLog.logDebug(TAG, "mark messages read and store offline");
            MessageHistoryManager.getInstance().recordOfflineRead(request);
        } else {
            AppLog.logDebug(TAG, "Marking messages as read.");
            ensureExecutor();

            Runnable command = new Runnable() {
                @Override
                public void run() {
                    String userId = PreferenceUtil.getInstance().getUdid(getUserJid());
                    final Callback<UMSResponse> mUmsCallback =
                            new Callback<UMSResponse>() {
                                @Override
                                public void onResponse(
                                        final Call<UMSResponse> call,
                                        final Response<UMSResponse> response) {
                                    // A good reply clears MessageReadOffline, and the status
                                    // dispatch below follows either way. A transport failure is
                                    // only logged.
                                    UMSResponse baseUMSResponse = response.body();
                                    if (baseUMSResponse == null ||
                                            baseUMSResponse.isErrorResponse()) {
                                        AppLog.logDebug(TAG,
                                                response.code() + "::" +
                                                        response.message());
                                    } else {
                                        AppLog.logDebug(TAG,
                                                "Successfully marked messages as Read");
                                        PreferenceUtil.write("MessageReadOffline", null);
                                    }
                                    DatabaseManager dbManager =
                                            ((IrisApp)appContext
                                                    .getApplicationContext()).getDatabase();

                                    // Notify about the status change on failure or success.
                                    if (dbManager != null) {
                                        dbManager.dispatchChange(false, Uri
                                                .parse(appContext
                                                        .getString(
                                                R.string.messagestatusupdate)));
                                    }
                                }

                                @Override
                                public void onFailure(
                                        final Call<UMSResponse> call,
                                             final Throwable t) {
                                    AppLog.logException(TAG,
                                            t.getMessage(), t);
                                }
                            };
                    umsService.markMessagesAsRead(
                            userId, request).enqueue(mUmsCallback);
                }
            };
            executor.execute(command);
        }
    }

    /**
     * Uploads the contact storage to the server.
     *
     * @param contactStorage Contact storage content
     * @param timeStamp timestamp for the put call
     * @param callback Call back
     */
    public void setContactStorage(final String timeStamp,
                                  final String contactStorage,
                                  final Callback<UMSResponse> callback) {
        // Runs on the caller's thread, since enqueue is already asynchronous. Without UMS the
        // callback is not called.
        if (umsService == null) {
            return;
        }
        SetContactStorageRequest request = new SetContactStorageRequest();
        // The storage and the timestamp are each Base64-encoded without line breaks. Example:
        // timeStamp "123" becomes the encoded form of <timestamp
        // xmlns="bsft-private-storage">123</timestamp>.
        request.
                setContactStorage(Base64.encodeToString(
                        contactStorage.getBytes(),
                        Base64.NO_WRAP));
        String ts = "<timestamp xmlns=\"bsft-private-storage\">" +
                timeStamp + "</timestamp>";
        request.setTimestampBlob(new String(
                Base64.encode(
                        ts.getBytes(),
                        Base64.NO_WRAP)));
        String userJid = credentials.getUserName();
        umsService.setContactStorage(
                userJid, request).enqueue(
                callback);
    }

    /**
     * Sends message to UMS server and continues the logout process.
     * @param activity Instance of class "HomeScreenActivity"
     */
    public void logout(final HomeScreenActivity activity) {
        // The XSI state is changed before unregistering, and unregistering runs on the executor.
        XsiSessionManager.getInstance().setConnectionState(1);

        ensureExecutor();
        AppLog.logVerbose(TAG, "Doing Logout process");

        // Unregister the device and logout.
        Runnable command = () -> unregisterDevice(activity);
        executor.execute(command);
    }

    private void unregisterDevice(HomeScreenActivity activity) {
        // Unregisters this device from UMS. Once UMS answers, whatever the outcome, the Firebase
        // token is deleted and the stored config, profile and token are cleared; then the activity
        // is cleaned up and finished.
        String userId = PreferenceUtil.getInstance().getUdid(getUserJid());

        final Callback<UMSResponse> callback =
                new Callback<UMSResponse>() {
                    @Override public void onResponse(Call<UMSResponse> call,
                                                     Response<UMSResponse> response) {
                        UMSResponse responseUMSResponse = response.body();
                        AppLog.logDebug(TAG, "Device Unregistration Success " +
                                "Status:: " + response.code() + "::" +
                                response.message());
                        if (responseUMSResponse == null || responseUMSResponse.isErrorResponse()) {
                            AppLog.logDebug(TAG, "Error unregistering the device : " +
                                    response.code() + "::" + response.message());
                            deleteFirebaseToken();
                            // An error reply also shows a notification and dismisses progress, but
                            // logout still continues.
                            showUnregisterError(response.message());
                        } else {
                            deleteFirebaseToken();
                        }
                        clearLocalState();
                    }

                    @Override public void onFailure(Call<UMSResponse> call, Throwable t) {
                        AppLog.logDebug(TAG, "Device Unregistration Failed:: " + t.getMessage());
                        deleteFirebaseToken();
                        clearLocalState();
                    }

                    private void deleteFirebaseToken() {
                        // deleteToken blocks, so it runs on its own thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AppLog.logDebug(TAG, "Deleting Firebase token");
                                    FirebaseInstanceId.getInstance().deleteToken(
                                            appContext.getString(R.string.gcm_defaultSenderId),
                                            "FCM");
                                } catch (Exception e) {
                                    AppLog.logException(TAG, e.getMessage(), e);
                                }
                            }
                        }).start();
                    }

                    private void clearLocalState() {
                        // Clearing the stored raw and parsed configs and the profile leaves the
                        // next start with no stored config to load.
                        PreferenceUtil.write("RAW_UCAAS_CONFIG_DATA",
                                null);
                        PreferenceUtil.write("RAW_CONFIG_DATA",
                                null);
                        PreferenceUtil.write("CONFIG_DATA",
                                null);
                        PreferenceUtil.write("PROFILE_DATA",
                                null);

                        clearUcaasToken();
                        NotificationCenter.getInstance().cancelNotifications(activity);
                        CallingModuleManager.getInstance().shutdown();
                        activity.cleanUpData();
                        activity.finish();
                    }

                    private void showUnregisterError(String msg) {
                        ErrorInfo errorInfo = new ErrorInfo(
                                1005,
                                String.format(
                                        appContext
                                                .getResources()
                                                .getString(R.string.device_registration_failed),
                                        msg),
                                System.currentTimeMillis());
                        SystemNotificationManager.getInstance().addNotification(errorInfo);
                        Utils.dismissProgress();
                    }
                };

        if (umsService == null) {
            // Without UMS nothing is unregistered: XSI is disconnected and the same local data is
            // cleared right away.
            XsiSessionManager.getInstance().disconnect(true);

            PreferenceUtil.write("RAW_UCAAS_CONFIG_DATA",
                    null);
            PreferenceUtil.write("RAW_CONFIG_DATA",
                    null);
            clearUcaasToken();
            PreferenceUtil.write("CONFIG_DATA",
                    null);
            PreferenceUtil.write("PROFILE_DATA",
                    null);

            NotificationCenter.getInstance().cancelNotifications(activity);
            CallingModuleManager.getInstance().shutdown();

            activity.cleanUpData();
            activity.finish();
            return;
        }
        // The unregistration is addressed by the user's jid and this device's udid.
        umsService
                .unregisterDevice(
                        getUserJid(), userId)
                .enqueue(callback);
    }

    /**
     * Method to get All the Conferences/Rooms the current user has joined.
     * @param callback Callback for the response.
     */
    public void getActiveRoomList(final Callback<MUCRoomListResponse> callback) {
        if (!isUmsReady()) {
            return;
        }

        AppLog.logDebug(TAG, "Calling getActiveRoomList");
        Runnable command = new Runnable() {
            @Override
            public void run() {
                // Rooms are listed for this device's udid.
                String userId = PreferenceUtil.getInstance().getUdid(getUserJid());
                umsService.getActiveRoomList(
                        userId).enqueue(callback);
            }
        };
        executor.execute(command);
    }

    /**
     * Method to get configuration details for a particular room/conference.
     * @param roomId room Id.
     * @param subJid User jid.
     * @param callback Callback for the response.
     */
    public void fetchRoomConfiguration(
            final String roomId, final String subJid,
            final Callback<MUCRoomConfigResponse> callback) {
        if (!isUmsReady()) {
            AppLog.logDebug(TAG, "Calling fetchRoomConfiguration. Http Services is null");
            return;
        }
        AppLog.logDebug(TAG, "Calling fetchRoomConfiguration");
        Runnable command = new Runnable() {
            @Override
            public void run() {
                // Errors thrown while creating or enqueueing the call are logged, and the callback
                // is not told.
                try {
                    umsService
                            .getRoomConfiguration(
                                    roomId, subJid)
                            .enqueue(callback);
                } catch (Exception ex) {
                    AppLog.logException(TAG,
                            ex.getMessage(), ex);
                }
            }
        };
        executor.execute(command);
    }

    /**
     * Method used to activate or deactivate JoinRoom Authorisation.
     * @param roomId room id.
     * @param subJid User jid.
     * @param request Authorisation request.
     * @param callback Callback for the response.
     */
    public void authoriseJoinRoom(
            final String roomId, final String subJid,
            final AuthoriseMUCJoinRoomRequest request,
            final Callback<UMSResponse> callback) {
        if (!isUmsReady()) {
            AppLog.logDebug(TAG, "Calling authorise to JoinRoom. Http Services is null");
            return;
        }
        AppLog.logDebug(TAG, "Calling authorise to JoinRoom");
        Runnable command = new Runnable() {
            @Override
            public void run() {
                try {
                    umsService
                            .authoriseToJoinRoom(
                                        roomId, subJid, request)
                            .enqueue(callback);
                } catch (Exception ex) {
                    AppLog.logException(TAG,
                            ex.getMessage(), ex);
                }
            }
        };
        executor.execute(command);
    }

    /**
     * Method used to accept Subscriber Authorization Request.
     * @param roomId room id.
     * @param requestId id of the authorisation request.
     * @param subJid subscriber address.
     * @param request Request to accept/reject subscriber.
     * @param callback Callback for the response.
     */
    public void acceptSubscriber(
        final String roomId, final String requestId,
            final String subJid, final MUCGuestRequest request,
            final Callback<UMSResponse> callback) {
        AppLog.logDebug(TAG, "Accept subscriber");
        if (!isUmsReady()) {
            return;
        }
        Runnable command = new Runnable() {
            @Override
            public void run() {
                // Subscriber requests are addressed by room, request and subscriber ids, not by
                // this device's udid.
                umsService
                        .acceptSubscriber(
                                roomId,
                                requestId, subJid, request)
                        .enqueue(callback);
            }
        };
        executor.execute(command);
    }

    /**
     * Method to reject subscriber.
     * @param roomId room id.
     * @param requestId id of the authorisation request.
     * @param subJid subscriber address.
     * @param request Request to accept/reject subscriber.
     * @param callback Callback for the response.
     */
    public void rejectSubscriber(
        final String roomId, final String requestId,
            final String subJid,
            final MUCGuestRequest request,
            final Callback<UMSResponse> callback) {
        AppLog.logDebug(TAG, "Reject subscriber");
        if (!isUmsReady()) {
            return;
        }
        Runnable command = new Runnable() {
            @Override
            public void run() {
                umsService
                        .rejectSubscriber(
                                roomId,
                                requestId,
                                subJid, request)
                        .enqueue(callback);
            }
        };
        executor.execute(command);
    }

    /**
     * Method used to accept guest User to Join a Room.
     * @param roomId room id.
     * @param requestId id of the authorisation request.
     * @param request Request to accept/reject subscriber.
     * @param callback Callback for the response.
     */
    public void acceptGuestUser(final String roomId,
                                final String requestId,
                                final MUCGuestRequest request,
                                final Callback<UMSResponse> callback) {
        AppLog.logDebug(TAG, "Calling joinRoom");
        if (!isUmsReady()) {
            return;
        }
        Runnable command = new Runnable() {
            @Override
            public void run() {
                // Guest requests carry this device's udid as well as the room and request ids.
                String userId = PreferenceUtil.getInstance().getUdid(getUserJid());
                umsService
                        .acceptGuestUser(
                                userId,
                                roomId,
                                requestId, request)
                        .enqueue(callback);
            }
        };
        executor.execute(command);
    }

    /**
     * Reject guest user.
     * @param roomId room id.
     * @param requestId id of the authorisation request.
     * @param request Request to accept/reject subscriber.
     * @param callback Callback for the response.
     */
    public void rejectGuestUser(final String roomId,
                                final String requestId,
                                final MUCGuestRequest request,
                                final Callback<UMSResponse> callback) {
        AppLog.logDebug(TAG, "Calling joinRoom");
        if (!isUmsReady()) {
            return;
        }
        Runnable command = new Runnable() {
            @Override
            public void run() {
                String userId = PreferenceUtil.getInstance().getUdid(getUserJid());
                umsService
                        .rejectGuestUser(
                                userId, roomId,
                                requestId, request)
                        .enqueue(callback);
            }
        };
        executor.execute(command);
    }

    /**
     * Method to Join a Conference/Room.
     * @param roomId room id.
     * @param request Join Room Request.
     * @param callback Callback for the response.
     */
    public void joinRoom(final String roomId,
                         final MUCJoinRoomRequest request,
                         final Callback<UMSResponse> callback) {
        AppLog.logDebug(TAG, "Calling joinRoom");
        if (!isUmsReady()) {
            return;
        }
        Runnable command = new Runnable() {
            @Override
            public void run() {
                String userId = PreferenceUtil.getInstance().getUdid(getUserJid());
                umsService.joinRoom(
                        userId,
                        roomId, request).enqueue(callback);
            }
        };
        executor.execute(command);
    }

    /**
     * Method to leave the room.
     * @param roomId room id.
     * @param callback Callback for the response.
     */
    public void leaveRoom(final String roomId, final Callback<UMSResponse> callback) {
        AppLog.logDebug(TAG, "Calling leaveRoom");
        if (!isUmsReady()) {
            return;
        }
        Runnable command = new Runnable() {
            @Override
            public void run() {
                String userId = PreferenceUtil.getInstance().getUdid(getUserJid());
                umsService
                        .leaveRoom(
                                userId, roomId)
                        .enqueue(callback);
            }
        };
        executor.execute(command);
    }

    /**
     * Method used to get participant List of a room.
     * @param roomId room id.
     * @param callback Callback for the response.
     */
    public void getParticipantList(
            final String roomId, final Callback<MUCParticipantList> callback) {
        AppLog.logDebug(TAG, "Calling getParticipantList");
        if (!isUmsReady()) {
            return;
        }
        Runnable command = new Runnable() {
            @Override
            public void run() {
                String userId = PreferenceUtil.getInstance().getUdid(getUserJid());
                umsService
                        .getParticipantList(
                                userId, roomId)
                        .enqueue(callback);
            }
        };
        executor.execute(command);
    }

    /**
     * Fetches muc queue.
     * @param callback Callback with the response.
     */
    public void getMucQueue(final Callback<MUCQueueResponse> callback) {
        // When UMS is not ready, the callback is not called.
        ensureExecutor();
        AppLog.logDebug(TAG, "Calling getMUCQueue");
        if (!isUmsReady()) {
            return;
        }
        Runnable command = new Runnable() {
            @Override
            public void run() {
                String userId = PreferenceUtil.getInstance().getUdid(getUserJid());
                umsService
                        .getMUCQueue(
                                userId)
                        .enqueue(callback);
            }
        };
        executor.execute(command);
    }

    /**
     * Method to get reseller details for a service provider code.
     * @param spCode Service provider code.
     * @param callback Callback for the response.
     */
    public void getResellerDetailsForSpCode(final String spCode,
                                            final io.reactivex.observers.DisposableObserver<DynamicBrandingResponse> callback, final boolean checkVersion, final boolean post) {
        AppLog.logDebug(TAG, "Calling getResellerDetailsForSPCode");
        // checkVersion decides where the request runs: on the executor or on the caller's thread.
        // post decides whether the branding version is sent.
        ensureUcaasService();
        // The post flag arrives in requestSpCodeBranding's first parameter, which adds the version
        // when it is true.
        Runnable command = () -> requestSpCodeBranding(post, spCode, callback);
        if (checkVersion) {
            ensureExecutor();
            executor.execute(command);
        } else {
            command.run();
        }
    }

    private void requestSpCodeBranding(boolean checkVersion, String spCode,
                                       io.reactivex.observers.DisposableObserver<DynamicBrandingResponse> callback) {
        String version = null;
        if (checkVersion) {
            version = appContext.getString(R.string.resellerConfigBrandingVersion);
        }
        // This call adapter runs the request when it is subscribed, on the subscribing thread,
        // which is why callers choose between the executor and the current thread.
        ucaasService
                .getResellerDetailsForSpCode(spCode, version)
                .subscribe(callback);
    }

    /**
     * Method to get reseller details for the stored service provider code.
     */
    public void getResellerDetailsForUser(final io.reactivex.observers.DisposableObserver<DynamicBrandingResponse> callback, final boolean shouldExecute) {
        AppLog.logDebug(TAG, "Calling getResellerDetailsForUser");

        ensureUcaasService();
        Runnable command = () -> requestUserBranding(callback);
        if (shouldExecute) {
            ensureExecutor();
            executor.execute(command);
        } else {
            command.run();
        }
    }

    private void requestUserBranding(io.reactivex.observers.DisposableObserver<DynamicBrandingResponse> callback) {
        // Uses the stored SP_CODE, which may be null, and always sends the branding version.
        ucaasService
                .getResellerDetailsForSpCode(
                        PreferenceUtil.get("SP_CODE",
                        null), appContext.getString(R.string.resellerConfigBrandingVersion))
                .subscribe(callback);
    }

    /**
     * Method to authenticate subscriber with HUB Authentication token.
     * @return Observable for the response
     */
    private Observable<AuthenticateSubscriberResponse> authenticateSubscriber(String token) {
        AppLog.logDebug(TAG, "get authenticate subscriber observable");
        // The service must exist before the request below. The SP code is included only when one
        // is stored.
        ensureUcaasService();
        AuthenticateSubscriberRequest request;

        String spCode = PreferenceUtil.get("SP_CODE", null);
        if (!TextUtils.isEmpty(spCode)) {
            request = new AuthenticateSubscriberRequest(spCode);
        } else {
            request = new AuthenticateSubscriberRequest();
        }

        // The XSI user address and the hub token identify the subscriber.
        request.setBwuserid(XsiSessionManager.getInstance().getUserAddress());
        request.setBwauthtoken(token);
        return ucaasService.authenticateSubscriber(request);
    }

    /**
     * Method to get hub authorization and emit UCaaS token.
     * @return Observable for the response
     */
    private Observable<String> fetchUcaasToken() {
        AppLog.logDebug(TAG, "Fetching UCaaS Token");
        // Hub authentication yields a hub token, which is exchanged for a UCaaS token.
        // buildUcaasToken caches and emits it, or ends the stream with an error.
        return XsiSessionManager.getInstance()
                .authenticateHubUser()
                .flatMap((Function<String, ObservableSource<AuthenticateSubscriberResponse>>) this::fetchAuthSubscriber)
                .flatMap((Function<AuthenticateSubscriberResponse, ObservableSource<String>>) this::buildUcaasToken);
    }

    private Observable<AuthenticateSubscriberResponse> fetchAuthSubscriber(String token) {
        return authenticateSubscriber(token);
    }

    private Observable<String> buildUcaasToken(AuthenticateSubscriberResponse authenticateSubscriberResponse) {
        // A response without an error is cached in memory as a bearer value and user id, and
        // persisted whole as JSON under UCAAS_TOKEN, from which getUcaasToken can rebuild both.
        if (authenticateSubscriberResponse != null) {
            AppLog.logDebug(TAG, "Successfully fetched UCaaS Token");

            if (checkAuthResponse(authenticateSubscriberResponse))  {
                ucaasAuthToken = "Bearer " + authenticateSubscriberResponse.getUcaas_auth_token();
                ucaasUserId = authenticateSubscriberResponse.getUcaas_userid();
                Gson gson = new Gson();
                PreferenceUtil.write("UCAAS_TOKEN",
                        gson.toJson(authenticateSubscriberResponse,
                        AuthenticateSubscriberResponse.class));
                return Observable.just(ucaasAuthToken);
            }
        }
        return Observable.error(new Exception("Authentication Error"));
    }

    private boolean checkAuthResponse(AuthenticateSubscriberResponse authenticateSubscriberResponse) {
        // An error in the response is broadcast with a readable message: ColorUtils' mapping of
        // the error code, or the server's description when there is no mapping.
        if (authenticateSubscriberResponse.getError() != null) {
            String errorMsg =
                    ColorUtils.getErrorMessage(
                            appContext,
                            authenticateSubscriberResponse.getError());

            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = authenticateSubscriberResponse.getError_description();
            }
            Intent intent = new Intent();
            intent.setAction(appContext.getString(R.string.ucaas_error));
            intent.putExtra("error_message", errorMsg);
            LocalBroadcastManager.getInstance(Utils.getContext()).sendBroadcast(intent);
            return false;
        }
       return true;
    }

    /**
     * Refresh the UCaaS token if it is expired or invalid.
     */
    private void refreshUcaasToken() {

        // Clears the cached token, then under tokenLock blocks until a new one is fetched. Callers
        // that arrived while a fetch was running find the new token once they get the lock, and
        // return.
        AppLog.logDebug(TAG, "Token expired, refreshing");
        clearUcaasToken();
        synchronized (tokenLock) {
            if (!TextUtils.isEmpty(getUcaasToken())) {
                AppLog.logDebug(TAG, "UCaaS Token found, exiting from refreshing");
                return;
            }

            awaitTokenRefresh();
        }
    }

    private void awaitTokenRefresh() {
        // The one-element array lets the observer mark completion; the thread then waits on this
        // object until done is set. If the chain finishes on this thread before the wait, the loop
        // sees done already set and does not wait.
        final boolean[] done = {false};
        fetchUcaasToken().subscribe(new io.reactivex.observers.DisposableObserver<String>() {
            @Override
            public void onNext(String token) {
                onTokenRefreshed(token);
            }

            @Override
            public void onError(Throwable e) {
                AppLog.logException(TAG, e.getMessage(), e);
                try {
                    // An HTTP error body is parsed as an authentication response, so its error can
                    // be broadcast like any other.
                    if (e instanceof HttpException) {
                        String json =
                                ((HttpException) e)
                                        .response().errorBody().string();
                        Gson gson = new Gson();
                        AuthenticateSubscriberResponse
                                authenticateSubscriberResponse =
                                gson.fromJson(
                                        json, AuthenticateSubscriberResponse.class);
                        checkAuthResponse(authenticateSubscriberResponse);
                    }
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                // Success and failure both release the waiting thread; on success buildUcaasToken
                // has already cached the token.
                synchronized (HttpManager.this) {
                    done[0] = true;
                    HttpManager.this.notify();
                }
            }

            public void onTokenRefreshed(String ucaasAuthToken) {
                AppLog.logDebug(TAG, "Refreshed token successfully");
                synchronized (HttpManager.this) {
                    done[0] = true;
                    HttpManager.this.notify();
                }
            }

            @Override
            public void onComplete() {

            }
        });
        synchronized (this) {
            try {
                // The loop waits again after any wake-up that did not set done.
                while (!done[0]) {
                    wait();
                }
            } catch (Exception ex) {
                AppLog.logException(TAG,
                        ex.getMessage(), ex);
            }
        }
    }

    /**
     * Fetches the UCaaS config on the executor.
     */
    private void fetchUcaasConfigAsync(final io.reactivex.observers.DisposableObserver<ConfigDetailsBean> emitter, final boolean recursive) {

        AppLog.logDebug(TAG, "Fetching UCaaS Config");
        ensureExecutor();
        // The download runs on the executor because it may block on a token refresh.
        executor.execute(() -> downloadUcaasConfig(emitter, recursive));

    }

    private void downloadUcaasConfig(io.reactivex.observers.DisposableObserver<ConfigDetailsBean> emitter, boolean recursive) {
        // Without a discovered UCaaS server (signed in without an access code) there is no UCaaS
        // config: the device config alone is used.
        if (!Utils.isUcaasConfigured()) {
            emitter.onNext(null);
            return;
        }
        // A missing stored token triggers a blocking refresh before the request.
        String token = PreferenceUtil.read("UCAAS_TOKEN", null);
        if (token == null) {
            AppLog.logDebug(TAG, "getUCaaSConfig, no UCaaS token found");
            refreshUcaasToken();
        }
        token = getUcaasToken();
        if (token != null) {
            // The device type sent depends on the isTablet resource.
            String deviceType = (appContext.getResources().getBoolean(R.bool.isTablet) ?
                    "tablet" : "mobile");
            // A new UCaaS service is built for each download against the current BAM URL, which
            // also replaces the shared field.
            createUcaasService(getBamUrl(), true)
                    .getClientConfig(deviceType, token).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Runnable command = () -> handleConfigResponse(response, recursive, emitter);
                    // Handling can block on a token refresh, so when Retrofit delivers on the main
                    // thread the work moves to the executor.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        executor.execute(command);
                    } else {
                        command.run();
                    }
                }

                private void handleConfigResponse(Response<ResponseBody> response, boolean recursive, io.reactivex.observers.DisposableObserver<ConfigDetailsBean> emitter) {
                    try {
                        if (!response.isSuccessful()) {
                            AppLog.logDebug(TAG, "Auth error Fetching UCaaS Config, "
                                    + recursive);
                            // A 401 is retried once. After a refresh the download repeats with
                            // recursive false, so a second 401 ends in an error instead of another
                            // retry.
                            if (response.code() == 401 && recursive) {
                                refreshUcaasToken();
                                if (getUcaasToken() != null) {
                                    fetchUcaasConfigAsync(emitter, false);
                                } else {
                                    emitter.onError(
                                            new Exception(
                                                    response.message()));
                                }
                            } else {
                                emitter.onError(
                                        new Exception(response.message()));
                            }
                        } else {
                            // The raw config is stored with its download time, parsed non-strictly
                            // and emitted. The user's subscriber details are then fetched in the
                            // background.
                            String ucaasRawConfig =
                                    response.body().string();
                            if (ucaasRawConfig != null) {
                                PreferenceUtil.write(
                                        "RAW_UCAAS_CONFIG_DATA",
                                        ucaasRawConfig);
                                PreferenceUtil.put(
                                        "AUTOMATIC_UPDATE_UCAAS_CONFIG_DOWNLOADED_TIMESTAMP",
                                        System.currentTimeMillis());

                                emitter.onNext(
                                        new Persister().read(
                                                ConfigDetailsBean.class,
                                                new StringReader(ucaasRawConfig), false));
                                Set<String> userIds = new ArraySet<>();
                                userIds.add(XsiSessionManager.getInstance().getUserAddress());
                                // Subscriber details for the user's own address are saved and
                                // applied to the profile and the own vCard.
                                fetchSubscriberDetails(userIds, true);
                            } else {
                                AppLog.logDebug(TAG,
                                        "UCaaS Config download failed " +response.message());
                                emitter.onError(
                                        new Exception(String.format(
                                                appContext.getResources().
                                                        getString(R.string.config_file_error),
                                                appContext.getResources()
                                                        .getString(R.string.app_name))));
                            }
                        }
                    } catch (Exception e) {
                        // Parse errors and other exceptions during handling end the observer with
                        // that error.
                        AppLog.logException(TAG, "Error while parsing UCaaS config xml", e);
                        emitter.onError(e);
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    emitter.onError(t);
                }
            });
        } else {
            // No token, even after a refresh, ends the download with the generic config error.
            emitter.onError(new Exception(String.format(
                    appContext.getResources().
                            getString(R.string.config_file_error),
                    appContext.getResources()
                            .getString(R.string.app_name))));
        }
    }

    public void getUcaasConfig(final io.reactivex.observers.DisposableObserver<ConfigDetailsBean> emitter) {
        AppLog.logDebug(TAG, "Calling getUCaaSConfig");
        // recursive true allows one retry after a 401.
        fetchUcaasConfigAsync(emitter, true);
    }

    private void clearUcaasToken() {
        // Clearing both the preference and the cache makes the next getUcaasToken return null
        // until a refresh succeeds.
        PreferenceUtil.remove("UCAAS_TOKEN");
        ucaasAuthToken = null;
    }

    private String getUcaasToken() {
        // On first use, rebuilds the bearer value and user id from the stored authentication
        // response. The result is null when nothing is stored.
        if (ucaasAuthToken == null) {
            String data = PreferenceUtil.read("UCAAS_TOKEN", null);
            if (data != null) {
                Gson gson = new Gson();
                // fetch token from shared preferences
                AuthenticateSubscriberResponse response =
                        gson.fromJson(data, AuthenticateSubscriberResponse.class);
                ucaasAuthToken = "Bearer " + response.getUcaas_auth_token();
                ucaasUserId = response.getUcaas_userid();
            }
        }

        return ucaasAuthToken;
    }

    /**
     * Method to start my room.
     * @param response Subscriber Details that is required by the caller.
     * @return Observable with the start room response.
     */
    public Observable<StartMyRoomResponse> startMyRoom(SubscriberDetailsResponse response) {
        // Starts the subscriber's room with a synchronous call, so it must run off the main
        // thread. A 401, or a 400 while the UCaaS user id is empty, returns a response with status
        // 401 so that handleStartRoomResponse refreshes the token. Other failures and I/O errors
        // become an "unable to start call" error.
        if (response == null ||
                (response.getImpid() == null || response.getMyroom().getMucroomJID() == null)) {
            AppLog.logDebug(TAG, "startMyRoom: Subscriber details missing impid or muc " + response);
            return Observable.error(
                    new Exception(appContext.getString(R.string.unable_to_start_call)));
        }

        ChatContact
                contactInfo = ContactsManager.getInstance().getOwnContactInfo();
        if (contactInfo != null) {
            // The user owns the room when their own contact id matches the subscriber's user id,
            // ignoring case.
            boolean isOwner = contactInfo.getUserId().equalsIgnoreCase(response.getBwuserid());
            IrisApp app = (IrisApp) Utils.getContext().getApplicationContext();
            DatabaseManager realBase = app.getDatabase();
            UCaaSSubscriberDetails dbContact = realBase.getSubscriberByName(contactInfo.getUserId());
            String impId;
            // The IMP id comes from the stored subscriber row when there is one, and from the
            // contact info otherwise.
            if (dbContact == null) {
                impId = contactInfo.getImpId();
            } else {
                impId = dbContact.getImpId();
            }
            String userId = ucaasUserId;
            StartMyRoomRequest.Profile profile =
                    new StartMyRoomRequest
                            .Profile(
                            Utils.getFormattedContactName(contactInfo),
                                    userId, impId, isOwner, Utils.getLanguage());
            StartMyRoomRequest request =
                    new StartMyRoomRequest(response.getMyroom().getConferenceId(), profile);

            // Synchronous call
            Call<StartMyRoomResponse> startMyRoomResponseCall =
                    ucaasService.startMyRoom(request,
                            getUcaasToken());
            try {
                Response<StartMyRoomResponse> hubResponse
                        = startMyRoomResponseCall.execute();
                StartMyRoomResponse startMyRoomResponse = null;
                if (hubResponse.isSuccessful()) {
                    startMyRoomResponse = hubResponse.body();
                    startMyRoomResponse.setStatusCode(hubResponse.code());
                } else if (hubResponse.code() == 401
                        || (hubResponse.code() == 400 && TextUtils.isEmpty(userId))) {
                    startMyRoomResponse = new StartMyRoomResponse();
                    startMyRoomResponse.setStatusCode(401);
                } else {
                    return Observable.error(
                            new Exception(
                                    appContext.getString(R.string.unable_to_start_call)));
                }

                return Observable.just(startMyRoomResponse);
            } catch (IOException ex) {
                AppLog.logException(TAG, ex.getMessage(), ex);
            }
        } else {
            AppLog.logDebug(TAG, "startMyRoom: Contact Info is null");
        }
        return Observable.error(
                new Exception(appContext.getString(R.string.unable_to_start_call)));
    }

    public Observable<String> joinMyRoom(String userId) {
        AppLog.logDebug(TAG, "Calling startMyRoom");

        // Looks up the subscriber (database first, server if missing), starts their room, and then
        // either opens the meeting link or refreshes the token.
        return getSubscriberDetailsObservable(userId, true)
                .flatMap(
                        (Function<SubscriberDetailsResponse, ObservableSource<StartMyRoomResponse>>)
                                this::startRoomRequest)
                .flatMap((Function<StartMyRoomResponse, ObservableSource<String>>)
                        this::handleStartRoomResponse);
    }

    private Observable<StartMyRoomResponse> startRoomRequest(SubscriberDetailsResponse subscriberDetailsResponse) {
        return startMyRoom(subscriberDetailsResponse);
    }

    private Observable<String> handleStartRoomResponse(
            StartMyRoomResponse response) {
        if (response != null) {
            // After a 401 the token is refreshed and "refresh token" is emitted. The room is not
            // restarted here, so the subscriber decides whether to retry.
            if (response.getStatusCode() == 401) {
                refreshUcaasToken();
                if (getUcaasToken() != null) {
                    return Observable.just("refresh token");
                } else {
                    return Observable.error(
                            new Exception(
                                    appContext.getString(R.string.unable_to_start_call)));
                }
            } else {
                // Any other status opens the returned meeting link.
                Utils.openMeetLink(Uri.parse(response.getLmsUrl()));
                return Observable.just("success");
            }
        } else {
            return Observable.error(
                    new Exception(
                            appContext.getString(R.string.unable_to_start_call)));
        }
    }

    public void callRoom(final ChatContact contactInfo, final io.reactivex.observers.DisposableObserver<String> observer) {
        // A null contact fails the observer at once, without using the executor.
        if (contactInfo == null) {
            AppLog.logDebug(TAG, "Contact Info is null aborting callRoom");
            observer.onError(new Exception(appContext.getString(R.string.unable_to_process)));
            return;
        }
        // Runs on the executor because joinMyRoom makes blocking calls.
        executor.execute(() -> startCallRoom(contactInfo, observer));
    }

    private static void startCallRoom(ChatContact contactInfo, io.reactivex.observers.DisposableObserver<String> observer) {
        // Static, so it goes through the current singleton rather than a captured instance.
        getInstance().joinMyRoom(contactInfo.getUserId())
                .subscribe(observer);
    }

    /**
     * Gets subscriber details from the local DB; if not available, optionally fetches them from the server.
     * @param userId User id of the participant.
     * @param fetchFromDb Whether the server is to be called if the details are not found in db.
     * @return Observable with the subscriber details.
     */
    public Observable<SubscriberDetailsResponse> getSubscriberDetailsObservable(final String userId, boolean fetchFromDb) {
        // Rebuilds a subscriber response from the stored row, including room data and PSTN access
        // numbers. When no row exists and the flag is true, the server is queried synchronously
        // and the first result is used. No result gives an "unable to start call" error.
        SubscriberDetailsResponse subscriberDetails = null;
        IrisApp app = (IrisApp) Utils.getContext().getApplicationContext();
        DatabaseManager realBase = app.getDatabase();
        if (realBase != null) {
            UCaaSSubscriberDetails dbContact = realBase.getSubscriberByName(userId);
            if (dbContact != null) {
                subscriberDetails = new SubscriberDetailsResponse();
                subscriberDetails.setBwuserid(userId);
                subscriberDetails.setImpid(dbContact.getImpId());
                SubscriberDetailsResponse.GetRoomResponse myRoom
                        = new SubscriberDetailsResponse.GetRoomResponse();
                myRoom.setJoinUrl(dbContact.getJoinUrl());
                myRoom.setConferenceId(dbContact.getConferenceId());
                myRoom.setName(dbContact.getName());
                myRoom.setOwnerJID(dbContact.getOwnerJid());
                myRoom.setMucroomJID(dbContact.getMucroomJid());
                subscriberDetails.setMyroom(myRoom);
                List<SpstnAccessNumber> accessNumbers = dbContact.getAccessNumbers();
                if (accessNumbers != null) {
                    List<SubscriberDetailsResponse
                            .AccessNumber> subAccessNumbers = new ArrayList<>();
                    for (SpstnAccessNumber accNum : accessNumbers) {
                        SubscriberDetailsResponse.AccessNumber num =
                                new SubscriberDetailsResponse.AccessNumber();
                        num.setDescription(accNum.getDescription());
                        num.setNumber(accNum.getNumber());
                        num.setLocale(accNum.getLocale());
                        subAccessNumbers.add(num);
                    }
                    myRoom.setPstnAccessNumbers(subAccessNumbers);
                }
            }
        }
        if (subscriberDetails == null &&  fetchFromDb) {
            AppLog.logDebug(TAG, "getSubscriberDetailsObservable, not found in DB");
            final Set<String> userIds = new ArraySet<>();
            userIds.add(userId);
            List<SubscriberDetailsResponse> users = getSubscriberDetails(userIds, true);
            if (users != null && users.size() > 0) {
                subscriberDetails = users.get(0);
            }
        }

        if (subscriberDetails == null) {
            return Observable.error(
                    new Exception(appContext.getString(R.string.unable_to_start_call)));
        } else {
            return Observable.just(subscriberDetails);
        }
    }

    /**
     * Fetch subscriber details.
     *
     * @param userIds User Ids for which the details are to be fetched.
     * @param writeToDb Whether the response is to be applied to the local data.
     */
    private void fetchSubscriberDetails(final Set<String> userIds, final boolean writeToDb) {
        AppLog.logDebug(TAG, "fetchSubscriberDetails");
        // getSubscriberDetails blocks on the network, so it runs on a new thread.
        new Thread(() -> syncSubscriberDetails(userIds, writeToDb)).start();
    }

    private void syncSubscriberDetails(Set userIds, boolean writeToDb) {
        List<SubscriberDetailsResponse> list = getSubscriberDetails(userIds, true);
        // With writeToDb set and results present, the own vCard's chat jid and the profile's IMP
        // id are updated from the first result.
        if (writeToDb && list != null && list.size() > 0) {
            updateChatRoomJid(list);
            updateProfileFromSubscriber(list);
        }
    }

    /**
     * Update user profile details from subscriber details.
     * @param subscriberDetailsResponseList Subscriber details.
     */
    private void updateProfileFromSubscriber(
            List<SubscriberDetailsResponse> subscriberDetailsResponseList) {
        try {
            AppLog.logDebug(TAG, "Update user profile details from subscriber details");

            // Only the first entry is used. Its IMP id is written into the XSI profile and
            // persisted under PROFILE_DATA when UCaaS is configured and the entry has one.
            SubscriberDetailsResponse subscriberDetails =
                    subscriberDetailsResponseList.get(0);
            UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfileData();
            if (subscriberDetails != null && userProfileData != null
                    && Utils.isUcaasConfigured()
                    && !TextUtils.isEmpty(subscriberDetails.getImpid())) {
                userProfileData.setImpId(subscriberDetails.getImpid());
                Gson gson = new Gson();
                PreferenceUtil.write("PROFILE_DATA",
                        gson.toJson(userProfileData));
            }
        } catch (Exception ex) {
            AppLog.logException(TAG,
                    "Error while updating user profile data from subscriber details", ex);
        }
    }

    /**
     * Get subscriber details and store them in the db.
     *
     * @param userAddresses User Ids for which the details are to be fetched.
     */
    private List<SubscriberDetailsResponse> getSubscriberDetails(final Set<String> userAddresses, boolean fetchToken) {
        // Synchronous: queries the subscribers and saves them as database rows. The given set is
        // changed: each returned user id is removed, and each address left over is saved as a row
        // carrying only its contact id. Example: asking for a, b and c with a and b returned saves
        // a full row for each of those and an empty row for c.
        try {
            List<SubscriberDetailsResponse> list = null;
            // Synchronous call
            String token = getUcaasToken();
            // Without a token nothing is requested and null is returned.
            if (token == null) {
                AppLog.logDebug(TAG, "getSubscriberDetails. Token is null");
                return null;
            }
            SubscriberDetailsRequest request = new SubscriberDetailsRequest(userAddresses);
            Call<List<SubscriberDetailsResponse>> detailsResponseCall =
                    ucaasService.getSubscriberDetails(request, token);
            Response<List<SubscriberDetailsResponse>> hubResponse
                    = detailsResponseCall.execute();
            if (hubResponse.isSuccessful()) {
                List<SubscriberDetailsResponse> subscriberDetailsResponseList =
                        hubResponse.body();
                if (subscriberDetailsResponseList == null) {
                    AppLog.logDebug(TAG, "getSubscriberDetails. " +
                            "subscriberDetailsResponseList is null");
                    return null;
                }
                List<UCaaSSubscriberDetails> dbContacts = new ArrayList<>();
                for (SubscriberDetailsResponse subscriberDetailsResponse
                        : subscriberDetailsResponseList) {
                    if (subscriberDetailsResponse != null) {
                        UCaaSSubscriberDetails mSubscribers = new UCaaSSubscriberDetails();
                        mSubscribers.setContactId(subscriberDetailsResponse.getBwuserid());
                        mSubscribers.setImpId(subscriberDetailsResponse.getImpid());
                        mSubscribers.setActivationType(subscriberDetailsResponse.getActivationtype());
                        mSubscribers.setStatus(subscriberDetailsResponse.getStatus());
                        SubscriberDetailsResponse.GetRoomResponse myRoomResponse =
                                subscriberDetailsResponse.getMyroom();
                        if (myRoomResponse != null) {
                            mSubscribers.setName(myRoomResponse.getName());
                            mSubscribers.setConferenceId(myRoomResponse.getConferenceId());
                            mSubscribers.setJoinUrl(myRoomResponse.getJoinUrl());
                            mSubscribers.setOwnerJid(myRoomResponse.getOwnerJID());
                            mSubscribers.setMucroomJid(myRoomResponse.getMucroomJID());
                            List<SubscriberDetailsResponse.AccessNumber>
                                    accessNumbers = myRoomResponse.getPstnAccessNumbers();
                            if (accessNumbers != null) {
                                List<SpstnAccessNumber> pstnAccessNumbers
                                        = new ArrayList<>();
                                for (SubscriberDetailsResponse.AccessNumber accessNumber
                                        : accessNumbers) {
                                    SpstnAccessNumber pstnAccessNumber
                                            = new SpstnAccessNumber();
                                    pstnAccessNumber.setUserId(subscriberDetailsResponse.getBwuserid());
                                    pstnAccessNumber.setLocale(accessNumber.getLocale());
                                    pstnAccessNumber.setDescription(accessNumber.getDescription());
                                    pstnAccessNumber.setNumber(accessNumber.getNumber());
                                    pstnAccessNumbers.add(pstnAccessNumber);
                                }
                                mSubscribers.setAccessNumbers(pstnAccessNumbers);
                            }
                        }
                        dbContacts.add(mSubscribers);
                    }
                    userAddresses.remove(subscriberDetailsResponse.getBwuserid());
                }

                for (String userAddress : userAddresses) {
                    UCaaSSubscriberDetails mSubscribers = new UCaaSSubscriberDetails();
                    mSubscribers.setContactId(userAddress);
                    dbContacts.add(mSubscribers);
                }
                if (dbContacts.size() > 0) {
                    IrisApp app = (IrisApp) Utils.getContext().getApplicationContext();
                    DatabaseManager realBase = app.getDatabase();
                    if (realBase != null) {
                        realBase.saveSubscribers(dbContacts);
                    }
                }
                list = subscriberDetailsResponseList;
            } else if (hubResponse.code() == 401 && fetchToken) {
                // One retry after a 401, with fetchToken false, so a second 401 is logged instead
                // of retried. The set is unchanged at this point, so the retry asks for the same
                // addresses.
                AppLog.logDebug(TAG, "getSubscriberDetails. 401, retrying");
                refreshUcaasToken();
                String refreshtoken = getUcaasToken();
                if (refreshtoken == null) {
                    return null;
                }
                list = getSubscriberDetails(userAddresses, false);
            } else {
                AppLog.logDebug(TAG, "getSubscriberDetails. response code: " + hubResponse.code());
            }
            return list;
        } catch (Exception ex) {
            // Any exception is logged and null is returned.
            AppLog.logException(TAG,
                    ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Search the enterprise directory.
     * @param startIndex starting index for headers.
     * @param searchString search String.
     * @param lang language preference.
     * @param searchListener search listener.
     */
    public void searchEnterpriseDirectory(int startIndex, final String searchString,
                                          final String lang,
                                          final DirectorySearchListener searchListener, final boolean searchMultiple, boolean firstLintener) {
        // Each search starts with a new result list, which searchEnterpriseAsync fills across
        // pages.
        ArrayList<ChatContact> searchResults = new ArrayList<>();
        searchEnterpriseAsync(searchString, lang, startIndex, searchListener, true, searchResults, searchMultiple, firstLintener);
    }

    /**
     * Method that can be used to search users by name.
     * @param text Search String
     */
    public List<ChatContact> searchEnterpriseByName(final String text) {
        // Synchronous: builds the directory query string, turns it into a map and runs the query
        // on the calling thread. Errors give null.
        try {
            XsiQueryBuilder queryBuilder =
                    new XsiQueryBuilder(appContext, "", "", "");
            String searchQuery = queryBuilder.buildSearchQuery(text, DirectoryType.ENTERPRISE, true).toString();
            // Convert the Query String to a Map
            Map<String, String> newQueryMap = parseQueryString(searchQuery);
            return queryEnterpriseDirectory(newQueryMap, true, new ArrayList<>());
        } catch (Exception ex) {
            AppLog.logException(TAG, ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Method that can be used to search users by impId.
     * @param impId Impid to be searched.
     */
    public List<ChatContact> searchEnterpriseByImpId(final String impId) {
        try {
            Map<String, String> queryMap = new HashMap<>();
            queryMap.put("impId", impId + "/i");
            // Synchronous lookup by IMP id; errors give null.
            return queryEnterpriseDirectory(queryMap, true, new ArrayList<>());
        } catch (Exception ex) {
            AppLog.logException(TAG, ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Method to search in the enterprise directory by user id.
     * @param userId user id.
     */
    public List<ChatContact> searchEnterpriseByUserId(final String userId) {
        try {
            Map<String, String> queryMap = new HashMap<>();
            queryMap.put("userId", userId  + "/i");
            return queryEnterpriseDirectory(queryMap, true, new ArrayList<>());
        } catch (Exception ex) {
            AppLog.logException(TAG, ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Method to parse and return a Map from query String.
     *
     * @param queryString
     *         query String which may have "?" in beginning
     *
     * @return parsed Map
     */
    private Map<String, String> parseQueryString(final String queryString) {
        final Map<String, String> map = new HashMap<String, String>();
        int index;
        index = queryString.indexOf("?");
        String searchContactString;

        // Only the part after "?" is parsed.
        if (index != -1) {
            searchContactString =
                    queryString.substring(index + 1);
        } else {
            // use queryString as-is
            searchContactString = queryString.toString();
        }
        final String[] searchNumberStrings =
                searchContactString.split("&");

        for (int i = 0; i < searchNumberStrings.length; i++) {
            final String[] keyValue = searchNumberStrings[i].split("=");

            if (keyValue.length > 1) {
                final String key = keyValue[0];
                final String value = keyValue[1];

                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Method to query the enterprise directory synchronously.
     * @param queryMap query map.
     * @param useServer Whether to retry after a token refresh.
     * @param headers List to be filled with the found contacts.
     * @return List of searched contacts.
     */
    private List<ChatContact> queryEnterpriseDirectory(
            Map<String, String> queryMap, boolean useServer, List<ChatContact> headers) {
        // Synchronous directory query that parses results into headers, saves subscriber rows and
        // returns headers. A 401 is retried once after a token refresh; the retry fills the same
        // list, so its return value is not needed. Errors are logged, and whatever headers holds
        // is returned.
        try {
            AppLog.logDebug(TAG,
                    "check and create UCaaSHttpService for enterprise search by queryMap");
            ensureUcaasService();

            String token = getUcaasToken();
            // A missing token triggers a blocking refresh first.
            if (token == null) {
                AppLog.logDebug(TAG,
                        "searchEnterpriseDirectorySearch. Token is null");
                refreshUcaasToken();
                token = getUcaasToken();
            }


            if (token != null) {
                Call<ResponseBody> enterpriseSearchCall = ucaasService.searchEnterpriseDirectory(
                        XsiSessionManager.getInstance().getUserAddress(),
                        queryMap, token);
                Response<ResponseBody> response = enterpriseSearchCall.execute();

                if (response.isSuccessful()) {
                    try {
                        String subscribersString = response.body().string();
                        List<UCaaSSubscriberDetails> dbContacts = new ArrayList<>();
                        XmlDirectoryParser.getInstance()
                                .parseDirectoryTotal(new StringReader(subscribersString),
                                        headers, dbContacts);
                        IrisApp app = (IrisApp) Utils.getContext().getApplicationContext();
                        DatabaseManager realBase = app.getDatabase();
                        if (dbContacts.size() > 0) {
                            realBase.saveSubscribers(dbContacts);
                        }
                    } catch (Exception ex) {
                        AppLog.logException(TAG,
                                ex.getMessage(), ex);
                    }
                } else if (response.code() == 401
                        && useServer && getUcaasToken() != null) {

                    AppLog.logDebug(TAG,
                            "searchEnterpriseDirectorySearch. 401, retrying");
                    refreshUcaasToken();
                    if (getUcaasToken() == null) {
                        return headers;
                    }
                    queryEnterpriseDirectory(queryMap, false, headers);
                } else {
                    AppLog.logDebug(TAG,
                            "searchEnterpriseDirectorySearch " + response);
                }
            }
        } catch (Exception ex) {
            AppLog.logException(TAG,
                    ex.getMessage(), ex);
        }
        return headers;
    }

    /**
     * Method to search the UCaaS Enterprise directory by searchString.
     * @param searchString Search string
     * @param token Language preference passed to the query builder.
     * @param index Start index of the search.
     * @param searchListener Search listener
     * @param useServer Whether to retry after a token refresh.
     * @param headers Headers to be returned based on search.
     * @param searchMultiple Whether multiple calls have to be made.
     */
    private void searchEnterpriseAsync(final String searchString, final String token, final int index,
                                       final DirectorySearchListener searchListener, final boolean useServer, final ArrayList<ChatContact> headers,
                                       final boolean searchMultiple, final boolean firstEnterpriseClick) {
        // Builds the query on the search pool, appends the start index and sends the search
        // asynchronously; results are handled back on the search pool. With searchMultiple set,
        // pages are requested until the total count is reached.
        ensureSearchExecutor();
        searchExecutor.execute(new Runnable() {
            @Override
            public void run() {
                    Map<String, String> newQueryMap = null;
                    try {
                        AppLog.logDebug(TAG,
                                "check and create UCaaSHttpService for enterprise search by searchString");
                        ensureUcaasService();
                        XsiQueryBuilder queryBuilder =
                                new XsiQueryBuilder(appContext, "", "", "");
                        boolean isPhoneNumber = XsiRequestManager.isPhoneNumber(searchString);
                        String searchQuery = queryBuilder.buildSearchQuery(searchString, token, isPhoneNumber,
                                DirectoryType.ENTERPRISE, true, firstEnterpriseClick).toString();
                        // Example: "…?q=ab" becomes "…?q=ab&start=51"; a query without "?" gets
                        // "?start=51".
                        String searchQueryFinal = searchQuery + (searchQuery.contains("?") ? '&' : '?')
                                + "start=" + Integer.toString(index);
                        // Convert the Query String to a Map
                        newQueryMap = parseQueryString(searchQueryFinal);
                    } catch (Exception ex) {
                        AppLog.logException(TAG,
                                ex.getMessage(), ex);
                        searchListener.onSearchFailed(new XsiException());
                        return;
                    }

                String authToken = getUcaasToken();
                // A refresh is attempted only while XSI has login credentials; otherwise a missing
                // token fails the search below.
                if (authToken == null && XsiSessionManager.getInstance().getLoginCredentials() != null) {
                    AppLog.logDebug(TAG,
                            "searchEnterpriseDirectorySearch. Token is null");
                    refreshUcaasToken();
                    authToken = getUcaasToken();
                }

                if (newQueryMap != null && authToken != null) {
                    Call<ResponseBody> enterpriseSearchCall = null;
                    try {
                        enterpriseSearchCall = ucaasService.searchEnterpriseDirectory(
                                XsiSessionManager.getInstance().getUserAddress(),
                                newQueryMap, authToken);
                        Callback<ResponseBody> callback = new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                                // Responses to cancelled calls, or responses arriving after
                                // stopSearchExecutor, are dropped without telling the listener.
                                if (call.isCanceled()) {
                                    // return if call has been canceled
                                    return;
                                }
                                if (searchExecutor.isShutdown()) {
                                    return;
                                }
                                searchExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!response.isSuccessful()) {
                                            // A 401 is retried once with useServer false; other
                                            // failures go to the listener.
                                            if (response.code() == 401
                                                    && useServer) {
                                                // Refresh the token before retrying the query
                                                AppLog.logDebug(TAG,
                                                        "searchUCaaSEnterpriseDirectory. 401, retrying");
                                                refreshUcaasToken();
                                                if (getUcaasToken() != null) {
                                                    searchEnterpriseAsync(searchString, token, index, searchListener, false, headers,
                                                            searchMultiple, firstEnterpriseClick);
                                                } else {
                                                    reportSearchError("searchUCaaSEnterpriseDirectory Response Code "
                                                            + response.code());
                                                }
                                            } else {
                                                reportSearchError("searchUCaaSEnterpriseDirectory Response Code "
                                                        + response.code());
                                            }
                                        } else {
                                            try {
                                                String subscribersString =
                                                        response.body().string();
                                                List<UCaaSSubscriberDetails> dbContacts = new ArrayList<>();
                                                // The parser adds this page's contacts to headers
                                                // and returns the server's total count.
                                                int totalCount =
                                                        XmlDirectoryParser.getInstance()
                                                                .parseDirectoryTotal(new StringReader(subscribersString),
                                                                        headers, dbContacts);
                                                IrisApp app =
                                                        (IrisApp) Utils.getContext().getApplicationContext();
                                                DatabaseManager realBase =
                                                        app.getDatabase();
                                                if (dbContacts.size() > 0) {
                                                    realBase.saveSubscribers(dbContacts);
                                                }
                                                // Example: a total of 120 with 50 results so far
                                                // reports an update and asks for start 51. When
                                                // headers reaches the total, the search completes.
                                                // Without searchMultiple, one update is reported.
                                                if (searchMultiple) {
                                                    int totalHeaders = headers.size();
                                                    if (totalHeaders < totalCount) {
                                                        searchListener.onSearchUpdated(headers,
                                                                searchString, null, totalCount);
                                                        // Each page is requested with useServer true, so
                                                        // every page gets its own single 401 retry.
                                                        searchEnterpriseAsync(searchString, token,
                                                                totalHeaders + 1,
                                                                searchListener,
                                                                true, headers, searchMultiple, firstEnterpriseClick);
                                                    } else {
                                                        searchListener.onSearchCompleted(headers, searchString);
                                                    }
                                                } else {
                                                    searchListener.onSearchUpdated(headers,
                                                            searchString, null, totalCount);
                                                }
                                            } catch (Exception ex) {
                                                reportSearchError(ex.getMessage());
                                            }
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                reportSearchError(t.getMessage());
                            }

                            private void reportSearchError(String msg) {
                                AppLog.logDebug(TAG,
                                        "searchUCaaSEnterpriseDirectory. error message: " + msg);
                                searchListener.onSearchFailed(new XsiException(msg));
                            }
                        };
                        enterpriseSearchCall.enqueue(callback);
                    } catch (Exception e) {
                        AppLog.logException(TAG, e.getMessage(), e);
                        searchListener.onSearchFailed(new XsiException());
                    }
                } else {
                    searchListener.onSearchFailed(new XsiException());
                }
            }
        });
    }

    /**
     * Update chat room Jid in the user vcard.
     * @param subscriberDetailsResponseList Subscriber details response list.
     */
    private void updateChatRoomJid(
            List<SubscriberDetailsResponse> subscriberDetailsResponseList) {
        // Applies only to the user's own address. When the stored vCard (found by IMP id) already
        // has a chat jid that differs from the server's room jid, the vCard is updated, saved and
        // uploaded.
        try {
            SubscriberDetailsResponse subscriberDetails =
                    subscriberDetailsResponseList.get(0);

            if (subscriberDetails.getBwuserid().equals(XsiSessionManager.getInstance().getUserAddress())) {
                IrisApp app = (IrisApp)Utils.getContext().getApplicationContext();
                DatabaseManager realBase = app.getDatabase();

                VCardBean vCard = realBase.getVCard(subscriberDetails.getImpid());
                if (vCard == null) {
                    return;
                }
                String chatJid = vCard.getChat();
                SubscriberDetailsResponse.GetRoomResponse myroom = subscriberDetails.getMyroom();
                // A vCard with no chat jid is left alone here.
                if (chatJid != null && myroom != null && !chatJid.equals(myroom.getMucroomJID())) {
                    vCard.setChat(subscriberDetails.getMyroom().getMucroomJID());
                    realBase.saveVCard(vCard);
                    uploadVCard();
                }
            }
        } catch (Exception ex) {
            AppLog.logException(TAG,
                    ex.getMessage(), ex);
        }
    }

    /**
     * Discover the BAM base url with the account code.
     * @param url Discovery url
     * @param spCode Service Provider for which we need the discovery.
     */
    public void callDiscover(String spCode, String url, boolean checkVersion, final io.reactivex.observers.DisposableObserver<DynamicBrandingResponse> observer) {
        if (!url.endsWith("/discover")) {
            if (!url.endsWith("/")) {
                url += "/";
            }
            url += "discover";
        }
        final HttpUrl.Builder builder =
                HttpUrl.get(url).newBuilder();
        if (!TextUtils.isEmpty(spCode)) {
            builder.addQueryParameter("spcode", spCode);
        }
        url = builder.build().toString();
        final Request discover
                = new Request.Builder().url(url).build();

        okhttp3.Response response = null;
        try {
            // A plain client built from the shared builder. execute blocks, so this must run off
            // the main thread.
            OkHttpClient client = Utils.newHttpClientBuilder(clientFactory).build();
            response = client.newCall(discover).execute();
            if (response != null && response.isSuccessful()) {
                String stringResponse = response.body().string();
                AppLog.logDebug(TAG, "Response " + stringResponse);
                DiscoverBAMResponse discoverResponse = new Gson().fromJson(stringResponse, DiscoverBAMResponse.class);
                if (discoverResponse != null) {
                    // Code 0 with a redirect URL stores it as BAM_URL and rebuilds the UCaaS
                    // service. When an SP code is given, it then fetches branding with the
                    // observer; with no SP code the observer is not called.
                    if (discoverResponse.getCode() == 0) {
                        // On success the bamRedirectURL is used for all later Rest calls.
                        String baseUrl = discoverResponse.getBamRedirectURL();
                        if (!TextUtils.isEmpty(baseUrl)) {
                            if (!baseUrl.endsWith("/")) {
                                baseUrl += "/";
                            }
                            PreferenceUtil.put("BAM_URL", baseUrl);
                            // reinit ucaas service

                            ucaasService = null;
                            AppLog.logDebug(TAG, "create ucaas service :: BAM url " + baseUrl);
                            ensureUcaasService();
                            if (spCode != null) {
                                // checkVersion is passed as the post flag, and branding runs on
                                // this thread.
                                getResellerDetailsForSpCode(spCode, observer, false, checkVersion);
                            }
                            return;
                        }
                    }
                    String error;
                    // Code 0 with an empty redirect URL also arrives here. 404 means an invalid
                    // access code; other codes use the server message or the generic text.
                    if (discoverResponse.getCode() == 404) {
                        error = appContext.getString(R.string.invalid_access_code);
                    } else {
                        error = discoverResponse.getMessage() == null ?
                                appContext.getString(R.string.unable_to_process) :
                                            discoverResponse.getMessage();
                    }
                    observer.onError(new Exception(error));
                    return;
                } else {
                    AppLog.logDebug(TAG, "Discover API returned error " + discoverResponse);
                }
            }

        } catch (Exception ex) {
            AppLog.logException(TAG, ex.getMessage(), ex);
        } finally {
            // The response is closed on every path, so its connection is released.
            if (response != null) {
                response.close();
            }
        }
        // HTTP failures, a null parse result and exceptions all end in the generic error.
        observer.onError(new Exception(appContext.getString(R.string.unable_to_process)));
    }

    public void resetClients() {
        // Drops DNS state and all clients, shuts both pools down (queued tasks still run, new ones
        // are not accepted) and clears the singleton. The next getInstance therefore starts with a
        // new, unregistered manager.
        DnsResolver.reset();
        if (umsService != null) {
            umsService = null;
        }
        if (hsService != null) {
            hsService = null;
        }
        if (ucaasService != null) {
            ucaasService = null;
        }
        if (executor != null) {
            executor.shutdown();
        }
        if (searchExecutor != null) {
            searchExecutor.shutdown();
        }
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Sets config from the stored raw config.
     *
     * @param rawConfig
     *         Raw Config (xml) data
     * @param reinit
     *         Whether the config complete broadcast is sent
     */
    public void setLocalConfig(String rawConfig, boolean reinit) {
        // Acts only while no config is loaded. With a discovered UCaaS server but no stored UCaaS
        // config nothing is assigned, so configDetails stays null and updateAppMode below selects
        // ML_MODE. Without one the stored device config is the config.
        if (configDetails == null && !TextUtils.isEmpty(rawConfig)) {
            // Parses the device config first. With UCaaS configured, it is merged into the stored
            // UCaaS config; otherwise the device config alone is used.
            try {
                ConfigDetailsBean configDetailsBean;

                configDetailsBean =
                        new Persister().read(ConfigDetailsBean.class, new StringReader(rawConfig), false);
                if (Utils.isUcaasConfigured()) {
                    // Get UCaaS config from store.
                    String store = PreferenceUtil.read("RAW_UCAAS_CONFIG_DATA", null);
                    if (!TextUtils.isEmpty(store)) {
                        AppLog.logDebug(TAG, "get stored ucaas config details");
                        ConfigDetailsBean ucaasConfigDetailsBean =
                                new Persister().read(ConfigDetailsBean.class, new StringReader(store), false);
                        if (ucaasConfigDetailsBean != null && configDetailsBean != null) {
                            // The merged result is the parsed UCaaS bean, with the device config
                            // applied to it.
                            configDetails = mergeConfigs(ucaasConfigDetailsBean, configDetailsBean);
                        }
                    }

                } else {
                    configDetails = configDetailsBean;
                }

                // Update app mode.
                updateAppMode();

                AppLog.logDebug(TAG, "set stored config details");
                // The broadcast is sent only when asked for, so a silent restore does not notify
                // listeners.
                if (reinit) {
                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(
                            "on_config_complete"));
                }

            } catch (Exception ex) {
                // A parse failure leaves configDetails as it was.
                AppLog.logException(TAG,
                        "Error in set local config", ex);
            }
        }
    }

    /**
     * Initiate UMS connection with the stored config.
     */
    public void fastLoginInit() {
        // Restores the UMS connection from a stored config on a new thread, only when a config is
        // loaded and UMS is not connected yet. Credentials come from the config when missing, DNS
        // is configured, and the MUC queue is fetched on the main thread five seconds later.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (configDetails != null && umsService == null) {
                    AppLog.logDebug(TAG, "FastLogin Initialize UMS");
                    if (credentials == null) {
                        setCredentialsFromConfig(configDetails);
                    }

                    DnsResolver.setConfig(configDetails);

                    initUmsIfNeeded();

                    // Fetch the MUC queue after a delay of 5 seconds.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (RoomManager.getInstance().isMyRoomAvailable()) {
                                MUCManager.getInstance().fetchMucQueue((Bundle) null);
                            }
                        }
                    }, 5000L);

                }
            }
        }).start();
    }

    /**
     * Update app mode (Full, soft phone or Mobilelink).
     */
    public void updateAppMode() {
        // Example: a deployment model with the messaging component but the message gateway
        // disabled gives SOFT_PHONE_MODE. Without a deployment model, the gateway flag alone
        // decides; with no config at all, the mode is ML_MODE.
        if (configDetails != null) {
            boolean isFullMode=true;
            if (configDetails.getDeploymentModel() != null) {
                isFullMode =
                        configDetails.getDeploymentModel().isComponentPresent("messaging", true);
            }
            if (isFullMode) {
                isFullMode = configDetails.isMessageGatewayEnabled();
            }
            if (!isFullMode) {
                ((IrisApp)appContext.
                        getApplicationContext()).setAppMode(IrisApp.AppMode.SOFT_PHONE_MODE);
            } else {
                ((IrisApp)appContext.getApplicationContext()).setAppMode(IrisApp.AppMode.FULL_MODE);
            }
        } else {
            ((IrisApp)appContext.getApplicationContext()).setAppMode(IrisApp.AppMode.ML_MODE);
        }
    }

    /**
     * Reset local data in limited mode.
     */
    public void resetLocalDbIfNeeded() {
        // In limited mode, stored messages and the cache are deleted after each successful config
        // load.
        if (Utils.isLimitedMode()) {
            DatabaseManager dbMgr = ((IrisApp) appContext.getApplicationContext()).getDatabase();
            if (dbMgr != null) {
                //Remove messages
                dbMgr.deleteAllMessages();
                CacheManager.getInstance().clearCache();
            }
        }
    }

    public okhttp3.logging.HttpLoggingInterceptor getHttpClientFactory() {
        return clientFactory;
    }

    /**
     * Get UCaaS Api version.
     */
    public void fetchUcaasApiVersion() {
        // Needs a discovered BAM URL. The version call runs synchronously on the caller's thread
        // when subscribed, and failures are only logged.
        AppLog.logDebug(TAG, "call for UCaaS Api Version");
        if (TextUtils.isEmpty(getBamUrl())) {
            return;
        }
        ensureUcaasService();
        io.reactivex.observers.DisposableObserver<BAMAPIVersion> versionObserver =
                new io.reactivex.observers.DisposableObserver<BAMAPIVersion>() {
                    @Override
                    public void onNext(BAMAPIVersion apiVersion) {
                        storeApiVersion(apiVersion);
                    }

                    @Override
                    public void onComplete() {
                        AppLog.logDebug(TAG, "onCompleted UCaaS API Version Call");
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLog.logException(TAG,
                                "Failed to get UCaaS API Version", e);
                    }

                    public void storeApiVersion(BAMAPIVersion apiVersion) {
                        bamApiVersion = apiVersion;
                    }
                };

        ucaasService.getUCaaSAPIversion().subscribe(versionObserver);
    }

    public void requestBwksPortalNumber() {
        AppLog.logDebug(TAG, "Inside requestBWKSPortalNumber( )");
        // Only OTT deployments fetch the number. The XSI lookup runs on a new thread, and its
        // result is stored under BroadworksPortalNumber.
        if (Utils.isOttDeployment()) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    AppLog.logDebug(TAG, "OTT Deployment");
                    String bwksPortalNumber = XsiSessionManager.getInstance().
                            getBroadWorksPortalNumber();

                    AppLog.logDebug(TAG, "BroadWorksPortalNumber is: " + bwksPortalNumber);
                    PreferenceUtil.write("BroadworksPortalNumber",
                            bwksPortalNumber);
                }
            }).start();
        } else {
            AppLog.logDebug(TAG, "Not an OTT Deployment");
        }
    }

    /**
     * Subscribe for presence of a given user.
     * @param userJid user's jid for which the presence has to be subscribed.
     */
    public void subscribePresence(String userJid) {
        // Does nothing when subscription is disabled; the callback only logs.
        if (!FeatureFlags.getInstance().isSubscriptionEnabled()) {
            AppLog.logDebug(TAG, "No Sub not enabled, skipping presence subscription");
            return;
        }
        addPresenceSubscription(userJid, new Callback<UMSResponse>() {
            @Override
            public void onResponse(
                    Call<UMSResponse> call, Response<UMSResponse> response) {
                AppLog.logDebug(TAG, "onResponse addPresenceSubscription successful");

            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                AppLog.logError(TAG, "onResponse addPresenceSubscription failed");
            }
        });

    }

    /**
     * Request UMS to subscribe for the presence of a user.
     * @param userJid user's jid for which the presence has to be subscribed.
     * @param callback Callback for the UMS Response.
     */
    public void addPresenceSubscription(final String userJid, final Callback<UMSResponse> callback) {
        AppLog.logDebug(TAG, "Calling addPresenceSubscription");
        // Requires UMS readiness; otherwise nothing is sent and the callback is not called.
        if (!isUmsReady()) {
            return;
        }
        Runnable command = () -> addPresenceSubscriptionNow(userJid, callback);
        executor.execute(command);
    }

    private void addPresenceSubscriptionNow(String userJid, Callback callback) {
        String userId = PreferenceUtil.getInstance().getUdid(getUserJid());
        // The subscription is requested from this device's udid for the target jid; the raw
        // Callback is accepted unchecked.
        umsService.addPresenceSubscription(userId, userJid)
                .enqueue(callback);
    }

    /**
     * Returns whether UMS is ready to serve requests or not.
     * This is determined by the presence of the UMS service and push registration.
     *
     * @return True if ready, false otherwise.
     */
    public boolean isUmsReady() {
        // UMS counts as ready only when the service exists and the device has registered for push.
        // Many requests return silently while this is false.
        return umsService != null  && pushRegistered;
    }

    public Observable<String> createRoomJid(String name) {
        // Nothing happens until subscription; each subscriber triggers its own create-room
        // request.
        return Observable.create(emitter -> createRoomJidNow(emitter));
    }

    private void createRoomJidNow(ObservableEmitter<String> emitter) throws Exception {
        ensureExecutor();
        AppLog.logDebug(TAG, "[CreateRoom]  Create RoomJid");
        // A UMS that is not ready fails the stream right away.
        if (!isUmsReady()) {
            AppLog.logDebug(TAG, "[CreateRoom]  Emptry RoomJid");
            emitter.onError(new Exception("[CreateRoom]  Emptry RoomJid"));
            return;
        }
        final Callback callback = new Callback<CreateRoomResponse>() {

            @Override
            public void onResponse(
                    Call<CreateRoomResponse> call, Response<CreateRoomResponse> response) {
                CreateRoomResponse createRoomResponse = response.body();
                // A missing body, an error status object or a top-level error code all end the
                // stream with an error carrying the code and message. Success emits the room jid
                // and completes.
                if (createRoomResponse == null) {
                    AppLog.logDebug(TAG, "Response is null");
                    emitter.onError(new Exception("Response is null"));
                } else if (!createRoomResponse.isErrorResponse()) {
                    AppLog.logDebug(TAG, "[CreateRoom]  onResponse roomJid created successful");
                    emitter.onNext(createRoomResponse.getRoomJid());
                    emitter.onComplete();
                } else if (createRoomResponse != null) {
                    if (createRoomResponse.getStatus() != null) {
                        AppLog.logError(TAG,
                                "[CreateRoom]  Error while create roomJid " + createRoomResponse.getStatus().getCode()
                                        + " :: " + createRoomResponse.getStatus().getMessage());
                        emitter.onError(new Exception("[CreateRoom]  Error while create roomJid " + createRoomResponse.getStatus().getCode()
                                + " :: " + createRoomResponse.getStatus().getMessage()));
                    } else {
                        AppLog.logError(TAG,
                                "[CreateRoom]  Error while create roomJid " + createRoomResponse.getCode()
                                        + " :: " + createRoomResponse.getMessage());
                        emitter.onError(new Exception("[CreateRoom]  Error while create roomJid " + createRoomResponse.getCode()
                                + " :: " + createRoomResponse.getMessage()));
                    }
                }
            }

            @Override
            public void onFailure(Call<CreateRoomResponse> call, Throwable t) {
                AppLog.logError(TAG, "[CreateRoom] onResponse roomJid failed");
                emitter.onError(new Exception("[CreateRoom] onResponse roomJid failed"));
            }
        };
        Runnable command = () -> submitCreateRoom(callback);
        executor.execute(command);
    }

    private void submitCreateRoom(Callback callback) {
        // Without profile data, no request is sent.
        UserProfileData userProfileData =
                XsiSessionManager.getInstance().getUserProfileData();
        AppLog.logDebug(TAG, "[CreateRoom]  userProfileData " + (userProfileData != null));
        if (userProfileData != null) {
            String userId = PreferenceUtil.getInstance().getUdid(getUserJid());
            MUCCreateRoom createRoom = new MUCCreateRoom();
            createRoom.setFirstName(userProfileData.getFirstName());
            createRoom.setLastName(userProfileData.getLastName());
            createRoom.setPhoneId(userProfileData.getOwnPhoneNumber());
            // The room is requested as persistent, with the user's name and own phone number.
            createRoom.setPersistent(true);
            umsService
                    .createRoomJid(userId, createRoom)
                    .enqueue(callback);
        }
    }

    public String getStoredRawConfig() {
        AppLog.logDebug(TAG, "Get stored RAW config");
        // Returns the cached raw config at once, which can be null on the first call. A background
        // load on the IO scheduler, started only when none is running, fills it for later calls.
        if (TextUtils.isEmpty(rawConfig)
                && (rawConfigDisposable == null || rawConfigDisposable.isDisposed())){
            rawConfigDisposable = Observable.<Boolean>create(this::processStoredData)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe();
        }
        return rawConfig;
    }

    private void processStoredData(ObservableEmitter<Boolean> emitter) throws Exception {
        AppLog.logDebug(TAG, "Process stored data <Start>");
        // Restores the primary user, the raw config and the profile from storage. A stored raw
        // config is loaded into the calling module, applied with a completion broadcast and passed
        // to the hub manager, and fastLoginInit follows.
        if (XsiSessionManager.getInstance().getPrimaryUser() == null) {
            CallSettingsData callSettingsData = CallSettingsStore.loadPrimaryUser();
            XsiSessionManager.getInstance().setPrimaryUser(callSettingsData);
        }
        rawConfig = PreferenceUtil.read("RAW_CONFIG_DATA", null);
        if (!TextUtils.isEmpty(rawConfig)) {
            AppLog.logDebug(TAG, "Get Stored RAW Config Data");
            CallingModuleManager.getInstance().loadConfigXml(rawConfig, true);
            getInstance().setLocalConfig(rawConfig, true);
            HubManager.getInstance().setConfigDetails(getInstance().getConfigDetails());
            fastLoginInit();
        }

        if (XsiSessionManager.getInstance().getUserProfileData() == null) {
            AppLog.logDebug(TAG, "Get Stored User Profile Data");
            String profileData =
                    PreferenceUtil.read("PROFILE_DATA", null);
            if (!TextUtils.isEmpty(profileData)) {
                AppLog.logDebug(TAG, "Get Stored User Profile Data end");
                try {
                    UserProfileData userProfileData =
                            new Gson().fromJson(profileData, UserProfileData.class);
                    XsiSessionManager.getInstance().setUserProfileData(userProfileData);
                } catch (JsonSyntaxException ex) {
                    // A corrupt stored profile is logged and skipped.
                    AppLog.logException(TAG,
                            "Error while get stored user profile data",
                            ex);
                }
            }
        }
        // The stream carries no result; subscribers only learn that the load finished.
        emitter.onNext(true);
        emitter.onComplete();
    }

    /**
     * Selects the request type and endpoint version in showSuperPresence.
     */
    public enum PresenceType {SuperPresence, SuperPresenceV3, SuperPresenceV4}
    /**
     * Selects the endpoint in deleteSuperPresence: three presence versions, plus free text and
     * location.
     */
    public enum PresenceDeleteType {DeletePresence, DeletePresenceV3, DeletePresenceV4,
        DeleteFreeText, DeleteLocation}
}
