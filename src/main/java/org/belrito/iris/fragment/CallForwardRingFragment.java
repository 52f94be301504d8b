/*
 * Lists ring counts from 2 to 20 as nineteen single-choice rows and checks the one equal to the
 * current setting's option value for the service in featureId. A tap turns the row position back
 * into a count and posts it as a fragment result under this class's TAG, then navigates back.
 * CallForwardFragment's listener stores the count and marks its screen edited. Nothing is saved
 * here.
 */
package org.belrito.iris.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.SettingItem;
import com.belrito.android.xsilibrary.core.ServiceSetting;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferencesAdapter;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.util.ListHelper;

/**
 * How many rings before a forwarding service (argument "call_fwd_id", no answer) forwards the
 * call: 2 to 20. A tap hands the choice back to the forwarding screen, whose Save sends it.
 */
public class CallForwardRingFragment extends BaseFragment implements ListHelper.OnItemClickListener {

    public static final String TAG = "CallForwardRingFragment";

    private int featureId;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defaults to the no answer service when there are no arguments or no key.
        featureId = getArguments() != null ? getArguments().getInt("call_fwd_id", CallSettingsManager.CFNA) : CallSettingsManager.CFNA;
        View rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ListHelper.attach(recyclerView).setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar();
        setTitles(getString(R.string.number_of_rings), null, null, null, null);
        // The check comes from the saved setting, not from a choice still unsaved on the
        // forwarding screen. So if 5 is picked and this screen reopened before Save, the
        // previously saved count is the one checked.
        ServiceSetting setting = CallForwardFragment.getSetting(featureId);
        ArrayList<SettingItem> items = new ArrayList<>();
        // Row i holds i + 2 rings, so row 0 is 2 and row 18 is 20. When the setting is missing or
        // its value is outside 2 to 20, no row is checked.
        for (int rings = 2; rings <= 20; rings++) {
            SettingItem item = new SettingItem();
            item.setType(64);
            item.setTitle(String.valueOf(rings));
            item.setChecked(setting != null && setting.getOptionValue() == rings);
            items.add(item);
        }
        recyclerView.setAdapter(new PreferencesAdapter(getActivity(), items));
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        Bundle result = new Bundle();
        // Example: tapping position 3 sends 5 rings.
        result.putInt("rings", position + 2);
        // Set on the parent fragment manager, the same one on which CallForwardFragment registers
        // its listener under this TAG.
        getParentFragmentManager().setFragmentResult(TAG, result);
        ((HomeScreenActivity) getActivity()).navigateBack(getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment parent, Toolbar.OnMenuItemClickListener itemClickListener) {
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
