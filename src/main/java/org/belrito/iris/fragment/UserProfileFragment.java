/*
 * Shows the signed-in user's own profile as a dialog holding a list of profile entries, with
 * buttons to call or join a room, and keeps that list current. onViewCreated runs setupViews and
 * then loadProfile. loadProfile fills the shared profile and user fields from the contacts store,
 * first synchronously and then in a background task that also requests fresh presence. refreshUi
 * then rebuilds the shared profileItems list through buildItems and refreshes the adapter and room
 * buttons. The same refresh or redraw is also triggered by the presence callback, a local
 * broadcast receiver, a content observer registered between onStart and onStop, the mood and
 * presence dialogs, and activity results that crop, save and upload a new avatar.
 */
package org.belrito.iris.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.util.SipAddressFormatter;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.model.ChatContact;
import com.google.android.gms.location.LocationSettingsStates;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.belrito.iris.activity.FragmentBaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.ProfileAdapter;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.async.BackgroundTask;
import org.belrito.iris.async.BitmapCache;
import org.belrito.iris.calls.CallLauncher;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.FeatureFlags;
import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.calls.NetworkUtils;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.calls.RoomManager;
import org.belrito.iris.crop.CropResultParser;
import org.belrito.iris.crop.ImageCropBuilder;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.PresenceItem;
import org.belrito.iris.datamodel.db.ContactAddress;
import org.belrito.iris.datamodel.db.ContactDetails;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.http.HttpResponseListener;
import org.belrito.iris.listener.MoodListener;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.FileProviderAuthorities;
import org.belrito.iris.util.ListHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** This class is representing the personal profile .*/

