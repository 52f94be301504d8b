/*
 * Edits one forwarding service held by CallSettingsManager and, for the always service, links to
 * the other three. onViewCreated registers a ForwardObserver, builds the rows from the manager's
 * cached ServiceSetting, and dispatches a fetch for each enabled service that is not yet synced.
 * When an update arrives, the observer rebuilds the list unless the user has edited; after an edit
 * it only refreshes the on/off rows of the other services. Edits stay in activeItem, numberItem
 * and numberOfRings until Save, when SaveTask sends them off the main thread; on success it resets
 * the feature state and goes back.
 */
package org.belrito.iris.fragment;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.SettingItem;
import com.belrito.android.xsilibrary.core.ServiceSetting;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferencesAdapter;
import org.belrito.iris.async.BackgroundTask;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.calls.SystemNotificationManager;
import org.belrito.iris.datamodel.ErrorInfo;
import org.belrito.iris.util.ListHelper;
import org.belrito.iris.util.Utils;

/**
 * One call forwarding service (argument "call_fwd_id": 201 always, 202 no answer, 203 busy, 204
 * not reachable): on/off, the number calls go to and, for no answer, the number of rings chosen
 * on the ring screen. Opened as "always" from the menu, it also lists the other three. The
 * toolbar's cancel view saves.
 */
