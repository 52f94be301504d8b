/*
 * Shows one contact's profile as a list of rows in a refreshable recycler view, with room call and
 * join buttons above it and edit, chat, SMS, call, favorite and group actions. onViewCreated
 * resolves the contact from the fragment arguments, then loadContact either works from the
 * in-memory record or looks it up again on a background task. Presence arrives through the
 * Retrofit callbacks, subscriber details through an RxJava query, and contact, vCard or room-list
 * changes through a content observer. Every path ends by rebuilding the one shared items list in
 * buildProfileItems and notifying the adapter. The fields contact, contactInfo, presence and mode
 * are shared, and both the background task and main-thread callbacks write them.
 */
package org.belrito.iris.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.util.SipAddressFormatter;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;
import com.belrito.android.xsilibrary.model.ChatContact;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.FragmentBaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.ContactProfileAdapter;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.async.BackgroundTask;
import org.belrito.iris.calls.CallLauncher;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.HubManager;
import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.calls.RoomManager;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.PresenceItem;
import org.belrito.iris.datamodel.db.CallLog;
import org.belrito.iris.datamodel.db.ContactDetails;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.HttpResponseListener;
import org.belrito.iris.listener.ContactSearchListener;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.ListHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment is its own click, long-click, menu, refresh, row, HTTP status and presence
 * callback, so every handler reads and writes the same contact fields declared below.
 */
public class ContactProfileFragment extends BaseFragment implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener, HttpResponseListener, ListHelper.OnItemClickListener, ListHelper.OnItemLongClickListener, Callback<PresenceInfoResponse> {

    public static final String LOG_TAG = "v";
    public static final String TAG = LOG_TAG;
    /**
     * Created on the thread that builds the fragment and handed to ProfileObserver, so that
     * observer's onChange calls are delivered through this handler.
     */
    private Handler handler = new Handler();
    /**
     * Built once, on the first configureNavigation call, and reused by every later call.
     */
    private View.OnClickListener clickListener;
    private Toolbar toolbar;
    private TextView editButton;
    private SuperRecyclerView recyclerView;
    /**
     * Registered with eventManager in onStart and cleared in onStop under the same key, the simple
     * class name.
     */
    private ProfileObserver observer;
    private MessageHistoryManager eventManager;

    private RelativeLayout roomsLayout;
    private TextView joinRoomView;
    private TextView callRoomView;

    /**
     * Starts at 2. The background lookup sets it to 3 when no stored contact matches. It is passed
     * to the adapter with setViewMode and decides which rows buildProfileItems adds and whether
     * updateCallButtons hides the rooms bar, which happens for 1 or 3.
     */
    private int mode = 2;
    /**
     * Read from the arguments. When it is empty, loadContact uses the in-memory record; otherwise
     * it queries storage and starts loadTask. showEditDialog may fill it from the contact, which
     * moves later loads to the query branch.
     */
    String contactId;
    private ContactRecord contact;
    private ChatContact contactInfo;
    private CallLog callLog;
    /**
     * The same list instance is passed to the adapter in bindViews. buildProfileItems clears and
     * refills it in place, so the adapter sees the new rows once it is notified.
     */
    ArrayList<PresenceItem> items;
    private ContactProfileAdapter adapter;
    /**
     * Set by requestPresence, onResponse and setOfflinePresence. When it is null,
     * buildProfileItems swaps in a pending placeholder before building the presence row.
     */
    private PresenceBean presence;
    private boolean isGuestParticipant = false;
    private String guestFirstName;
    private String guestLastName;
    /**
     * Kept so onDestroy can cancel a lookup that is still running.
     */
    private BackgroundTask<String, Void, ContactRecord> loadTask;
    private boolean meetAppAvailable;
    private DividerItemDecoration dividerDecoration;
    private String subscriberSummary;
    private View rootView;

    /**
     * Dialog mode is the default. It is false only when arguments exist and contentView is true;
     * for example, arguments {contentView: true} give false, while missing arguments or a missing
     * key give true.
     */
    private boolean isDialogMode() {
        Bundle args = getArguments();
        return (args != null) ? !args.getBoolean("contentView", false) : true;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        AnalyticsManager.getInstance().trackScreen("Contact Profile");

        // Only the content-view form takes part in the activity options menu. In dialog mode the
        // toolbar menu is refreshed directly by refreshOptionsMenu.
        setHasOptionsMenu(!isDialogMode());
    }

