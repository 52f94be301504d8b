/*
 * Shows the BroadWorks Anywhere locations that CallSettingsManager has cached, and lets the user
 * edit the list-wide enabled flag and save it. onViewCreated builds the list from the cached
 * feature state, registers a DataChangeObserver and asks for fresh data. Each manager notification
 * rebuilds the adapter from the cache and dismisses progress. The allLocationsItem field is
 * shared: buildItemList replaces it on every rebuild, and UpdateAnywhereTask reads its checked
 * state when saving. The observer field tracks registration across onStart, onStop and onDestroy,
 * so the observer is registered at most once at a time.
 */
package org.belrito.iris.fragment;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.SettingItem;
import com.belrito.android.xsilibrary.core.CallLocation;
import com.belrito.android.xsilibrary.core.CallLocationList;
import com.belrito.android.xsilibrary.core.ServiceResult;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferencesAdapter;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.async.BackgroundTask;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.calls.SystemNotificationManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.ErrorInfo;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.ListHelper;
import org.belrito.iris.util.Utils;

/**
 * Screen for the BroadWorks Anywhere location list, with an all-locations switch and one row per location.
 * Switch edits change only the list items. A click on the toolbar cancel view runs
 * UpdateAnywhereTask to send the data.
 */
public class AnywhereFragment extends BaseFragment implements
        View.OnClickListener, ListHelper.OnItemClickListener {

    public static final String TAG = "f";
    /**
     * A no-argument Handler is bound to the Looper of the thread that constructs the fragment, and
     * observer callbacks are delivered through it, so setupRecyclerView in onChange runs on that
     * thread.
     */
    private Handler handler = new Handler();
    private PreferencesAdapter adapter;
    /**
     * Kept across rebuilds so the same decoration instance can be removed and re-added without
     * stacking dividers.
     */
    private RecyclerView.ItemDecoration divider;
    private RecyclerView recyclerView;
    private View rootView;
    private DataChangeObserver observer;
    /**
     * Replaced on each buildItemList call, so the update task always reads the switch of the list
     * currently shown.
     */
    private SettingItem allLocationsItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu is used only on phones, where the isTablet resource is false.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        AnalyticsManager.getInstance().trackScreen("BroadWorks Anywhere");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
        setupRecyclerView();
        initListeners();
        // The list is first built from whatever is cached, and the observer rebuilds it when the
        // requested data arrives.
        requestAnywhereData();
    }

    public void setupViews(View view) {
        getToolbar();
        setTitles(ColorUtils.getStringResource(getContext(), R.string.broadworks_anywhere),
                null, null, null, getString(R.string.save));
        getCancelView().setOnClickListener(this);
        observer = new DataChangeObserver(handler);
        // This runs before onStart, so onStart finds the field set and skips registering a second
        // observer on first display.
        CallSettingsManager.getInstance().registerObserver(observer);
    }

    //Recycler view implementation
    public void setupRecyclerView() {
        if (divider == null) {
            divider = new DividerItemDecoration(getContext(), R.drawable.list_divider);
        }
        ToggleListener mListener = new ToggleListener();
        // Each call creates a fresh list and adapter, so an unsaved switch change is replaced by
        // the cached value from isAnywhereEnabled.
        adapter = new PreferencesAdapter(getActivity(), buildItemList());
        adapter.setOnCheckedChangeListener(mListener);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Removing first keeps exactly one divider even though this method runs again on every
        // data change.
        recyclerView.removeItemDecoration(divider);
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);
        ListHelper.attach(recyclerView).setOnItemClickListener(this);
    }

    public void requestAnywhereData() {

        // Progress is shown and data requested only while BroadWorks Anywhere is enabled.
        // DataChangeObserver dismisses the progress.
        CallSettingsManager.FeatureState featureState = CallSettingsManager.getInstance().getFeature(CallSettingsManager.BROADWORKS_ANYWHERE);
        // With no state or a disabled feature, no progress is shown and nothing is requested, so
        // the list keeps its cached rows.
        if (featureState != null && featureState.isEnabled()) {
            Utils.showProgress(getActivity(), "");
            AppLog.logVerbose(TAG, "Requesting for any where data");
            CallSettingsManager.getInstance().dispatchFeatureRequest(featureState);
        }

    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment ctx, Toolbar.OnMenuItemClickListener itemClickListener) {
        ctx.setToolbarMenu(toolbar, R.menu.main_menu, itemClickListener);
        // Applies the fragment's menu preparation to the toolbar's own menu, since that menu is
        // not managed by the activity.
        onPrepareOptionsMenu(toolbar.getMenu());
        ctx.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, null);
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void configureNavigation(boolean visible, int drawableId, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setNavigationState(visible, listener, R.drawable.action_top_nav_arrow);

    }

    public void initListeners() {

    }

    /**
     * Gives the list-level enabled flag of the cached CallLocationList, but only when the feature
     * is enabled, synced and has data; every other case yields false.
     */
    private boolean isAnywhereEnabled() {
        CallSettingsManager.FeatureState state = CallSettingsManager.getInstance().getFeature(CallSettingsManager.BROADWORKS_ANYWHERE);
        if (state != null && state.isEnabled() && state.isSynced()) {
            CallLocationList anywhereData = (CallLocationList) state
                    .getData();
            if (anywhereData != null) {
                CallLocationList anywhereLocation = anywhereData;
                return anywhereLocation.isEnabled();
            }

        }
        return false;
    }

    /**
     * Appends one row per cached location to the given list and returns that same list. Each row
     * is a type 2 item with action 7, titled with the location name, named with its number and
     * showing an On or Off status.
     */
    private ArrayList<SettingItem> addAnywhereItems(ArrayList<SettingItem> list) {
        AppLog.logVerbose(TAG, "Populating the BWKS Anywhere data");
        CallSettingsManager.FeatureState state = CallSettingsManager.getInstance().getFeature(CallSettingsManager.BROADWORKS_ANYWHERE);
        if (state != null && state.isEnabled() && state.isSynced()) {
            CallLocationList anywhereData = (CallLocationList) state
                    .getData();
            if (anywhereData != null) {
                ArrayList<CallLocation> locations = anywhereData.getLocations();
                if (locations != null && locations.size() > 0) {
                    for (CallLocation location : locations) {
                        SettingItem item = new SettingItem();
                        item.setType(2);
                        item.setTitle(location.getName());
                        // The number is what onItemClick passes to launchAddLocationScreen, so a
                        // location without a number opens that screen with an empty string.
                        item.setName(location.getNumber() == null ? "" : location.getNumber());
                        item.setStatus(getString(location.isEnabled() ? R.string.on : R.string.off));
                        item.setAction(7);
                        list.add(item);
                    }

                }

            }
        }

        return list;
    }

    /**
     * Rows are a separator (128), the all-locations switch (8), a separator, the location rows, a
     * closing separator only if any location was added, and the add-location row (16). With two
     * locations this gives 7 items: 128, 8, 128, loc, loc, 128, 16; with none it gives 5.
     */
    private ArrayList<SettingItem> buildItemList() {
        ArrayList<SettingItem> list = new ArrayList<SettingItem>();
        SettingItem item = new SettingItem();
        item.setType(128);
        list.add(item);
        allLocationsItem = new SettingItem();
        allLocationsItem.setType(8);
        allLocationsItem.setTitle(getString(R.string.alert_all_locations));
        allLocationsItem.setChecked(isAnywhereEnabled());
        list.add(allLocationsItem);
        SettingItem item1 = new SettingItem();
        item1.setType(128);
        list.add(item1);
        // Remembering the size shows whether addAnywhereItems added any rows, which decides the
        // extra separator.
        int oldSize = list.size();
        addAnywhereItems(list);

        if (oldSize != list.size()) {
            item = new SettingItem();
            item.setType(128);
            list.add(item);
        }

        SettingItem item2 = new SettingItem();
        item2.setType(16);
        item2.setTitle(getString(R.string.add_location));
        list.add(item2);


        return list;
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        // The add-location row is recognised by its title text, and a location row by action 7.
        // The add row opens the screen with null, and a location row opens it with its number.
        SettingItem item = (SettingItem) adapter.getItem(position);
        if (item != null) {
            if (getString(R.string.add_location).equals(item.getTitle())) {
                ((HomeScreenActivity) getActivity()).launchAddLocationScreen(null, getFragmentManager());
            }
            if (item.getAction() == 7) {
                ((HomeScreenActivity) getActivity()).launchAddLocationScreen(item.getName(), getFragmentManager());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // After onStop has cleared the field, this registers a new observer when the screen
        // becomes visible again.
        if (observer == null) {
            observer = new DataChangeObserver(handler);
            CallSettingsManager.getInstance().registerObserver(observer);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (observer != null) {
            CallSettingsManager.getInstance().unregisterObserver(observer);
            // Clearing the field lets onStart register a new observer and keeps onDestroy from
            // unregistering the same one twice.
            observer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (observer != null) {
            CallSettingsManager.getInstance().unregisterObserver(observer);
            observer = null;
        }
    }

    /**
     * Reacts to CallSettingsManager notifications: a dismiss-progress URI only hides progress, and
     * any other URI rebuilds the list first. Any exception, including one from a null URI, is
     * logged and not rethrown.
     */
    class DataChangeObserver extends ContentObserver {
        public DataChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            try {
                super.onChange(selfChange, uri);
                if (uri.toString().equalsIgnoreCase("observer:dismissprogress")) {
                    Utils.dismissProgress();
                } else {
                    // When the fragment is detached the rebuild is skipped, but progress is still
                    // dismissed.
                    if (getActivity() != null) {
                        setupRecyclerView();
                    }
                    Utils.dismissProgress();
                }
            } catch (Exception e) {
                AppLog.logException(TAG, e.getMessage(), e);
            }

        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.toolbar_cancel) {
            new UpdateAnywhereTask().execute();
        }
    }

    /**
     * Only flips the checked flag of the adapter item at the position stored in the switch's tag.
     * Nothing is sent until the save click starts UpdateAnywhereTask.
     */
    public class ToggleListener implements CompoundButton.OnCheckedChangeListener {
        public void onSwitchOn(View v) {
            int pos = (int) v.getTag(R.id.preference_slideswitch);
            SettingItem model = (SettingItem) adapter.getItem(pos);
            if (model != null) {
                model.setChecked(true);
            }
        }

        public void onSwitchOff(View v) {
            int pos = (int) v.getTag(R.id.preference_slideswitch);
            SettingItem model = (SettingItem) adapter.getItem(pos);
            if (model != null) {
                model.setChecked(false);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                onSwitchOn(buttonView);
            } else {
                onSwitchOff(buttonView);
            }
        }
    }

    /**
     * onPreExecute builds an edited copy of the cached data and leaves the screen without saving
     * when nothing changed or the feature is not enabled and synced. doInBackground saves, and
     * onPostExecute reports errors or refreshes the feature state, then navigates back.
     */
    class UpdateAnywhereTask extends BackgroundTask<Void, Void, Boolean> {
        private CallLocationList currentData;
        private CallLocationList updatedData;
        /**
         * Stays 0 unless a catch sets it: the server's code for request errors, -2 for
         * authorisation or credential problems, -1 for network problems, -3 for other XSI errors.
         */
        private int errorCode;
        private String errorMessage;

        @Override
        protected void onPreExecute() {
            AppLog.logVerbose(TAG, "Updating the Anywhere data in the server");
            CallSettingsManager.FeatureState state = CallSettingsManager.getInstance().getFeature(CallSettingsManager.BROADWORKS_ANYWHERE);
            if (state != null && state.isEnabled() && state.isSynced()) {
                currentData = (CallLocationList) state
                        .getData();
                if (currentData != null) {

                    updatedData = new CallLocationList();
                    CallSettingsManager.getInstance().copyAnywhereData(updatedData, currentData);

                    ArrayList<CallLocation> list = updatedData.getLocations();
                    boolean found = false;
                    // Example: locations [off, on] with the switch checked give true; the switch
                    // checked with all locations off gives false.
                    for (CallLocation location : list) {
                        if (location.isEnabled()) {
                            found = true;
                            break;
                        }
                    }

                    // The overall flag is the "All locations" switch, and needs an active
                    // location: all off or an empty list gives false.
                    updatedData.setEnabled(found && allLocationsItem.isChecked());
                    updatedData.setSettingId(allLocationsItem.getId());


                    // When the copy matches the cache there is nothing to send, so the task is
                    // cancelled and returns before progress is shown.
                    if (CallSettingsManager.getInstance().isSameAnywhereData(currentData, updatedData)) {

                        cancel(true);
                        ((HomeScreenActivity) getActivity()).navigateBack(getResources().getBoolean(R.bool.isTablet));

                        return;
                    }
                }
                // Progress shown here is dismissed in onPostExecute on both the success and the
                // failure path.
                Utils.showProgress(rootView.getContext(), "");
            } else {
                // With the feature disabled or not synced there is no data to compare, so the
                // screen is left without saving.
                cancel(true);
                ((HomeScreenActivity) getActivity()).navigateBack(getResources().getBoolean(R.bool.isTablet));
            }
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            try {
                CallSettingsManager.getInstance().saveAnywhereData(updatedData, currentData);

            } catch (XsiRequestException e) {
                ServiceResult result = e.getResult();
                errorMessage = result.getMessage();
                // The server's code becomes the result, so a request error whose code is 0 is
                // still reported as success by the return below.
                errorCode = result.getCode();
            } catch (UnauthorizedXsiException e) {
                errorMessage = e.getMessage();
                errorCode = -2;
            } catch (MissingCredentialsException e) {
                errorMessage = e.getMessage();
                errorCode = -2;
            } catch (NetworkProblemException e) {
                errorMessage = e.getMessage();
                errorCode = -1;
            } catch (XsiException e) {
                errorMessage = e.getMessage();
                errorCode = -3;
            }

            // Success depends only on errorCode, so a save that throws nothing returns true.
            return (errorCode != 0) ? false : true;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            AppLog.logVerbose(TAG, "Updating the Anywhere data in the server- status :" + result);
            if (!result) {
                // The failure becomes a system notification carrying the code, the message and the
                // current time in milliseconds.
                ErrorInfo error = new ErrorInfo(errorCode, errorMessage,
                        System.currentTimeMillis());
                SystemNotificationManager.getInstance().
                        addNotification(error);
                Utils.dismissProgress();
            } else {
                CallSettingsManager.FeatureState state = CallSettingsManager.getInstance().getFeature(CallSettingsManager.BROADWORKS_ANYWHERE);
                // The cached state is reset and handed to handleFeatureChange only while it is
                // still enabled and synced; otherwise it is left as is.
                if (state != null && state.isEnabled() && state.isSynced()) {
                    state.reset();
                    CallSettingsManager.getInstance().handleFeatureChange(state);
                }
                Utils.dismissProgress();
            }
            ((HomeScreenActivity) getActivity()).navigateBack(getResources().getBoolean(R.bool.isTablet));

        }
    }
}