public class UserProfileFragment extends BaseDialogFragment
        implements DialogInterface.OnDismissListener, MenuItem.OnMenuItemClickListener, View.OnClickListener,
        View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener, HttpResponseListener,
        MoodListener, ListHelper.OnItemClickListener, ListHelper.OnItemLongClickListener {
    /**
     * Log tag passed to every AppLog call in this class.
     */
    public static final String TAG = "bf";
    private SuperRecyclerView profileList;
    private TextView callRoomView;
    private TextView joinRoomView;
    private RelativeLayout roomsLayout;
    private ProfileAdapter profileAdapter;
    /**
     * Created with no looper argument, so it is bound to the looper of the thread that constructs
     * the fragment; ProfileContentObserver receives its onChange calls through it.
     */
    private Handler handler = new Handler();
    /**
     * Replaced by a new task on every loadProfile call; only the most recent task is referenced.
     */
    private BackgroundTask<String, Void, ContactRecord> profileLoadTask;
    /**
     * The record behind the list; set by loadProfile's lookup and its task, and filled with a
     * placeholder by buildItems when it is still null.
     */
    private ContactRecord profile;
    /**
     * Contact form of the profile; buildItems produces nothing while it is null, and room button
     * and call logic read it.
     */
    private ChatContact user;
    private boolean paused;
    /**
     * Same list instance the adapter was built with; buildItems clears and refills it in place, so
     * a notify on the adapter is enough to show new contents.
     */
    private ArrayList<PresenceItem> profileItems;
    /**
     * Registration target for contentObserver, keyed by this class's simple name in both onStart
     * and onStop.
     */
    private MessageHistoryManager presenceManager;
    private ProfileContentObserver contentObserver;
    private DividerItemDecoration itemDecoration;
    private View rootView;
    private String contactId;
    /**
     * Created lazily by adjustWindowSize and then reused for every presence request this fragment
     * makes.
     */
    private Callback<PresenceInfoResponse> presenceCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsManager.getInstance().trackScreen("My Profile");
        setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
        // Registered in onCreate and unregistered in onDestroy, so self-presence broadcasts are
        // received for the whole fragment lifetime, even while the view is stopped.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(presenceReceiver, new IntentFilter(getString(R.string.gcm_broadcast_event_name)));
    }

    @Override
    public void onStart() {
        super.onStart();
        // presenceManager is assigned in setupViews, which runs from onViewCreated; the guard
        // covers a start before any view setup.
        if (presenceManager != null) {
            presenceManager.registerObserver(UserProfileFragment.class.getSimpleName(), contentObserver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (presenceManager != null) {
            presenceManager.clearWindow(UserProfileFragment.class.getSimpleName());
        }
    }

    /**
     * Returns the shared presence callback, building it on the first call; loadProfile's
     * background task is the caller, so creation can happen off the main thread.
     */
    public Callback<PresenceInfoResponse> adjustWindowSize() {
        if (presenceCallback == null) {
            presenceCallback = new Callback<PresenceInfoResponse>() {
                @Override
                public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {

                    PresenceInfoResponse info = response.body();
                    // Only the first entry of the returned user list is applied; a null body, null
                    // list or empty list falls through to the status-code check.
                    if (info != null && info.getUsers() != null && info.getUsers().size() > 0) {

                        PresenceBean pb = info.getUsers().get(0);
                        if (pb != null) {
                            PresenceManager.getInstance().setPresence(pb);
                            // refreshUi touches views, so it is posted through runOnMainThread
                            // rather than run on the callback's thread.
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshUi();
                                }
                            });
                        }
                    } else if (info != null && "1000005".equalsIgnoreCase(info.getStatus().getCode())) {
                        PresenceManager.getInstance().ensurePresence();
                    }
                }

                @Override
                public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
                }
            };
        }

        return presenceCallback;
    }

    @Override
    public void onRefresh() {
        // A swipe reruns the whole load, including the synchronous lookup, the background task and
        // the own-vCard fetch.
        loadProfile();
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        // Any exception from the cast, item lookup or dialog code is logged and the click is
        // dropped.
        try {
            PresenceItem pi = (PresenceItem) profileAdapter.getItem(position);
            // Item kinds: 2 presence, 3 profile entry, 5 publish location.
            if (pi.getKind() == 2 && pi.getPresence() != null && !pi.isMuted()) {
                // Clicking an unmuted presence row clears the muted flag on every other presence
                // row whose show value differs from the clicked one, ignoring case; the clicked
                // row itself is left as is.
                for (PresenceItem piListItem : profileItems) {
                    if (piListItem.getPresence() != null && piListItem.getKind() == 2) {
                        PresenceBean pb = piListItem.getPresence();
                        if (!pb.getShow().equalsIgnoreCase(pi.getPresence().getShow())) {
                            piListItem.setMuted(false);
                        }
                    }
                }
                profileAdapter.notifyDataSetChanged();
            } else if (pi.getKind() == 5) {
                showPublishLocationDialog();

            } else if (pi.getKind() == 3 && pi.getCount() == R.string.profile_address) {
                // The address row is handed to onClick's case 11, which opens the map;
                // findViewById returns the first view with id 11 in the list's hierarchy.
                View addressView = recyclerView.findViewById(11);
                onClick(addressView);
            } else if (pi.getName().equals(getString(R.string.availability))) {
                if (NetworkUtils.getInstance().isConnected(getActivity())) {
                    showPresenceDialog();
                }
            } else if (pi.getName().equals(getString(R.string.publish_location))) {
                if (NetworkUtils.getInstance().isConnected(getActivity())) {
                    showPublishLocationDialog();
                }
            }
        } catch (Exception e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView recyclerView, int position, View v) {

        PresenceItem pi = (PresenceItem) profileAdapter.getItem(position);

        // Only the dial-in profile entry reacts; returning false for every other row leaves the
        // long press unconsumed.
        if (null == pi || pi.getKind() != 3 || pi.getCount() != R.string.profile_dial_in) {
            return false;
        }
        Context ctx = recyclerView.getContext();
        if (null != ctx) {
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the entry's detail text, which is the dial string or the unavailable text, as
            // plain text with the label "UserProfileData".
            cm.setPrimaryClip(new ClipData("UserProfileData", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN},
                    new ClipData.Item(pi.getDetail())));
        }
        return true;
    }

    /**
     * Sets visibility and labels of the call-room and join-room buttons and their container; the
     * call type comes from user when present, otherwise from profile's jid, and nothing changes
     * while both are null.
     */
    private void updateRoomButtons() {

        if (user == null && profile == null) {
            return;
        }

        // Room call types: 1 MUC room, 2 Webex room.
        int callType;
        if (user != null) {
            callType = RoomManager.getInstance().getCallTypeForCall(user);
        } else {
            callType = RoomManager.getInstance().getCallType(profile.getJid());
        }

        // Type 2: only the join button shows, labelled join_room, and the call button is hidden.
        if (callType == 2) {
            joinRoomView.setVisibility(View.VISIBLE);
            joinRoomView.setText(R.string.join_room);
            callRoomView.setVisibility(View.GONE);
            if (roomsLayout.getVisibility() == View.GONE) {
                roomsLayout.setVisibility(View.VISIBLE);
            }
        } else if (callType == 1) {
            // Type 1: the join button shows when the own room is available and the call button
            // when the room is the user's own; its label is join_room in self-activation mode,
            // otherwise call_room.
            boolean shouldShowMyRoomButton = RoomManager.getInstance().isMyRoomAvailable();
            joinRoomView.setVisibility(shouldShowMyRoomButton ? View.VISIBLE : View.GONE);
            boolean isMyRoom;
            if (user != null) {
                isMyRoom = RoomManager.getInstance().isMyRoomForCall(user);
            } else {
                isMyRoom = RoomManager.getInstance().isMyRoomOwner(profile.getJid());
            }

            callRoomView.setVisibility(isMyRoom ? View.VISIBLE : View.GONE);
            callRoomView.setText((Utils.isSelfActivationRequired()) ? R.string.join_room : R.string.call_room);

            if (user != null) {
                String roomJid = RoomManager.getInstance().getChatRoomId(user.getUserId(), user.getImpId());
                // With a user, the join button reads leave_room while that user's room jid has an
                // active prefix in MUCManager, and join_room otherwise.
                if (MUCManager.getInstance().hasActiveRoomPrefix(roomJid)) {
                    joinRoomView.setText(R.string.menu_leave_room);
                } else {
                    joinRoomView.setText(R.string.join_room);
                }
            }

            if (!RoomManager.getInstance().isMyRoomAvailable() && !RoomManager.getInstance().isMyRoomForCall(user)) {
                roomsLayout.setVisibility(View.GONE);
            }
        } else {
            joinRoomView.setVisibility(View.GONE);
        }

        // For every type except 2, the call button's visibility is recomputed from
        // isMyRoomForCall, overriding the type-1 choice above; outside UCaaS mode it is also
        // hidden when the user has no dial string.
        if (callType != 2) {
            callRoomView.setVisibility(RoomManager.getInstance().isMyRoomForCall(user) ? View.VISIBLE : View.GONE);
            if (user != null && !Utils.isUcaasMode() && !RoomManager.getInstance().hasDialString(user)) {
                callRoomView.setVisibility(View.GONE);
            }
        }

        if (!Utils.isUcaasMode()) {
            // Long press on the call button is wired only outside UCaaS mode; see onLongClick.
            callRoomView.setOnLongClickListener(this);
        }

        // The container's final visibility is decided here: shown when at least one button is
        // visible, hidden when both are gone. For type 2 the join button is visible, so the
        // container shows.
        if (callRoomView.getVisibility() == View.GONE && joinRoomView.getVisibility() == View.GONE) {
            roomsLayout.setVisibility(View.GONE);
        } else {
            roomsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == null) {
            return false;
        }

        switch (v.getId()) {
            case R.id.callRoomId:
                // The profile's IM id, when present, is copied onto user before the call is
                // launched with type 4097.
                if (!TextUtils.isEmpty(profile.getImpId())) {
                    user.setImpId(profile.getImpId());
                }
                CallLauncher.getInstance().launchCall(getActivity(), user, 4097);
                return true;
            default:
                return false;
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; BaseDialogFragment places the returned view.
        rootView = inflater.inflate(R.layout.fragment_user_profile, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
        // Requires arguments carrying "contactId"; setupViews must run first because loadProfile
        // can call refreshUi, which uses profileItems, the adapter and the room views.
        contactId = getArguments().getString("contactId");
        // Both hooks are empty here and are called once per view creation.
        dismissOrReturnHome();
        canUpdateLandingPage();
        // The progress shown here is dismissed in the load task's onPostExecute.
        Utils.showProgress(getActivity(), "");
        loadProfile();
    }

    /** Method for setting up the different views.*/
    public void setupViews(View v) {
        presenceManager = MessageHistoryManager.getInstance();
        contentObserver = new ProfileContentObserver(handler);
        setTitleRes(R.string.my_profile);
        setCloseButtonIcon(R.drawable.action_top_nav_arrow);

        // The Edit action button is shown only outside limited mode with a valid message gateway;
        // its click reaches onClick, where the toolbar action opens the mood dialog.
        if (!Utils.isLimitedMode() && Utils.isMessageGatewayValid()) {
            setActionButtonText(R.string.edit);
            setActionButtonVisibility(View.VISIBLE);
            setButtonClickListener(2, this);
        }

        // The adapter attaches this listener to publish-location switches, so toggles land in
        // PublishLocationSwitchListener.
        PublishLocationSwitchListener switchListener = new PublishLocationSwitchListener();
        // Get a reference to the profile list.
        profileList = (SuperRecyclerView) v.findViewById(R.id.profile_list);
        roomsLayout = (RelativeLayout) v.findViewById(R.id.rooms_layout_root);
        callRoomView = (TextView) roomsLayout.findViewById(R.id.callRoomId);
        callRoomView.setOnClickListener(this);
        callRoomView.setTextColor(ColorUtils.getColor(getContext(), R.color.TertiaryBackground));
        joinRoomView = (TextView) roomsLayout.findViewById(R.id.joinRoomId);
        joinRoomView.setOnClickListener(this);
        joinRoomView.setTextColor(ColorUtils.getColor(getContext(), R.color.TertiaryBackground));

        // Set the layout manager for the list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getAppContext());
        profileList.setLayoutManager(layoutManager);

        // Set the refresh callback for swipe.
        profileList.setRefreshListener(this);

        // Starts empty; the adapter is built over this exact instance, which buildItems later
        // refills.
        profileItems = new ArrayList<PresenceItem>();

        final PresenceBean pb = PresenceManager.getInstance().getPresence();

        if (pb != null) {
            pb.getStatus();
        }
        profileAdapter = new ProfileAdapter(getActivity(), profileItems, this);
        // Stable ids tell the RecyclerView that the adapter's getItemId values identify rows
        // across notifies.
        profileAdapter.setHasStableIds(true);
        profileAdapter.setCheckedChangeListener(switchListener);

        // The divider decoration is bound to this adapter; resetAdapter replaces both together
        // whenever the item count changes.
        if (itemDecoration == null) {
            itemDecoration = new DividerItemDecoration(getContext(), R.drawable.list_divider, profileAdapter);
        }
        profileList.addItemDecoration(itemDecoration);
        // Attach the adapter to the list.
        profileList.setAdapter(profileAdapter);

        // Routes taps and long presses on the inner RecyclerView to onItemClick and
        // onItemLongClick.
        final ListHelper listHelper = ListHelper.attach(profileList.getRecyclerView());
        listHelper.setOnItemClickListener(this);
        listHelper.setOnItemLongClickListener(this);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();
        // The photo view gets the change-photo menu and the call-room button gets the
        // dialing-service menu; every item is then pointed at onMenuItemClick.
        if (v.getId() == R.id.userPhoto) {
            menu.setHeaderTitle(getString(R.string.change_photo));
            inflater.inflate(R.menu.user_profile_menu, menu);
        }

        if (v.getId() == R.id.callRoomId) {
            inflater.inflate(R.menu.dialing_service_menu, menu);
        }
        int count = menu.size();
        for (int i = 0; i < count; i++) {
            MenuItem item = menu.getItem(i);
            item.setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.camera:
                // Capture a new photo.
                ImageCropBuilder.captureImage(getActivity());
                break;

            case R.id.gallery:
                // Select a photo from the gallery.
                ImageCropBuilder.pickImage(getActivity());
                break;

            case R.id.clear:
                // Clear the cached photo.
                String vcfLocation = PreferenceUtil.getStringPreference("VCARD_LOC", null);
                String userJid = HttpManager.getInstance().getUserJid();
                File vcardFile = new File(vcfLocation, userJid + ".png");
                if (vcardFile.exists()) {
                    vcardFile.delete();
                    AnalyticsManager.getInstance().trackEditProfile();
                    // Upload the deleted vcard on the server.
                    HttpManager.getInstance().uploadOwnVCard();
                }
                BitmapCache.getInstance(getAppContext()).removeAvatar(userJid, true);
                profileAdapter.notifyDataSetChanged();
                break;
            case R.id.voice_call:

                AppLog.logDebug(TAG, "Establishing voice call");
                // Voice calls use type 1 and video calls type 2, as the log lines state.
                CallLauncher.getInstance().launchCall(getActivity(), user, 1);
                break;
            case R.id.video_call:

                AppLog.logDebug(TAG, "Establishing video call");
                CallLauncher.getInstance().launchCall(getActivity(), user, 2);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (paused) {
            paused = false;
        }
    }

    private void refreshUi() {
        // The count before the rebuild decides the refresh path: for example 5 items before and 7
        // after recreates the adapter and dividers, while an equal count only notifies. When
        // buildItems returns null for a missing user, the list is untouched and only a notify
        // follows.
        int currentItemCount = profileItems.size();
        buildItems();

        if (currentItemCount != profileItems.size()) {
            resetAdapter();

        }

        updateRoomButtons();

        if (profileAdapter != null) {
            profileAdapter.notifyDataSetChanged();
        }
    }

    private void resetAdapter() {
        // There are either less or more items than previously so
        // the dividers need to be redone
        profileAdapter = new ProfileAdapter(getActivity(), profileItems, this);
        profileAdapter.setHasStableIds(true);

        if (itemDecoration != null) {
            profileList.removeItemDecoration(itemDecoration);
            itemDecoration = null;
        }
        if (itemDecoration == null) {
            itemDecoration = new DividerItemDecoration(getContext(), R.drawable.list_divider, profileAdapter);
        }

        profileList.addItemDecoration(itemDecoration);
        profileList.setAdapter(profileAdapter);

    }

    /** It is for loading the user profile details and requesting the latest presence.*/

    public void loadProfile() {
        // With an empty contactId no lookup or task runs, but the own vCard is still fetched
        // below.
        if (!TextUtils.isEmpty(contactId)) {
            // The synchronous lookup lets a cached contact appear at once, before the background
            // task finishes.
            profile = ContactsManager.getInstance().findContactByImpId(contactId);

            if (profile != null) {
                user = ContactsManager.getInstance().toContactInfo(profile);
                refreshUi();
            }
            // Captured as a final local so the task sees the record found at this moment, even if
            // the profile field changes while it runs.
            final ContactRecord cachedProfile = profile;
            profileLoadTask = new BackgroundTask<String, Void, ContactRecord>() {
                private ChatContact loadedUser;

                @Override
                protected ContactRecord doInBackground(String... params) {
                    // Steps run in order, each only while nothing has been found yet: cached
                    // record, then the record converted from contact info, then a query by
                    // contactId, then a placeholder. Presence is requested exactly once per run,
                    // early when a cached record exists and at the end otherwise.
                    ContactRecord loaded = cachedProfile;
                    boolean presenceRequested = false;
                    if (loaded != null) {
                        PresenceManager.getInstance().requestPresence(params[0], adjustWindowSize());
                        presenceRequested = true;
                    }
                    ChatContact info = ContactsManager.getInstance().getContactInfo(params[0]);
                    if (info != null) {
                        loaded = ContactsManager.getInstance().toContact(info);
                    }
                    // If the profile is not found then query it by the contact id
                    if (loaded == null) {
                        loaded = ContactsManager.getInstance().queryFirstContact(contactId);
                    }
                    // If the profile is still not found then create a dummy profile
                    if (loaded == null && info == null) {
                        loaded = new ContactRecord();
                        loaded.setFirstName(params[0]);
                        loaded.setLastName(params[0]);
                        loaded.setJid(params[0]);
                        ContactAddress address = new ContactAddress();
                        address.setStreet(params[0]);
                        loaded.setAddress(address);
                        ContactDetails details = new ContactDetails();
                        details.setName(params[0]);
                        loaded.setDetails(details);
                        ArrayList<ContactNumber> numberList = new ArrayList<>();
                        loaded.setNumbers(numberList);
                    }
                    // Kept as a task field so onPostExecute can install the contact form alongside
                    // the record.
                    if (info == null) {
                        loadedUser = ContactsManager.getInstance().toContactInfo(loaded);
                    } else {
                        loadedUser = info;
                    }
                    if (presenceRequested == false) {
                        PresenceManager.getInstance().requestPresence(params[0], adjustWindowSize());
                    }
                    return loaded;
                }

                @Override
                protected void onPostExecute(ContactRecord profile) {
                    Utils.dismissProgress();
                    // The fields are overwritten even when the fragment is detached; the UI is
                    // refreshed only while attached and with a non-null record.
                    UserProfileFragment.this.profile = profile;
                    user = loadedUser;
                    if (getActivity() != null && profile != null) {
                        refreshUi();
                    }
                }

            };

            AppLog.logVerbose(TAG, "Get Updated Profile Information from the server");
            profileLoadTask.execute(contactId);
        }
        // Runs on every load, whatever contactId holds.
        HttpManager.getInstance().fetchOwnVCard();
    }

    @Override
    public void onStatusChanged(int status) {
    }

    @Override
    public void onFlagChanged(boolean flag) {
        // Redraws only while attached to an activity.
        if (getActivity() != null) {
            profileAdapter.notifyDataSetChanged();
        }
    }

    /** It is a method for adding the profile details into the list, These details can be added to the UI.
     * @return : The list of profile items, or null if no user is available
     */

    private ArrayList<PresenceItem> buildItems() {

        // Produces nothing without a user; callers keep the previous list contents in that case.
        if (user == null) {
            return null;
        }

        // A missing profile is replaced by a placeholder built from contactId, the same shape as
        // the one loadProfile's task builds, and user is regenerated from it.
        if (profile == null) {
            profile = new ContactRecord();
            profile.setFirstName(contactId);
            profile.setLastName(contactId);
            profile.setJid(contactId);
            ContactAddress address = new ContactAddress();
            address.setStreet(contactId);
            profile.setAddress(address);
            ContactDetails details = new ContactDetails();
            details.setName(contactId);
            profile.setDetails(details);
            ArrayList<ContactNumber> numberList = new ArrayList<>();
            profile.setNumbers(numberList);
            user = ContactsManager.getInstance().toContactInfo(profile);
        }

        if (profileItems != null) {
            profileItems.clear();
        }
        // The header row is always first and carries the current presence, or a new bean labelled
        // with the pending state when none is known.
        PresenceBean pb = PresenceManager.getInstance().getPresence();
        if (pb == null) {
            String status = PresenceManager.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_PENDING);
            pb = new PresenceBean(status);
        }
        // Item kinds: 0 user header, 3 profile entry.
        profileItems.add(new PresenceItem(0, user, pb));

        // Rows follow a fixed order: first and last name, title, department, location, work,
        // extension, dial-in, mobile, personal, pager, email, address, IM; each is added only when
        // its value is non-empty.
        if (!TextUtils.isEmpty(profile.getFirstName())) {
            profileItems.add(new PresenceItem(3, R.string.profile_first_name, profile.getFirstName()));
        }

        if (!TextUtils.isEmpty(profile.getLastName())) {
            profileItems.add(new PresenceItem(3, R.string.profile_last_name, profile.getLastName()));
        }

        ContactDetails details = profile.getDetails();
        if (details != null) {
            if (!TextUtils.isEmpty(details.getTitle())) {
                profileItems.add(new PresenceItem(3, R.string.profile_title, details.getTitle()));
            }

            if (!TextUtils.isEmpty(details.getDepartment())) {
                profileItems.add(new PresenceItem(3, R.string.profile_department, details.getDepartment()));
            }

            if (!TextUtils.isEmpty(details.getLocation())) {
                profileItems.add(new PresenceItem(3, R.string.profile_location, details.getLocation()));
            }

        }

        ContactsManager manager = ContactsManager.getInstance();
        // Work number.
        ContactNumber number = manager.getCommunicationByType(profile, 2);

        if (number != null && !TextUtils.isEmpty(number.getNumber())) {
            // Only the work number goes through SipAddressFormatter; the other numbers are shown
            // as stored.
            String formattedNumber = SipAddressFormatter.formatPhoneAddress(number.getNumber());
            profileItems.add(new PresenceItem(3, R.string.profile_work_phone, formattedNumber));
        }

        // Extension.
        number = manager.getCommunicationByType(profile, 4);

        if (number != null && !TextUtils.isEmpty(number.getNumber())) {
            profileItems.add(new PresenceItem(3, R.string.profile_extension, number.getNumber()));
        }

        // The dial-in row appears only outside UCaaS mode for the user's own room with a dial
        // string; an empty conference string shows the unavailable text, which onClick refuses to
        // dial.
        if (!Utils.isUcaasMode() && RoomManager.getInstance().isMyRoomForCall(user)
                && RoomManager.getInstance().hasDialString(user)) {

            String dialString = RoomManager.getInstance().getConfCallString(user);
            if (!TextUtils.isEmpty(dialString)) {
                profileItems.add(new PresenceItem(3, R.string.profile_dial_in, dialString));
            } else {
                String unavailableString = getString(R.string.unavailable);
                profileItems.add(new PresenceItem(3, R.string.profile_dial_in, unavailableString));
            }
        }

        if (!TextUtils.isEmpty(user.getMobileNumber())) {
            profileItems.add(new PresenceItem(3, R.string.profile_mobile, user.getMobileNumber()));
        }

        // Personal number.
        number = manager.getCommunicationByType(profile, 0);

        if (number != null && !TextUtils.isEmpty(number.getNumber())) {
            profileItems.add(new PresenceItem(3, R.string.profile_personal_phone, number.getNumber()));
        }

        // Pager number.
        number = manager.getCommunicationByType(profile, 9);

        if (number != null && !TextUtils.isEmpty(number.getNumber())) {
            profileItems.add(new PresenceItem(3, R.string.pager_number, number.getNumber()));
        }

        if (!TextUtils.isEmpty(profile.getEmail())) {
            profileItems.add(new PresenceItem(3, R.string.profile_email, profile.getEmail()));
        }

        // Add Address information to the list.
        String address = ContactsManager.getInstance().formatAddressInfo(user);
        if (!TextUtils.isEmpty(address)) {
            profileItems.add(new PresenceItem(3, R.string.profile_address, address));
        }
        // The IM row needs full mode, an attached activity and a non-empty IM id.
        if (getActivity() != null && Utils.isFullMode() && !TextUtils.isEmpty(user.getImpId())) {
            profileItems.add(new PresenceItem(3, R.string.profile_im, user.getImpId()));
        }

        return profileItems;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_call:
                PresenceItem item = (PresenceItem) v.getTag();
                // The item's count holds its label string resource, which tells dial-in rows apart
                // from plain numbers.
                int labelId = item.getCount();
                String strNumber = item.getDetail();

                if (TextUtils.isEmpty(strNumber) || (strNumber.equalsIgnoreCase(getString(R.string.unavailable)))) {
                    break;
                }

                // Dial-in rows call the user's room through CallLauncher; every other number row
                // dials its detail text directly, both with type 1.
                if (labelId == R.string.profile_dial_in) {
                    CallLauncher.getInstance().launchCall(getActivity(), user, 1);
                } else {
                    CallLauncher.getInstance().launchCallToNumber(getActivity(), strNumber, 1);
                }
                break;

            case R.id.presence_root:
                if (NetworkUtils.getInstance().isConnected(getContext())) {
                    showPresenceDialog();
                }
                break;

            case R.id.toolbar_action_btn:
                if (NetworkUtils.getInstance().isConnected(getActivity())) {
                    showMoodDialog();
                }
                break;

            case R.id.callRoomId:
                // While a call is active, the dialing-service context menu is shown instead of
                // starting another call.
                if (CallLauncher.getInstance().isCallActive()) {
                    Utils.showContextMenu(this, v);
                } else {
                    CallLauncher.getInstance().launchCall(getActivity(), user, 1);
                }
                break;
            case R.id.joinRoomId:
                if (user == null) {
                    break;
                }

                String myjid = HttpManager.getInstance().getUserJid();
                // When the signed-in user's own room is type 2, the Webex URL is opened or a toast
                // reports it missing, and the MUC path below is skipped.
                if (RoomManager.getInstance().getCallType(myjid) == 2) {
                    String webexUrl = RoomManager.getInstance().getWebexUrl(null, myjid);
                    if (!TextUtils.isEmpty(webexUrl)) {
                        Utils.openUrl(webexUrl);
                    } else {
                        // Webex Room data is not available
                        AppLog.logDebug(TAG, "Webex url is empty");
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                String roomJid = RoomManager.getInstance().getChatRoomId(null, user.getImpId());
                if (roomJid != null) {
                    // An active room is left and a progress dialog shown; ProfileContentObserver
                    // dismisses progress when the room-list or vCard update arrives.
                    if (MUCManager.getInstance().hasActiveRoomPrefix(roomJid)) {
                        // Leave the room.
                        AppLog.logDebug(TAG, "Room is active called leaveRoom");
                        MUCManager.getInstance().leaveRoom(roomJid, false);
                        Utils.showProgress(getActivity(), "");

                    } else {
                        AppLog.logDebug(TAG, "Room is not active called joinRoom");
                        // join the room.
                        ((HomeScreenActivity) getActivity()).joinRoom2(roomJid, user.getImpId());
                        dismiss();
                    }
                } else {
                    AppLog.logDebug(TAG, "RoomId is null failed to Join Room");
                    Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                }
                break;

            case 11:
                // This is an address.
                PresenceItem item1 = (PresenceItem) v.getTag();
                int labelId1 = item1.getCount();
                String address = item1.getDetail();
                if (!TextUtils.isEmpty(address)) {
                    // Map the address.
                    Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(address));

                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);

                    // Try go to the google map without informing the user
                    intent.setPackage("com.google.android.apps.maps");
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Runs before the view teardown because hideKeyboard reads profileList's window token.
        hideKeyboard();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Mirrors the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(presenceReceiver);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes above 65536 are reduced to their remainder, so 66736 becomes 1200 and is handled
        // as the camera result.
        if (requestCode > 65536) {
            requestCode = requestCode % 65536;
        }

        // Every result other than RESULT_OK is ignored, including cancelled captures and crops.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 6709:
                    // Result of the crop screen.
                    handleCropResult(resultCode, data);
                    break;
                case 1200:
                    // Photo taken with the camera.
                    Uri capturedImage = Uri.fromFile(new File(ImageCropBuilder.getImagePath()));
                    cropImage(capturedImage);
                    break;
                case 9162:
                case 9163:
                    // Get the URI of the selected file.
                    cropImage(data.getData());
                    break;
                case 10010:
                    // Result of the location settings request.
                    final LocationSettingsStates states = LocationSettingsStates.fromIntent(data);
                    // The list is redrawn only when the returned settings report location as
                    // usable.
                    if (states.isLocationUsable()) {
                        profileAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }

    }

    private void cropImage(Uri capturedImage) {
        // The crop output always goes to the same "cropped" file in the app cache folder,
        // overwritten by each crop, with a square aspect ratio.
        Uri croppedImage = Uri.fromFile(new File(getAppContext().getCacheDir(), "cropped"));
        ImageCropBuilder builder = new ImageCropBuilder(capturedImage);
        builder.setOutput(croppedImage).setAspectRatioSquare().start(getActivity());
    }

    private void handleCropResult(int resultCode, Intent result) {

        // Flow: decode the crop output, scale it to a square avatar, compress it to PNG bytes,
        // then save and upload through saveAvatar; an IOException is logged and leaves the avatar
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            try {
                Uri resultUri = ImageCropBuilder.getOutput(result);
                Bitmap bitmap = CropResultParser.decodeBitmap(getActivity(), resultUri);
                // The image is scaled to a square avatar size and the unscaled bitmap is released
                // right after, unless it already had that size and is itself the scaled one. For
                // PNG, the quality value of 90 is ignored by Bitmap.compress.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, FileProviderAuthorities.getAvatarSize(),
                        FileProviderAuthorities .getAvatarSize(), false);
                if (scaledBitmap != bitmap) {
                    bitmap.recycle();
                }
                BitmapDrawable drawable = new BitmapDrawable(getResources(), scaledBitmap);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
                // Save the compressed image.
                saveAvatar(baos.toByteArray(), drawable);
            } catch (IOException e) {
                AppLog.logException(TAG, e.getMessage(), e);
            }
        } else if (resultCode == 404) {
            // A 404 result code shows the error message that ImageCropBuilder extracts from the
            // result.
            Throwable error = ImageCropBuilder.getError(result);
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** It is a method for saving the png image of the user avatar.*/
    private void saveAvatar(byte[] data, BitmapDrawable drawable) throws IOException {
        FileOutputStream fos = null;
        try {

            AppLog.logVerbose(TAG, "Saving the Avatar image in the device memory");
            // The file is "<lowercased profile jid>.png" under the VCARD_LOC folder; createNewFile
            // does nothing when it exists, and opening the stream truncates any earlier image.
            String vcfLocation = PreferenceUtil.getStringPreference("VCARD_LOC", null);
            String userId = profile.getJid();
            File avtarFile = new File(vcfLocation, userId.toLowerCase() + ".png");
            avtarFile.createNewFile();
            fos = new FileOutputStream(avtarFile);
            fos.write(data);
            if (profileAdapter != null) {
                profileAdapter.notifyDataSetChanged();
            }
            //Uploading the new image on the server.
            HttpManager.getInstance().uploadOwnVCard();
            // The avatar cache receives the drawable together with the file path, format and byte
            // length.
            BitmapCache.getInstance(Utils.getContext()).putAvatar(profile.getJid(), drawable, avtarFile.getAbsolutePath(), "png", avtarFile.length());
        } finally {
            try {
                fos.close();
            } catch (Exception e) {
                AppLog.logException(TAG, e.getLocalizedMessage(), e);
            }
        }
    }

    private void hideKeyboard() {
        // Uses the application context's input method service; flag 0 hides the keyboard without
        // extra conditions.
        InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(profileList.getApplicationWindowToken(), 0);
    }

    @Override
    public void onMoodSelected(final String status) {
        PresenceBean pb = PresenceManager.getInstance().getPresence();

        // A status equal to the current one sends no request.
        if (pb != null && status.equals(pb.getStatus())) {
            return;
        }

        Callback<UMSResponse> callback = new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                UMSResponse resp = response.body();
                // The local presence status changes only on a non-error response; progress is
                // dismissed on success, error and failure alike.
                if (resp != null && !resp.isErrorResponse()) {
                    // Update and display new message.
                    PresenceBean current = PresenceManager.getInstance().getPresence();
                    if (current != null) {
                        current.setStatus(status);
                    }
                }
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.dismissProgress();
                    }
                });

                profileAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.dismissProgress();
                    }
                });
            }
        };

        // An empty status deletes the free-text message and any other status publishes it, each
        // tracked as a separate analytics event.
        if (TextUtils.isEmpty(status)) {
            AnalyticsManager.getInstance().trackEvent("Presence", "Message", "clear");
            PresenceManager.getInstance().deleteFreeText(callback);
        } else {
            AnalyticsManager.getInstance().trackEvent("Presence", "Message", "set");
            PresenceManager.getInstance().publishFreeText(status, callback);
        }
    }

    private void showMoodDialog() {
        MoodDialogFragment moodDialog = new MoodDialogFragment();
        moodDialog.setDismissListener(this);
        moodDialog.setMoodListener(this);
        PresenceBean pb = PresenceManager.getInstance().getPresence();
        // The current status, when non-empty, is passed under "mood" so the dialog can start from
        // it.
        if (pb != null && !TextUtils.isEmpty(pb.getStatus())) {
            Bundle arg = new Bundle();
            arg.putString("mood", pb.getStatus());
            moodDialog.setArguments(arg);
        }

        FragmentBaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null) {
            // Shown through the activity's dialog queue with this fragment's child manager;
            // nothing appears when there is no base activity.
            baseActivity.getDialogQueue().showDialogWithManager(moodDialog, getChildFragmentManager(), MoodDialogFragment.TAG);
        }
    }

    private void showPresenceDialog() {
        // The presence dialog reports choices through onMoodSelected but gets no dismiss listener.
        IntroFragment info = new IntroFragment();
        info.setMoodListener(this);

        FragmentBaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null) {
            baseActivity.getDialogQueue().showDialogWithManager(info, getChildFragmentManager(), IntroFragment.TAG);
        }
    }

    private void showPublishLocationDialog() {
        // Same dialog class as the mood dialog but without a mood listener or arguments;
        // dismissing it still redraws the list through onDismiss.
        MoodDialogFragment moodDialog = new MoodDialogFragment();
        moodDialog.setDismissListener(this);

        FragmentBaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null) {
            baseActivity.getDialogQueue().showDialogWithManager(moodDialog, getChildFragmentManager(), MoodDialogFragment.TAG);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Redraws so the list reflects whatever the closed dialog changed.
        profileAdapter.notifyDataSetChanged();
    }

    /**
     * Reacts to content changes reported through MessageHistoryManager while the fragment is
     * started.
     */
    class ProfileContentObserver extends ContentObserver {
        public ProfileContentObserver(Handler h) {
            super(h);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                // getString needs an attached fragment, so detached changes are skipped.
                if (getActivity() == null)
                    return;
                // The vCard update URI is compared case-sensitively and the room-list URI ignoring
                // case; any other URI is ignored.
                if (uri.toString().equals(getString(R.string.vcardupdate))
                        || uri.toString().equalsIgnoreCase(getString(R.string.mucroomlistupdate))) {
                    Utils.dismissProgress();
                    updateRoomButtons();
                    profileAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                AppLog.logException(TAG, e.getMessage(), e);
            }
        }
    }

    public class PublishLocationSwitchListener implements CompoundButton.OnCheckedChangeListener {

        public void onPublishLocationChecked(View v) {
            // The switch's tag under this key must hold the adapter position as an Integer;
            // unboxing a missing tag throws.
            int position = (int) v.getTag(R.id.publish_location_slideswitch);
            PresenceItem item = (PresenceItem) profileAdapter.getItem(position);
            // The preference is set to true and the row muted only for a publish-location row; the
            // aggregation publish below runs whatever the row kind.
            if (item != null && item.getKind() == 5) {
                PreferenceUtil.setBooleanPreference("publish_location", true);
                item.setMuted(true);
            }
            if (FeatureFlags.getInstance().isPresenceAggregation()) {
                PresenceManager.getInstance().publishLocation(null);
            }
        }

        /**
         * Unchecking saves false and unmutes the row but publishes nothing.
         */
        public void onPublishLocationUnchecked(View v) {
            int position = (int) v.getTag(R.id.publish_location_slideswitch);
            PresenceItem item = (PresenceItem) profileAdapter.getItem(position);
            if (item != null && item.getKind() == 5) {
                PreferenceUtil.setBooleanPreference("publish_location", false);
                item.setMuted(false);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                onPublishLocationChecked(buttonView);
            } else {
                onPublishLocationUnchecked(buttonView);
            }

        }
    }

    /**
     * Empty hook, called once from onViewCreated before loading starts.
     */
    public void dismissOrReturnHome() {
    }

    /**
     * Empty hook, called from onViewCreated right after dismissOrReturnHome.
     */
    public void canUpdateLandingPage() {
    }

    /** Broadcast receiver for handling the profile update events through GCM.*/
    private BroadcastReceiver presenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getBundleExtra("message");
            String notifType = b.getString("type");
            // Only "SelfPresence" messages redraw the list; other types in the "message" bundle
            // are ignored.
            if ("SelfPresence".equals(notifType)) {
                AppLog.logVerbose(TAG, "Updating the presence once app receives the GCM presence update message");
                profileAdapter.notifyDataSetChanged();
            }
        }

    };
}