    @Override
    public void onStart() {
        super.onStart();

        // eventManager is assigned in bindViews, which runs from onViewCreated before onStart. The
        // null check covers a start without a created view.
        if (eventManager != null) {
            eventManager.registerObserver(ContactProfileFragment.class.getSimpleName(), observer);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (eventManager != null) {
            // Clears the same key that onStart registered, so the observer stops getting changes
            // while the fragment is stopped.
            eventManager.clearWindow(ContactProfileFragment.class.getSimpleName());
        }
    }

    /**
     * A pull-to-refresh forces a remote fetch by IMP id, or by user id when there is no IMP id,
     * with only a redraw when the contact has neither. loadContact then runs in every case, even
     * when contact is null.
     */
    @Override
    public void onRefresh() {
        if (contact != null) {
            if (!TextUtils.isEmpty(contact.getImpId())) {
                ContactsManager.getInstance().fetchContactAsync(contact.getImpId(), ContactsManager.SearchType.IMP_ID, true);
            } else if (!TextUtils.isEmpty(contact.getUserId())) {
                ContactsManager.getInstance().fetchContactAsync(contact.getUserId(), ContactsManager.SearchType.USER_ID, true);
            } else if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        loadContact();
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        // getItem can give null for a position without a PresenceItem, and such taps are ignored.
        PresenceItem presenceItem = (PresenceItem) adapter.getItem(position);
        if (presenceItem == null) return;

        // Only rows of kind 3 react. Each is matched by the string resource stored as its count
        // and forwarded to onClick through a child view found by id, so each id used here must
        // match a case in onClick. If findViewById finds nothing, onClick gets null and returns at
        // once.
        if (presenceItem.getKind() == 3 && (presenceItem.getCount() == R.string.remove_favorite || presenceItem.getCount() == R.string.add_to_favorite)) {
            // The favorite toggle and the groups row act only in mode 2 with a valid message
            // gateway, the same mode in which buildProfileItems gives them real values.
            if (mode == 2 && Utils.isMessageGatewayValid())
                onClick(v.findViewById(16));
        } else if (presenceItem.getKind() == 3 && (presenceItem.getCount() == R.string.profile_work_phone || presenceItem.getCount() == R.string.profile_extension
                || presenceItem.getCount() == R.string.profile_personal_phone || presenceItem.getCount() == R.string.profile_mobile)) {
            onClick(v.findViewById(R.id.profile_call));
        } else if (presenceItem.getKind() == 3 && presenceItem.getCount() == R.string.profile_dial_in) {
            onClick(v.findViewById(R.id.profile_call));
        } else if (presenceItem.getKind() == 3 && presenceItem.getCount() == R.string.profile_email) {
            onClick(v.findViewById(13));
        } else if (presenceItem.getKind() == 3 && presenceItem.getCount() == R.string.profile_im) {
            onClick(v.findViewById(12));
        } else if (presenceItem.getKind() == 3 && presenceItem.getCount() == R.string.groups) {
            if (mode == 2 && Utils.isMessageGatewayValid())
                onClick(v.findViewById(15));
        } else if (presenceItem.getKind() == 3 && presenceItem.getCount() == R.string.profile_address) {
            onClick(v.findViewById(11));
        } else if (presenceItem.getKind() == 3 && presenceItem.getCount() == R.string.add_to_phone_contacts) {
            // Both phone-contact rows only log here and take no other action.
            AppLog.logDebug(LOG_TAG, "Onclick of Add to Phone Contacts.");
        } else if (presenceItem.getKind() == 3 && presenceItem.getCount() == R.string.add_to_existing_contact) {
            AppLog.logDebug(LOG_TAG, "Onclick of Add to Existing Contact.");
        } else if (presenceItem.getKind() == 3 && presenceItem.getCount() == R.string.view_shared_content) {
            onClick(v.findViewById(14));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Each inflated item gets an Intent that carries the id of the view that opened the menu,
        // so onMenuItemClick can tell a room call from a contact call.
        getActivity().getMenuInflater().inflate(R.menu.dialing_service_menu, menu);
        int count = menu.size();
        for (int index = 0; index < count; index++) {
            Intent intent = new Intent();
            intent.putExtra("menuItemView", v.getId());
            menu.getItem(index).setIntent(intent);
            menu.getItem(index).setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Intent intent = item.getIntent();
        // Any source view other than shortcut_call_layout counts as a room. For example, a menu
        // opened from callRoomId gives isRoom true, while a missing intent gives false and the
        // contact is called.
        boolean isRoom = (intent != null) && intent.getIntExtra("menuItemView", -1) != R.id.shortcut_call_layout;
        // voice_call maps to call type 1, and every other item, video_call included, maps to 2.
        int callType = (item.getItemId() == R.id.voice_call) ? 1 : 2;

        if (isRoom) {
            switch (item.getItemId()) {
                case R.id.video_call:
                case R.id.voice_call:
                    AppLog.logDebug(LOG_TAG, "Establishing voice or video call for Room");
                    CallLauncher.getInstance().callRoom(getActivity(), contactInfo, callType);
                    break;
            }
        } else {
            switch (item.getItemId()) {
                case R.id.video_call:
                case R.id.voice_call:
                    AppLog.logDebug(LOG_TAG, "Establishing voice/video call");
                    CallLauncher.getInstance().callContact(getActivity(), contactInfo, callType);
                    break;
            }
        }

        // Whichever branch ran, the result comes from the base options handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {
        PresenceItem presenceItem = (PresenceItem) adapter.getItem(position);
        // Returning false for other kinds leaves the long press unhandled so other listeners can
        // take it.
        if (presenceItem == null || presenceItem.getKind() != 3) return false;

        Context context = v.getContext();
        if (context != null) {
            final ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the row's detail text as a plain-text clip labelled ProfileData. A row whose
            // detail is null, such as the add-to-phone rows, still yields a clip.
            clipboard.setPrimaryClip(new ClipData("ProfileData", new String[] { "text/plain" }, new ClipData.Item(presenceItem.getDetail())));
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to a parent; the fragment framework adds the returned view
        // itself.
        rootView = inflater.inflate(R.layout.fragment_contact_profile, null, false);

        // Checked once each time the view is created, so an install done while the view exists is
        // not seen until the view is recreated.
        meetAppAvailable = Utils.isAppInstalled(getActivity(), getString(R.string.meet_app));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // bindViews must come first, because it creates the adapter and editButton that the
        // argument handling below uses.
        bindViews(view);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // bindViews already gave the adapter the callLog field as it stood, null on a first
            // creation, so the call log from the arguments is passed again once it is read.
            if (bundle.containsKey("callLog")) {
                callLog = (CallLog) bundle.getSerializable("callLog");
                if (callLog != null) {
                    adapter.setHuntGroup(callLog);
                }
            }

            contactId = bundle.getString("contactId");
            isGuestParticipant = bundle.getBoolean("isGuestParticipant");
            guestFirstName = bundle.getString("guestFirstName");
            guestLastName = bundle.getString("guestLastName");

            // With no contactId, the contact comes from a ChatContact argument, or failing that a
            // ContactRecord argument, and each form is converted to the other so both fields are
            // set.
            if (TextUtils.isEmpty(contactId)) {
                contactInfo = (ChatContact) bundle.getSerializable("contactInfo");
                if (contactInfo == null) {
                    contact = (ContactRecord) bundle.getSerializable("contactData");
                    if (contact != null) {
                        // A record with no contact, IMP or user id gets a random private id before
                        // conversion, so it carries at least one identifier.
                        if (TextUtils.isEmpty(contact.getContactId()) && TextUtils.isEmpty(contact.getImpId()) && TextUtils.isEmpty(contact.getUserId())) {
                            contact.setPrivateId(String.valueOf(Utils.generateRandomCode()));
                        }
                        contactInfo = ContactsManager.getInstance().toContactInfo(contact);
                    }
                } else {
                    // A ChatContact with neither an IMP id nor a user id gets a random user id,
                    // which also makes the presence row survive the user-id check in
                    // buildProfileItems.
                    if (TextUtils.isEmpty(contactInfo.getImpId()) && TextUtils.isEmpty(contactInfo.getUserId())) {
                        contactInfo.setUserId(String.valueOf(Utils.generateRandomCode()));
                    }
                    contact = ContactsManager.getInstance().toContact(contactInfo);
                    String cid = contact.getContactId();
                    // The stored record is found by the converted contact id. If it has a private
                    // id and the gateway is valid, editing is offered outside limited mode and the
                    // working contact takes the stored private id as its contact id, plus the
                    // stored user id when present.
                    ContactRecord c = ContactsManager.getInstance().queryContact(cid);
                    if ((c != null && !TextUtils.isEmpty(c.getPrivateId())) && Utils.isMessageGatewayValid()) {
                        editButton.setVisibility(!Utils.isLimitedMode() ? View.VISIBLE : View.GONE);
                        contact.setContactId(c.getPrivateId());

                        if (!TextUtils.isEmpty(c.getUserId())) {
                            contact.setUserId(c.getUserId());
                        }
                    } else {
                        editButton.setVisibility(View.GONE);
                    }
                }
                if (contactInfo != null) {
                    Utils.populateConferenceInfo(contactInfo);
                }
            }
        }

        // These two empty hooks run one after the other before loading starts.
        onBeforeLoad();

        onAfterLoad();

        loadContact();

        // In the contactId branch, contactInfo can still be null here. The background task's
        // onPostExecute then updates the call buttons once it has resolved the contact.
        if (contactInfo != null) {
            updateCallButtons();
        }
    }

    /**
     * Must run before onStart, since it creates the observer that onStart registers, and before
     * any rebuild, since it creates the items list and the adapter.
     */
    public void bindViews(View view) {
        setupToolbar();

        eventManager = MessageHistoryManager.getInstance();
        observer = new ProfileObserver(handler);

        recyclerView = view.findViewById(R.id.profile_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRefreshListener(this);

        roomsLayout = (RelativeLayout) view.findViewById(R.id.rooms_layout_root);
        callRoomView = (TextView) roomsLayout.findViewById(R.id.callRoomId);
        callRoomView.setOnClickListener(this);
        callRoomView.setTextColor(ColorUtils.getColor(getContext(), R.color.TertiaryBackground));
        joinRoomView = (TextView) roomsLayout.findViewById(R.id.joinRoomId);
        joinRoomView.setOnClickListener(this);
        joinRoomView.setTextColor(ColorUtils.getColor(getContext(), R.color.TertiaryBackground));

        items = new ArrayList<PresenceItem>();
        // The adapter receives the shared items list, and this fragment as the listener for both
        // of the trailing arguments.
        adapter = new ContactProfileAdapter(getActivity(), items, 5, this, this);
        adapter.setHuntGroup(callLog);
        // Stable ids let the recycler keep row views across the frequent notifyDataSetChanged
        // calls that each rebuild makes.
        adapter.setHasStableIds(true);

        // The decoration is created with each view so that it draws from the current adapter.
        dividerDecoration = new DividerItemDecoration(getContext(), R.drawable.list_divider, adapter);
        recyclerView.addItemDecoration(dividerDecoration);

        recyclerView.setAdapter(adapter);

        // Row taps and long presses on the inner RecyclerView reach onItemClick and
        // onItemLongClick through this helper rather than through per-row listeners.
        ListHelper listHelper = ListHelper.attach(recyclerView.getRecyclerView());
        listHelper.setOnItemClickListener(this);
        listHelper.setOnItemLongClickListener(this);
    }

    /**
     * The toolbar's cancel view is relabelled as the edit button. Its id, toolbar_cancel, is what
     * sends its clicks to showEditDialog in onClick.
     */
    private void setupToolbar() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("target", DeploymentModel.TargetType.RECENT_CALLS);
        bundle.putBoolean("profileDialog", isDialogMode());

        toolbar = setupToolbar(bundle);
        setTitles(getString(R.string.profile), null, null, null, getString(R.string.edit));
        editButton = getCancelView();
        editButton.setOnClickListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (editButton != null) {
            // Restores the edit label each time the menu is prepared.
            editButton.setText(R.string.edit);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener listener) {
        // The menu is inflated first and then prepared at once, so the edit label is applied
        // without waiting for a later menu pass.
        fragment.setToolbarMenu(toolbar, R.menu.main_menu, listener);
        onPrepareOptionsMenu(toolbar.getMenu());

        if (fragment instanceof ContactDetailDialog) {
            ((ContactDetailDialog) fragment).setNavigationAction(Utils.getTintedDrawable(R.drawable.action_top_nav_arrow, R.color.ContentBackground), null);
        } else {
            fragment.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, (View.OnClickListener)null);
        }
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        // Toolbar items go through the same handler as activity options items.
        return onOptionsItemSelected(item);
    }

    @Override
    protected void configureNavigation(boolean enable, int res, View.OnClickListener listener) {
        // On the first call, a back action is built that clears the selection in
        // CallHistoryFragment2, if that fragment is present, before navigating back.
        if (clickListener == null) {
            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallHistoryFragment2 fragment = (CallHistoryFragment2) getActivity().getSupportFragmentManager().findFragmentByTag(CallHistoryFragment2.TAG);
                    if (fragment != null) {
                        fragment.clearSelectedCallLog();
                        fragment.clearSelectedItem(true);
                    }
                    ((HomeScreenActivity) getActivity()).navigateBack(false);
                }
            };
        }

        // In content-view mode on a tablet in landscape, navigation is forced on with resource -1,
        // whatever the enable and res arguments say.
        if (!isDialogMode() && Utils.isTabletLandscape()) {
            ((HomeScreenActivity) getActivity()).setNavigationState(true, clickListener, -1);
        } else {
            ((HomeScreenActivity) getActivity()).setNavigationState(enable, clickListener, res);
        }
    }

    /**
     * A dialog has no activity options menu because setHasOptionsMenu was false, so its toolbar
     * menu is prepared directly. Otherwise the activity is asked to rebuild its menu.
     */
    private void refreshOptionsMenu() {
        if (isDialogMode()) {
            if (toolbar != null) {
                onPrepareOptionsMenu(toolbar.getMenu());
            }
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    /**
     * Requests a vCard refresh whenever an IMP id is known, then resolves the contact by one of
     * two routes: from the in-memory record when contactId is empty, or from storage plus a
     * background lookup when it is set.
     */
    public void loadContact() {
        if (contact != null && !TextUtils.isEmpty(contact.getImpId())) {
            HttpManager.getInstance().fetchVCard(contact.getImpId());
        }

        if (TextUtils.isEmpty(contactId)) {
            ContactRecord local = null;
            if (contact != null && contact.getContactId() != null) {
                // find possible same contact with same contactId
                local = ContactsManager.getInstance().findContactByImpId(contact.getContactId());
                if (local != null) {
                    contact = local;
                }
            }

            // With an IMP id, presence is requested with this fragment as the Retrofit callback,
            // and the value returned now is stored; if it is null, the rebuild below shows the
            // pending placeholder. Without an IMP id the contact is shown offline and no
            // subscriber query is made.
            if (contact != null && contact.getImpId() != null) {
                presence = PresenceManager.getInstance().requestPresence(contact.getImpId(), this);
                loadSubscriberInfo(contact);
            } else {
                String offline = PresenceManager.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE);
                presence = new PresenceBean(offline);
            }

            buildProfileItems();
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            // Shows any stored copy at once, then lets the background task below resolve the
            // contact in full and rebuild again.
            contact = ContactsManager.getInstance().queryContact(contactId);
            if (contact != null) {
                if (contactInfo == null) {
                    contactInfo = ContactsManager.getInstance().toContactInfo(contact);
                }
                // Keeps a display name already on contactInfo and fills it from the record only
                // when it is empty.
                if (TextUtils.isEmpty(contactInfo.getDisplayName())) {
                    contactInfo.setDisplayName(contact.getDisplayName());
                }
                buildProfileItems();
                adapter.notifyDataSetChanged();
            }

            // Loads the contact in the background while a progress dialog is shown
            loadTask = new BackgroundTask<String, Void, ContactRecord>() {

                @Override
                protected void onPreExecute() {
                    Utils.showProgress(getActivity(), "");
                }

                @Override
                protected ContactRecord doInBackground(String... params) {
                    if (isCancelled()) {
                        return null;
                    }

                    contact = ContactsManager.getInstance().lookupContact(params[0]);
                    if (contact == null) {
                        contactInfo = ContactsManager.getInstance().getContactInfo(params[0]);
                    }

                    if (contact == null && contactInfo != null) {
                        contact = ContactsManager.getInstance().toContact(contactInfo);
                    }

                    if (contact == null) {
                        contact = ContactsManager.getInstance().queryFirstContact(contactId);
                    }

                    // A lookup returning null presence is replaced with an offline placeholder,
                    // not the pending one.
                    if (contact != null && contact.getImpId() != null) {
                        presence = PresenceManager.getInstance().requestPresence(params[0], ContactProfileFragment.this);
                        if (presence == null) {
                            String offline = PresenceManager.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE);
                            presence = new PresenceBean(offline);
                        }
                    }

                    // With no match, mode 3 hides the edit button and name-detail rows, and a
                    // record is built from the raw id. A guest name fills it when either part is
                    // present; for example, guestFirstName "A" with an empty last name still sets
                    // the display and first names.
                    if (contact == null) {
                        mode = 3;
                        runOnMainThread(new Runnable() {

                            @Override
                            public void run() {
                                editButton.setVisibility(View.GONE);
                            }
                        });

                        contact = ContactsManager.getInstance().createContactForNumber(params[0]);
                        if (!TextUtils.isEmpty(guestFirstName) || !TextUtils.isEmpty(guestLastName)) {
                            contact.setDisplayName(Utils.joinNameParts(guestFirstName, guestLastName));
                            contact.setFirstName(guestFirstName);
                            contact.setLastName(guestLastName);
                        }
                    } else {
                        runOnMainThread(new Runnable() {

                            @Override
                            public void run() {
                                // Editing is offered only outside limited mode and with a valid
                                // message gateway.
                                editButton.setVisibility((Utils.isLimitedMode() || !Utils.isMessageGatewayValid()) ? View.GONE : View.VISIBLE);
                            }
                        });

                        if (!TextUtils.isEmpty(params[0])) {
                            HttpManager.getInstance().fetchVCard(params[0]);
                        }
                    }

                    if (contactInfo == null) {
                        contactInfo = ContactsManager.getInstance().toContactInfo(contact);
                    }

                    // A display name from the resolved record overrides the one contactInfo
                    // carried.
                    if (!TextUtils.isEmpty(contact.getDisplayName())) {
                        contactInfo.setDisplayName(contact.getDisplayName());
                    }

                    // Runs here on the background thread; it posts the call room visibility back
                    // to the main thread itself.
                    loadSubscriberInfo(contact);

                    return contact;
                }

                @Override
                protected void onPostExecute(ContactRecord result) {
                    // The progress shown in onPreExecute is dismissed before the attachment check,
                    // so it also closes when the fragment has left its activity.
                    Utils.dismissProgress();

                    if (getActivity() != null) {
                        if (contactInfo != null) {
                            Utils.populateConferenceInfo(contactInfo);
                        }

                        // The result is null only when the task was cancelled before its first
                        // step, and then the list is left as it was.
                        if (result != null) {
                            buildProfileItems();
                            refreshOptionsMenu();

                            adapter.setViewMode(mode);
                            adapter.notifyDataSetChanged();
                        }

                        if (contactInfo != null) {
                            updateCallButtons();
                        }
                    }
                }
            };
            // contactId becomes params[0] in doInBackground.
            loadTask.execute(contactId);
        }
    }

    @Override
    public void onFlagChanged(boolean flag) {
        refreshOptionsMenu();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Decides whether the room call button shows. It needs a user id and full or soft-phone mode.
     * In UCaaS mode it starts a subscriber query and shows the button at once; otherwise it shows
     * the button only when a dial string exists. For example, a user id in full mode outside UCaaS
     * with an empty dial string gives GONE.
     */
    private void loadSubscriberInfo(ContactRecord contact) {
        String userId = contact.getUserId();
        int visibility = View.GONE;
        if (!TextUtils.isEmpty(userId) && (Utils.isFullMode() || Utils.isSoftPhoneMode())) {
            if (Utils.isUcaasMode()) {
                // The query runs on the background looper and delivers on the main thread.
                io.reactivex.Observable<SubscriberDetailsResponse> query = HttpManager.getInstance().getSubscriberDetailsObservable(userId, false)
                        .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.from(Utils.getBackgroundLooper()))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
                // A successful response rebuilds the rows with the dial-in details, and an error
                // hides the call room button again.
                query.subscribe((io.reactivex.functions.Consumer<SubscriberDetailsResponse>) response -> onSubscriberDetailsLoaded(response), (io.reactivex.functions.Consumer<Throwable>) e -> onSubscriberDetailsError(e));
                visibility = View.VISIBLE;
            } else if (!TextUtils.isEmpty(RoomManager.getInstance().getDialString(contact))) {
                visibility = View.VISIBLE;
            }
        }

        final int callRoomVisibility = visibility;
        // Posted to the main thread because this method is also called from doInBackground.
        runOnMainThread(() -> setCallRoomVisibility(callRoomVisibility));
    }

    private void onSubscriberDetailsLoaded(SubscriberDetailsResponse response) throws Exception {
        runOnMainThread(() -> applySubscriberDetails(response));
    }

    /**
     * A null response changes nothing. Otherwise the dial-in summary is stored and the rows, menu
     * and adapter mode are refreshed.
     */
    private void applySubscriberDetails(SubscriberDetailsResponse response) {
        if (response != null) {
            subscriberSummary = Utils.getMeetingDialIn(response);
            buildProfileItems();
            refreshOptionsMenu();

            adapter.setViewMode(mode);
            adapter.notifyDataSetChanged();
        }
    }

    private void onSubscriberDetailsError(Throwable e) throws Exception {
        runOnMainThread(() -> hideCallRoom());
    }

    private void hideCallRoom() {
        // Hands the adapter the same GONE value that setCallRoomVisibility would pass, keeping the
        // list in step with the hidden button.
        adapter.setHighlightedPosition(View.GONE);
        callRoomView.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void setCallRoomVisibility(int visibility) {
        // The adapter receives the same visibility value as the call room view.
        adapter.setHighlightedPosition(visibility);
        callRoomView.setVisibility(visibility);
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the shared list in a fixed order: presence, the kind-4 row, names, details,
     * numbers, email, address, IM, then favorite and groups. It returns null with the list
     * untouched when contactInfo is null. Any exception is logged and ends the build early, and
     * the partial list is returned.
     */
    private ArrayList<PresenceItem> buildProfileItems() {
        try {
            if (contactInfo == null) return null;

            if (items != null) {
                items.clear();
            }

            // Until presence arrives, the presence row shows the pending label.
            if (presence == null) {
                String pending = PresenceManager.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_PENDING);
                presence = new PresenceBean(pending);
            }

            ContactsManager cm = ContactsManager.getInstance();

            // Only reset the presence if we do not have a user id.
            if (contactInfo.getUserId() == null) {
                presence = null;
            }

            // Adding Presence item with UserPresence.
            items.add(new PresenceItem(0, contactInfo, presence));

            // The kind-4 row needs a user id or a phone number.
            if (contactInfo != null && (!TextUtils.isEmpty(contactInfo.getUserId()) || !TextUtils.isEmpty(contactInfo.getPhoneNumber())))
                items.add(new PresenceItem(4, contactInfo));

            // Mode 3 drops the display name row, but a guest still gets first and last names. The
            // first name is skipped when it equals the display name; for example, display "Ann"
            // with first "Ann" gives no first-name row.
            if (mode != 3 && !TextUtils.isEmpty(contact.getDisplayName())) {
                items.add(new PresenceItem(3, R.string.profile_display_name, contact.getDisplayName()));
            }

            if ((mode != 3 || isGuestParticipant) && !TextUtils.isEmpty(contact.getFirstName()) && !contact.getFirstName().equals(contact.getDisplayName())) {
                items.add(new PresenceItem(3, R.string.profile_first_name, contact.getFirstName()));
            }

            if ((mode != 3 || isGuestParticipant) && !TextUtils.isEmpty(contact.getLastName())) {
                items.add(new PresenceItem(3, R.string.profile_last_name, contact.getLastName()));
            }

            // A null details object would throw here, and the catch below would end the list at
            // this point.
            if (mode == 2) {
                ContactDetails details = contact.getDetails();
                if (!TextUtils.isEmpty(details.getTitle()))
                    items.add(new PresenceItem(3, R.string.profile_title, details.getTitle()));

                if (!TextUtils.isEmpty(details.getDepartment()))
                    items.add(new PresenceItem(3, R.string.profile_department, details.getDepartment()));

                if (!TextUtils.isEmpty(details.getLocation()))
                    items.add(new PresenceItem(3, R.string.profile_location, details.getLocation()));
            }

            // The two add-to-phone rows appear only with SMS enabled, outside mode 2, and when no
            // guest name was passed.
            if (Utils.isSmsEnabled() && mode != 2 && TextUtils.isEmpty(guestFirstName) && TextUtils.isEmpty(guestLastName)) {
                items.add(new PresenceItem(3, R.string.add_to_phone_contacts, null));
                items.add(new PresenceItem(3, R.string.add_to_existing_contact, null));
            }

            // The numbers are read as types 2, 4, 8, 0 and 9 in that order, one row each when
            // non-empty. Only the type-2 number goes through SipAddressFormatter.
            ContactNumber work = cm.getCommunicationByType(contact, 2);
            if (work != null && !TextUtils.isEmpty(work.getNumber())) {
                items.add(new PresenceItem(3, R.string.profile_work_phone, SipAddressFormatter.formatPhoneAddress(work.getNumber())));
            }

            ContactNumber extension = cm.getCommunicationByType(contact, 4);
            if (extension != null && !TextUtils.isEmpty(extension.getNumber())) {
                items.add(new PresenceItem(3, R.string.profile_extension, extension.getNumber()));
            }

            // Outside UCaaS, a dial-in row is shown for the contact's own room when a dial string
            // exists. If the conference string is empty, the row shows the unavailable text, which
            // onClick refuses to dial.
            if (!Utils.isUcaasMode() && RoomManager.getInstance().hasDialString(contactInfo) && RoomManager.getInstance().isMyRoomForCall(contactInfo)) {
                String dialIn = RoomManager.getInstance().getConfCallString(contactInfo);
                if (!TextUtils.isEmpty(dialIn)) {
                    items.add(new PresenceItem(3, R.string.profile_dial_in, dialIn));
                } else {
                    items.add(new PresenceItem(3, R.string.profile_dial_in, getString(R.string.unavailable)));
                }
            }

            ContactNumber mobile = cm.getCommunicationByType(contact, 8);
            if (mobile != null && !TextUtils.isEmpty(mobile.getNumber())) {
                items.add(new PresenceItem(3, R.string.profile_mobile, mobile.getNumber()));
            }

            ContactNumber personal = cm.getCommunicationByType(contact, 0);
            if (personal != null && !TextUtils.isEmpty(personal.getNumber())) {
                items.add(new PresenceItem(3, R.string.profile_personal_phone, personal.getNumber()));
            }

            ContactNumber pager = cm.getCommunicationByType(contact, 9);
            if (pager != null && !TextUtils.isEmpty(pager.getNumber())) {
                items.add(new PresenceItem(3, R.string.pager_number, pager.getNumber()));
            }

            if (!TextUtils.isEmpty(contact.getEmail())) {
                items.add(new PresenceItem(3, R.string.profile_email, contact.getEmail()));
            }

            String address = ContactsManager.getInstance().formatPostalAddress(contact);
            if (!TextUtils.isEmpty(address)) {
                items.add(new PresenceItem(3, R.string.profile_address, address));
            }

            // The IM row needs an attached activity, full mode, an IMP id and mode 2.
            if (getActivity() != null && Utils.isFullMode() && !TextUtils.isEmpty(contact.getImpId()) && mode == 2) {
                items.add(new PresenceItem(3, R.string.profile_im, contact.getImpId()));
            }

            // Favorites and Groups should not be available in Limited Mode.
            if (!Utils.isLimitedMode()) {
                // Favorite status is checked by private id, then IMP id, then contact id, stopping
                // at the first match. The boolean stored in the row is the flag that onClick case
                // 16 flips through isMuted.
                if(mode == 2) {
                    boolean favorite = false;
                    if (!TextUtils.isEmpty(contact.getPrivateId()))
                        favorite = cm.isFavoritePrivateId(contact.getPrivateId());
                    if (!favorite && !TextUtils.isEmpty(contact.getImpId()))
                        favorite = cm.isFavoriteContact(contact.getImpId());
                    if (!favorite && !TextUtils.isEmpty(contact.getContactId()))
                        favorite = cm.isFavoriteContactId(contact.getContactId());
                    if (favorite) {
                        items.add(new PresenceItem(3, R.string.remove_favorite, true));
                    } else {
                        items.add(new PresenceItem(3, R.string.add_to_favorite, false));
                    }

                    // Group names are joined with a comma and a space; for example, groups A and B
                    // give "A, B". Without a private id or groups, the row is still added with an
                    // empty string.
                    String groupNames = new String();

                    if (contact != null && !TextUtils.isEmpty(contact.getPrivateId())) {
                        List<Group> groupList = ContactsManager.getInstance().getGroupsForContact(contact.getPrivateId());

                        if (groupList != null && groupList.size() > 0) {
                            for (Group group : groupList) {
                                if (groupNames.length() != 0)
                                    groupNames += ", ";

                                groupNames += group.getName();
                            }
                        }
                    }
                    items.add(new PresenceItem(3, R.string.groups, groupNames));

                    // Shared content needs an IMP or user id, full mode, hub settings enabled, and
                    // the HUB_ENABLED preference, which defaults to true.
                    if(contact != null && !(TextUtils.isEmpty(contact.getImpId()) && TextUtils.isEmpty(contact.getUserId())) && Utils.isFullMode() && HubManager.getInstance().isHubSettingsEnabled() && PreferenceUtil.getBoolean("HUB_ENABLED", true)) {
                        items.add(new PresenceItem(3, R.string.view_shared_content, true));
                    }
                } else {
                    // Outside mode 2, both rows show the unavailable text, and onItemClick does
                    // not act on them there.
                    items.add(new PresenceItem(3, R.string.groups, getString(R.string.unavailable)));
                    items.add(new PresenceItem(3, R.string.add_to_favorite, getString(R.string.unavailable)));
                }
            }
        } catch (Exception ex) {
            AppLog.logException(LOG_TAG, ex.getMessage(), ex);
        }

        // Returns the shared list instance itself, even after an exception.
        return items;
    }

    /**
     * Dispatches on the clicked view's id. The row cases expect the view's tag to hold that row's
     * PresenceItem, and the numeric ids 11 to 16 are the ones onItemClick looks up for rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();

        switch (id) {
            case R.id.toolbar_cancel:
                showEditDialog();
                break;
            case R.id.callRoomId:
                // When a choice is offered, the context menu opens and the call is placed later by
                // onMenuItemClick. Otherwise the contact's user id is copied onto contactInfo and
                // a type-1 room call starts.
                if (CallLauncher.getInstance().shouldOfferRoomCallChoice()) {
                    Utils.showContextMenu(this, v);
                } else {
                    if (!TextUtils.isEmpty(contact.getUserId()))
                        contactInfo.setUserId(contact.getUserId());
                    CallLauncher.getInstance().callRoom(getActivity(), contactInfo, 1);
                }
                break;
            case R.id.joinRoomId:
                AppLog.logDebug(LOG_TAG, "Onclick of Join Contact's Room");
                // The provider defaults to ucone. A vCard with a platform selection overrides it
                // and supplies the meeting URL. For webex, in any letter case, the URL opens, or a
                // toast appears when it is empty, and the method returns before the room logic.
                String provider = "ucone", url = null, userId = null;
                userId = !TextUtils.isEmpty(contact.getImpId()) ? contact.getImpId() : contact.getUserId();
                VCardBean card = ContactsManager.getInstance().getVCard(userId);
                if(card != null && !TextUtils.isEmpty(card.getPlatformSelection())) {
                    provider = card.getPlatformSelection();
                    url = card.getWebexMeetingsUrl();
                }
                if("webex".equalsIgnoreCase(provider)) {
                    if(!TextUtils.isEmpty(url))
                        Utils.openUrl(url);
                    else {
                        AppLog.logDebug(LOG_TAG, "Webex url is empty");
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // Without an IMP id this case does nothing. If the room id has an active prefix,
                // the room is left and progress is shown; otherwise the activity joins it and the
                // profile closes. A null room id shows a toast.
                if (!TextUtils.isEmpty(contact.getImpId())) {
                    String roomId = RoomManager.getInstance().getChatRoomId(contact.getUserId(), contact.getImpId());
                    if (roomId != null) {
                        if (MUCManager.getInstance().hasActiveRoomPrefix(roomId)) {
                            MUCManager.getInstance().leaveRoom(roomId, false);
                            Utils.showProgress(getActivity(), "");
                        } else {
                            ((HomeScreenActivity) getActivity()).joinRoom2(roomId, contact.getImpId());
                            closeProfile();
                        }
                    } else {
                        AppLog.logDebug(LOG_TAG, "RoomId is null failed to Join Room");
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.shortcut_call_layout:
                // Offers the call choice menu, or places a type-1 call straight to the contact.
                if (CallLauncher.getInstance().shouldOfferCallChoice()) {
                    Utils.showContextMenu(this, v);
                } else {
                    CallLauncher.getInstance().callContact(getActivity(), contactInfo, 1);
                }
                break;
            case R.id.shortcut_chat_layout:
                // Chats by IMP id when there is one, otherwise by the formatted stored name.
                if (TextUtils.isEmpty(contact.getImpId())) {
                    sendMessageQuick(Utils.getFormattedStoredName(contact), null);
                } else {
                    sendMessageQuick(contact.getImpId(), null);
                }
                break;
            case R.id.shortcut_sms_root_layout:
                // The SMS target is the type-8 number, with true as the flag, falling back to the
                // type-2 number with false. When both are empty, nothing happens.
                String sms = Utils.getNumberByType(contact, 8, true);
                if (TextUtils.isEmpty(sms)) {
                    sms = Utils.getNumberByType(contact, 2, false);
                }

                if (!TextUtils.isEmpty(sms)) {
                    sendMessageQuick(sms, getString(R.string.sms));
                }
                break;
            case R.id.profile_call:
            case R.id.profile_video_call:
                PresenceItem item = (PresenceItem) v.getTag();
                int count = item.getCount();
                String detail = item.getDetail();

                // profile_call gives type 1 and profile_video_call gives 2. An empty detail or the
                // unavailable text gives a toast. A dial-in row calls the room, an extension row
                // dials contactInfo's extension rather than the shown text, and any other row
                // dials the detail.
                int callType = (v.getId() == R.id.profile_call) ? 1 : 2;

                if (!TextUtils.isEmpty(detail) && !detail.equalsIgnoreCase(getString(R.string.unavailable))) {
                    if (count == R.string.profile_dial_in) {
                        CallLauncher.getInstance().callRoom(getActivity(), contactInfo, callType);
                    } else if (count == R.string.profile_extension) {
						if (!TextUtils.isEmpty(contactInfo.getExtension())) {
							CallLauncher.getInstance().callNumber(getActivity(), contactInfo.getExtension(), callType);
						}
                    } else {
                        CallLauncher.getInstance().callNumber(getActivity(), detail, callType);
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
                }
                break;
            case 11:
                PresenceItem address = (PresenceItem) v.getTag();
                int type = address.getCount();
                String value = address.getDetail();

                if (!TextUtils.isEmpty(value)) {
                    // The raw address becomes the map query with no encoding; for example, "1 Main
                    // St" gives "geo:0,0?q=1 Main St". The intent is limited to the maps package.
                    String map = "geo:0,0?q=" + value;
                    Uri uri = Uri.parse(map);

                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.google.android.apps.maps");
                    startActivity(intent);
                }
                break;
            case 13:
                PresenceItem email = (PresenceItem) v.getTag();
                String to = email.getDetail();

                if (!TextUtils.isEmpty(to)) {
                    Utils.sendEmail(getActivity(), to);
                }
                break;
            case 12:
                PresenceItem chat = (PresenceItem) v.getTag();
                String buddy = chat.getDetail();
                if (TextUtils.isEmpty(buddy)) {
                    break;
                }

                // Messages the IM address, passing the SMS label only when SMS is enabled.
                sendMessageQuick(buddy, Utils.isSmsEnabled() ? getString(R.string.sms) : null);
                break;
            case 15:
                PresenceItem group = (PresenceItem) v.getTag();
                // Opens the group picker for this contact; when it completes, loadContact rebuilds
                // the groups row.
                GroupListModel f = new GroupListModel();
                Bundle b = new Bundle();
                b.putSerializable("contact", ContactsManager.getInstance().toContactInfo(contact));
                f.setArguments(b);
                f.setListener(new ContactSearchListener() {
                    @Override
                    public void onComplete() {
                        loadContact();
                    }
                });
                FragmentBaseActivity base = getBaseActivity();
                if (base != null) {
                    base.getDialogQueue().showDialogWithManager(f, getFragmentManager(), GroupListModel.TAG);
                }
                break;
            case 14:
                // Same target choice as the chat shortcut, but opened through sendMessage with
                // type 1.
                if (TextUtils.isEmpty(contact.getImpId())) {
                    sendMessage(Utils.getFormattedStoredName(contact), null, 1);
                } else {
                    sendMessage(contact.getImpId(), null, 1);
                }
                break;
            case 16:
                // The row's isMuted value holds the favorite flag. It is flipped, sent to the
                // server, and the list redrawn at once; onStatusChanged rebuilds the rows when the
                // server answers.
                if (v.getTag() != null && v.getTag() instanceof PresenceItem) {
                    PresenceItem favoriteItem = (PresenceItem) v.getTag();
                    if (favoriteItem.isMuted()) {
                        favoriteItem.setMuted(false);
                    } else {
                        favoriteItem.setMuted(true);
                    }
                    setFavorite(favoriteItem.isMuted());
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == null) return false;

        int id = v.getId();
        switch (id) {
            case R.id.callRoomId:
                if (!TextUtils.isEmpty(contact.getUserId()))
                    contactInfo.setUserId(contact.getUserId());

                CallLauncher.getInstance().callRoom(getActivity(), contactInfo, 4097);
                break;
            case R.id.shortcut_call_layout:
                // The shortcut long press dials contactInfo's phone number directly, with no
                // choice menu.
                CallLauncher.getInstance().callNumber(getActivity(), contactInfo.getPhoneNumber(), 4097);
                break;
            case R.id.profile_call:
                PresenceItem item = (PresenceItem) v.getTag();
                String detail = item.getDetail();

                // Uses the same empty and unavailable checks as the tap path.
                if (!TextUtils.isEmpty(detail) && !detail.equalsIgnoreCase(getString(R.string.unavailable))) {
                    CallLauncher.getInstance().callNumber(getActivity(), detail, 4097);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.number_not_available), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Opens the edit dialog prefilled with the display name and the type-0 number, or an empty
     * string. A cancelled dismiss does nothing. Otherwise the changed name or number marks the
     * contact dirty, a dirty contact is synced remotely with this fragment as listener, and the
     * cache is updated.
     */
    private void showEditDialog() {
        final ContactEditDialog dialog = new ContactEditDialog();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dialog.isCancelled()) return;

                boolean dirty = false;
                String displayName = dialog.getDisplayName();
                String phoneNumber = dialog.getPhoneNumber();

                // A null name from the dialog leaves the stored name unchanged.
                if (displayName != null && !displayName.equals(contact.getDisplayName())) {
                    if (contactInfo != null) {
                        contactInfo.setDisplayName(displayName);
                    }
                    contact.setDisplayName(displayName);
                    dirty = true;
                }

                // find existing personal number
                ContactNumber phone = null;
                List<ContactNumber> numbers = contact.getNumbers();
                if (numbers != null) {
                    for (ContactNumber number : numbers) {
                        int type = number.getType();
                        if (type == 0) {
                            phone = number;
                            break;
                        }
                    }

                    // check for dirty state
                    if (phone != null && !phoneNumber.equalsIgnoreCase(phone.getNumber())) {
                        phone.setNumber(phoneNumber);
                        dirty = true;
                    }
                } else {
                    numbers = new ArrayList<ContactNumber>();
                    contact.setNumbers(numbers);
                }

                // create personal number if it doesn't exist
                if (phone == null) {
                    phone = new ContactNumber();
                    phone.setType(0);
                    phone.setContactId(contact.getContactId());
                    phone.setNumber(phoneNumber);
                    numbers.add(phone);
                    dirty = true;
                }

                if (dirty) {
                    AnalyticsManager.getInstance().trackEditContact();

                    Utils.showProgress(getActivity(), "");

                    // Filling contactId here also sends later loadContact calls down the
                    // storage-query branch.
                    if (TextUtils.isEmpty(contactId) && contact != null) {
                        contactId = contact.getContactId();
                    }

                    ContactRecord existing = ContactsManager.getInstance().queryContact(contactId);
                    // A contact not yet stored is sent with a contacts XML built from it alone. A
                    // stored one first takes the stored private id as its contact id and is sent
                    // without XML.
                    if (existing == null) {
                        List<ContactRecord> items = new ArrayList<ContactRecord>();
                        items.add(contact);

                        String contactsXml = ContactsManager.getInstance().buildContactsXml(items);

                        ContactsManager.getInstance().syncContactRemote(contact, phoneNumber, contactsXml, ContactProfileFragment.this);
                    } else {
                        contact.setContactId(existing.getPrivateId());

                        ContactsManager.getInstance().syncContactRemote(contact, phoneNumber, null, ContactProfileFragment.this);
                    }
                    // update cache
                    ContactsManager.getInstance().updateCacheEntry(contact);
                }
            }
        });

