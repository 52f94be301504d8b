/*
 * Shows the user's call history in a themed pull-to-refresh list and opens contact details for a
 * tapped entry. A refresh asks CallLogManager for call logs. CallLogObserver then receives a
 * sequence of notifications: one syncs the logs to the database, and a later one force-reloads
 * loader 2001. That reload ends in displayCallLogs, which copies the rows into callLogs, the same
 * list instance the adapter renders. Tapping an entry resolves the number from local contacts, or
 * by a background directory search whose callbacks (onSearchCompleted, onSearchFailed) open the
 * details screen. Single entries are deleted from a swipe button on a plain thread, and the whole
 * history through DeleteCallLogTask.
 */
package org.belrito.iris.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.util.AppLog;
import com.belrito.android.xsilibrary.core.DeleteCallLogRequest;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.ServiceResult;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.model.ChatContact;
import com.belrito.android.xsilibrary.contact.DirectorySearchListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.CallHistoryAdapter;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calls.CallLogManager;
import org.belrito.iris.calls.CallSettingsManager;
import org.belrito.iris.calls.ContactCache;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.NetworkUtils;
import org.belrito.iris.calls.SystemNotificationManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.Contact;
import org.belrito.iris.datamodel.ErrorInfo;
import org.belrito.iris.datamodel.db.CallLog;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.loader.ContactListLoader;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.ListHelper;
import org.belrito.iris.util.Utils;

/**
 * The fragment is its own click, loader, swipe-refresh, directory-search and list-item listener,
 * so all of those callbacks share the fields below. Many methods cast getActivity() to
 * HomeScreenActivity, so the fragment must be hosted by that activity.
 */
