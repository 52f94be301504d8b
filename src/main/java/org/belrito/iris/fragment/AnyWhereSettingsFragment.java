/*
 * Shows a two-row single-choice list whose checked row mirrors
 * AppSettings.isVoipOverCellularEnabled: row 0 is Wi-Fi only, row 1 is all networks. A tap writes
 * the choice to both AppSettings and CallSettings, then rebuilds the whole list from AppSettings
 * so the check marks follow the stored value. The toolbar and navigation use the home screen's
 * back arrow.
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

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.prefs.AppSettings;
import com.belrito.android.umslibrary.model.SettingItem;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferencesAdapter;
import org.belrito.iris.util.ListHelper;

/**
 * The "VoIP network" choice of the dialing service screen: VoIP calls over Wi-Fi only, or over
 * all networks (Wi-Fi and cellular).
 */
public class AnyWhereSettingsFragment extends BaseFragment implements ListHelper.OnItemClickListener {

    public static final String TAG = "AnyWhereSettingsFragment";

    private RecyclerView recyclerView;
    private PreferencesAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Clicks arrive in onItemClick as adapter positions, which must match the row order built
        // in buildList.
        ListHelper.attach(recyclerView).setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar();
        setTitles(getString(R.string.voip_network), null, null, null, null);
        buildList();
    }

    /**
     * Replaces the adapter on every call instead of updating rows. Exactly one row is checked,
     * because the two flags negate each other.
     */
    private void buildList() {
        boolean cellular = AppSettings.isVoipOverCellularEnabled();
        ArrayList<SettingItem> items = new ArrayList<>();
        items.add(newItem(R.string.wifi_only, !cellular));
        items.add(newItem(R.string.all_network, cellular));
        adapter = new PreferencesAdapter(getActivity(), items);
        recyclerView.setAdapter(adapter);
    }

    private SettingItem newItem(int titleId, boolean checked) {
        SettingItem item = new SettingItem();
        // Row type 64 is also used for the single-choice rows of the ring screen and the Call from
        // screen.
        item.setType(64);
        item.setTitle(getString(titleId));
        item.setChecked(checked);
        return item;
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        // Position 1 is the all networks row; position 0, or any other position, means Wi-Fi only.
        // Example: tapping row 1 stores true in both settings, and the rebuilt list checks row 1.
        boolean cellular = position == 1;
        AppSettings.setVoipOverCellularEnabled(cellular);
        // Both stores are written so the preference and the call settings singleton agree.
        // buildList reads back only AppSettings.
        CallSettings.getInstance().setVOIPOverCellularState(cellular);
        buildList();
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