        if (contact != null) {
            // With a null contact, the dialog gets no arguments.
            Bundle bundle = new Bundle();
            bundle.putString("displayName", contact.getDisplayName());

            String number = "";
            ContactNumber record = ContactsManager.getInstance().getCommunicationByType(contact, 0);

            if (record != null && record.getNumber() != null) {
                number = record.getNumber();
            }

            bundle.putString("personalPhoneNumber", number);
            dialog.setArguments(bundle);
        }

        FragmentBaseActivity base = getBaseActivity();
        if (base != null) {
            // Uses the child fragment manager, so the dialog belongs to this fragment.
            base.getDialogQueue().showDialogWithManager(dialog, getChildFragmentManager(), ContactEditDialog.TAG);
        }
    }

    private void sendMessage(String buddy, String number, int type) {
        MessageBean msg = Utils.createChatMessage(buddy, number);
        // The message window is assigned before the profile closes and the activity opens the
        // message.
        MessageHistoryManager.getInstance().assignWindow(msg);

        closeProfile();
        ((HomeScreenActivity) getActivity()).openMessage(msg, type);
    }

    private void sendMessageQuick(String buddy, String number) {
        MessageBean msg = Utils.createChatMessage(buddy, number);
        MessageHistoryManager.getInstance().assignWindow(msg);

        // Same flow as sendMessage, but opens the message without a type.
        closeProfile();
        ((HomeScreenActivity) getActivity()).openMessage(msg);
    }

    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
        // The first user in the payload becomes the presence. A null body or an empty user list
        // shows offline instead.
        PresenceInfoResponse payload = response.body();
        if (payload != null && payload.getUsers() != null && payload.getUsers().size() > 0) {
            presence = (PresenceBean) ((ArrayList) payload.getUsers()).get(0);
            applyPresence();
        } else {
            setOfflinePresence();
        }
    }

    /**
     * The rebuild runs on the main thread; a null presence falls back to offline.
     */
    private void applyPresence() {
        if (presence != null) {
            runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    buildProfileItems();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        } else {
            setOfflinePresence();
        }
    }

    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
        // Any request failure shows the contact as offline.
        setOfflinePresence();
    }

    private void setOfflinePresence() {
        // The placeholder is created inside the posted runnable, so the field write and the
        // rebuild both happen on the main thread.
        runOnMainThread(new Runnable() {

            @Override
            public void run() {
                String offline = PresenceManager.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE);
                presence = new PresenceBean(offline);

                buildProfileItems();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void setFavorite(boolean flag) {
        // The progress shown here is dismissed in onStatusChanged when the sync reports back.
        Utils.showProgress(getActivity(), "");

        if (flag) {
            AnalyticsManager.getInstance().trackAddContact();
        } else {
            AnalyticsManager.getInstance().trackRemoveContact();
        }

        ContactsManager.getInstance().syncContactFavorite(contactInfo, flag, this);
    }

    @Override
    public void onDestroy() {
        // Dismisses the progress the task may have shown, then cancels it with interruption so
        // doInBackground can stop early.
        if (loadTask != null && !loadTask.isCancelled()) {
            Utils.dismissProgress();
            loadTask.cancel(true);
        }

        // Guest fields are cleared, so a recreated instance reads them from the arguments again.
        guestLastName = null;
        guestFirstName = null;
        isGuestParticipant = false;

        super.onDestroy();
    }

    @Override
    public void onStatusChanged(final int status) {
        // Only statuses 200, 300 and 400 are handled, and others leave any progress showing. On a
        // tablet with 200, the messages and call history lists are refreshed too; then the rows
        // are rebuilt and progress dismissed.
        if (status == 200 || status == 300 || status == 400) {
            runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    if (getResources().getBoolean(R.bool.isTablet) && status == 200) {
                        MessagesFragment main = (MessagesFragment) getActivity().getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG);
                        if (main != null) {
                            main.refreshList();
                        }

                        CallHistoryFragment fragment = (CallHistoryFragment) getActivity().getSupportFragmentManager().findFragmentByTag(CallHistoryFragment.TAG);

                        if (fragment != null) {
                            fragment.refresh();
                        }
                    }

                    buildProfileItems();

                    Utils.dismissProgress();
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Empty hook called from onViewCreated just before onAfterLoad.
     */
    public void onBeforeLoad() {
    }

    /**
     * Empty hook called just before loadContact in onViewCreated.
     */
    public void onAfterLoad() {
    }

    private void closeProfile() {
        // Inside a ContactDetailDialog, the dialog is dismissed; otherwise the home activity
        // navigates back.
        if (getParentFragment() instanceof ContactDetailDialog) {
            ((ContactDetailDialog) getParentFragment()).dismiss();
        } else {
            ((HomeScreenActivity) getActivity()).navigateBack(false);
        }
    }

    /**
     * Modes 3 and 1 hide the rooms bar. Otherwise the room call type picks which buttons show, and
     * later checks hide the call button in limited mode, for guests, or without a room or dial
     * string. The bar ends up visible exactly when at least one of its two buttons is. For
     * example, type 0 with the contact's own room and a dial string gives a visible call button, a
     * hidden join button, and a visible bar.
     */
    private void updateCallButtons() {
        if (mode == 3 || mode == 1) {
            roomsLayout.setVisibility(View.GONE);
            return;
        }
        int type = RoomManager.getInstance().getCallTypeForCall(contactInfo);
        if (type == 2) {
            callRoomView.setVisibility(View.GONE);
            joinRoomView.setVisibility(View.VISIBLE);
            joinRoomView.setText(R.string.join_room);
            if (roomsLayout.getVisibility() == View.GONE) {
                roomsLayout.setVisibility(View.VISIBLE);
            }
        } else if (type == 1) {
            String roomId = RoomManager.getInstance().getChatRoomId(contactInfo.getUserId(), contactInfo.getImpId());
            // For type 1, the join label switches to leave when the room id has an active prefix.
            if (MUCManager.getInstance().hasActiveRoomPrefix(roomId)) {
                joinRoomView.setText(R.string.menu_leave_room);
            } else {
                joinRoomView.setText(R.string.join_room);
            }
            if (!RoomManager.getInstance().hasRoom() && !RoomManager.getInstance().isMyRoomForCall(contactInfo)) {
                roomsLayout.setVisibility(View.GONE);
            }
        } else {
            joinRoomView.setVisibility(View.GONE);
        }

        if (Utils.isLimitedMode()) {
            callRoomView.setVisibility(View.GONE);
        }

        if (type != 2) {
            callRoomView.setVisibility(RoomManager.getInstance().isMyRoomForCall(contactInfo) ? View.VISIBLE : View.GONE);
            if (contactInfo != null && !Utils.isUcaasMode() && !RoomManager.getInstance().hasDialString(contactInfo)) {
                callRoomView.setVisibility(View.GONE);
            }
        }

        if (isGuestParticipant) {
            callRoomView.setVisibility(View.GONE);
        }

        if (!Utils.isUcaasMode()) {
            // Long-press room calls are wired only outside UCaaS.
            callRoomView.setOnLongClickListener(this);
        }

        if (contactInfo != null && TextUtils.isEmpty(contactInfo.getUserId())) {
            roomsLayout.setVisibility(View.GONE);
        }

        if ((callRoomView.getVisibility() == View.GONE) && joinRoomView.getVisibility() == View.GONE) {
            roomsLayout.setVisibility(View.GONE);
        } else {
            roomsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the fragment's handler. It reacts to three URIs: an exact vCard update, a
     * case-insensitive room-list update, and any URI containing the contacts-update text. A
     * contacts update re-resolves the record by IMP id or user id, then by contact id. Every match
     * refreshes the call buttons, dismisses progress and redraws. Exceptions are logged.
     */
    class ProfileObserver extends ContentObserver {

        public ProfileObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                // A detached fragment is skipped, since getString below needs a context.
                if (getActivity() == null) return;

                if (uri.toString().equals(getString(R.string.vcardupdate)) || uri.toString().equalsIgnoreCase(getString(R.string.mucroomlistupdate)) || uri.toString().contains(getString(R.string.contactsupdate))) {
                    if (uri.toString().contains(getString(R.string.contactsupdate)) && contact != null) {
                        ContactRecord local = ContactsManager.getInstance().lookupContact(TextUtils.isEmpty(contact.getImpId()) ? contact.getUserId() : contact.getImpId());
                        if (local == null) {
                            local = ContactsManager.getInstance().lookupContact(contact.getContactId());
                        }

                        if (local != null) {
                            // The new record replaces both forms of the contact, and the rows are
                            // rebuilt only when the record was found again.
                            contact = local;
                            contactInfo = ContactsManager.getInstance().toContactInfo(contact);
                            if (contactInfo != null) {
                                Utils.populateConferenceInfo(contactInfo);
                            }
                            buildProfileItems();
                        }
                    }
                    if (contactInfo != null) {
                        updateCallButtons();
                    }
                    Utils.dismissProgress();
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                AppLog.logException(LOG_TAG, e.getMessage(), e);
            }
        }
    }
}