public class CallForwardFragment extends BaseFragment implements ListHelper.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    public static final String TAG = "CallForwardFragment";

    /**
     * FORWARD_IDS and FORWARD_TITLES are parallel arrays, so index i in one matches index i in the
     * other. Index 0 must be the always service, because buildList starts at 1 when listing the
     * others.
     */
    private static final int[] FORWARD_IDS = {CallSettingsManager.CFA, CallSettingsManager.CFNA,
            CallSettingsManager.CFB, CallSettingsManager.CFNR};
    private static final int[] FORWARD_TITLES = {R.string.call_forward_always,
            R.string.call_forward_no_answer, R.string.call_forward_busy, R.string.call_forward_not_reachable};

    private int featureId;
    private RecyclerView recyclerView;
    private PreferencesAdapter adapter;
    /**
     * These rows hold the unsaved edits. Each buildList call replaces them with fresh rows from
     * the cached setting, which is why a rebuild must not run once edited is set.
     */
    private SettingItem activeItem;
    private SettingItem numberItem;
    private SettingItem ringsItem;
    /**
     * The rings count for no answer. It comes from the setting's option value in buildList and is
     * overwritten by the ring screen's result. It is sent with every save, including for services
     * that show no rings row.
     */
    private int numberOfRings;
    private ForwardObserver observer;
    private boolean edited; // a row changed on screen: a fetch's answer sets only the other forwardings' rows

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, or without the key, the screen edits the always service.
        featureId = getArguments() != null ? getArguments().getInt("call_fwd_id", CallSettingsManager.CFA) : CallSettingsManager.CFA;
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
        setTitles(getString(titleOf(featureId)), null, null, null, getString(R.string.save));
        if (getCancelView() != null) {
            getCancelView().setOnClickListener(this);
        }
        observer = new ForwardObserver(new Handler());
        // Registered on each view creation and unregistered in onDestroyView, so only the current
        // view's observer stays registered.
        CallSettingsManager.getInstance().registerObserver(observer);
        // The adapter outlives the view, so the list is built only the first time and kept when
        // the view is recreated.
        if (adapter == null) {
            buildList();
        } else {
            recyclerView.setAdapter(adapter); // back from the ring screen, with the rows as edited
        }
        // The listener uses this fragment as its lifecycle owner, so CallForwardRingFragment's
        // result, keyed by its TAG, is delivered once this screen is started again. ringsItem is
        // set only for the no answer service, the only one whose row opens the ring screen.
        getParentFragmentManager().setFragmentResultListener(CallForwardRingFragment.TAG, this, (key, result) -> {
            numberOfRings = result.getInt("rings");
            edited = true;
            ringsItem.setValue(String.valueOf(numberOfRings));
        });
        // Forwarding services are fetched on demand, with a progress while this one's is; the observer rebuilds the list when they come (once edited, it sets only the other forwardings' rows).
        for (int id : FORWARD_IDS) {
            CallSettingsManager.FeatureState state = CallSettingsManager.getInstance().getFeature(id);
            // Only enabled services that are not synced are fetched. A service whose state is null
            // or disabled is skipped, and its rows stay absent or empty.
            if (state != null && state.isEnabled() && !state.isSynced()) {
                if (id == featureId) {
                    Utils.showProgress(getActivity(), ""); // the observer dismisses it
                }
                CallSettingsManager.getInstance().dispatchFeatureRequest(state);
            }
        }
    }

    /**
     * Unknown ids fall back to the generic call forward title. Example: CFB is at index 2, so it
     * gets call_forward_busy.
     */
    static int titleOf(int id) {
        for (int i = 0; i < FORWARD_IDS.length; i++) {
            if (FORWARD_IDS[i] == id) {
                return FORWARD_TITLES[i];
            }
        }
        return R.string.menu_call_forward;
    }

    /**
     * Returns null when the service is unknown or disabled. Otherwise it returns the state's data
     * cast to ServiceSetting, which callers still check for null.
     */
    static ServiceSetting getSetting(int id) {
        CallSettingsManager.FeatureState state = CallSettingsManager.getInstance().getFeature(id);
        return state != null && state.isEnabled() ? (ServiceSetting) state.getData() : null;
    }

    /**
     * Builds the rows in this order: the active switch, the forward-to number, the rings row (no
     * answer only), and, for always, one summary row per enabled other service. Each summary row's
     * action is the negated service id, so onItemClick can tell it apart from the rings row, whose
     * action is the positive CFNA id.
     */
    private void buildList() {
        ServiceSetting setting = getSetting(featureId);
        ArrayList<SettingItem> items = new ArrayList<>();
        activeItem = new SettingItem();
        activeItem.setType(8);
        activeItem.setTitle(getString(R.string.active));
        activeItem.setChecked(setting != null && setting.isActive());
        items.add(activeItem);
        // An anonymous subclass, so a change to the number marks the screen edited and keeps the
        // observer from rebuilding over it.
        numberItem = new SettingItem() {
            @Override
            public void setValue(String value) { // the field writes here what it shows, and then what is typed
                // A change counts as an edit only when it replaces a non-null value, so the first
                // value written, including the one set just below, does not set edited. Example:
                // 5551234 replaced by a typed 5551235 sets edited; null replaced by 5551234 does
                // not.
                edited |= getValue() != null && !getValue().equals(value);
                super.setValue(value);
            }
        };
        numberItem.setType(4);
        numberItem.setTitle(getString(R.string.forward_to));
        numberItem.setInputType(InputType.TYPE_CLASS_PHONE);
        numberItem.setValue(setting != null ? setting.getPhoneNumber() : null);
        items.add(numberItem);
        // Without a setting the rings start at 0, which is not one of the ring screen's choices
        // from 2 to 20.
        numberOfRings = setting != null ? setting.getOptionValue() : 0;
        if (featureId == CallSettingsManager.CFNA) {
            SettingItem rings = new SettingItem();
            rings.setType(2);
            rings.setTitle(getString(R.string.number_of_rings));
            rings.setValue(setting != null ? String.valueOf(setting.getOptionValue()) : null);
            rings.setAction(CallSettingsManager.CFNA);
            items.add(rings);
            ringsItem = rings;
        }
        if (featureId == CallSettingsManager.CFA) {
            for (int i = 1; i < FORWARD_IDS.length; i++) {
                CallSettingsManager.FeatureState state = CallSettingsManager.getInstance().getFeature(FORWARD_IDS[i]);
                if (state != null && state.isEnabled()) {
                    ServiceSetting other = (ServiceSetting) state.getData();
                    SettingItem item = new SettingItem();
                    item.setType(2);
                    item.setTitle(getString(FORWARD_TITLES[i]));
                    item.setValue(getString(other != null && other.isActive() ? R.string.on : R.string.off));
                    item.setAction(-FORWARD_IDS[i]);
                    items.add(item);
                }
            }
        }
        adapter = new PreferencesAdapter(getActivity(), items);
        adapter.setOnCheckedChangeListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(setting != null ? View.VISIBLE : View.INVISIBLE); // no row to edit until this service's setting has come
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        SettingItem item = (SettingItem) adapter.getItem(position);
        // Action CFNA opens the ring screen; a negative action opens that service's own forwarding
        // screen, negated back to its id. Example: the busy row's action is -CFB, so it opens the
        // screen for CFB. The switch and number rows match neither branch and do nothing here.
        if (item.getAction() == CallSettingsManager.CFNA) {
            ((HomeScreenActivity) getActivity()).launchCallForwardRingScreen(CallSettingsManager.CFNA, getFragmentManager());
        } else if (item.getAction() < 0) {
            ((HomeScreenActivity) getActivity()).launchCallForwardSettingsScreen(-item.getAction(), getFragmentManager());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Every switch change in the adapter lands here, and the active switch is the only switch
        // row.
        activeItem.setChecked(isChecked);
        edited = true;
    }

    @Override
    public void onClick(View v) {
        // old supplies the option-enabled flag that the new setting keeps, and it is passed to the
        // save as the previous value.
        ServiceSetting old = getSetting(featureId);
        if (old == null) { // Save, which the home screen shows on this screen, saves nothing before this service's setting has come
            return;
        }
        new SaveTask(getActivity(), featureId, new ServiceSetting(activeItem.isChecked(), numberItem.getValue(),
                old.isOptionEnabled(), numberOfRings), old).execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CallSettingsManager.getInstance().unregisterObserver(observer);
    }

    class ForwardObserver extends ContentObserver {
        ForwardObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Utils.dismissProgress();
            // The progress is dismissed on every change, whatever the uri. A full rebuild happens
            // only for the call forward update and only while nothing is edited, because buildList
            // would replace the edited rows.
            if (getActivity() != null && uri != null && uri.toString().equals("observer:callfwd_update") && !edited) {
                buildList();
            }
            for (int i = 0; edited && getActivity() != null && i < adapter.getItemCount(); i++) { // rows no edit touches
                SettingItem item = (SettingItem) adapter.getItem(i);
                if (item.getAction() < 0) {
                    ServiceSetting other = getSetting(-item.getAction());
                    item.setValue(getString(other != null && other.isActive() ? R.string.on : R.string.off));
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Sends one forwarding service, fetches it again and goes back; a failure becomes a system
     * notification, and the screen stays with what was edited.
     */
    static class SaveTask extends BackgroundTask<Void, Void, Boolean> {
        private final Activity activity;
        private final int featureId;
        private final ServiceSetting newSetting;
        private final ServiceSetting oldSetting;
        /**
         * Written on the background thread and read in onPostExecute; it stays null when the
         * exception has no message.
         */
        private String errorMessage;

        SaveTask(Activity activity, int featureId, ServiceSetting newSetting, ServiceSetting oldSetting) {
            this.activity = activity;
            this.featureId = featureId;
            this.newSetting = newSetting;
            this.oldSetting = oldSetting;
        }

        @Override
        protected void onPreExecute() {
            Utils.showProgress(activity, "");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Only XsiException is caught, and it turns the result into false; any other
                // exception is not handled here.
                CallSettingsManager.getInstance().saveRemoteOffice(featureId, newSetting, oldSetting);
                return true;
            } catch (XsiException e) {
                errorMessage = e.getMessage();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Utils.dismissProgress();
            if (result) {
                // getFeature must return a state here; the save starts only after getSetting found
                // an enabled service for this id.
                CallSettingsManager.FeatureState state = CallSettingsManager.getInstance().getFeature(featureId);
                state.reset();
                CallSettingsManager.getInstance().handleFeatureChange(state);
                ((HomeScreenActivity) activity).navigateBack(activity.getResources().getBoolean(R.bool.isTablet));
            } else {
                // Error code -3 is stored with the current time in the system notification list.
                // There is no navigation, so the edited rows stay on screen.
                SystemNotificationManager.getInstance().addNotification(new ErrorInfo(-3, errorMessage, System.currentTimeMillis()));
            }
        }
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment parent, Toolbar.OnMenuItemClickListener itemClickListener) {
        parent.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, null);
    }

    /**
     * The navigation icon is always the back arrow, whatever iconId is passed; clicks go through
     * the home screen's setNavigationState.
     */
    @Override
    protected void configureNavigation(boolean visible, int iconId, View.OnClickListener clickListener) {
        ((HomeScreenActivity) getActivity()).setNavigationState(visible, clickListener, R.drawable.action_top_nav_arrow);
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }
}
