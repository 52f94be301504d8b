/*
 * Manages a single shared connection to the hub service: it reads hub settings from the loaded
 * configuration, exchanges an XSI session token for a hub token, and sends a once-a-day heartbeat
 * carrying that token. requestHeartbeat is the main entry point; when no usable token is held it
 * goes through authenticateUser, then retrieveHubToken, then storeToken before postHeartbeat runs.
 * Tokens are held in memory and in preferences together with an expiry time, which getToken and
 * isTokenExpired read. Network calls run on a small shared executor, and each call rebuilds
 * hubService for the URL it needs, so setConfigDetails or loadConfig must run before any hub call
 * does anything.
 */
package org.belrito.iris.calls;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import androidx.collection.LruCache;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.http.BasicAuthInterceptor;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.LoginCredentials;
import com.google.gson.GsonBuilder;

import io.reactivex.Emitter;

import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;

import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.datamodel.HubHeartbeatRequest;
import org.belrito.iris.datamodel.HubToken;
import org.belrito.iris.datamodel.HubTokenRequest;
import org.belrito.iris.datamodel.ThemeStyle;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.HubRestInterface;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HubManager {

    /**
     * Preference keys: the persisted hub token id, its absolute expiry time in epoch milliseconds,
     * and a user switch that counts as on when it has never been set.
     */
    private static final String HUB_TOKEN_KEY = "HUB_TOKEN";
    private static final String HUB_TOKEN_MAX_AGE = "HUB_TOKEN_MAX_AGE";
    private static final String HUB_ENABLED = "HUB_ENABLED";

    /**
     * Epoch milliseconds of the last heartbeat that got a 2xx reply; shouldSendHeartbeat reads it
     * to limit heartbeats to one per day.
     */
    private static final String KEY_LAST_HUB_HEARTBEAT_REQUEST = "KEY_LAST_HUB_HEARTBEAT_REQUEST";

    private static final String TAG = "HubManager";

    /**
     * Created on first use by ensureExecutor; it runs both the request setup and the handling of
     * each response.
     */
    private ExecutorService executor;
    private ConfigDetailsBean configDetails;
    private ConfigDetailsBean.HubConfigDetail hubConfigDetail;
    /**
     * Filled lazily by getInstance and cleared by reset.
     */
    private static HubManager instance;
    /**
     * Holds at most one WebView, created on the first cacheWebView call.
     */
    private LruCache<String, WebView> webViewCache;
    /**
     * In-memory copy of the HUB_TOKEN_KEY preference; it is reloaded from preferences whenever it
     * is empty and is set or cleared together with that preference in storeToken.
     */
    private String cachedToken;
    /**
     * getToken falls back to this only when nothing is persisted and no expiry is stored, which is
     * the case after storeToken gets a TTL of -1.
     */
    private HubToken hubToken; // Temporarily stored hub token

    /**
     * Replaced on every initRetrofit call, so it always points at the base URL of the most recent
     * request.
     */
    protected HubRestInterface hubService;

    /**
     * Set just before a heartbeat is queued and cleared by both the response and failure
     * callbacks, so postHeartbeat drops calls made while one is outstanding.
     */
    private boolean heartbeatInProgress; // to track the heartbeat request already in progress


    private HubManager(){

    }


    /**
     * Two threads are enough because each request uses one task to queue the call and a second
     * task to handle its response.
     */
    protected void ensureExecutor() {
        if (executor == null) executor = Executors.newFixedThreadPool(2);
    }


    /**
     * Builds a Retrofit client for the given base URL that adds basic-auth headers from the XSI
     * credentials to every request; callers pass the token URL or the hub URL, so hubService
     * changes target between calls.
     */
    public void initRetrofit(LoginCredentials xsiAuthManager, String newURL) {

        if (!TextUtils.isEmpty(newURL) && !newURL.endsWith("/"))
            newURL = newURL + "/";

        BasicAuthInterceptor basicAuthInterceptor = new BasicAuthInterceptor(xsiAuthManager.getUserName(),
                xsiAuthManager.getPassword());

        // Starts from the app's shared HTTP client factory so any common settings apply, then adds
        // the auth interceptor on top.
        OkHttpClient.Builder builder = Utils.newHttpClientBuilder(HttpManager.getInstance().getHttpClientFactory());

        builder.addInterceptor(basicAuthInterceptor);
        OkHttpClient newClient = builder
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(newURL)
                .client(newClient)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().create()))
                .build();

        hubService = retrofit.create(HubRestInterface.class);
    }


    /**
     * Creates the instance lazily on the first call; after reset the next call builds a fresh one
     * with no config, tokens or cached WebView.
     */
    public static HubManager getInstance() {
        if(instance == null){
            instance = new HubManager();
        }
        return instance;
    }

    /**
     * Gets an XSI token for the hub, exchanges it for a hub token through retrieveHubToken, stores
     * the result and reports it to the observer. If hub config was never accepted by
     * setConfigDetails, only a log line is written and the observer is never called.
     */
    public void authenticateUser(io.reactivex.observers.DisposableObserver<? super HubToken> observer) {

        if (hubConfigDetail != null) {

            io.reactivex.Observable<HubToken> loginObservable =
                    XsiSessionManager.getInstance().authenticateHubUser()
                            .flatMap(new io.reactivex.functions.Function<String, io.reactivex.Observable<HubToken>>() {
                        @Override
                        public io.reactivex.Observable<HubToken> apply(final String token) throws Exception {
                            if (!TextUtils.isEmpty(token)) {
                                AppLog.logDebug(TAG, "Hub::log authenticateHubUser token received");

                                // The emitter is passed straight into retrieveHubToken, which
                                // calls onNext and onComplete, or onError, from its own callbacks.
                                return io.reactivex.Observable.create(emitter -> retrieveHubToken(emitter,
                                        configDetails.getHubConfigDetail().getTokenUrl(), token));
                            } else
                                return null;
                        }
                    });

            // The XSI login and token request start on the IO scheduler, while onTokenReceived and
            // notifyAuthError run on the Android main thread.
            loginObservable = loginObservable.subscribeOn(io.reactivex.schedulers.Schedulers.io());
            loginObservable = loginObservable.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());

            loginObservable.subscribe(
                                    (HubToken hubToken) -> onTokenReceived(observer, hubToken),
                                    (Throwable throwable) -> notifyAuthError(observer, throwable));

        } else  {
            AppLog.logDebug(TAG, "Not Authenticating User with XSP since hubConfigDetail null");
        }

    }

    /**
     * Stores the token before notifying, so an observer that calls getToken inside onNext already
     * sees the new value.
     */
    private void onTokenReceived(io.reactivex.observers.DisposableObserver observer, HubToken hubToken) throws Exception {
        storeToken(hubToken);
        if (observer != null) {
            observer.onNext(hubToken);
            observer.onComplete();
        }
    }

    /**
     * Turns any failure into an Exception carrying a localized message. An UnknownHostException,
     * which retrieveHubToken also raises for non-2xx replies, gives the "not reachable" text;
     * every other error gives the "authentication failed" text.
     */
    private static void notifyAuthError(io.reactivex.observers.DisposableObserver observer, Throwable throwable) throws Exception {
        throwable.printStackTrace();

        String message_to_show2 = null;
        if (throwable instanceof UnknownHostException) {
            message_to_show2 = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error),
                    Utils.getContext().getString(R.string.UC_One_Hub));
        } else {
            message_to_show2 =
                    String.format(Utils.getContext().getString(R.string.hub_authentication_failed),
                            Utils.getContext().getString(R.string.UC_One_Hub));
        }

        if (observer != null) {
            observer.onError(new Exception(message_to_show2));
        }

        AppLog.logDebug(TAG, "Hub::log Error getting Hub Token : " + message_to_show2);
    }

    /**
     * Keeps the first config passed in and does not replace it on later calls. hubConfigDetail is
     * updated from the argument only when the hub is enabled and has a token URL; otherwise its
     * previous value stays.
     */
    public void setConfigDetails(ConfigDetailsBean configDetails) {
        AppLog.logDebug(TAG, "set config details");
        if (this.configDetails == null)
            this.configDetails = configDetails;

        if (configDetails != null && configDetails.getHubConfigDetail().isEnabled() &&
                !TextUtils.isEmpty(configDetails.getHubConfigDetail().getTokenUrl())) {
            hubConfigDetail = configDetails.getHubConfigDetail();
        }
    }

    /**
     * Same checks as setConfigDetails, after which a heartbeat is attempted; requestHeartbeat
     * still applies its own network, daily and enablement checks.
     */
    public void loadConfig(ConfigDetailsBean configDetails) {
        AppLog.logDebug(TAG,"Hub::log Loading configDetail and Hub Configuration");
        setConfigDetails(configDetails);

        if (configDetails != null && configDetails.getHubConfigDetail().isEnabled() &&
                !TextUtils.isEmpty(configDetails.getHubConfigDetail().getTokenUrl())) {
            requestHeartbeat();
        }
    }

    /**
     * True only when a hub config was accepted, it has a client URL, and the user preference has
     * not been set to false.
     */
    public boolean isHubEnabled() {
        return getInstance().getHubConfigDetail() != null && !TextUtils.isEmpty(getInstance().getHubConfigDetail().getClientUrl()) && PreferenceUtil.getBoolean(HUB_ENABLED, true);
    }

    /**
     * Needs the config flag and a settings URL; any exception while reading them is logged and the
     * method returns false.
     */
    public boolean isHubSettingsEnabled() {
        try {
            if (isConfigUCOneHubEnabled() && !TextUtils.isEmpty(configDetails.getHubConfigDetail().getSettingsUrl())) {
                AppLog.logDebug(TAG, "isHubSettingsEnabled returning true");
                return true;
            }
        } catch (Exception e1) {
            AppLog.logException(TAG,e1.getMessage(), e1);
        }
        AppLog.logDebug(TAG,"isHubSettingsEnabled returning false");

        return false;
    }

    /**
     * Reads the stored config directly, so it can be true even when hubConfigDetail was never set
     * because the token URL was empty.
     */
    public boolean isConfigUCOneHubEnabled() {
        boolean returnVal =
                (configDetails != null && configDetails.getHubConfigDetail().isEnabled());
        AppLog.logDebug(TAG,"isConfigUCOneHubEnabled returning " + returnVal);

        return returnVal;
    }

    /**
     * Puts the raw set-cookie header value into the WebView cookie store under the token URL's
     * host, so WebViews loading hub pages send it.
     */
    private void setCookie(String hostname, String token) {

        // CookieSyncManager.getInstance fails unless createInstance has run first, so the order of
        // these two calls matters.
        CookieSyncManager.createInstance(Utils.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(hostname, token); // Make sure the domain matches the host domain
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Sends a token request to the token URL and reports the outcome through the emitter. If
     * hubService could not be built, it returns without calling the emitter, so the observable
     * never completes.
     */
    private void retrieveHubToken(Emitter<? super HubToken> observer, final String url, final String token) {
        AppLog.logDebug(TAG, "Hub::log Getting Hub Token from hub server : " + url);

        // The base URL is the token URL itself, so the hub token endpoint is resolved relative to
        // it.
        initRetrofit(XsiSessionManager.getInstance().getLoginCredentials(), url);

        if (hubService == null) {
            // This means there was failure in initializing the hubService
            return;
        }

        ensureExecutor();
        // The request is built and queued off the caller's thread; the response is then handed
        // back to the same executor.
        executor.execute(new Runnable() {
            @Override
            public void run() {

                Callback<HubToken> callback = new Callback<HubToken>() {
                    @Override
                    public void onResponse(Call<HubToken> call, final Response<HubToken> response) {

                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Only 2xx codes count as success; for example, 302 or 401 both
                                // take the else branch below.
                                if (response.code() >= HttpURLConnection.HTTP_OK
                                        && response.code() < HttpURLConnection.HTTP_MULT_CHOICE) {

                                    Uri uri = Uri.parse(url);
                                    // The cookie is stored before the body is checked, so it is
                                    // kept even when the body has no token id.
                                    setCookie(uri.getHost(), response.headers().get("set-cookie"));

                                    HubToken hubToken = response.body();
                                    if (hubToken != null && !TextUtils.isEmpty(hubToken.getTokenId())) {
                                        AppLog.logDebug(TAG, "Hub Login Token recevied successfully");
                                        observer.onNext(hubToken);
                                        observer.onComplete();
                                    } else {
                                        AppLog.logDebug(TAG, "Hub Login Token recevied is empty");
                                        observer.onError(new Exception("HubToken is empty"));
                                    }
                                } else {
                                    AppLog.logDebug(TAG, "Hub Login Token response error : " + response.code());
                                    // Any non-2xx code is reported as UnknownHostException, which
                                    // notifyAuthError turns into the "not reachable" message.
                                    observer.onError(new UnknownHostException("not reachable"));
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<HubToken> call, Throwable t) {
                        AppLog.logException(TAG, "Hub::log retrieveHubToken Failed ", t);
                        // Transport failures are reported as a plain Exception, which
                        // notifyAuthError maps to the "authentication failed" message.
                        observer.onError(new Exception("HubToken is empty"));
                    }
                };

                HubTokenRequest hubTokenRequest = new HubTokenRequest();
                hubTokenRequest.setXsiUrl(XsiSessionManager.getInstance().getLoginCredentials().getXsiUrl());
                hubTokenRequest.setUserName(XsiSessionManager.getInstance().getLoginCredentials().getUserName());
                hubTokenRequest.setXsiToken(token);

                // A hub token held from an earlier login is sent along with the XSI token when one
                // exists in memory or preferences.
                if(TextUtils.isEmpty(cachedToken))
                    cachedToken = PreferenceUtil.getString(HUB_TOKEN_KEY, null);

                if (!TextUtils.isEmpty(cachedToken))
                    hubTokenRequest.setHubToken(cachedToken);

                // Sends the app's current text sizes, font and colors so the server can style its
                // content to match.
                hubTokenRequest.setThemeStyle(createThemeStyle());

                hubService.getToken(hubTokenRequest).enqueue(callback);
            }
        });
    }
    
    /**
     * Keeps the token in memory in every case. A TTL of -1 clears both the persisted token and its
     * expiry, leaving only the in-memory copy for getToken.
     */
    public void storeToken(HubToken hub) {
        hubToken = hub; //Temporary Hub Token
        String hubTokenID = hub.getTokenId();

        // Store the HubToken
        if (hub.getTtl() != -1) {
            AppLog.logDebug(TAG,"Hub::log Updating the hubtoken");
            cachedToken = hubTokenID;
            PreferenceUtil.putString(HUB_TOKEN_KEY, hubTokenID);
        } else {
            AppLog.logDebug(TAG,"Hub::log Removed the stored hubtoken");
            cachedToken = null;
            PreferenceUtil.remove(HUB_TOKEN_KEY);
        }
        // Store the HubToken Expiry time based on TTL and current time
        if (!TextUtils.isEmpty(hubTokenID) && hub.getTtl() != -1) {
            AppLog.logDebug(TAG,"Hub::log Updating the token expiry time");
            // TTL is in seconds; a TTL of 3600 stored at epoch 1,000,000 ms gives an expiry of
            // 1,000,000 + 3,600,000 = 4,600,000 ms.
            PreferenceUtil.putLong(HUB_TOKEN_MAX_AGE, System.currentTimeMillis() + hub.getTtl() * 1000L);
        } else {
            AppLog.logDebug(TAG,"Hub::log Removed the token expiry element");
            PreferenceUtil.remove(HUB_TOKEN_MAX_AGE);
        }
    }

    public ConfigDetailsBean.HubConfigDetail getHubConfigDetail() {
        return hubConfigDetail;
    }

    /**
     * Returns the token from memory, then preferences, then the in-memory token from storeToken,
     * in that order, or null when none exists. It does not check expiry; callers use
     * isTokenExpired for that.
     */
    public String getToken(boolean encode) {
        long expiryTime = PreferenceUtil.getLong(HUB_TOKEN_MAX_AGE, 0L);
        String hubTokenID;
        //check for empty expiry field and the token
        if(TextUtils.isEmpty(cachedToken))
            cachedToken = PreferenceUtil.getString(HUB_TOKEN_KEY, null);

        // The in-memory token is used only when there is no stored expiry and no stored token,
        // which matches the state storeToken leaves for a TTL of -1.
        if(expiryTime == 0 && cachedToken == null && hubToken != null){
            AppLog.logDebug(TAG,"Hub::log Getting the temporarily stored token.");
            cachedToken = hubToken.getTokenId();
        }

        hubTokenID = cachedToken;

        if (hubTokenID != null) {
            AppLog.logDebug(TAG, "Hub::log HubToken Before Encoding");
            String modifiedToken;
            if(encode) {
                // The encoded form is for callers that need it; heartbeat and token requests ask
                // for the plain value.
                modifiedToken = Utils.encodeToken(hubTokenID);
                AppLog.logDebug(TAG, "Hub::log HubToken After Encoded ");
            }else
                modifiedToken = hubTokenID;

            return modifiedToken;
        }
        return null;
    }



    /**
     * Builds query parameters that each start with "&", so the result can be joined after existing
     * ones; with tracking off and mode 2 it gives
     * "&app_name=...&mode=2&lang=en_US&nohubmetrics=yes".
     */
    public String buildQueryString(int mode) {
        StringBuilder queryString = new StringBuilder();

        boolean isTrackingEnabled = AnalyticsManager.getInstance().isTrackingEnabled();

        queryString.append("&app_name=" + Utils.urlEncode(Utils.getContext().getString(R.string.app_name)) );
        queryString.append("&mode=" + mode);
        queryString.append("&lang=" + Locale.getDefault().toString());

        // hubConfigDetail is read only when tracking is enabled, because the && stops at the first
        // false value.
        if (isTrackingEnabled && hubConfigDetail.isMetricsEnabled() ) {
            String spId = hubConfigDetail.getServiceProviderId();
            // A missing id is sent as an empty value, for example "&resellerid=", so the parameter
            // is still present.
            spId = (spId == null) ? "" : Utils.urlEncode(spId);
            queryString.append("&serviceproviderid="+ spId);

            String resellerId = hubConfigDetail.getResellerId();
            resellerId = (resellerId == null) ? "" : Utils.urlEncode(resellerId);
            queryString.append("&resellerid=" + resellerId);

            String companyId = hubConfigDetail.getCompanyId();
            companyId = (companyId == null) ? "" : Utils.urlEncode(companyId);
            queryString.append("&companyid=" + companyId);

        } else {
            queryString.append("&nohubmetrics=yes");
        }

        return queryString.toString();
    }

    /**
     * A stored expiry of 0 means none is known, and the token is then treated as not expired; for
     * example, expiry 4,600,000 against a current time of 5,000,000 returns true.
     */
    public boolean isTokenExpired() {
        long expiryTime = PreferenceUtil.getLong(HUB_TOKEN_MAX_AGE, 0L);
        long currentTime = System.currentTimeMillis();
        if (expiryTime > 0 && expiryTime < currentTime) {
            AppLog.logDebug(TAG,"isTokenExpired - true");
            return true;
        }

        AppLog.logDebug(TAG,"isTokenExpired - false");
        return false;
    }

    /**
     * A null WebView removes the entry for the key, an empty key is ignored, and any other call
     * stores the WebView under the key.
     */
    public void cacheWebView(WebView webView, String key) {
        AppLog.logDebug(TAG,"Hub::log Storing the webview in the cache");
        if (webViewCache == null) {
            // Capacity is one, so storing a WebView under a second key evicts the first.
            webViewCache = new LruCache<String, WebView>(1);
        }
        if (webView == null && !TextUtils.isEmpty(key)) {
            webViewCache.remove(key);
        } else if (!TextUtils.isEmpty(key)) {
            webViewCache.put(key, webView);
        }
    }

    /**
     * Returns whatever the cache holds for the id, which may be null, even though the "found" line
     * is logged.
     */
    public WebView getCachedWebView(String callId) {
        if (webViewCache != null && callId != null) {
                AppLog.logDebug(TAG,"Webview Found in cache");
            return webViewCache.get(callId);
        }
        AppLog.logDebug(TAG,"Webview NOT Found in cache");
        return null;
    }

    /**
     * Stricter than isHubEnabled: it needs the stored config, an enabled hub config, the
     * preference switch and a hub URL.
     */
    private boolean isHubServiceEnabled() {
        boolean isHubPreferenceEnabled = PreferenceUtil.getBoolean(HUB_ENABLED, true);
        return configDetails != null && hubConfigDetail != null && hubConfigDetail.isEnabled()
                && isHubPreferenceEnabled && !TextUtils.isEmpty(hubConfigDetail.getHubUrl());
    }

    /**
     * Allows a heartbeat when none has succeeded yet, when the last one was over 24 hours ago, or
     * when it fell on another day of the month.
     */
    private boolean shouldSendHeartbeat() {
        long lastHubHearbeatRequestTIme = PreferenceUtil.getLong(KEY_LAST_HUB_HEARTBEAT_REQUEST, 0);
        Calendar currentTime = Calendar.getInstance();
        if (lastHubHearbeatRequestTIme == 0 || (currentTime.getTimeInMillis() - lastHubHearbeatRequestTIme) > 24 * 60 * 60 * 1000) { // last hearbead request more than 24 hrs ago
            return true;
        }

        Calendar lastHubHearbeatRequestCalendar = Calendar.getInstance();
        lastHubHearbeatRequestCalendar.setTimeInMillis(lastHubHearbeatRequestTIme);

        // Covers gaps under 24 hours that cross midnight: a last heartbeat at 23:00 and a check at
        // 01:00 differ by 2 hours but fall on different days, so this returns true.
        if (currentTime.get(Calendar.DAY_OF_MONTH) != lastHubHearbeatRequestCalendar.get(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        AppLog.logDebug(TAG, "Hub::log Heartbeat already requested today");
        return false;
    }

    /**
     * Checks run in order: network, hub config, daily limit and enablement; only then is a token
     * fetched if needed before posting.
     */
    public void requestHeartbeat() {
        if(!NetworkUtils.getInstance().isConnected(Utils.getContext())) {
            AppLog.logDebug(TAG,"Hub::log Network unavailable");
            return;
        }

        if (hubConfigDetail == null) {
            AppLog.logDebug(TAG,"Hub::log Either hub is not configured or loading hub service");
            return;
        }

        if (shouldSendHeartbeat() && isHubServiceEnabled()) {
            String hubToken = getToken(false);
            // A missing or expired token triggers a fresh login, and the heartbeat is sent only
            // after that login succeeds.
            if (TextUtils.isEmpty(hubToken) || getInstance().isTokenExpired()) {

                AppLog.logDebug(TAG, "Hub::log Getting the new hub token if existing token is expired");
                // authenticateUser has already stored the token by the time onNext runs, so
                // postHeartbeat can read it through getToken.
                authenticateUser(new io.reactivex.observers.DisposableObserver<HubToken>() {
                    @Override
                    public void onNext(HubToken hubToken) {
                        storeReceivedToken(hubToken);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        AppLog.logDebug(TAG,"Hub::log error in getting hub login token");
                        AppLog.logException(TAG,throwable.getMessage(), throwable);
                    }

                    @Override
                    public void onComplete() {

                    }

                    public void storeReceivedToken(HubToken hubToken) {
                        AppLog.logDebug(TAG, "Hub::log hub login token successfully received");
                        postHeartbeat();
                    }
                });
            } else {
                postHeartbeat();
            }
        } else {
            AppLog.logDebug(TAG,"Hub::log can't request postHubHeartbeat");
        }
    }

    /**
     * Sends one heartbeat carrying the plain hub token to the hub URL; the last-heartbeat time is
     * recorded only on a 2xx reply, so a failed attempt can be retried on the next request.
     */
    private void postHeartbeat() {

        // A second call while a heartbeat is outstanding is dropped rather than queued.
        if (heartbeatInProgress) {
            AppLog.logDebug(TAG, "Hub::log Heartbeat request inProgress");
            return;
        }

        String token = getToken(false);
        if (TextUtils.isEmpty(token)) {
            AppLog.logDebug(TAG, "Hub::log token is empty");
            return;
        }

        AppLog.logDebug(TAG,"Hub::log request postHubHeartbeat");

        // Rebuilds hubService against the hub URL, replacing any client that was built for the
        // token URL.
        String hubURL = getInstance().getHubConfigDetail().getHubUrl();
        initRetrofit(XsiSessionManager.getInstance().getLoginCredentials(), hubURL);

        if (hubService == null) {
            return;
        }

        ensureExecutor();
        // Set before queuing, so a call arriving while the task is still waiting in the executor
        // is already blocked.
        heartbeatInProgress = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Callback<ResponseBody> callback = new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {

                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared for every reply code, so an error reply does not block
                                // later heartbeats.
                                heartbeatInProgress = false;

                                if (response.code() >= HttpURLConnection.HTTP_OK
                                        && response.code() < HttpURLConnection.HTTP_MULT_CHOICE) {
                                    ResponseBody body = response.body();

                                    // This timestamp is what limits shouldSendHeartbeat to one
                                    // heartbeat per day.
                                    PreferenceUtil.putLong(KEY_LAST_HUB_HEARTBEAT_REQUEST, System.currentTimeMillis());
                                    AppLog.logDebug(TAG, "Hub::log postHubHeartbeat response : " + body);

                                } else {
                                    AppLog.logDebug(TAG, "Hub::log postHubHeartbeat response error : " + response.code());
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Also cleared on transport failure; without this, no further heartbeat
                        // could be sent.
                        heartbeatInProgress = false;
                        AppLog.logException(TAG, "Hub::log postHubHeartbeat request failed ", t);
                    }
                };

                HubHeartbeatRequest heartbeatRequest = new HubHeartbeatRequest();
                // The token is read before the task is queued, so the request carries the value
                // held at call time.
                heartbeatRequest.setToken(token);

                hubService.postHubHeartbeat(heartbeatRequest).enqueue(callback);
            }
        });
    }

    /**
     * Only drops the shared reference; objects already holding the old instance keep using it.
     */
    public void reset() {
        instance = null;
    }



    /**
     * Collects the app theme's text sizes, font family and colors into the ThemeStyle sent with
     * the token request.
     */
    private ThemeStyle createThemeStyle( ){

        final Context context = Utils.getContext();
        ThemeStyle themeStyle = new ThemeStyle();

        ThemeStyle.DimensionStyle dimensionStyle = new ThemeStyle.DimensionStyle();

        // Dividing the pixel size by scaledDensity gives scaled units; for example, 48 px at
        // scaledDensity 3 becomes 16.
        dimensionStyle.setButtonTextSize((context.getResources().getDimension(R.dimen.RestrictiveButtonStyle)/ context.getResources().getDisplayMetrics().scaledDensity));
        dimensionStyle.setLabelTextSize((context.getResources().getDimension(R.dimen.RestrictiveLabelStyle)/ context.getResources().getDisplayMetrics().scaledDensity));
        dimensionStyle.setSmallLabelTextSize((context.getResources().getDimension(R.dimen.RestrictiveSmallLabelStyle)/ context.getResources().getDisplayMetrics().scaledDensity));

        themeStyle.setDimensionStyle(dimensionStyle);

        // Reads the fontFamily attribute from AppTheme; the TypedArray is recycled below, after
        // the font name has been read from it.
        final TypedArray typedArray = context.obtainStyledAttributes(R.style.AppTheme, new int[]{android.R.attr.fontFamily});

        themeStyle.setFontFamily(typedArray.getString(0));

        ThemeStyle.ColorStyle colorStyle = new ThemeStyle.ColorStyle();
        colorStyle.setPrimaryButton(Utils.getHexColor(R.color.PrimaryButton));
        colorStyle.setContentBackground(Utils.getHexColor(R.color.ContentBackground));
        colorStyle.setControlBackground(Utils.getHexColor(R.color.ControlBackground));
        colorStyle.setPrimaryBackground(Utils.getHexColor(R.color.PrimaryBackground));
        colorStyle.setPrimaryText(Utils.getHexColor(R.color.PrimaryText));
        colorStyle.setPrimaryContentText(Utils.getHexColor(R.color.PrimaryContentText));
        colorStyle.setSecondaryContentText(Utils.getHexColor(R.color.SecondaryContentText));
        colorStyle.setTertiaryContentText(Utils.getHexColor(R.color.TertiaryContentText));
        colorStyle.setDimmedText(Utils.getHexColor(R.color.DimmedText));
        colorStyle.setSeparators(Utils.getHexColor(R.color.Separators));
        colorStyle.setSymbolicGreen(Utils.getHexColor(R.color.SymbolicGreen));
        colorStyle.setSymbolicRed(Utils.getHexColor(R.color.SymbolicRed));

        themeStyle.setColorStyle(colorStyle);

        if (typedArray != null)
            typedArray.recycle();

        return themeStyle;
    }



}
