/*
 * Shows a configured web link inside a dialog, in a WebView with JavaScript on. setLink must be
 * called before the view is created: onViewCreated then sets the title and asks the host activity
 * to prepare the link, and the prepared URL comes back through loadUrl. The WebView's client hides
 * the progress bar when a page finishes. It also hands any URL in the app's own scheme to the host
 * activity instead of loading it.
 */
package org.belrito.iris.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.LinkBean;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.listener.SearchListener;

/**
 * A configured web link whose target is "main", shown in a dialog. HomeScreenActivity fills in
 * the link's tags and loads the result here (loadUrl). A link back into the app (the app's URL
 * scheme, e.g. "close") goes to HomeScreenActivity.openDeepLinkUri.
 */
public class WebLinkFragment extends BaseDialogFragment {

    public static final String TAG = "WebLinkFragment";

    private LinkBean.Link link;
    private SearchListener searchListener;
    private WebView webView;

    public void setLink(LinkBean.Link link) {
        this.link = link;
    }

    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_uc_one_hub, container, false);
        final View progress = root.findViewById(R.id.progressBar);
        // Kept in a field so that loadUrl, called later by the host activity, can reach the view
        // built here.
        webView = root.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // A URL with no scheme gives a null scheme, and equalsIgnoreCase(null) is false,
                // so the WebView loads such a URL itself.
                if (getString(R.string.CFBundleURLSchemes).equalsIgnoreCase(uri.getScheme())) {
                    ((HomeScreenActivity) getActivity()).openDeepLinkUri(uri, view);
                    // Returning true stops the WebView from loading the app-scheme URL. Returning
                    // false below lets every other URL load as usual.
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hidden when the first page finishes and never shown again, so later navigations
                // in the same dialog show no progress.
                progress.setVisibility(View.GONE);
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a link nothing is requested and the title stays unset. The cast assumes the host
        // is HomeScreenActivity; any other host throws ClassCastException.
        if (link != null) {
            setTitle(link.getTitle());
            ((HomeScreenActivity) getActivity()).fetchContactAndOpenLink(link, false, true);
        }
    }

    public void loadUrl(String url) {
        // A URL that arrives before createContentView has built the WebView is dropped, not
        // queued.
        if (webView != null) {
            webView.loadUrl(url);
        }
    }
}
