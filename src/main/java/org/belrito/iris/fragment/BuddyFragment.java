package org.belrito.iris.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ca.bell.btcmobile.R;

import org.belrito.iris.calls.HubManager;
import org.belrito.iris.util.Utils;

/**
 * Second page of a one-to-one conversation: the content the Hub shares with that contact
 * (arguments "mode", the Hub mode, and "buddyId", the contact's id) in a web view.
 */
public class BuddyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_uc_one_hub, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        HubScreenFragment.loadHubPage(view, HubManager.getInstance().getHubConfigDetail().getClientUrl(),
                args.getInt("mode"), "&buddyid=" + Utils.urlEncode(args.getString("buddyId")));
    }
}
