/*
 * Shows the Hub settings page in a web view. onViewCreated passes the settings URL from
 * HubManager's config to loadHubPage. loadHubPage loads the page at once when HubManager holds an
 * unexpired token; otherwise it authenticates first and loads the page on the first emitted value.
 * The progress bar is hidden when a page finishes or when authentication fails.
 */
package org.belrito.iris.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import ca.bell.btcmobile.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.calls.HubManager;

/**
 * The Hub's settings page (the hub config's settings URL) in a web view. The Hub session token is
 * fetched first when there is none or it has expired.
 */
public class HubScreenFragment extends BaseFragment {

    public static final String TAG = "HubScreenFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_uc_one_hub, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar();
        setTitles(getString(R.string.UC_One_Hub), null, null, null, null);
        // Query mode 2 with an empty extra, so the URL is the settings URL, the token and that
        // mode's query string.
        loadHubPage(view, HubManager.getInstance().getHubConfigDetail().getSettingsUrl(), 2, "");
    }

    /**
     * Loads base + token + the Hub query of the given mode into the layout's web view, once a
     * valid Hub token is held.
     */
    static void loadHubPage(final View root, final String base, final int mode, final String extra) {
        final WebView webView = root.findViewById(R.id.webview);
        final View progress = root.findViewById(R.id.progressBar);
        // JavaScript is enabled for every page loaded through this method.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });
        final HubManager hub = HubManager.getInstance();
        // Authentication is skipped only when the token is non-null and the expiry check is false.
        if (hub.getToken(true) != null && !hub.isTokenExpired()) {
            webView.loadUrl(base + "?token=" + hub.getToken(true) + hub.buildQueryString(mode) + extra);
            return;
        }
        hub.authenticateUser(new io.reactivex.observers.DisposableObserver<Object>() {
            @Override
            public void onNext(Object token) {
                // The token is read from HubManager again rather than taken from the emitted
                // value, so this relies on authenticateUser having stored it first.
                webView.loadUrl(base + "?token=" + hub.getToken(true) + hub.buildQueryString(mode) + extra);
            }

            @Override
            public void onError(Throwable e) {
                // A failed sign-in stops the spinner and shows the error's message as a long
                // toast.
                progress.setVisibility(View.GONE);
                Toast.makeText(root.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment parent, Toolbar.OnMenuItemClickListener itemClickListener) {
        // Back arrow in the toolbar; configureNavigation below uses the same arrow whatever icon
        // id it is given.
        parent.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, null);
    }

    @Override
    protected void configureNavigation(boolean visible, int iconId, View.OnClickListener clickListener) {
        ((HomeScreenActivity) getActivity()).setNavigationState(visible, clickListener, R.drawable.action_top_nav_arrow);
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }
}
