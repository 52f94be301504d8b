package org.belrito.iris.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.LinkBean;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * The landing page of a web-view deployment: the deployment model's landing link in a web view
 * in the menu frame. A link with tags (%(...)) is filled in by HomeScreenActivity, which loads the
 * result here through loadUrl.
 */
public class LandingWebFragment extends Fragment {

    public static final String TAG = "LandingWebFragment";

    private LinkBean.Link landingLink;
    private boolean keepLoaded;
    private boolean viewLoaded;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_uc_one_hub, container, false);
        final View progress = root.findViewById(R.id.progressBar);
        webView = root.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewLoaded = false;
        loadLandingPage();
    }

    public void setLandingLink(LinkBean.Link link) {
        landingLink = link;
    }

    public void setLandingPageLink(LinkBean.Link link) {
        landingLink = link;
    }

    /** Takes the new link object without loading it again. */
    public void updateLandingPageLink(LinkBean.Link link) {
        landingLink = link;
    }

    /** A page the user was redirected to stays as it is when the screen is refreshed. */
    public void setKeepLoaded(boolean keepLoaded) {
        this.keepLoaded = keepLoaded;
    }

    public void setViewLoaded(boolean viewLoaded) {
        this.viewLoaded = viewLoaded;
    }

    public String getCurrentUrl() {
        return landingLink == null ? null : landingLink.getUrl();
    }

    /** Loads the landing link unless it is loaded already. */
    public void loadLandingPage() {
        if (viewLoaded || webView == null || landingLink == null || landingLink.getUrl() == null) {
            return;
        }
        viewLoaded = true;
        if (landingLink.getUrl().contains("%(") && getActivity() instanceof HomeScreenActivity) {
            ((HomeScreenActivity) getActivity()).fetchContactAndOpenLink(landingLink, false, false);
        } else {
            webView.loadUrl(landingLink.getUrl());
        }
    }

    public void loadUrl(String url) {
        viewLoaded = true;
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /** Loads the landing link again, after a long time in the background. */
    public void refresh() {
        viewLoaded = false;
        loadLandingPage();
    }

    /** Shows the page again once the screens over it are closed. */
    public void refreshContent() {
        setInteractive(true);
        setVisibility(View.VISIBLE);
        if (!keepLoaded) {
            loadLandingPage();
        }
    }

    public void refreshWebView() {
        if (webView != null) {
            webView.reload();
        }
    }

    /**
     * 100: the app came back to the foreground, the page is reloaded; 101: the page is the root
     * screen again, it is shown again.
     */
    public void performWebAction(int action) {
        if (action == 100) {
            refreshWebView();
        } else if (action == 101) {
            refreshContent();
        }
    }

    /** Goes one page back in the web view when it can; true when it did. */
    public boolean canGoBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void setInteractive(boolean interactive) {
        if (webView != null) {
            webView.setEnabled(interactive);
        }
    }

    public void setVisibility(int visibility) {
        if (webView != null) {
            webView.setVisibility(visibility);
        }
    }
}
