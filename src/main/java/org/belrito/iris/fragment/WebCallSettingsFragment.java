/*
 * Shows a web-based call settings page inside a WebView. The page URL comes from a string resource
 * in one app mode, or from the hub config details otherwise. Before each load, a hub token is
 * fetched and a JSON body is built from user, device, branding, service and parameter data. That
 * body is POSTed with OkHttp, and the HTML that comes back is placed in the WebView with the
 * requested URL as its base. The WebView callbacks and the OkHttp response handling share
 * authRetryCount, so an authentication failure triggers at most one full reload per fragment
 * instance before an error page is shown. currentUrl, recorded when a page starts, lets the
 * callbacks tell main-page errors apart from subresource errors.
 */
package org.belrito.iris.fragment;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.CallSettingParameter;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.ServiceSettings;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.calls.NetworkUtils;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebCallSettingsFragment extends BaseFragment {

    /**
     * Log tag passed to every AppLog call in this class; it is assigned in the static block below.
     */
    public static final String TAG;

    private View rootView;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * JSON request body, set once the hub token arrives; the POST sends it, and loadHtml only
     * shows the returned HTML while it is non-null.
     */
    private String callSettingsJson;
    /**
     * Shared retry counter: zero means the single allowed reload has not been used yet. Every
     * retry path increments it before reloading, and nothing in this class resets it, so every
     * later auth failure shows the error page. It is atomic because both the background request
     * thread and the WebView callbacks touch it.
     */
    private AtomicInteger authRetryCount;
    /**
     * URL reported by the last onPageStarted; the error callbacks compare the view's URL to it,
     * ignoring case, to decide whether an error concerns the main page.
     */
    private String currentUrl;

    static {
        TAG = "r";
    }

    public WebCallSettingsFragment() {
        // Required empty public constructor
        authRetryCount = new AtomicInteger();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records a screen view each time the fragment is created.
        AnalyticsManager.getInstance().trackScreen("Web Call Settings");
        // The options menu is only used on phones; the tablet flag resource turns it off.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent and no attach, so the layout is not added to the container
        // here.
        rootView = inflater.inflate(R.layout.fragment_uc_one_hub, null, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews already starts the page load; the three calls after it are empty hooks.
        initViews(view);
        initData();
        initListeners();
        initState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets up the toolbar and title, finds the views, and configures the WebView before loading.
     * This way both clients are installed before the first page callbacks can arrive.
     */
    public void initViews(View view) {
        getToolbar();
        setTitles(getString(R.string.call_settings), null, null, null, null);
        progressBar = view.findViewById(R.id.progressBar);
        webView = view.findViewById(R.id.webview);
        configureWebView();
        loadWebCallSettings();
    }

    /**
     * Initialize Web view properties
     */
    private void configureWebView() {

        //Scroll bars drawn inside the content area
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        //Disallow file and content access
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(false);
        // JavaScript and DOM storage are on for the page's scripts, while file and content URL
        // access are turned off above.
        webView.getSettings().setJavaScriptEnabled(true);

        //Enable set images automatically
        webView.getSettings().setLoadsImagesAutomatically(true);

        // With multiple windows enabled, the WebView asks onCreateWindow below to supply a view
        // for popups instead of loading them in place.
        webView.getSettings().setSupportMultipleWindows(true);

        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.getSettings().setDomStorageEnabled(true);

        // Hardware layer on KitKat and newer, software layer on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Forwards page console output to the debug log; returning true marks the message
                // as handled.
                AppLog.logDebug(TAG, "Webview->Console sourceId:" + consoleMessage.sourceId() + "\nmsg:" + consoleMessage.message() + "\n line:" + consoleMessage.lineNumber());
                return true;
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Handle web page open in popup
                ViewGroup parentView = (ViewGroup) webView.getParent();
                // The popup view is added to the same parent as the main WebView. It is then
                // handed back through the transport, and sending the message lets the page's new
                // window load into it.
                WebView newWebView = new WebView(Utils.getContext());
                parentView.addView(newWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                AppLog.logDebug(TAG, "onPageFinished, URL : " + url);
                // Any finished load, including the error page, hides the spinner.
                setProgressVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AppLog.logDebug(TAG, "onPageStarted : " + url);
                // Recorded here so that later error callbacks can match errors against the page
                // that is loading.
                currentUrl = url;
                setProgressVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                AppLog.logDebug(TAG, "onReceivedSslError");
                // SSL errors get the default WebViewClient handling, after logging.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
                AppLog.logDebug(TAG, "onReceivedHttpAuthRequest");
                String url = view.getUrl();
                // Retries only for the first challenge and only when the view is on the current
                // page. The retry goes back through loadWebCallSettings, so a fresh token is
                // fetched and the body is POSTed again. Otherwise the authentication-failed page
                // is shown.
                if (authRetryCount.get() == 0 && (url != null && url.equalsIgnoreCase(currentUrl))) {
                    authRetryCount.incrementAndGet();
                    loadWebCallSettings();
                } else {
                    // The resource string is a format string; the localized call settings label
                    // fills its placeholder.
                    String errorMsg = String.format(Utils.getContext().getString(R.string.hub_authentication_failed),
                            Utils.getContext().getString(R.string.call_settings));
                    WebCallSettingsFragment.this.showErrorPage(errorMsg);
                }
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, @Nullable String account, String args) {
                AppLog.logDebug(TAG, "onReceivedLoginRequest");
                super.onReceivedLoginRequest(view, realm, account, args);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                AppLog.logDebug(TAG, "onReceivedError");
                AppLog.logDebug(TAG, "Error Code: " + errorCode + " Description: " + description);
                // Older error callback, which takes an integer error code and the failing URL.
                boolean isMainPageRequest = false;
                String url = view.getUrl();
                // An error counts as a main-page error only when the view's URL equals currentUrl,
                // ignoring case; other errors go to the default handling.
                if (url != null && url.equalsIgnoreCase(currentUrl)) {
                    isMainPageRequest = true;
                }
                if (isMainPageRequest) {
                    // Auth errors retry once and then show the failure page; connect, host lookup
                    // and timeout errors show the not-reachable page. Any other code matches no
                    // case and does nothing. Example: a first ERROR_AUTHENTICATION with count 0
                    // sets count 1 and reloads, while a second one shows the error page.
                    switch (errorCode) {
                        case WebViewClient.ERROR_AUTHENTICATION:
                        case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                            if (authRetryCount.get() == 0) {
                                authRetryCount.incrementAndGet();
                                loadWebCallSettings();
                            } else {
                                String errorMsg = String.format(Utils.getContext().getString(R.string.hub_authentication_failed),
                                        Utils.getContext().getString(R.string.call_settings));
                                WebCallSettingsFragment.this.showErrorPage(errorMsg);
                            }
                            break;
                        case WebViewClient.ERROR_CONNECT:
                        case WebViewClient.ERROR_HOST_LOOKUP:
                        case WebViewClient.ERROR_TIMEOUT:
                            String errorMsg = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error),
                                    Utils.getContext().getString(R.string.call_settings));
                            WebCallSettingsFragment.this.showErrorPage(errorMsg);
                            break;
                    }
                } else {
                    // Errors on other URLs, such as subresources, go to the default handling.
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            // HTTP status errors, reported on Lollipop and newer.
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                AppLog.logDebug(TAG, "onReceivedHttpError");
                if (errorResponse != null) {
                    AppLog.logDebug(TAG, "Error Code: " + errorResponse.getStatusCode() + " Description: " + errorResponse.getReasonPhrase());
                }

                // Prefer the request URL, falling back to the URL currently shown by the web view
                boolean isMainPageRequest = false;
                String url = null;
                // The request's own URL is preferred; the view's URL is used only when the request
                // has none.
                Uri requestUrl = request.getUrl();
                if (requestUrl != null) {
                    url = requestUrl.toString();
                } else {
                    url = view.getUrl();
                }
                // Stays 0 when there is no response object, which matches none of the cases below.
                int statusCode = 0;
                if (errorResponse != null) {
                    statusCode = errorResponse.getStatusCode();
                }
                if (url != null && url.equalsIgnoreCase(currentUrl)) {
                    isMainPageRequest = true;
                }
                if (isMainPageRequest) {
                    switch (statusCode) {
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            if (authRetryCount.get() == 0) {
                                authRetryCount.incrementAndGet();
                                loadWebCallSettings();
                            } else {
                                String errorMsg = String.format(Utils.getContext().getString(R.string.hub_authentication_failed),
                                        Utils.getContext().getString(R.string.call_settings));
                                WebCallSettingsFragment.this.showErrorPage(errorMsg);
                            }
                            break;
                        default:
                            // Server errors and 404 show the not-reachable page; any other status
                            // is ignored. Example: 503 or 404 shows the page, while 400 does
                            // nothing.
                            if ((statusCode >= 500 && statusCode <= 599) || statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                                String errorMsg = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error),
                                        Utils.getContext().getString(R.string.call_settings));
                                WebCallSettingsFragment.this.showErrorPage(errorMsg);
                            }
                            break;
                    }
                } else {
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }

            // Marshmallow-and-newer error callback, with the same mapping as the older variant
            // above.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                AppLog.logDebug(TAG, "onReceivedError M");
                if (error != null) {
                    AppLog.logDebug(TAG, "Error Code: " + error.getErrorCode() + " Description: " + error.getDescription());
                }
                boolean mainFrame = false;
                // Unlike the HTTP error callback, this one takes the URL from the view rather than
                // from the request.
                String url = view.getUrl();

                // Defaults to 0 when no error object is given, which matches no case in the
                // switch.
                int errorCode = 0;
                if (error != null) {
                    errorCode = error.getErrorCode();
                }
                if (url != null && url.equalsIgnoreCase(currentUrl)) {
                    mainFrame = true;
                }
                if (mainFrame) {
                    switch (errorCode) {
                        case WebViewClient.ERROR_AUTHENTICATION:
                        case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                            if (authRetryCount.get() == 0) {
                                authRetryCount.incrementAndGet();
                                loadWebCallSettings();
                            } else {
                                String errorMsg = String.format(Utils.getContext().getString(R.string.hub_authentication_failed),
                                        Utils.getContext().getString(R.string.call_settings));
                                WebCallSettingsFragment.this.showErrorPage(errorMsg);
                            }
                            break;
                        case WebViewClient.ERROR_CONNECT:
                        case WebViewClient.ERROR_HOST_LOOKUP:
                        case WebViewClient.ERROR_TIMEOUT:
                            String errorMsg = String.format(Utils.getContext().getString(R.string.hub_not_reachable_error),
                                    Utils.getContext().getString(R.string.call_settings));
                            WebCallSettingsFragment.this.showErrorPage(errorMsg);
                            break;
                    }
                } else {
                    super.onReceivedError(view, request, error);
                }
            }
        });
    }

    /**
     * Builds a minimal white HTML page with the message in a paragraph and loads it into the same
     * WebView, replacing the call settings page.
     */
    public void showErrorPage(String errorMsg) {
        AppLog.logDebug(TAG, "Hub::log Loading error view with errorMessage (" + errorMsg + " )");
        String st = "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "\n" +
                "<head>\n" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0\"/>\n" +
                "<style>\n" +
                "    body { background-color: #FFFFFF; font-family: sans-serif; color:black;}\n" +
                "</style>\n" +
                "</head>\n" +
                "<body><div style=\"text-align:center;margin-top:2px;text-align:left;\"><div><p>" + errorMsg + "</p></div>";
        // Loaded with no base URL and no history URL.
        webView.loadDataWithBaseURL(null, st, "text/html", "UTF-8", null);
    }


    /**
     * Hide or Unhide spinner
     */
    private void setProgressVisibility(int visibility) {
        // Expects View.VISIBLE or View.GONE; it is called from page callbacks, loadUrl and
        // handleError.
        progressBar.setVisibility(visibility);
    }

    /**
     * Empty hook, run by onViewCreated after initViews.
     */
    public void initData() {

    }

    /**
     * Empty hook, run by onViewCreated after initData.
     */
    public void initListeners() {

    }

    /**
     * Empty hook, run last by onViewCreated.
     */
    public void initState() {

    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener menuItemListener) {
        // Inflates the main menu into the toolbar and runs onPrepareOptionsMenu on it, so menu
        // state is applied right away. The back arrow is then set with a null click listener.
        baseDialogFragment.setToolbarMenu(toolbar, R.menu.main_menu, menuItemListener);
        onPrepareOptionsMenu(toolbar.getMenu());
        baseDialogFragment.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, (View.OnClickListener) null);
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem menuItem) {
        // Toolbar item clicks go to the same handler as options menu items.
        return onOptionsItemSelected(menuItem);
    }

    /**
     * The drawable argument is not passed on: the back arrow is always used. The cast requires
     * HomeScreenActivity to be the host activity.
     */
    @Override
    protected void configureNavigation(boolean hideNav, int drawable, View.OnClickListener navigationListener) {
        ((HomeScreenActivity)getActivity()).setNavigationState(hideNav, navigationListener, R.drawable.action_top_nav_arrow);
    }

    /**
     * Resolve the call settings URL and load it
     */
    private void loadWebCallSettings() {
        String webSettingsUrl;
        // In the mode that Utils.isMlMode reports, the URL comes from a string resource; otherwise
        // it is read from the hub config details.
        if (Utils.isMlMode()) {
            webSettingsUrl = getString(R.string.webCallSettingsUrl);
        } else {
            webSettingsUrl = HttpManager.getInstance().getConfigDetails().getWebCallSettingsUrl();
        }
        loadUrl(webSettingsUrl);
    }

    /**
     * Checks connectivity first and shows the not-reachable page without making a request when
     * offline. Otherwise it shows the spinner, fetches a hub token, and POSTs the call settings
     * body to url.
     */
    private void loadUrl(final String url) {
        // Check internet connectivity
        if (!NetworkUtils.getInstance().isConnected(Utils.getContext())) {
            AppLog.logDebug(TAG, "no internet connection");
            showErrorPage(
                    String.format(Utils.getContext().getString(R.string.hub_not_reachable_error),
                            Utils.getContext().getString(R.string.call_settings)));
            return;
        }
        AppLog.logDebug(TAG, "fetch login token");
        setProgressVisibility(View.VISIBLE);
        // authenticateHubUser emits the token, and flatMap turns it into an observable that
        // performs the POST and emits the response HTML.
        final Observable<String> obs = XsiSessionManager.getInstance().authenticateHubUser().flatMap(new Function<String, Observable<String>>() {
            @Override
            public Observable<String> apply(final String secret) throws Exception {
                return createAuthObservable(secret);
            }

            public Observable<String> createAuthObservable(final String authorization) {
                // A non-empty token is needed before the body is built and the request is set up.
                if (!TextUtils.isEmpty(authorization)) {
                    AppLog.logDebug(TAG, "Hub::log authenticateHubUser token received");
                    // The body is stored in the field so that both the request below and loadHtml
                    // can use it.
                    callSettingsJson = buildRequestJson(authorization);
                    // Observable.create defers the network call until subscription, so it runs on
                    // whatever thread subscribes.
                    return Observable.create(new ObservableOnSubscribe<String>() {
                        @Override
                        public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                            loadAuthenticatedPage(url, emitter);
                        }

                        private void loadAuthenticatedPage(String url, ObservableEmitter<String> emitter) throws Exception {
                            // Create cookie persistent cookie jar
                            PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(),
                                    new SharedPrefsCookiePersistor(webView.getContext()));
                            // Build an HTTP client that does not follow redirects
                            OkHttpClient.Builder builder = Utils.newHttpClientBuilder(HttpManager.getInstance().getHttpClientFactory());
                            // Redirects are turned off so that 301, 302 and 307 reach the handling
                            // below instead of being followed automatically. Cookies are kept in a
                            // jar persisted to shared preferences, so they are reused between
                            // requests.
                            OkHttpClient okHttpClient = builder.cookieJar(cookieJar).followRedirects(false).build();

                            // Request call settings URL with JSON body
                            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                            // The request body is the JSON built by buildRequestJson, sent with a
                            // UTF-8 JSON media type.
                            RequestBody body = RequestBody.create(mediaType, callSettingsJson);
                            // Besides the body, the request carries the protocol version header
                            // from resources and the app's user agent.
                            Request request = new Request.Builder()
                                    .url(url)
                                    .post(body)
                                    .header("X-BELRITO-PROTOCOL-VERSION",
                                            getString(R.string.x_belrito_protocol_version))
                                    .header("User-Agent", Utils.getUserAgent())
                                    .build();

                            try {
                                // A synchronous call, which blocks the subscribing thread until
                                // the response or an IOException arrives.
                                Response okResponse = okHttpClient.newCall(request).execute();
                                if (okResponse.isSuccessful()) {
                                    // On a 2xx response, the whole body is read as a string and
                                    // emitted, and the stream then completes; the subscriber
                                    // passes it to loadHtml.
                                    String responseString = okResponse.body().string();
                                    emitter.onNext(responseString);
                                    emitter.onComplete();
                                } else {

                                    final int responseCode = okResponse.code();

                                    String errorMsg = okResponse.message();
                                    // The response is closed once its code and message have been
                                    // read, because its body is not used on this path.
                                    okResponse.close();

                                    // A 401 triggers one full reload with a new token; once the
                                    // counter is used up, the server's reason phrase becomes the
                                    // error.
                                    if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                        if (authRetryCount.get() == 0) {
                                            authRetryCount.incrementAndGet();
                                            loadWebCallSettings();
                                        } else {
                                            emitter.onError(new Exception(errorMsg));
                                        }
                                    } else if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                                            responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                                            responseCode == 307) {
                                        // Load new URL
                                        String location = okResponse.header("Location");
                                        AppLog.logDebug(TAG, "URL Redirect " + responseCode + " new location " + location);
                                        // The Location value is resolved against the request URL,
                                        // so a relative value such as "../next" turns into an
                                        // absolute URL. A missing or unparsable header gives null.
                                        HttpUrl target = location != null ? request.url().resolve(location) : null;
                                        // A redirect is followed only when it resolves and when
                                        // its raw Location differs from the URL just requested,
                                        // ignoring case. This prevents looping on a self-redirect.
                                        if (target != null && !location.equalsIgnoreCase(url)) {
                                            // A same-origin target goes through loadUrl again,
                                            // which fetches a new token and re-POSTs the body. Any
                                            // other origin is handed straight to the WebView,
                                            // which requests it without the body.
                                            if (isSameOrigin(request.url(), target)) {
                                                loadUrl(target.toString());
                                            } else {
                                                // Other origins are opened without the call settings request body
                                                final String targetUrl = target.toString();
                                                runOnMainThread(() -> webView.loadUrl(targetUrl));
                                            }
                                            // Both redirect branches end the handling here, after
                                            // the next load has been started.
                                            return;
                                        } else {
                                            // There are no header information, with what to retry
                                            emitter.onError(new Exception(errorMsg));
                                        }
                                    } else {
                                        // Server errors and 404 replace the reason phrase with the
                                        // localized not-reachable message; any other status keeps
                                        // the reason phrase. Example: 502 gives the not-reachable
                                        // text, while 400 gives the server's phrase.
                                        switch (responseCode) {
                                            default:
                                                if ((responseCode >= 500 &&
                                                        responseCode <= 599) ||
                                                        responseCode ==
                                                                HttpURLConnection.HTTP_NOT_FOUND) {
                                                    errorMsg = String.format(Utils.getContext()
                                                                    .getString(
                                                                            R.string.hub_not_reachable_error),
                                                            Utils.getContext()
                                                                    .getString(
                                                                            R.string.call_settings));
                                                }
                                        }
                                        emitter.onError(new Exception(errorMsg));
                                    }
                                }
                            } catch (IOException e) {
                                // Network and I/O failures are logged and passed on as the stream
                                // error, whose message is later shown on the error page.
                                AppLog.logException(TAG, e.getMessage(), e);
                                emitter.onError(e);
                            }
                        }
                    });
                }
                return null;
            }
        });

        obs.subscribeOn(AndroidSchedulers.from(Utils.getBackgroundLooper()));
        obs.observeOn(AndroidSchedulers.mainThread());
        // On success, the HTML goes to loadHtml with the requested URL as its base; on failure,
        // the error goes to onLoadError. Both hop to the main thread themselves through
        // runOnMainThread before touching views.
        obs.subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                loadHtml(url, s);
            }

        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                onLoadError(throwable);
            }
        });
    }

    /**
     * Two URLs share an origin when scheme and host match, ignoring case, and their ports are
     * equal. HttpUrl.port gives the effective port, so an explicit :443 on https equals an https
     * URL with no port, while http and https never match.
     */
    private static boolean isSameOrigin(HttpUrl source, HttpUrl target) {
        return source.scheme().equalsIgnoreCase(target.scheme())
                && source.host().equalsIgnoreCase(target.host())
                && source.port() == target.port();
    }

    /**
     * The same URL serves as base and history URL, so relative links and resources in the returned
     * HTML resolve against the call settings address.
     */
    private void loadHtml(final String baseUrl, final String html) throws Exception {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callSettingsJson != null) {
                    webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", baseUrl);
                }
            }
        });
    }

    /**
     * Hands the failure to handleError on the main thread, because it touches views.
     */
    private void onLoadError(Throwable throwable) throws Exception {
        runOnMainThread(() -> handleError(throwable));
    }

    /**
     * Logs the failure, hides the spinner, and shows its message on the error page. The message is
     * the server's reason phrase, the formatted not-reachable text, or the I/O exception message.
     */
    private void handleError(Throwable throwable) {
        AppLog.logException(TAG, throwable.getMessage(), throwable);
        setProgressVisibility(View.GONE);
        showErrorPage(throwable.getMessage());
    }

    /**
     * Build JSON request string for call settings URL: user, app, device and language details,
     * branding (font style, font sizes and colors), hub configured services and parameters.
     */
    private String buildRequestJson(String token) {
        // Fields are added in order: identity and app details, services, branding, and hub
        // parameters last.
        JSONObject params = new JSONObject();
        try {
            params.put("userId", XsiSessionManager.getInstance().getLoginCredentials().getUserId());
            // The token is sent with a fixed scheme prefix and a space before it.
            params.put("authorization", "BroadWorksSSO " + token);
            params.put("appName", getString(R.string.internal_app_name));
            params.put("appVersion", getString(R.string.internal_app_version));
            // Falls back to an empty string when no device mobile number is stored.
            params.put("deviceMobileNo", PreferenceUtil.getDeviceMobileNumber(""));
            params.put("language", Locale.getDefault().toString());
            // Reports the device kind from the tablet flag resource.
            params.put("platform", getResources().getBoolean(R.bool.isTablet) ?
                    "android_Tab" : "android_Mob");
            // Parameters are added last and at the top level. Because JSONObject.put replaces
            // existing keys, a parameter whose key matches a field above, such as "language",
            // overrides that field.
            addServices(params);


            JSONObject branding = new JSONObject();
            // Reads the font family from the app theme; the typed array is recycled right after
            // the read.
            TypedArray typedArray = getActivity()
                    .obtainStyledAttributes(R.style.AppTheme, new int[]{android.R.attr.fontFamily});
            branding.put("fontStyle", typedArray.getString(0));
            typedArray.recycle();

            JSONObject fontStyle = new JSONObject();
            // Pixel dimensions are divided by scaledDensity to give sp values. Example: 32 px at a
            // scaledDensity of 2.0 is sent as 16.0.
            fontStyle.put("RestrictiveButtonStyle", getResources().getDimension(R.dimen.RestrictiveButtonStyle) / getResources().getDisplayMetrics().scaledDensity);
            fontStyle.put("RestrictiveLabelStyle", getResources().getDimension(R.dimen.RestrictiveLabelStyle) / getResources().getDisplayMetrics().scaledDensity);
            fontStyle.put("RestrictiveSmallLabelStyle", getResources().getDimension(R.dimen.RestrictiveSmallLabelStyle) / getResources().getDisplayMetrics().scaledDensity);
            branding.put("fontSize", fontStyle);

            JSONObject color = new JSONObject();
            // Each color resource is sent as a hex string produced by Utils.getHexColor.
            color.put("PrimaryButton", Utils.getHexColor(R.color.PrimaryButton));
            color.put("ContentBackground", Utils.getHexColor(R.color.ContentBackground));
            color.put("ControlBackground", Utils.getHexColor(R.color.ControlBackground));
            color.put("PrimaryBackground", Utils.getHexColor(R.color.PrimaryBackground));
            color.put("PrimaryText", Utils.getHexColor(R.color.PrimaryText));
            color.put("PrimaryContentText", Utils.getHexColor(R.color.PrimaryContentText));
            color.put("SecondaryContentText", Utils.getHexColor(R.color.SecondaryContentText));
            color.put("TertiaryContentText", Utils.getHexColor(R.color.TertiaryContentText));
            color.put("DimmedText", Utils.getHexColor(R.color.DimmedText));
            color.put("Separators", Utils.getHexColor(R.color.Separators));
            color.put("SymbolicGreen", Utils.getHexColor(R.color.SymbolicGreen));
            color.put("SymbolicRed", Utils.getHexColor(R.color.SymbolicRed));
            branding.put("color", color);


            params.put("branding", branding);

            addParameters(params);

        } catch (JSONException e) {
            // On a JSON error, the failure is logged and the fields added so far are still
            // returned as the body.
            AppLog.logException(TAG, "Error while create call settings param", e);
        }

        return params.toString();
    }

    /**
     * Put hub configured services into JSON body for call settings
     */
    private void addServices(JSONObject params) {
        // Adds nothing when there are no config details or the service list is null or empty. Each
        // service becomes a name and visible pair in the "services" array.
        ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();

        if (configDetailsBean != null) {
            List<ServiceSettings> services = configDetailsBean.getServices();
            if (services != null && services.size() > 0) {
                try {
                    JSONArray array = new JSONArray();
                    for (ServiceSettings service : services) {
                        try {
                            String name = service.getName();
                            boolean isVisible = service.isVisible();
                            JSONObject serviceParams = new JSONObject();
                            serviceParams.put("name", name);
                            serviceParams.put("visible", isVisible);
                            array.put(serviceParams);
                        } catch (JSONException e) {
                            AppLog.logException(TAG, e.getMessage(), e);
                        }

                    }
                    params.put("services", array);
                } catch (JSONException e) {
                    AppLog.logException(TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Put hub configured parameters into JSON body for call settings, typed by their declared type
     */
    private void addParameters(JSONObject params) {
        // Each parameter is added as a top-level key, converted by its declared type. Entries with
        // a null value or null type are skipped, and the whole step is skipped when there are no
        // config details or parameters.
        ConfigDetailsBean configDetailsBean = HttpManager.getInstance().getConfigDetails();

        if (configDetailsBean != null) {
            List<CallSettingParameter> parameters = configDetailsBean.getParameters();

            if (parameters != null && parameters.size() > 0) {
                for (CallSettingParameter parameter : parameters) {

                    try {
                        String key = parameter.getKey();
                        String value = parameter.getValue();
                        String type = parameter.getType();

                        if (value != null && type != null) {
                            // The type is lowercased, so "Boolean" and "boolean" match the same
                            // case.
                            switch (type.toLowerCase()) {
                                case "boolean":
                                    // parseBoolean ignores case, and any value other than "true"
                                    // becomes false. Example: "TRUE" gives true, "yes" gives
                                    // false.
                                    params.put(key, Boolean.parseBoolean(value));
                                    break;

                                case "integer":
                                    // "integer" values are sent as longs, so "42" becomes 42.
                                    params.put(key, Long.parseLong(value));
                                    break;

                                case "decimal":
                                    // "decimal" values are sent as doubles, so "1.5" becomes 1.5.
                                    params.put(key, Double.parseDouble(value));
                                    break;

                                default:
                                    // Any other type, or an unrecognized one, keeps the raw string
                                    // value.
                                    params.put(key, value);
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        AppLog.logException(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }
}