public class CallHistoryFragment2 extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener,
        DirectorySearchListener, ListHelper.OnItemClickListener {
    public static final String TAG = "s";
    private CallHistoryAdapter adapter;
    private DividerItemDecoration divider;
    private SuperRecyclerView recyclerView;
    private View emptyView;
    /**
     * This same instance is handed to CallHistoryAdapter in setupList, so it is only changed in
     * place with clear and addAll. Assigning a new list here would leave the adapter drawing the
     * old one.
     */
    private ArrayList<CallLog> callLogs = new ArrayList<>();
    /**
     * Held in a field because the background search callbacks read it later to attach the tapped
     * entry to the details screen.
     */
    private CallLog selectedCallLog;
    private TextView emptyText;
    /**
     * Set in onStop so that the next onStart fetches call logs again, picking up calls made while
     * the fragment was hidden.
     */
    private boolean pendingRefresh;
    private Toolbar toolbar;
    private CallLogObserver callLogObserver;
    private View rootView;
    private ContactsObserver contactsObserver;
    /**
     * A value of -1 means nothing is selected. It is set when an entry is opened and rechecked by
     * keepSelectionIfPresent after every load.
     */
    private int selectedPosition = -1;
    /**
     * Created with the fragment on the main thread, so both observers get their onChange calls on
     * the main thread.
     */
    private Handler handler = new Handler();
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        displayCallLogs(loader, (List<CallLog>) data);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The activity options menu is only used in single-pane mode. In the other modes the menu
        // lives on the fragment's own toolbar and is set up in configureToolbar.
        setHasOptionsMenu(isSingleContentPane());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wrapping the inflater's context applies CallHistoryTheme to this fragment's views only,
        // without changing the activity theme.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(inflater.getContext(), R.style.CallHistoryTheme);
        LayoutInflater inflaterWithTheme = inflater.cloneInContext(wrapper);

        // The inflated view is kept in rootView because setupList finds the recycler view through
        // it, not through the view argument.
        rootView = inflaterWithTheme.inflate(R.layout.fragment_calls, null, false);
        AnalyticsManager.getInstance().trackScreen("Call History");

        contactsObserver = new ContactsObserver(handler);
        DatabaseManager database = ((IrisApp) getAppContext()).getDatabase();
        if (database != null) {
            // The key passed here is the class simple name, which onDestroyView also uses to
            // unregister, so the two must stay the same.
            database.addAsyncListenerOnce(CallHistoryFragment2.class.getSimpleName(), contactsObserver);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // While the activity is recreating, the contacts observer stays registered under the class
        // simple name. After a sign-out there is no database (getDatabase() gives null), and its
        // observers went with it.
        if (getActivity() != null && !(((HomeScreenActivity) getActivity()).isChangingConfigurations())
                && ((IrisApp) getAppContext()).getDatabase() != null) {
            ((IrisApp) getAppContext()).getDatabase().unregisterNamedObserver(CallHistoryFragment2.class.getSimpleName());
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Order matters: setupViews creates the toolbar and emptyView that setupList uses. The
        // loader is initialised before the refresh so that the later reload notification finds
        // loader 2001 to force-load.
        setupViews(view);
        setupList();
        initLoader();
        onPostViewSetup();
        refreshCallLogs();
    }

    public void setupViews(View view) {
        getArguments();
        Bundle data = new Bundle();
        // These arguments tell setupToolbar the screen's target and ask for the left menu.
        data.putSerializable("target", DeploymentModel.TargetType.RECENT_CALLS);
        data.putBoolean("leftMenu", true);
        toolbar = setupToolbar(data);
        setTitles(getString(R.string.call_history), null, null, null, null);
        resetToolbarTitle();
        emptyView = view.findViewById(R.id.nothingView);
        Utils.tintImage((ImageView) view.findViewById(R.id.calls_big), R.color.SymbolicGray);
        emptyText = (TextView) view.findViewById(R.id.emptyText);
        emptyText.setTextColor(ColorUtils.getColor(getContext(), R.color.SecondaryText));
        // Any earlier observer is unregistered first, so a recreated view never leaves two
        // observers both reacting to the same call log notification, for example syncing the
        // database twice.
        if (callLogObserver != null) {
            CallSettingsManager.getInstance().unregisterObserver(callLogObserver);
        }
        callLogObserver = new CallLogObserver(handler);
        CallSettingsManager.getInstance().registerObserver(callLogObserver);
        Utils.getConfigBean();
    }

    public void resetToolbarTitle() {
        // Inside a CommonDialogFragment the toolbar is left as it is.
        if (!(getParentFragment() instanceof CommonDialogFragment)) {
            toolbar.collapseActionView();
            setTitles(getString(R.string.call_history), null, null, null, null);
        }
    }

    /**
     * In multi-pane mode the fragment owns its toolbar menu, so onPrepareOptionsMenu is applied to
     * it directly. In single-pane mode the activity menu is invalidated, and the framework then
     * prepares it again.
     */
    private void updateOptionsMenu() {
        if (getActivity() != null) {
            if (!isSingleContentPane()) {
                onPrepareOptionsMenu(toolbar.getMenu());
            } else {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    public void setupList() {
        // The divider is built once and kept across view recreations.
        if (divider == null) {
            divider = new DividerItemDecoration(getContext(), R.drawable.list_divider);
        }
        recyclerView = (SuperRecyclerView) rootView.findViewById(R.id.call_list);
        updateOptionsMenu();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setRefreshListener(this);

        // The adapter reads callLogs directly, which is why later updates only need
        // notifyDataSetChanged.
        adapter = new CallHistoryAdapter(getActivity(), callLogs, this);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        // Item taps reach onItemClick through ListHelper, not through the adapter.
        ListHelper.addTo(recyclerView.getRecyclerView()).setOnItemClickListener(this);

        // Before the first load the list is empty, so the empty view starts visible and is hidden
        // by updateEmptyState once rows arrive.
        if (callLogs != null && callLogs.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void refreshCallLogs() {
        // The blocking progress is shown only when nothing is listed yet, so a refresh over
        // existing rows does not cover them. The progress is dismissed later, by the
        // dismissprogress notification or by displayCallLogs.
        if (callLogs == null || callLogs.size() <= 0) {
            Utils.showProgress(getActivity(), "");
        }
        onRefresh();
    }

    @Override
    public void onFlagChanged(boolean newValue) {
        updateOptionsMenu();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is cleared before refreshing, so each stop causes one refresh at most.
        if (pendingRefresh) {
            pendingRefresh = false;
            onRefresh();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        pendingRefresh = true;
    }

    @Override
    public void onRefresh() {
        // Nothing is returned here. The results arrive later as CallLogObserver notifications,
        // which end in a loader reload.
        CallLogManager.getInstance().requestCallLogs();
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        openCallLog(position);
    }

    private void openCallLog(int position) {
        // Taps are ignored while there are no XSI login credentials, because the lookup below may
        // need a server search.
        if (XsiSessionManager.getInstance().getLoginCredentials() == null) {
            return;
        }
        if (position < 0) {
            return;
        }
        if (callLogs == null || callLogs.size() <= 0) {
            return;
        }
        // The entry is read from the adapter at the tapped position and stored in the field, so
        // that the search callbacks can use it later.
        selectedCallLog = (CallLog) adapter.getItem(position);
        if (selectedCallLog != null) {
            if (!TextUtils.isEmpty(selectedCallLog.getNumber())) {
                selectedPosition = position;
                ContactsManager manager = ContactsManager.getInstance();
                // The local contact lookup is tried first. A found record opens details at once.
                // Otherwise the number, stripped of separators, is searched on a new thread with
                // this fragment as the listener, and the answer arrives in onSearchCompleted or
                // onSearchFailed.
                ContactRecord record = manager.lookupContactByNumber(selectedCallLog.getNumber());
                if (record == null) {
                    Utils.showProgress(getActivity(), "");
                    Thread searchThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            ContactsManager.getInstance().fetchContactsFromServer(Utils.stripPhoneSeparators(selectedCallLog.getNumber()), null, CallHistoryFragment2.this, -1, true);
                        }
                    });
                    searchThread.start();
                } else {
                    // The entry is marked selected before the details open, and the adapter is
                    // redrawn afterwards so that the highlight shows.
                    adapter.setSelectedEntry(selectedCallLog);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("contactData", record);
                    bundle.putBoolean("contentView", !isSingleContentPane());
                    bundle.putSerializable("callLog", selectedCallLog);
                    ((HomeScreenActivity) getActivity()).showContactDetails(bundle);
                    adapter.notifyDataSetChanged();
                }
            } else {
                // An entry with no number skips the lookup and goes straight to the failure path,
                // which shows an unavailable contact.
                onSearchFailed(null);
            }
        }
    }

    public void clearSelectedCallLog() {
        selectedCallLog = null;
    }

    public void onPostViewSetup() {
    }

    public void scrollToSelected() {

    }

    @Override
    public int[] getMenuItemIds() {
        // With no entries the delete action is left out, and updateEmptyState refreshes the menu
        // whenever the list changes.
        if (callLogs == null || callLogs.size() == 0) {
            return new int[0];
        }
        return new int[]{R.id.action_delete};
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_delete);
        MenuItemCompat.setContentDescription(item, getString(R.string.delete_call_history_message));
        // Deleting the history needs the server, so the action is enabled only while connected.
        // Alpha 255 is fully opaque, and 130 dims the icon when the action is disabled.
        if (NetworkUtils.getInstance().isConnected(getActivity())) {
            item.setEnabled(true);
            item.getIcon().setAlpha(255);
        } else {
            item.setEnabled(false);
            item.getIcon().setAlpha(130);
        }
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment dialog, Toolbar.OnMenuItemClickListener listener) {
        // With a dialog, the dialog sets the menu and a close icon. Otherwise the menu is cleared
        // before inflating, so that repeated calls do not add duplicate items.
        if (dialog != null) {
            dialog.setToolbarMenu(toolbar, R.menu.main_menu, listener);
            onPrepareOptionsMenu(toolbar.getMenu());
            dialog.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_close_icon, null);
        } else {
            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }
            toolbar.inflateMenu(R.menu.main_menu);
            toolbar.setOnMenuItemClickListener(listener);
            onPrepareOptionsMenu(toolbar.getMenu());
            ((HomeScreenActivity) getActivity()).setNavigationState(false, null, -1);
        }
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void configureNavigation(boolean isMultiPane, int navModeDrawable, View.OnClickListener navigationListener) {
        ((HomeScreenActivity) getActivity()).setNavigationState(true, navigationListener, navModeDrawable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search_menu:
                // On tablets this item opens a common dialog with fragmentId 2007. On other
                // devices it launches the settings list screen.
                if (getResources().getBoolean(R.bool.isTablet)) {
                    Bundle args = new Bundle();
                    args.putInt("fragmentId", 2007);
                    ((HomeScreenActivity) getActivity()).showCommonDialog(args);
                } else {
                    ((HomeScreenActivity) getActivity()).launchSettingsListScreen(null);
                }
                return true;
            case R.id.action_delete:
                // Confirming runs DeleteCallLogTask in the background. Its onDeleteFinished
                // dismisses the progress shown here.
                Utils.showDialog(getActivity(), getString(R.string.call_history),
                        getString(R.string.delete_call_history_message), getString(R.string.cancel), getString(R.string.delete_history),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion runs only for the negative button, which is Delete
                                // history here.
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    Utils.showProgress(getActivity(), "");
                                    DeleteCallLogTask task = new DeleteCallLogTask();
                                    task.execute();
                                }
                            }
                        });
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter is notified because callLogs was changed in place. The menu is updated last
     * because getMenuItemIds depends on whether the list is empty.
     */
    private void updateEmptyState() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (callLogs != null && callLogs.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        updateOptionsMenu();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any pending phone lookup is cancelled and the call log observer is unregistered, so no
        // callback reaches this fragment after it is destroyed.
        ContactsManager.getInstance().cancelPhoneLookup();
        ((HomeScreenActivity) getActivity()).setNavigationState(false, null, -1);
        if (callLogObserver != null) {
            CallSettingsManager.getInstance().unregisterObserver(callLogObserver);
        }
        CallLogManager.getInstance().release();
        ((HomeScreenActivity) getActivity()).updateToolbarForCurrentFragment();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.swipeDelete) {
            AppLog.logDebug(TAG, "Onclick of swipe delete button for call log entry");
            Utils.showProgress(getActivity(), "");
            // The entry to delete is carried in the clicked view's tag.
            final CallLog callLog = (CallLog) v.getTag();
            if (callLog != null) {
                Thread deleteCallLogThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Any failure is only logged. The refresh below runs either way, so the
                        // reloaded server list shows whether the entry is gone.
                        try {
                            DeleteCallLogRequest request = new DeleteCallLogRequest();
                            request.setCallLogId(callLog.getCallLogId());
                            request.setCallType(callLog.getCallType().intValue());
                            request.setCallTime(callLog.getTimestamp());
                            XsiSessionManager.getInstance().ensureXsiRequestManager(HttpManager.getInstance().getCredentials()).deleteCallLogEntry(request);
                        } catch (Exception e) {
                            AppLog.logException(TAG, e.getMessage(), e);
                        }
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    refreshCallLogs();
                                    updateEmptyState();
                                }
                                Utils.dismissProgress();
                            }
                        });
                    }
                });
                // The delete request runs off the main thread. The refresh, empty-state update and
                // progress dismissal run on the main thread once it finishes.
                deleteCallLogThread.start();
            }
        }
    }

    @Override
    public void onSearchCompleted(ArrayList<ChatContact> results, final String searchTerm) {
        AppLog.logDebug(TAG, "onSearchCompleted " + searchTerm);

        final HomeScreenActivity activity = (HomeScreenActivity) getActivity();
        if (activity == null) {
            AppLog.logDebug(TAG, "HomeScreenActivity.getActivity is Null in CallsFragment.onSearchCompleted ");
            Utils.dismissProgress();
            return;
        }
        if (activity.isTransitioning()) {
            return;
        }
        final boolean handled[] = new boolean[1];
        handled[0] = false;
        if (results != null && results.size() > 0) {
            ChatContact contact = results.get(0);
            String contactId;
            // An empty contact id falls back to the contact's number.
            if (TextUtils.isEmpty(contact.getContactId())) {
                contactId = contact.getNumber();
            } else {
                contactId = contact.getContactId();
            }
            if (!TextUtils.isEmpty(contactId)) {
                // The contact is cached under the search term and also under its id when that
                // differs. For example, a search for 5551234 returning id abc caches both keys. If
                // the id equals the term, ignoring case, it is cached once.
                ContactsManager.getInstance().cacheContactInfo(contact, searchTerm);
                if (!contactId.equalsIgnoreCase(searchTerm)) {
                    ContactsManager.getInstance().cacheContactInfo(contact, contactId);
                }
                handled[0] = true;
                final String contact_id = contactId;
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setSelectedEntry(selectedCallLog);
                        Bundle bundle = new Bundle();
                        bundle.putString("contactId", contact_id);
                        bundle.putBoolean("contentView", !isSingleContentPane());
                        bundle.putSerializable("callLog", selectedCallLog);
                        activity.showContactDetails(bundle);
                    }
                });
            }
        }
        // With no usable result, the contact cache is tried first. If that also fails, a
        // placeholder contact is built from the call log entry itself.
        if (!handled[0]) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    handled[0] = showContactInfo(searchTerm);
                    if (!handled[0]) {
                        //even if its not validated dont disturb the phone number associated with the entry
                        adapter.setSelectedEntry(selectedCallLog);
                        ChatContact contact = new ChatContact();
                        CallLogManager.getInstance().getEntry(selectedCallLog);
                        contact.setDisplayName(adapter.getDisplayName(selectedCallLog));
                        String searchValue = searchTerm;
                        // Numbers such as Anonymous, Private, Unknown or Unavailable, matched
                        // ignoring case, are stored as an empty number instead of being passed on
                        // as that word.
                        if (TextUtils.isEmpty(searchValue) || "Unavailable".equalsIgnoreCase(searchValue)
                                || "Anonymous".equalsIgnoreCase(searchValue) || "Unknown".equalsIgnoreCase(searchValue)
                                || "Private".equalsIgnoreCase(searchValue)) {
                            searchValue = "";
                        }
                        contact.setNumber(searchValue);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("contactInfo", contact);
                        bundle.putBoolean("unavailableContact", true);
                        bundle.putBoolean("contentView", !isSingleContentPane());
                        bundle.putSerializable("callLog", selectedCallLog);
                        activity.showContactDetails(bundle);
                    }
                }
            });
        }
        // The progress is dismissed at once, before the posted runnables run.
        Utils.dismissProgress();
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onSearchUpdated(ArrayList<ChatContact> results, String searchTerm, DirectoryType status, int numDevices) {
        AppLog.logDebug(TAG, "onSearchUpdated " + searchTerm);
    }

    /**
     * Only ContactCache is consulted here, with no network call. Details open only when the cached
     * entry has a contact id, and the id is turned into a String by concatenation. The return
     * value tells whether details were shown.
     */
    private boolean showContactInfo(String searchTerm) {
        boolean handled = false;
        ContactCache cache = ContactCache.getInstance();
        ContactCache.ContactEntry entry = cache.lookupContact(searchTerm);
        if (entry != null && entry.getContactId() != null) {
            adapter.setSelectedEntry(selectedCallLog);
            Contact contact = new Contact();
            contact.setNumber(searchTerm);
            contact.setContactId("" + entry.getContactId());
            contact.setName(entry.getName());
            contact.setViewType(2);
            contact.setAvatarUrl(entry.getUri());
            Bundle bundle = new Bundle();
            bundle.putSerializable("contactInfo", contact);
            bundle.putBoolean("contentView", !isSingleContentPane());
            ((HomeScreenActivity) getActivity()).showContactDetails(bundle);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onSearchFailed(XsiException result) {
        AppLog.logDebug(TAG, "Search failed");
        Utils.dismissProgress();
        final boolean handled[] = new boolean[1];
        handled[0] = false;
        if (!handled[0]) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    handled[0] = showContactInfo(selectedCallLog.getNumber());
                    if (!handled[0]) {
                        Contact contact = new Contact();
                        contact.setDisplayName(getString(R.string.unavailable));
                        contact.setNumber(selectedCallLog.getNumber());
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("contactInfo", contact);
                        bundle.putBoolean("unavailableContact", true);
                        bundle.putBoolean("contentView", !isSingleContentPane());
                        ((HomeScreenActivity) getActivity()).showContactDetails(bundle);
                    }
                }
            });
        }
    }

    @Override
    public Loader<List<CallLog>> onCreateLoader(int id, Bundle args) {
        // The same loader type is returned whatever the id; initLoader only ever asks for id 2001.
        return new ContactListLoader(getActivity());
    }

    public void displayCallLogs(Loader<List<CallLog>> loader, final List<CallLog> apps) {
        // The progress is dismissed only when call history is the landing target and data arrived.
        // This happens before the isRemoving check, so it still runs when the fragment is going
        // away.
        boolean calllog = ((HomeScreenActivity) getActivity()).getLandingTarget() == DeploymentModel.TargetType.RECENT_CALLS;
        if (apps != null) {
            if (calllog) {
                Utils.dismissProgress();
            }
        }
        final Activity activity = getActivity();
        if (isRemoving() || activity == null || activity.isFinishing()) {
            return;
        }
        // The old selection is checked against the new rows before callLogs is cleared and
        // refilled.
        keepSelectionIfPresent(apps);
        callLogs.clear();
        if (apps != null && apps.size() > 0) {
            callLogs.addAll(apps);
            if (adapter != null) {
                // The selection is restored by index. For example, with selectedPosition 3 and
                // five new rows whose row 3 has the same number, row 3 stays highlighted. If only
                // three rows arrive, keepSelectionIfPresent has already reset the selection to -1.
                if (selectedPosition != -1 && callLogs.size() > selectedPosition) {
                    selectedCallLog = callLogs.get(selectedPosition);
                    adapter.setSelectedEntry(selectedCallLog);
                }
            }
        }
        updateEmptyState();
        if (calllog && Utils.isTabletLandscape()) {
            // The scroll is posted so that it runs after the recycler view has laid out the new
            // rows.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    scrollToSelected();
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The rows and the selection are dropped together, so that no stale index points into the
        // empty list. Any exception is logged.
        try {
            callLogs.clear();
            selectedPosition = -1;
            updateEmptyState();
        } catch (Exception e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }
    }

    private void initLoader() {
        // The id must match the one reloadLoader looks up.
        getLoaderManager().initLoader(2001, null, this);
    }

    private void reloadLoader() {
        // This must use the same loader id as initLoader.
        Loader loader = getLoaderManager().getLoader(2001);
        if (loader != null) {
            AppLog.logVerbose(TAG, "Force load in reload");
            // forceLoad reruns the query even if the loader already holds data. This runs after
            // the sync has written the new rows to the database.
            loader.forceLoad();
            Utils.dismissProgress();
        }
    }

    /**
     * The highlight is removed only when the stored position is still inside the adapter. disable
     * decides whether the list is redrawn at once, but the position is always reset to -1.
     */
    public void clearSelectedItem(boolean disable) {
        if (selectedPosition != -1) {
            if (adapter != null) {
                if (adapter.getItemCount() > selectedPosition) {
                    CallLog selected = (CallLog) adapter.getItem(selectedPosition);
                    if (selected != null) {
                        adapter.setSelectedEntry(null);
                        if (disable) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        selectedPosition = -1;
    }

    /**
     * The selection is kept only when the new data has, at the same index, an entry with the same
     * number. For example, if the selected number 5551234 is at index 2 and the new row 2 has
     * 5551234, the selection stays; any other value at index 2 resets it to -1.
     */
    public void keepSelectionIfPresent(List<CallLog> dataList) {
        if (selectedCallLog == null || selectedPosition == -1 || dataList == null || dataList.size() <= selectedPosition
                || TextUtils.isEmpty(selectedCallLog.getNumber())) {
            selectedPosition = -1;
            return;
        }
        CallLog data = dataList.get(selectedPosition);
        if (data != null && selectedCallLog.getNumber().equals(data.getNumber())) {
            return;
        }
        selectedPosition = -1;
    }

    /**
     * True only when the landing target is not call history and the device is not a tablet. For
     * example, a phone that lands on call history gives false.
     */
    private boolean isSingleContentPane() {
        boolean isCallHistorySelected = ((HomeScreenActivity) getActivity()).getLandingTarget() == DeploymentModel.TargetType.RECENT_CALLS;
        return !isCallHistorySelected && !getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Redraws the list when contacts change, so that names shown for call log numbers update. It
     * reacts when the URI's first path segment matches contactsupdate or the full URI equals
     * vcardupdate.
     */
    class ContactsObserver extends ContentObserver {

        public ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                if (getActivity() == null) {
                    return;
                }
                // Both checks below call notifyDataSetChanged, so either kind of contact
                // notification refreshes the rows.
                if (uri != null) {
                    List<String> pathSegments = uri.getPathSegments();
                    if (pathSegments != null && pathSegments.size() > 0 &&
                            pathSegments.get(0).equalsIgnoreCase(getString(R.string.contactsupdate))) {
                        // refresh the page
                        adapter.notifyDataSetChanged();
                    }
                }
                String path = uri.toString();
                AppLog.logVerbose(TAG, "Updating the Contacts screen " + path);
                if (path.equals(getString(R.string.vcardupdate))) {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                AppLog.logException(TAG, e.getMessage(), e);
            }
        }
    }

    class CallLogObserver extends ContentObserver {

        public CallLogObserver(Handler handler) {
            super(handler);
        }

        /**
         * Handles three notifications from CallSettingsManager. dismissprogress stops the progress
         * and the pull-to-refresh spinner. calllogs_update starts the database sync.
         * calllogs_update/write reloads the loader to show what was written. Exceptions are logged
         * and not rethrown.
         */
        @Override
        public void onChange(boolean selfUpdate, Uri uri) {
            try {
                SuperRecyclerView view = recyclerView;
                super.onChange(selfUpdate, uri);
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (uri.toString().equalsIgnoreCase("observer:dismissprogress")) {
                    Utils.dismissProgress();
                    if (recyclerView != null) {
                        recyclerView.setRefreshing(false);
                    }
                } else if (uri.toString().equalsIgnoreCase("observer:calllogs_update")) {
                    CallLogManager.getInstance().syncCallLogsToDb();
                } else if (uri.toString().equalsIgnoreCase("observer:calllogs_update/write")) {
                    reloadLoader();
                }
            } catch (Exception e) {
                AppLog.logException(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Deletes the whole call history on the server and then in the local database, reporting
     * through errorCode, where 0 means success.
     */
    class DeleteCallLogTask extends AsyncTask<Void, Void, Boolean> {
        int retryCount = 0;
        public String errorMessage = null;
        public int errorCode = 0;

        @Override
        protected void onPreExecute() {
            // The error fields start cleared, so that a run with no exception counts as success.
            errorMessage = null;
            errorCode = 0;
        }

        @Override
        protected Boolean doInBackground(Void... none) {
            return deleteCallLogs(none);
        }

        protected Boolean deleteCallLogs(Void... none) {
            try {
                CallSettingsManager.FeatureState featureState;
                // The enhanced feature takes precedence and calls deleteCallLogs(0). If it is off,
                // deleteAllCallLogs is called when the basic feature is on. When neither is on, no
                // server call is made and errorCode stays 0, so only local data is cleared.
                featureState = CallSettingsManager.getInstance().getFeature(CallSettingsManager.ENHANCED_CALL_LOGS);
                if (featureState != null && featureState.isEnabled()) {
                    XsiSessionManager.getInstance().ensureXsiRequestManager(HttpManager.getInstance().getCredentials()).deleteCallLogs(0);
                } else {
                    featureState = CallSettingsManager.getInstance().getFeature(CallSettingsManager.BASIC_CALL_LOGS);
                    if (featureState != null && featureState.isEnabled()) {
                        XsiSessionManager.getInstance().ensureXsiRequestManager(HttpManager.getInstance().getCredentials()).deleteAllCallLogs();
                    }
                }
            } catch (XsiRequestException e) {
                ServiceResult result = e.getServiceResult();
                errorMessage = result.getMessage();
                errorCode = result.getCode();
            } catch (UnauthorizedXsiException e) {
                errorMessage = e.getMessage();
                errorCode = -2;
            } catch (MissingCredentialsException e) {
                errorMessage = e.getMessage();
                errorCode = -2;
            } catch (XsiException e) {
                errorMessage = e.getMessage();
                errorCode = -3;
            }
            // Code 0 and code 1113 both count as success. Only then are the database's call log
            // rows deleted.
            if (errorCode == 0 || errorCode == 1113) {
                DatabaseManager database = ((IrisApp) getAppContext()).getDatabase();
                if (database != null) {
                    database.deleteAllCallLogs();
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            onDeleteFinished(success);
        }

        /**
         * Runs on the main thread. A failure is recorded as an ErrorInfo with code, message and
         * time in SystemNotificationManager. Only -2 stops there and leaves the list untouched.
         * For example, a -3 failure is recorded and the call log file and list are still cleared
         * below.
         */
        protected void onDeleteFinished(Boolean success) {
            Utils.dismissProgress();
            if (!success) {
                AppLog.logDebug(TAG, "Error while delete the call log");
                //add entry to syncnotification
                ErrorInfo errorInfo = new ErrorInfo(errorCode, errorMessage, System.currentTimeMillis());
                SystemNotificationManager.getInstance().addNotification(errorInfo);
                if (errorCode == -2) {
                    return;
                }
            }
            CallLogManager.getInstance().deleteCallLogFile();
            callLogs.clear();
            selectedPosition = -1;
            HomeScreenActivity activity = (HomeScreenActivity) getActivity();
            boolean displayDetails = activity != null && activity.getLandingTarget() == DeploymentModel.TargetType.RECENT_CALLS;
            // On a tablet in landscape, with call history as the landing target and a content
            // fragment shown, the activity returns to its landing page.
            if (Utils.isTabletLandscape() && displayDetails && !activity.isContentFragmentMissing()) {
                activity.resetToLandingPage();
            }
            updateEmptyState();
        }
    }
}
