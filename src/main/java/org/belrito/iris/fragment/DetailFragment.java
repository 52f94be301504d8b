/*
 * Builds the settings list as SettingItem rows in a RecyclerView and routes taps to screens of the
 * home activity. Each time refresh runs after the view exists, it rebuilds the whole list and a
 * new PreferencesAdapter from the current feature states, so rows appear only for features that
 * are on. Each row made by newItem carries its title's string id as its action, which onItemClick
 * switches on. A toggle reported by the adapter goes to onCheckedChanged, which starts the
 * do-not-disturb change as a task.
 */
package org.belrito.iris.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.SettingItem;
import com.belrito.android.xsilibrary.core.ServiceSetting;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferencesAdapter;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.calls.HubManager;
import org.belrito.iris.debug.DebugManager;
import org.belrito.iris.util.ListHelper;
import org.belrito.iris.util.Utils;

/**
 * The settings screen (menu 1015, and the call settings of notifications and widgets): do not
 * disturb, one row per settings screen the account has, and send logs with its disclaimer.
 */
public class DetailFragment extends BaseFragment implements ListHelper.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener {

    public static final String TAG = "DetailFragment";

    private RecyclerView recyclerView;
    private PreferencesAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        setTitles(getString(R.string.menu_preferences), null, null, null, null);
        // The list is filled only here and in later calls to refresh.
        refresh();
    }

    /**
     * Rebuilds the rows from the current feature states.
     */
    public void refresh() {
        // Before onCreateView there is no list to fill, so it returns without reading any feature
        // state.
        if (recyclerView == null) {
            return;
        }
        ArrayList<SettingItem> items = new ArrayList<>();
        // Do not disturb is listed only when the feature is enabled; its switch shows the active
        // flag of the ServiceSetting held as its data, and stays unchecked while there is no data.
        CallSettingsManager.FeatureState dnd = CallSettingsManager.getInstance().getFeature(CallSettingsManager.DO_NOT_DISTURB);
        if (dnd != null && dnd.isEnabled()) {
            SettingItem item = newItem(8, R.string.status_dnd);
            item.setChecked(dnd.getData() != null && ((ServiceSetting) dnd.getData()).isActive());
            items.add(item);
        }
        // Dialing service is always listed; call forwarding, my room, the Hub and call settings
        // each depend on their own feature check.
        items.add(newItem(2, R.string.dialing_service));
        CallSettingsManager.FeatureState forward = CallSettingsManager.getInstance().getFeature(CallSettingsManager.CFA);
        if (forward != null && forward.isEnabled()) {
            items.add(newItem(2, R.string.menu_call_forward));
        }
        Bundle args = getArguments();
        // Only a caller that set KEY_BUNDLE_LAUNCH_CALL_FROM to true gets the Call from row; with
        // no arguments it is left out.
        if (args != null && args.getBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", false)) {
            items.add(newItem(2, R.string.call_from));
        }
        if (CallController.getInstance().getUCConfiguration().isMeetingEnabled()) {
            items.add(newItem(2, R.string.my_room));
        }
        if (HubManager.getInstance().isHubSettingsEnabled()) {
            items.add(newItem(2, R.string.UC_One_Hub));
        }
        items.add(newItem(2, R.string.auto_download));
        ConfigDetailsBean config = Utils.getConfigDetails();
        if (config != null && config.isWebCallSettingsEnabled()) {
            items.add(newItem(2, R.string.call_settings));
        }
        // A separator row with no title, placed between the settings rows and the two log rows.
        SettingItem separator = new SettingItem();
        separator.setType(128);
        items.add(separator);
        items.add(newItem(16, R.string.email_logs));
        items.add(newItem(2048, R.string.email_logs_disclaimer_message));
        // A new adapter is made on each refresh and kept in the field, so onItemClick reads rows
        // from the list now shown.
        adapter = new PreferencesAdapter(getActivity(), items);
        adapter.setOnCheckedChangeListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The title's string resource id doubles as the action, so a row's action matches its title
     * and onItemClick can switch on R.string ids.
     */
    private SettingItem newItem(int type, int titleId) {
        SettingItem item = new SettingItem();
        item.setType(type);
        item.setTitle(getString(titleId));
        item.setAction(titleId);
        return item;
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        // The disclaimer and do-not-disturb rows have no case below, so a tap on them does
        // nothing.
        SettingItem item = (SettingItem) adapter.getItem(position);
        HomeScreenActivity activity = (HomeScreenActivity) getActivity();
        switch (item.getAction()) {
            case R.string.dialing_service:
                activity.launchDialingServiceScreen(getFragmentManager());
                break;
            case R.string.menu_call_forward:
                activity.launchCallForwardSettingsScreen(CallSettingsManager.CFA, getFragmentManager());
                break;
            case R.string.call_from:
                activity.launchCallFromScreen(getFragmentManager());
                break;
            case R.string.my_room:
                activity.launchMeetingScreen(getFragmentManager());
                break;
            case R.string.UC_One_Hub:
                activity.launchHubScreen(getFragmentManager());
                break;
            case R.string.auto_download:
                activity.launchAutoDownloadScreen(getFragmentManager());
                break;
            case R.string.call_settings:
                activity.launchCallSettingsScreen(getFragmentManager());
                break;
            case R.string.email_logs:
                // Send logs hands the activity to DebugManager, which does the sending.
                DebugManager.getInstance(activity).sendLogs(activity);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch change the adapter reports starts DoNotDisturbTask with the new state; the
        // list is not rebuilt here.
        new CallSettingsManager.DoNotDisturbTask(getActivity(), isChecked).execute();
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment parent, Toolbar.OnMenuItemClickListener itemClickListener) {
        // Inside a dialog the screen shows a close icon with no click listener of its own.
        parent.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_close_icon, null);
    }

    @Override
    protected void configureNavigation(boolean visible, int iconId, View.OnClickListener clickListener) {
        ((HomeScreenActivity) getActivity()).setNavigationState(visible, clickListener, iconId);
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        // Toolbar items go through the fragment's normal options menu handling.
        return onOptionsItemSelected(item);
    }
}
