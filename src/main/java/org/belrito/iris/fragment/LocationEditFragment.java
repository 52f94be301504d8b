/*
 * Edits, adds or deletes one call location for the BROADWORKS_ANYWHERE feature that
 * CallSettingsManager holds. setupContent looks up the location by the "telephonenumber" argument
 * in the synced feature data, then shows its fields as setting rows in a PreferencesAdapter;
 * switch toggles write straight into those row items. A click on the toolbar_cancel view copies
 * every row into a fresh CallLocation and runs a SaveLocationTask with "add" or "modify"; the
 * delete row starts one with "delete". On success the task patches the cached location list in
 * place, refreshes call options and navigates back. On failure it posts an ErrorInfo notification
 * and clears pendingTask so another attempt can start.
 */
package org.belrito.iris.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.common.calls.CallSettings;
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
import org.belrito.iris.async.BackgroundTask;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.calls.SystemNotificationManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.ErrorInfo;
import org.belrito.iris.util.ListHelper;
import org.belrito.iris.util.Utils;

public class LocationEditFragment extends BaseFragment implements View.OnClickListener,
        ListHelper.OnItemClickListener {
    public static final String TAG = "j";
    private View rootView;
    /**
     * The location being edited, or null when the fragment adds a new one; setupContent decides
     * which mode applies and every later step branches on it.
     */
    private CallLocation existingConnection;
    /**
     * Rebuilt from scratch by onClick on every save, then read by SaveLocationTask both in the
     * background call and when it patches the cached list.
     */
    private CallLocation editedConnection;
    private RecyclerView recyclerView;
    private PreferencesAdapter adapter;
    private SwitchListener switchListener;

    /**
     * Holds the running task. It is cleared only when a task fails, because success navigates
     * away, so a second delete tap is ignored while the first is in flight.
     */
    private SaveLocationTask pendingTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment contributes options-menu items only on phones.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pan mode keeps focused text rows visible above the keyboard; onDestroy switches the
        // window back to resize mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setupView(view);
        // Must run after onCreateView, because it looks up the recycler view inside rootView.
        setupContent();
        setupBottomBar();
        setupDialogs();
    }

    public void setupView(View view) {
        getToolbar();
    }

    /**
     * Returns null unless the feature is enabled and synced, and returns the first location whose
     * number matches ignoring case. Numbers are compared as raw strings, so "416-555-0100" does
     * not match "4165550100". phoneNo must not be null because it is the receiver of
     * equalsIgnoreCase.
     */
    private CallLocation findConnection(String phoneNo) {
        CallSettingsManager.FeatureState featureState = CallSettingsManager.getInstance().getFeature(CallSettingsManager.BROADWORKS_ANYWHERE);
        if (featureState != null && featureState.isEnabled() && featureState.isSynced()) {
            CallLocationList locationList = (CallLocationList) featureState.getData();
            if (locationList != null) {
                ArrayList<CallLocation> locationArrayList = locationList.getLocations();
                if (locationArrayList != null && locationArrayList.size() > 0) {
                    for (CallLocation location : locationArrayList) {
                        if (phoneNo.equalsIgnoreCase(location.getPhoneNumber())) {
                            return location;
                        }
                    }
                }
            }
        }

        return null;
    }

    public void setupContent() {
        // The arguments bundle must exist; a missing key or a number not found in the cache both
        // leave existingConnection null, which selects add mode.
        String phoneNo = getArguments().getString("telephonenumber");
        existingConnection = null;

        String title = getString(R.string.add_location);

        if (phoneNo != null) {
            existingConnection = findConnection(phoneNo);
        }

        if (existingConnection != null) {
            String description = existingConnection.getDescription();
            // The title prefers the description and falls back to the phone number when the
            // description is null or empty.
            title = TextUtils.isEmpty(description) ? existingConnection.getPhoneNumber() : description;
        }

        setTitles(title, null, null, null, getString(R.string.save));
        // onClick treats a click on this toolbar_cancel view as the save action.
        getCancelView().setOnClickListener(this);

        switchListener = new SwitchListener();

        // The rows are built before the adapter exists, and the switch listener is attached so
        // that toggles update the same SettingItem objects that applyItems reads later.
        adapter = new PreferencesAdapter(getActivity(), buildItems(existingConnection));
        adapter.setOnCheckedChangeListener(switchListener);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.list_divider));
        recyclerView.setAdapter(adapter);
        // Row taps are routed to onItemClick, which only reacts to the delete row.
        ListHelper.addTo(recyclerView).setOnItemClickListener(this);
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment dialogFragment, Toolbar.OnMenuItemClickListener listener) {
        dialogFragment.setToolbarMenu(toolbar, R.menu.main_menu, listener);
        // onPrepareOptionsMenu is called directly so that the dialog toolbar's menu gets the same
        // preparation as the activity menu.
        onPrepareOptionsMenu(toolbar.getMenu());
        dialogFragment.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, null);
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    /**
     * Assumes the host is a HomeScreenActivity; titleResId is not used.
     */
    @Override
    protected void configureNavigation(boolean showHome, int titleResId, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setNavigationState(showHome, listener, R.drawable.action_top_nav_arrow);
    }

    /**
     * Builds rows in a fixed order: blank, phone number, description, then four switches, which
     * makes 7 rows in add mode. Edit mode appends a blank row and a delete row, for 9. Later code
     * finds rows by their title string, not by position, so each title must stay distinct.
     */
    private ArrayList<SettingItem> buildItems(CallLocation existingConnection) {
        ArrayList<SettingItem> itemList = new ArrayList<SettingItem>();
        SettingItem item = null;

        // Blank
        item = new SettingItem();
        item.setType(128);
        itemList.add(item);

        // Phone Number
        item = new SettingItem();
        item.setType(4);
        item.setInputType(InputType.TYPE_CLASS_PHONE);
        item.setTitle(getString(R.string.telephone_no));
        if (existingConnection != null)
            item.setValue(existingConnection.getPhoneNumber());

        itemList.add(item);

        // Description
        item = new SettingItem();
        item.setType(4);
        item.setInputType(InputType.TYPE_CLASS_TEXT);
        item.setTitle(getString(R.string.description));
        if (existingConnection != null)
            item.setValue(existingConnection.getDescription());

        itemList.add(item);

        // Active
        item = new SettingItem();
        item.setType(8);
        item.setTitle(getString(R.string.active));
        if (existingConnection != null)
            item.setChecked(existingConnection.isActive());

        itemList.add(item);

        // Call Control
        item = new SettingItem();
        item.setType(8);
        item.setTitle(getString(R.string.call_control));
        if (existingConnection != null)
            item.setChecked(existingConnection.isCallControl());

        itemList.add(item);

        // Prevent Diverting calls
        item = new SettingItem();
        item.setType(8);
        item.setTitle(getString(R.string.prevent_diverting_calls));
        if (existingConnection != null)
            item.setChecked(existingConnection.isPreventDivertingCalls());

        itemList.add(item);

        // Answer Confirmation
        item = new SettingItem();
        item.setType(8);
        item.setTitle(getString(R.string.answer_confirmation));
        if (existingConnection != null)
            item.setChecked(existingConnection.isAnswerConfirmation());

        itemList.add(item);

        if (existingConnection != null) {
            // Blank
            item = new SettingItem();
            item.setType(128);
            itemList.add(item);

            // Delete
            item = new SettingItem();
            item.setType(32);
            item.setTitle(getString(R.string.delete_location));
            itemList.add(item);
        }

        return itemList;
    }

    public void setupDialogs() {
    }

    public void setupBottomBar() {
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        SettingItem item = (SettingItem) adapter.getItem(position);
        if (item != null) {
            // The delete row exists only in edit mode, so existingConnection is non-null whenever
            // this branch runs.
            if (getString(R.string.delete_location).equals(item.getTitle())) {
                // A delete is started only when no task is running, so repeated taps
                // start at most one.
                if (pendingTask == null) {
                    AppLog.logVerbose(TAG, "Deleting the selected location");
                    pendingTask = new SaveLocationTask();
                    pendingTask.execute("delete");
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the soft-input mode that onViewCreated changed to pan.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard so it does not stay open after the screen goes away.
        hideKeyboard();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_cancel) {
            // The action is fixed by mode: a null existingConnection means the user is adding a
            // location.
            final String action = (existingConnection == null) ? "add" : "modify";
            // A new object on each save, so fields that applyItems does not set keep
            // CallLocation's own defaults.
            editedConnection = new CallLocation();
            applyItems(editedConnection);

            final Runnable runnable = () -> startLocationTask(action);
            // The warning can only apply when VoIP mode is on and the outgoing call option equals
            // 3.
            final boolean isVoipEnabled = CallingModuleManager.getInstance().isVoipModeEnabled() &&
                    CallSettings.getInstance().getOutgoingCallOption() == 3;
            // Separators are stripped from both numbers before comparing, so "416-555-0100" and
            // "4165550100" count as the same number.
            String defaultPhoneNumber = PhoneNumberUtils.stripSeparators(XsiSessionManager.getInstance().getDefaultNumber());
            String editedPhoneNumber = PhoneNumberUtils.stripSeparators(editedConnection.getPhoneNumber());

            // An active location that uses the user's default number while VoIP is on triggers a
            // warning dialog first; the task then runs only if the dialog's positive button is
            // pressed. In every other case the save starts at once.
            if (editedConnection.isActive() && isVoipEnabled && !TextUtils.isEmpty(defaultPhoneNumber) && defaultPhoneNumber.equals(editedPhoneNumber)) {
                Utils.showDialog(getActivity(), getString(R.string.voip_mode), getString(R.string.bwks_voip_services_enabled), getString(R.string.ok), null, (dialog, which) -> LocationEditFragment.runIfConfirmed(runnable, dialog, which));
            } else {
                runnable.run();
            }
        }
    }

    private void startLocationTask(String action) {
        pendingTask = new SaveLocationTask();
        pendingTask.execute(action);

    }

    /**
     * Runs the callback only for BUTTON_POSITIVE; any other button does nothing.
     */
    private static void runIfConfirmed(Runnable callback, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            callback.run();

        }
    }

    /**
     * Walks every row and maps each one onto a field by its title; the blank and delete rows match
     * no title and are skipped. Text values come from the items themselves, so they reflect
     * whatever the adapter stored there.
     */
    private void applyItems(CallLocation connection) {
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            SettingItem item = (SettingItem) adapter.getItem(i);
            if (item != null) {
                if (getString(R.string.telephone_no).equals(item.getTitle())) {
                    connection.setPhoneNumber(item.getValue());
                } else if (getString(R.string.description).equals(item.getTitle())) {
                    connection.setDescription(item.getValue());
                } else if (getString(R.string.active).equals(item.getTitle())) {
                    connection.setActive(item.isChecked());
                } else if (getString(R.string.call_control).equals(item.getTitle())) {
                    connection.setCallControl(item.isChecked());
                } else if (getString(R.string.prevent_diverting_calls).equals(item.getTitle())) {
                    connection.setPreventDivertingCalls(item.isChecked());
                } else if (getString(R.string.answer_confirmation).equals(item.getTitle())) {
                    connection.setAnswerConfirmation(item.isChecked());
                }
            }
        }
    }

    private void hideKeyboard() {
        final View view = getView();
        if (view != null) {
            // Uses the view's window token, so it does nothing once the view is gone.
            InputMethodManager inputManager = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(),
                    InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }

    }

    /**
     * Mirrors each switch change into its SettingItem, so the checked state survives until
     * applyItems reads it.
     */
    public class SwitchListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            if (isChecked)
                onSwitchOn(view);
            else
                onSwitchOff(view);
        }

        public void onSwitchOn(View view) {
            // The switch must carry its row index as an Integer tag under preference_slideswitch;
            // a missing tag fails when it is unboxed to int.
            int index = (int) view.getTag(R.id.preference_slideswitch);
            SettingItem item = (SettingItem) adapter.getItem(index);
            if (item != null) {
                item.setChecked(true);
            }
        }

        public void onSwitchOff(View view) {
            int index = (int) view.getTag(R.id.preference_slideswitch);
            SettingItem item = (SettingItem) adapter.getItem(index);
            if (item != null) {
                item.setChecked(false);
            }
        }

    }

    /**
     * Runs one add, modify or delete call off the main thread, then updates the cache and the UI
     * on completion.
     */
    class SaveLocationTask extends BackgroundTask<String, Void, Boolean> {
        private String action;
        private String errorMessage;
        /**
         * Zero means no error. The values used are -1 for network problems, -2 for authorization
         * or missing credentials, -3 for other XSI failures, or the service result's own code.
         */
        private int errorCode;

        @Override
        protected void onPreExecute() {
            // Progress is shown before the background work starts and is dismissed at the start of
            // onPostExecute on both paths.
            Utils.showProgress(rootView.getContext(), "");
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // The first argument selects the action and is matched ignoring case, both here and in
            // onPostExecute.
            action = args[0];
            boolean success = true;
            try {

                if (action.equalsIgnoreCase("delete")) {
                    // Deleting the existing connection
                    AppLog.logDebug(TAG, "Deleting the existing location");
                    // Only delete takes its success from a return value; add and modify count as
                    // successful unless they throw.
                    success = CallSettingsManager.getInstance().deleteCallForwardRule(existingConnection);
                } else if (action.equalsIgnoreCase("add")) {
                    // Adding a new connection
                    AppLog.logDebug(TAG, "Adding the new location");
                    CallSettingsManager.getInstance().saveCallForwardRule(editedConnection);
                } else if (action.equalsIgnoreCase("modify")) {
                    // Modifying the existing connection
                    AppLog.logDebug(TAG, "Modifying the existing location");
                    CallSettingsManager.getInstance().updateCallForwardRule(existingConnection, editedConnection);
                } else {
                    // An unknown action fails with errorCode 0, so the notification carries code 0
                    // and a null message.
                    success = false;
                }

            } catch (XsiRequestException e) {
                // Only a failed delete counts as unsuccessful when the result carries no error code
                if (action.equalsIgnoreCase("delete")) {
                    success = false;
                }
                // A request error carries the service result, whose code and message are reported
                // instead of one of the fixed negative codes.
                ServiceResult result = e.getResult();
                errorMessage = result.getMessage();
                errorCode = result.getCode();
            } catch (UnauthorizedXsiException e) {
                success = false;
                errorCode = -2;
                errorMessage = e.getMessage();
            } catch (MissingCredentialsException e) {
                success = false;
                errorCode = -2;
                errorMessage = e.getMessage();
            } catch (NetworkProblemException e) {
                success = false;
                errorCode = -1;
                errorMessage = e.getMessage();
            } catch (XsiException e) {
                success = false;
                errorCode = -3;
                errorMessage = e.getMessage();
            }

            // Any non-zero code forces failure. For example, an add that throws a request error
            // with code 5 returns false even though success stayed true, while the same error with
            // code 0 counts as success.
            if (errorCode != 0) {
                return false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Utils.dismissProgress();
            if (!success) {
                ErrorInfo errorInfo = new ErrorInfo(errorCode, errorMessage, System.currentTimeMillis());
                SystemNotificationManager.getInstance().addNotification(errorInfo);
                // Clearing the task lets the user retry, either by deleting again or by saving
                // again.
                pendingTask = null;
                hideKeyboard();
            } else {
                // The cached list is patched only when the feature is enabled and synced;
                // otherwise the refresh below is the only update.
                CallSettingsManager.FeatureState featureState = CallSettingsManager.getInstance().getFeature(CallSettingsManager.BROADWORKS_ANYWHERE);
                if (featureState != null && featureState.isEnabled() && featureState.isSynced()) {
                    CallLocationList locationList = (CallLocationList) featureState.getData();
                    if (action.equalsIgnoreCase("delete")) {
                        // The cached object is looked up again by the old phone number, so a
                        // location removed from the cache meanwhile leaves the list unchanged.
                        CallLocation existingInfo = findConnection(existingConnection.getPhoneNumber());
                        ArrayList<CallLocation> locations = locationList.getLocations();
                        if (locations != null && existingInfo != null)
                            locations.remove(existingInfo);

                    } else if (action.equalsIgnoreCase("add")) {
                        ArrayList<CallLocation> locations = locationList.getLocations();
                        if (locations != null)
                            locations.add(editedConnection);

                    } else if (action.equalsIgnoreCase("modify")) {
                        CallLocation existingInfo = findConnection(existingConnection.getPhoneNumber());
                        ArrayList<CallLocation> locations = locationList.getLocations();
                        if (locations != null && existingInfo != null) {
                            // The edited location replaces the old one at the same position. For
                            // example, [A, B, C] with B edited becomes [A, B', B, C] after the
                            // insert and [A, B', C] after the removal.
                            int index = locations.indexOf(existingInfo);
                            if (index != -1) {
                                locations.add(index, editedConnection);
                                locations.remove(existingInfo);
                            }
                        }
                    }
                }

                // On success the action is always one of these three, since an unknown action
                // returns false.
                if (action.equalsIgnoreCase("delete") || action.equalsIgnoreCase("add") || action.equalsIgnoreCase("modify")) {
                    // Call options are refreshed before leaving, and navigateBack is told whether
                    // the device is a tablet.
                    CallSettingsManager.getInstance().updateCallOptions();
                    ((HomeScreenActivity) getActivity()).navigateBack(getResources().getBoolean(R.bool.isTablet));
                }
            }
        }
    }

}
