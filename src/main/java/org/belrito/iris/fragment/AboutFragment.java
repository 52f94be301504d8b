/*
 * Builds the About dialog's content. The version view shows the display name from the shared
 * CommonConfig callbacks. A click on the privacy policy view opens the privacy policy URL string
 * through the application's openUrl.
 */
package org.belrito.iris.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.bell.btcmobile.R;

import com.belrito.android.common.feature.CommonConfig;

import org.belrito.iris.app.IrisApp;

/**
 * About (menu 1019): the app's name and version, and its privacy policy, opened in the browser.
 */
public class AboutFragment extends BaseDialogFragment implements View.OnClickListener {

    public static final String TAG = "AboutFragment";

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, null, false);
        ((TextView) view.findViewById(R.id.version)).setText(CommonConfig.getInstance().getCallbacks().getDisplayName());
        view.findViewById(R.id.privacy_policy).setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleRes(R.string.menu_about);
    }

    /**
     * Only the privacy_policy view registers this listener, so every click here opens the policy;
     * the cast requires the application object to be an IrisApp.
     */
    @Override
    public void onClick(View v) {
        ((IrisApp) getActivity().getApplication()).openUrl(getString(R.string.privacy_policy_url));
    }
}
