/*
 * Shows the user's voicemail messages in a swipeable list and lets them play, delete, mark read or
 * unread, call back, or call the voicemail centre. Every server action runs through one
 * VoicemailLoader, restarted under a request id. onLoadFinished hands each result to
 * handleLoadResult, which branches on that id and updates the shared voicemails list, the adapter
 * and the unread badge. Speaker, handset and Bluetooth routing, plus the proximity wake lock, go
 * through the AudioRouteManager built in initAudioRouting. That manager needs the audio manager
 * and adapter, so setupViews must run first. onCreate registers the headset receiver and onDestroy
 * removes it, while onStart and onStop pair the contacts observer.
 */
package org.belrito.iris.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.bell.btcmobile.R;

import com.belrito.android.common.bluetooth.BluetoothHeadsetListener;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.VoicemailMessage;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.contact.DirectorySearchListener;
import com.belrito.android.xsilibrary.model.ChatContact;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.VoicemailAdapter;
import org.belrito.iris.audio.AudioHelper;
import org.belrito.iris.audio.AudioPlayer;
import org.belrito.iris.calls.AudioRouteManager;
import org.belrito.iris.calls.CallLauncher;
import org.belrito.iris.calls.ContactCache;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.PermissionHelper;
import org.belrito.iris.calls.SystemNotificationManager;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.datamodel.Contact;
import org.belrito.iris.datamodel.ErrorInfo;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listener.ContactSearchListener;
import org.belrito.iris.listener.MessageChangeListener;
import org.belrito.iris.loader.VoicemailLoader;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.ListHelper;
import org.belrito.iris.util.Utils;

/**
 * Acts as listener for rows, menus, loaders, swipe refresh, Bluetooth, directory search and
 * speakerphone changes, so most callbacks land on this one object and share its fields.
 */
public class VoicemailFragment extends BaseFragment implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnLongClickListener, LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener, BluetoothHeadsetListener, DirectorySearchListener, ContactSearchListener, AudioRouteManager.SpeakerphoneListener, ListHelper.OnItemClickListener {
    /**
     * Holds the messages currently shown. It is replaced by each successful list fetch and set to
     * null when that fetch returns nothing, so every reader checks for null first.
     */
    private List<VoicemailMessage> voicemails = new ArrayList<>();
    public static final String TAG = "bg";
    private SuperRecyclerView recyclerView;
    private VoicemailAdapter adapter;
    private AudioManager audioManager;
    private View emptyView;
    private TextView emptyText;
    /**
     * Mirrors the last onHiddenChanged value, so onStart only turns proximity handling on while
     * the fragment is visible.
     */
    private boolean hidden;
    private Handler handler = new Handler();
    private LinearLayout loadingProgress = null;
    private MessageChangeListener messageChangeListener;
    private CallStateListener callStateListener;
    private AudioRouteManager audioRouter;
    /**
     * Play button waiting for its recording to download. It is set in playVoicemailFile and passed
     * to the adapter when the VM_REQID_GET_MESSAGE result succeeds, and a newer request overwrites
     * it.
     */
    private View pendingView;
    private Toolbar toolbar;
    private View rootView;
    /**
     * Created in onCreate, registered in onStart and unregistered in onStop, so contact changes
     * only refresh rows while the fragment is started.
     */
    private ContactsObserver contentObserver;

    /**
     * The raw LoaderCallbacks signature gives an Object, and the cast holds because onCreateLoader
     * builds a VoicemailLoader for every id.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadResult(loader, (VoicemailLoader.Result) data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones use the activity's options menu, while tablets get their own toolbar in
        // setupViews and have their menu prepared through refreshOptionsMenu.
        setHasOptionsMenu(!getResources().getBoolean(R.bool.isTablet));
        // Cached voicemail data is cleared each time the fragment is created, so later playback
        // checks in playVoicemailFile start from an empty cache.
        Utils.clearVoicemailCache(getActivity());
        contentObserver = new ContactsObserver(new Handler());
        // Registered on the activity rather than the fragment, so it must be unregistered from the
        // same activity in onDestroy.
        getActivity().registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflater is cloned with CallHistoryTheme so the layout's attributes resolve against
        // that theme. The view is inflated without a parent and returned as the root.
        rootView = inflater
                .cloneInContext(new ContextThemeWrapper(inflater.getContext(), R.style.CallHistoryTheme))
                .inflate(R.layout.fragment_voicemail, null, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: setupViews creates audioManager and the adapter, and initAudioRouting
        // then hands both to the route manager and starts the first fetch.
        setupViews(view);
        setupData();
        initAudioRouting();
        initState();
    }

    /**
     * setup the views
     */
    public void setupViews(View view) {

        // On tablets a toolbar is inflated and handed to the base class; getToolbar below then
        // returns whichever toolbar the base class holds for either device type.
        if (getResources().getBoolean(R.bool.isTablet)) {
            toolbar = (Toolbar) LayoutInflater.from(view.getContext()).inflate(R.layout.tool_bar, (ViewGroup) view, false);
            setFragmentToolbar(toolbar);
        }

        toolbar = getToolbar();
        setTitles(getString(R.string.voicemail), null, null, null, null);

        emptyView = view.findViewById(R.id.nothingView);
        Utils.tintImage(((ImageView) view.findViewById(R.id.calls_big)), R.color.SymbolicGray);

        emptyText = (TextView) view.findViewById(R.id.emptyText);
        emptyText.setTextColor(ColorUtils.getColor(getContext(), R.color.SecondaryText));

        audioManager = (AudioManager) getAppContext()
                .getSystemService(Context.AUDIO_SERVICE);

        recyclerView = (SuperRecyclerView) view.findViewById(R.id.voice_mail_list);
        loadingProgress = (LinearLayout) view.findViewById(R.id.vmloadingprogressbarwidget);
        // The adapter is built over the current list object; later replacements of the field reach
        // it through setMessages in refreshList.
        adapter = new VoicemailAdapter(getAppContext(), voicemails, getActivity(), this, this);
        // Stable ids let RecyclerView match old and new rows across the many notifyDataSetChanged
        // calls here, provided the adapter returns a fixed id per message.
        adapter.setHasStableIds(true);
        LinearLayoutManager manager = new LinearLayoutManager(getAppContext());
        recyclerView.setLayoutManager(manager);
        recyclerView.setRefreshListener(this);
        recyclerView.setAdapter(adapter);
        // Row taps go to onItemClick, which resets playback and toggles the selected row.
        ListHelper.attach(recyclerView.getRecyclerView()).setOnItemClickListener(this);

        //Show loading progress dialog
        Utils.showProgress(getActivity(), "");
    }

    /**
     * Builds the audio route manager with this fragment as its speakerphone listener and Bluetooth
     * listener. It also creates the call-state and message-change listeners and starts the first
     * voicemail fetch.
     */
    public void initAudioRouting() {
        audioRouter = new AudioRouteManager(getAppContext(), audioManager, this);
        audioRouter.addBluetoothListener(this);
        adapter.setFilter(audioRouter);
        callStateListener = new CallStateListener();
        // When the adapter reports a changed message, a VM_REQID_SET_READ request is started for
        // it. The listener only reaches the adapter in displayVoicemails, so it is active after
        // the first list display.
        messageChangeListener = new MessageChangeListener() {

            @Override
            public void onMessageChanged(VoicemailMessage vm) {
                getLoaderManager().restartLoader(VM_REQID_SET_READ, buildVoicemailArgs(vm), VoicemailFragment.this);
            }
        };
        loadingProgress.setVisibility(View.GONE);
        // First list fetch; its result arrives in handleLoadResult under VM_REQID_GETVOICEMAILS.
        restartVoicemailLoader();
    }

    /**
     * Builds the visible menu ids from current state. Settings appear only when the config enables
     * web call settings with a non-empty URL. Calling voicemail needs the feature enabled and a
     * centre number. Mark-all needs at least one unread message. For example, a null config, a set
     * centre number and two unread messages give [action_call_vm, action_mark_voicemail].
     */
    @Override
    public int[] getMenuItemIds() {
        List<Integer> menuList = new ArrayList<>();
        ConfigDetailsBean config = HttpManager.getInstance().getConfigDetails();
        if (config != null && config.isWebCallSettingsEnabled() && !TextUtils.isEmpty(config.getWebCallSettingsUrl())) {
            menuList.add(R.id.voicemail_settings);
        }

        if (!getResources().getBoolean(R.bool.callvoicemaildisabled) &&
                !TextUtils.isEmpty(CallingModuleManager.getInstance().getVoiceMailCenterNumber())) {
            menuList.add(R.id.action_call_vm);
        }
        if (CallingModuleManager.getInstance().countUnreadItems(voicemails) > 0) {
            menuList.add(R.id.action_mark_voicemail);
        }
        // Copies the boxed list into the int array the base class expects, keeping the order the
        // ids were added.
        int[] items = new int[menuList.size()];
        for (int i = 0; i < menuList.size(); i++) {
            if (menuList.get(i) != null)
                items[i] = menuList.get(i);
        }
        return items;
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener itemClickListener) {
        fragment.setToolbarMenu(toolbar, R.menu.main_menu, itemClickListener);
        // The toolbar menu is prepared right after inflation, as refreshOptionsMenu does for
        // tablets, instead of waiting for an activity menu cycle.
        onPrepareOptionsMenu(toolbar.getMenu());
        fragment.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_close_icon, null);
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        // Toolbar selections share the options-menu handling, so phone and tablet menus behave the
        // same.
        return onOptionsItemSelected(item);
    }

    @Override
    protected void configureNavigation(boolean clear, int drawerIcon, View.OnClickListener listener) {
        ((HomeScreenActivity) getActivity()).setNavigationState(clear, listener, drawerIcon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {

            case R.id.action_call_vm:

                AppLog.logDebug(TAG, "make voice call");
                // Calls the voicemail centre as a voice call; placeCall decides the flags.
                placeCall(1);
                return true;

            case R.id.action_mark_voicemail:
                AppLog.logDebug(TAG, "Mark all voicemails as read");
                if (voicemails != null && voicemails.size() > 0) {
                    // The server request only starts when there is something to mark. The local
                    // read flags change later, in markAllRead, after the result succeeds.
                    getLoaderManager().restartLoader(VM_REQID_SETALLREAD, null, this);
                }
                // Runs straight away, before the server answers, so the badge is recounted from
                // the current flags and is refreshed again when VM_REQID_SETALLREAD completes.
                adapter.notifyDataSetChanged();
                updateUnreadCount(CallingModuleManager.getInstance().countUnreadItems(voicemails));
                return true;

            case R.id.voicemail_settings:
                AppLog.logDebug(TAG, "Voicemail settings");
                ((HomeScreenActivity) getActivity()).launchCallSettingsScreen(getFragmentManager());
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Restart Voicemail Loader
     */
    private void restartVoicemailLoader() {
        // restartLoader drops any loader already running under this id and fetches again, so
        // repeated calls never deliver a stale list.
        getLoaderManager().restartLoader(VM_REQID_GETVOICEMAILS, null, this);
    }

    /**
     * Packs the message id and type under the keys onCreateLoader reads back, so both places must
     * use the same key strings.
     */
    private Bundle buildVoicemailArgs(VoicemailMessage vm) {
        Bundle args = new Bundle();
        args.putString("voicemessageId", vm.getMessageId());
        args.putInt("voicemessageType", vm.getMessageType());
        return args;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.swipeDelete:
            case R.id.voicemail_delete_layout:
                VoicemailMessage vm = ((VoicemailAdapter.VoicemailViewHolder) view.getTag()).getMessage();
                // Delete and mark actions need a non-empty message id, because the loader
                // addresses the message by id and the result handlers match on it.
                if (vm == null || TextUtils.isEmpty(vm.getMessageId())) {
                    AppLog.logDebug(TAG, "Delete VM, VM or ID is null " + vm);
                    return;
                }

                deleteVoicemail(vm);
                break;

            case R.id.voicemail_mark_new_layout:
                vm = ((VoicemailAdapter.VoicemailViewHolder) view.getTag()).getMessage();
                if (vm == null || TextUtils.isEmpty(vm.getMessageId())) {
                    AppLog.logDebug(TAG, "Mark as read VM, VM or ID is null " + vm);
                    return;
                }

                AppLog.logDebug(TAG, "Marking as read " + vm.getMessageId());
                // Toggles the state: a read message is sent as VM_REQID_SET_UNREAD and an unread
                // one as VM_REQID_SET_READ. The local flag changes only when the result succeeds.
                getLoaderManager().restartLoader(vm.isRead() ? VM_REQID_SET_UNREAD : VM_REQID_SET_READ, buildVoicemailArgs(vm), this);
                break;

            // Show the contact details of the voicemail's caller
            case R.id.swipeProfile:
                // Closes the open swipe layout before leaving the list.
                adapter.getOpenLayout().close(true);
                vm = ((VoicemailAdapter.VoicemailViewHolder) view.getTag()).getMessage();
                // Tries three sources in order: the adapter's contact record, then the contact
                // cache through openContactInfo, and finally a details screen keyed by the caller
                // label or the unavailable string.
                ContactRecord contact = adapter != null ? adapter.lookupContact(vm) : null;
                if (contact != null) {
                    Bundle args = new Bundle();
                    args.putSerializable("contactData", contact);
                    ((HomeScreenActivity) getBaseActivity()).showContactDetails(args);
                } else if (!openContactInfo(vm.getPhoneNumber())) {
                    String label = Utils.getCallerLabel(vm, null);
                    if (TextUtils.isEmpty(label)) {
                        label = getString(R.string.unavailable);
                    }

                    Bundle args = new Bundle();
                    args.putString("contactId", label);
                    ((HomeScreenActivity) getActivity()).showContactDetails(args);
                }
                break;

            case R.id.voicemail_play_pause_button:
                // A play button already in the selected state goes straight to the adapter.
                // Otherwise playback runs through PermissionHelper, with null passed as its second
                // callback.
                if (view.isSelected()) {
                    if (adapter != null) {
                        adapter.attachView(view);
                    }

                    return;
                }

                PermissionHelper.runWithPermission(getActivity(), () -> playSelectedVoicemail(view), null);
                break;

            case R.id.voicemail_callback_layout:
                vm = ((VoicemailAdapter.VoicemailViewHolder) view.getTag()).getMessage();
                // Calls the known contact if the adapter finds one, otherwise the raw number if
                // the adapter judges it callable, and otherwise shows a toast.
                ContactRecord rec = adapter.lookupContact(vm);
                if (rec != null) {
                    CallLauncher.getInstance().placeContactCall(getActivity(), rec, 1);
                } else if (adapter.isCallable(vm)) {
                    CallLauncher.getInstance().placeCall(getActivity(), vm.getPhoneNumber(), 1);
                } else {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.number_not_available),
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.voicemail_speaker_layout:
                // Fetched again here in case the field is still unset, since the speaker toggle
                // reads its current state.
                if (audioManager == null) {
                    audioManager = (AudioManager) getAppContext()
                            .getSystemService(Context.AUDIO_SERVICE);
                }
                if (adapter != null) {
                    // Unmutes the adapter first; onSpeakerphoneChanged may mute it again after the
                    // route changes.
                    adapter.setMuted(false);
                }

                boolean speakerOn = audioManager.isSpeakerphoneOn();
                updateSpeakerphone(getAppContext(), speakerOn, view);
                break;

            default:
                break;
        }

    }

    /**
     * Uses the adapter's selected index directly into voicemails, which relies on the adapter
     * showing the same list in the same order.
     */
    private void playSelectedVoicemail(View view) {
        int selectedPosition = adapter.getSelectedPosition();
        if (selectedPosition != RecyclerView.NO_POSITION) {
            VoicemailMessage vm = voicemails.get(selectedPosition);
            playVoicemailFile(vm, view);
        }
    }

    /**
     * Looks the number up in ContactCache and, when an entry with a contact id exists, opens
     * details built from it. Returns true only in that case, so the caller can fall back to the
     * label screen.
     */
    private boolean openContactInfo(String phone) {
        boolean contactFound = false;

        ContactCache.ContactEntry contactEntry = ContactCache.getInstance().lookupContact(phone);
        if (contactEntry != null && contactEntry.getContactId() != null) {
            Contact contact = new Contact();
            contact.setPhoneNumber(phone);
            // The cache's contact id is turned into a string by concatenation, since Contact
            // stores it as text.
            contact.setContactId("" + contactEntry.getContactId());
            contact.setName(contactEntry.getName());
            contact.setPhotoUri(contactEntry.getUri());

            contactFound = true;
            Bundle args = new Bundle();
            args.putSerializable("contactInfo", contact);
            ((HomeScreenActivity) getActivity()).showContactDetails(args);
        }

        return contactFound;
    }

    /**
     * The parameter shadows the field. The empty view follows the parameter's size, but
     * refreshList pushes the field; every caller here passes the field itself.
     */
    public void displayVoicemails(List<VoicemailMessage> voicemails) {
        AppLog.logDebug(TAG, "Displaying VM ");
        recyclerView.setVisibility(View.VISIBLE);
        if (voicemails.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        // When no adapter exists one is rebuilt with the same handler, audio manager and filter
        // that setupViews and initAudioRouting would have set.
        if (adapter == null) {
            adapter = new VoicemailAdapter(getAppContext(), voicemails, getActivity(), this, this);
            adapter.setVoicemailHandler(messageChangeListener);
            recyclerView.setAdapter(adapter);
            adapter.setAudioManager(audioManager);
            adapter.setFilter(audioRouter);
        } else {
            adapter.setVoicemailHandler(messageChangeListener);
            recyclerView.setAdapter(adapter);
            refreshList();
        }
    }

    /**
     * Gives the adapter the current field and redraws every row; it does nothing before an adapter
     * exists.
     */
    private void refreshList() {
        AppLog.logVerbose(TAG, "refreshVoiceMailList");
        if(adapter != null) {
            adapter.setMessages(voicemails);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        AppLog.logDebug(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        AppLog.logDebug(TAG, "onPause()");
        super.onPause();
    }

    /**
     * Destroys a loader only when one exists and cancelLoad returns false, which androidx
     * documents as the loader having already finished or never started. A loader whose cancel was
     * accepted is left in place.
     */
    private void destroyLoader(int id) {
        if (getLoaderManager().getLoader(id) != null && !getLoaderManager().getLoader(id).cancelLoad()) {
            getLoaderManager().destroyLoader(id);
        }

    }

    @Override
    public void onStart() {
        // Paired with the unregister in onStop. Proximity handling is re-enabled only when the
        // fragment is not hidden.
        super.onStart();
        ContactsManager.getInstance().registerContentObserver(contentObserver);
        if (!hidden && audioRouter != null) {
            audioRouter.onProximityChanged(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the per-message action loaders on stop, so a restart does not redeliver their old
        // results. The list loader under VM_REQID_GETVOICEMAILS is kept.
        destroyLoader(VM_REQID_DELETEVOICEMAIL);
        destroyLoader(VM_REQID_SET_UNREAD);
        destroyLoader(VM_REQID_SET_READ);
        destroyLoader(VM_REQID_GET_MESSAGE);
        destroyLoader(VM_REQID_SETALLREAD);
        ContactsManager.getInstance().unregisterContentObserver(contentObserver);

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Stored before proximity is toggled, so a later onStart sees the current visibility.
        this.hidden = hidden;
        if (audioRouter != null) {
            audioRouter.onProximityChanged(!hidden);
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Tablets prepare their own toolbar menu directly; on phones the activity is asked to rebuild
     * the options menu, which re-reads getMenuItemIds.
     */
    private void refreshOptionsMenu() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            onPrepareOptionsMenu(toolbar.getMenu());
        } else {
            // Expecting onCreateOptionsMenu() to be called in this case.
            Activity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    /**
     * Redisplays the list and then refreshes the menu, because the mark-all item depends on the
     * unread count.
     */
    private void reloadVoicemails() {
        if (voicemails != null) {
            displayVoicemails(voicemails);
        }
        refreshOptionsMenu();
    }

    private void deleteVoicemail(final VoicemailMessage voicemail) {

        // The progress dialog is dismissed in handleLoadResult, and the row is removed only after
        // the delete succeeds.
        Utils.showProgress(getActivity(), "");
        getLoaderManager().restartLoader(VM_REQID_DELETEVOICEMAIL, buildVoicemailArgs(voicemail), this);

    }

    /**
     * Posts the error to SystemNotificationManager on the main thread, with the given id and the
     * current time, so loader callbacks can call it from any thread.
     */
    private void showSystemError(final String description, final int errorId) {

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AppLog.logDebug(TAG, "Show system error for voice mail request error " + errorId);
                ErrorInfo errorInfo = new ErrorInfo(errorId, description, System.currentTimeMillis());
                SystemNotificationManager.getInstance().addNotification(errorInfo);
            }
        });
    }

    /**
     * Plays from the cached file when it exists. Otherwise it remembers the button in pendingView
     * and starts VM_REQID_GET_MESSAGE, whose success hands that button to the adapter.
     */
    private void playVoicemailFile(VoicemailMessage vm, View view) {
        if (voicemails == null) {
            return;
        }
        String messageId = vm.getMessageId();
        AppLog.logDebug(TAG, "getVoiceMessageDetailRequest id = " + messageId);
        if (!TextUtils.isEmpty(messageId)) {
            // The cache path comes from the message id and type, the same pair buildVoicemailArgs
            // sends to the loader.
            File file = new File(Utils.getRecordingPath(getActivity(), messageId, vm.getMessageType()));
            if (file.exists()) {
                if (adapter != null) {
                    adapter.attachView(view);
                }
            } else {
                AppLog.logDebug(TAG, "VM not found in cache, requesting...");
                pendingView = view;
                getLoaderManager().restartLoader(VM_REQID_GET_MESSAGE, buildVoicemailArgs(vm), this);
            }
        } else {
            AppLog.logDebug(TAG, "getVoiceMessageDetailRequest id is NULL");
        }
    }

    /**
     * Loader ids must be distinct: restartLoader with a shared id would cancel the other request's
     * loader, and handleLoadResult branches on these values.
     */
    private static final int VM_REQID_GET_MESSAGE = 1014;
    private static final int VM_REQID_GETVOICEMAILS = 1010;
    private static final int VM_REQID_DELETEVOICEMAIL = 1013;
    private static final int VM_REQID_SET_READ = 1012;
    private static final int VM_REQID_SET_UNREAD = 1011;
    private static final int VM_REQID_SETALLREAD = 1015;

    @Override
    public void onRefresh() {
        AppLog.logVerbose(TAG, "onRefresh");
        getLoaderManager().restartLoader(VM_REQID_GETVOICEMAILS, null, this);
    }

    @Override
    public void onItemClick(final RecyclerView parent, int position, final View v) {
        AppLog.logDebug(TAG, "onItemClicked, stopping audio play");
        AudioPlayer.getInstance().stop();
        adapter.pausePlayback();
        adapter.setSpeakerEnabled(false);
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(false);
        }
        cancelNotifications();
        AppLog.logDebug(TAG, "onItemClicked, setSelectedItemPosition " + position);
        adapter.toggleSelection(position);
        parent.smoothScrollToPosition(position);
        adapter.notifyDataSetChanged();
        // Clears keep-screen-on, then lets the route manager reassess the proximity wake lock for
        // the stopped playback.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (audioRouter != null) {
            audioRouter.updateProximityWakeLock();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.belrito.android.common.bluetooth.BluetoothHeadsetListener#onBluetoothHeadsetConnected()
     */
    @Override
    public void onBluetoothHeadsetConnected() {
        AppLog.logDebug(TAG, "[VM] onBluetoothHeadsetConnected");
    }

    /*
     * (non-Javadoc)
     * @see com.belrito.android.common.bluetooth.BluetoothHeadsetListener#onBluetoothHeadsetDisconnected()
     */
    @Override
    public void onBluetoothHeadsetDisconnected() {
        AppLog.logDebug(TAG, "[VM] onBluetoothHeadsetDisconnected");
    }

    @Override
    public Loader<VoicemailLoader.Result> onCreateLoader(int id, Bundle args) {
        VoicemailLoader loader = new VoicemailLoader(getActivity());
        if (args != null) {
            String messageId = args.getString("voicemessageId");
            int messageType = args.getInt("voicemessageType");
            loader.setMessageId(messageId);
            loader.setFileType(messageType);
            if (id == VM_REQID_GET_MESSAGE) {
                // The progress dialog for a recording download is shown here, because
                // playVoicemailFile itself shows none.
                Utils.showProgress(getActivity(), "");
            }
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Only a reset of the list loader empties the adapter; resets of action loaders leave the
        // rows as they are.
        if (loader.getId() == VM_REQID_GETVOICEMAILS) {
            try {
                if(adapter != null) {
                    adapter.clearMessages();
                    adapter.notifyDataSetChanged();
                }
            } catch(Exception e) {
                AppLog.logException(TAG, e.getMessage(), e);
            }

        }
    }

    /**
     * Ignores results once the fragment is being removed or its activity is gone or finishing.
     * Otherwise it dismisses the progress dialog and branches on the loader id.
     */
    public void handleLoadResult(Loader<VoicemailLoader.Result> loader, VoicemailLoader.Result result) {
        Activity activity = getActivity();
        if (isRemoving() || (activity == null)) {
            return;
        }

        if (activity.isFinishing()) {
            return;
        }
        Utils.dismissProgress();
        int which = loader.getId();
        if (which == VM_REQID_GETVOICEMAILS) {
            loadingProgress.setVisibility(View.GONE);
            // Voicemail notifications are cleared whenever a list result arrives, whether it
            // succeeded or failed.
            cancelNotifications();
            if (result.isSuccess()) {
                voicemails = result.getItems();
                // On a pull-to-refresh, cached recordings are cleared, so replays download the
                // server's current copies.
                if(recyclerView.getSwipeToRefresh().isRefreshing())
                    Utils.clearVoicemailCache(getActivity());
                // A successful fetch of three messages with one unread shows the badge as "1" and
                // redisplays the list. An empty fetch nulls the field and refreshes the adapter.
                if (voicemails != null && voicemails.size() > 0) {
                    updateUnreadCount(CallingModuleManager.getInstance().countUnreadItems(voicemails));
                    reloadVoicemails();
                } else {
                    voicemails = null;
                    refreshList();
                }
            } else {
                showSystemError(getString(R.string.unable_to_download_voicemails), 1014);
            }
            // Covers both an empty fetch and a failed fetch with nothing loaded before: the empty
            // view is shown and the badge cleared.
            if (voicemails == null || voicemails.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                updateUnreadCount(0);
            }
        } else if (which == VM_REQID_DELETEVOICEMAIL) {
            if (result.isSuccess()) {
                // The loader keeps the id it was created with, which tells which message the
                // result belongs to.
                VoicemailLoader loader2 = (VoicemailLoader) loader;
                String messageId = loader2.getMessageId();
                // Playback stops before removal, since the playing message may be the deleted one.
                AudioPlayer.getInstance().stop();
                removeVoicemailFromList(messageId);
            } else {
                showSystemError(getString(R.string.unable_to_delete_voicemail), 1015);
            }
        } else if ((which == VM_REQID_SET_READ) || (which == VM_REQID_SET_UNREAD)) {
            if (result.isSuccess()) {
                VoicemailLoader loader2 = (VoicemailLoader) loader;
                String messageId = loader2.getMessageId();
                if (which == VM_REQID_SET_UNREAD) {
                    // Playback is stopped before a message is marked as new.
                    adapter.stopPlayback();
                }
                // Updates every local copy of the message to match the server, then redraws the
                // rows and recounts the badge.
                setVoicemailRead(messageId, which == VM_REQID_SET_READ);
                adapter.notifyDataSetChanged();
                updateUnreadCount(CallingModuleManager.getInstance().countUnreadItems(voicemails));
            } else {
                showSystemError(which == VM_REQID_SET_UNREAD ? getString(R.string.unable_to_voicemail_new)
                        : getString(R.string.unable_to_voicemail_read), 1016);
            }
        } else if (which == VM_REQID_GET_MESSAGE) {
            if (result.isSuccess()) {
                if (adapter != null) {
                    // Hands over the play button that was waiting for this download.
                    adapter.attachView(pendingView);
                }
            } else {
                showSystemError(getString(R.string.unable_to_download_voicemail), 1014);
            }
        } else if (which == VM_REQID_SETALLREAD) {
            if (result.isSuccess()) {
                // Flips the local flags only now that the server has accepted mark-all.
                markAllRead();
                adapter.notifyDataSetChanged();
                updateUnreadCount(CallingModuleManager.getInstance().countUnreadItems(voicemails));
            } else {
                showSystemError(getString(R.string.unable_to_voicemail_read), 1016);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // Each inflated item gets an Intent holding the id of the view that opened the menu, and
        // this fragment as its click listener.
        getActivity().getMenuInflater().inflate(R.menu.dialing_service_menu, menu);

        int size = menu.size();
        for (int i = 0; i < size; i++) {
            Intent data = new Intent();
            data.putExtra("menuItemView", v.getId());
            menu.getItem(i).setIntent(data);
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Calls the matching contact if one is known. Otherwise the raw number is used when it
        // starts with "+" or is all digits longer than two: "123" and "+1" pass, "12" does not.
        // Flag 4097 equals 1 | 0x1000, the value placeCall(1) builds when callback is allowed.
        VoicemailMessage vm = ((VoicemailAdapter.VoicemailViewHolder) view.getTag()).getMessage();
        ContactRecord rec = adapter.lookupContact(vm);
        if (rec != null) {
            CallLauncher.getInstance().placeContactCall(getActivity(), rec, 4097);
        } else if (vm != null && !TextUtils.isEmpty(vm.getPhoneNumber()) &&
                (vm.getPhoneNumber().startsWith("+") || (vm.getPhoneNumber().matches("[0-9]+") && vm.getPhoneNumber().length() > 2))) {
            CallLauncher.getInstance().placeCall(getActivity(), vm.getPhoneNumber(), 4097);
        } else {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.number_not_available),
                    Toast.LENGTH_LONG).show();
        }
        // Always consumes the long press, even when only a toast is shown.
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Both items call the voicemail centre, with call type 2 for video and 1 for voice, before
        // the item is passed on to the options handling.
        switch (item.getItemId()) {
            case R.id.video_call: {
                AppLog.logDebug(TAG, "Establishing video call for VM");
                placeCall(2);
                break;
            }
            case R.id.voice_call: {
                AppLog.logDebug(TAG, "Establishing voice call for VM");
                placeCall(1);
                break;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSearchCompleted(ArrayList<ChatContact> contacts, String e164PhoneNumbers) {
        // Stops early when there is no host activity or its menu is open. Otherwise it calls the
        // first contact found, or shows a toast when the result list is null; an empty list starts
        // no call.
        HomeScreenActivity homeScreen = ((HomeScreenActivity) getActivity());
        if (null == homeScreen) {
            AppLog.logDebug(TAG, "[VM] HomeScreenActivity.getActivity is Null in CallsFragment.onSearchCompleted ");
            Utils.dismissProgress();
            return;
        }
        if (homeScreen.isMenuOpen()) {
            return;
        }
        if (contacts != null) {
            if (contacts.size() > 0) {
                final ChatContact chatContact = contacts.get(0);
                if (null != chatContact) {
                    // UI work is posted to the main thread, because this search callback may
                    // arrive on another thread.
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            CallLauncher.getInstance().placeCall(getActivity(), chatContact, 1);

                        }
                    });
                }
            }
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(),
                            getString(R.string.number_not_available),
                            Toast.LENGTH_LONG).show();
                }
            });
        }

        Utils.dismissProgress();
    }

    @Override
    public void onSearchStarted() {
    }

    @Override
    public void onSearchUpdated(ArrayList<ChatContact> contacts, String e164Number, DirectoryType directoryProfile, int size) {
        // Not used
    }

    @Override
    public void onSearchFailed(XsiException e) {
        AppLog.logException(TAG, e.getMessage(), e);
        // Failures are logged and reported with the same toast as a missing number, posted to the
        // main thread.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(),
                        getString(R.string.number_not_available),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Turns the speaker off only when it is on, then pauses the player for the selected row, or
     * with null when no row is selected.
     */
    public void stopPlayer() {

        AppLog.logDebug(TAG, "[VM] stopPlayer()");
        if (audioManager != null && AudioHelper.isSpeakerOn()) {
            audioManager.setSpeakerphoneOn(false);
        }

        if (adapter != null && adapter.getSelectedHolder() != null) {
            AudioPlayer.getInstance().pause(adapter.getSelectedHolder());
        } else {
            AudioPlayer.getInstance().pause(null);
        }
    }

    @Override
    public void onDestroyView() {
        // The badge belongs to the activity, so it is hidden when this view goes away.
        getUnreadCountView().setVisibility(View.GONE);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Stops playback, detaches from and resets Bluetooth, and turns proximity handling off
        // before releasing the screen flag and the headset receiver registered in onCreate.
        super.onDestroy();
        AppLog.logDebug(TAG, "[VM] onDestroy()");
        stopPlayer();
        if (audioRouter != null) {
            audioRouter.removeBluetoothListener(this);
            audioRouter.resetBluetooth();
            audioRouter.onProximityChanged(false);
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().unregisterReceiver(headsetReceiver);
        ((HomeScreenActivity) getActivity()).clearCache();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Shows and sizes the activity's badge. For example, 150 shows "99+" at 10 (an sp size), 5
     * shows "5" at the saved pixel size, and 0 hides it. The count is then stored on
     * CallingModuleManager.
     */
    private void updateUnreadCount(int count) {
        AppLog.logVerbose(TAG, "[VM] Setting unread count " + count);
        if (count > 0) {
            getUnreadCountView().setVisibility(View.VISIBLE);
            // The badge is the activity's and outlives this fragment, so its own size is kept on
            // it before the first shrink.
            if (getUnreadCountView().getTag(R.id.unreadcount) == null) {
                getUnreadCountView().setTag(R.id.unreadcount, getUnreadCountView().getTextSize());
            }
            if (count > 99) {
                getUnreadCountView().setTextSize(10);
                getUnreadCountView().setText(String.valueOf(99) + "+");
            } else {
                // Restores the size saved in the tag. It is set in pixels because getTextSize
                // returned pixels.
                getUnreadCountView().setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) getUnreadCountView().getTag(R.id.unreadcount));
                getUnreadCountView().setText(String.valueOf(count));
            }
        } else {
            getUnreadCountView().setVisibility(View.GONE);
        }

        // Store the new unread voicemail count
        CallingModuleManager.getInstance().setUnreadVoiceMailCount(count);
    }

    /**
     * Chooses a route from the player state. While playing, speaker on switches to Bluetooth when
     * connected, else the handset, and speaker off switches to the speaker. When idle but the
     * adapter still has playback active, it goes to Bluetooth or the handset. Otherwise it goes to
     * the speaker. All rows are redrawn afterwards.
     */
    public void updateSpeakerphone(Context context, boolean isCurrentlySpeakerPhone, View v) {
        if (context == null) {
            return;
        }

        // A local AudioManager shadows the field; only the playing branch checks it for null.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (AudioPlayer.getInstance().isPlaying()) {
            if (audioManager != null) {
                if (isCurrentlySpeakerPhone) {
                    if (audioRouter.isBluetoothConnected()) {
                        AudioHelper.routeToBluetooth(audioManager, audioRouter);
                    } else {
                        AudioHelper.routeToHandset(audioManager, audioRouter);
                    }
                } else {
                    AudioHelper.routeToSpeaker(audioManager, audioRouter);
                }
            }
        } else if (adapter.isPlaybackActive()) {
            if (audioRouter.isBluetoothConnected()) {
                AudioHelper.routeToBluetooth(audioManager, audioRouter);
            } else {
                AudioHelper.routeToHandset(audioManager, audioRouter);
            }
        } else {
            AudioHelper.routeToSpeaker(audioManager, audioRouter);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSpeakerphoneChanged(boolean isCurrentlySpeakerPhone) {
        AppLog.logDebug(TAG, "[VM] onSpeakerPhoneSwitched ");
        if (adapter != null) {
            adapter.setSpeakerphone(isCurrentlySpeakerPhone);
            if (isCurrentlySpeakerPhone || !audioRouter.isBluetoothConnected()) {
                adapter.setMuted(true);

            }
        }

        if (audioRouter != null) {
            audioRouter.updateProximityWakeLock();
        }
    }

    /**
     * Stops voicemail playback when the phone rings or goes off-hook, so a call never competes
     * with the player.
     */
    private class CallStateListener implements TelephonyStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            AppLog.logDebug(TAG, "[VM] onCallStateChanged()");
            if ((state == TelephonyManager.CALL_STATE_RINGING) ||
                    (state == TelephonyManager.CALL_STATE_OFFHOOK)) {
                stopPlayer();
            }
        }
    }

    /**
     * Matches ids without regard to case and updates every matching message, not just the first.
     */
    private void setVoicemailRead(String messageId, boolean isRead) {
        if (messageId != null && voicemails != null && voicemails.size() > 0) {
            for (VoicemailMessage vm : voicemails) {
                if (vm.getMessageId().equalsIgnoreCase(messageId)) {
                    vm.setRead(isRead);
                }
            }
        }
    }

    /**
     * Deletes the cached recording first, then removes the first matching row, recounts the badge
     * and redisplays, returning after that one match.
     */
    private void removeVoicemailFromList(String messageId) {
        AppLog.logDebug(TAG, "[VM] removeVoiceMessageFromList " + messageId);
        Utils.deleteVoicemail(Utils.getContext(), messageId);
        if (messageId != null && voicemails != null && voicemails.size() > 0) {
            for (int i = 0; i < voicemails.size(); i++) {
                if (voicemails.get(i).getMessageId().equalsIgnoreCase(messageId)) {
                    voicemails.remove(i);
                    adapter.notifyDataSetChanged();
                    updateUnreadCount(CallingModuleManager.getInstance().countUnreadItems(voicemails));
                    displayVoicemails(voicemails);
                    return;
                }
            }
        }
    }

    /**
     * Empty hook called from onViewCreated between setupViews and initAudioRouting.
     */
    public void setupData() {
    }

    /**
     * Empty hook called last in onViewCreated.
     */
    public void initState() {
    }

    /**
     * Refreshes list items whose contact has been updated.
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
                if (uri != null) {
                    List<String> pathSegments = uri.getPathSegments();
                    if (pathSegments != null && pathSegments.size() > 0) {
                        // The index advances for every message, matching or not, so it stays equal
                        // to the adapter position.
                        int index = 0;
                        if (pathSegments.get(0).equalsIgnoreCase(getString(R.string.contactsupdate))) {
                            String contactId = uri.getQueryParameter("contactId");
                            if (!TextUtils.isEmpty(contactId)) {
                                for (VoicemailMessage vm : voicemails) {
                                    if (contactId.equalsIgnoreCase(vm.getContactId())) {
                                        adapter.notifyItemChanged(index);
                                    }
                                    index++;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.logException(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Removes notifications posted under ids 1013 and 1014, passing true to each removal.
     */
    public void cancelNotifications() {
        SystemNotificationManager.getInstance().removeNotification(1013, true);
        SystemNotificationManager.getInstance().removeNotification(1014, true);
    }

    /**
     * Changes only local flags; it is called after the server confirms VM_REQID_SETALLREAD.
     */
    private void markAllRead() {
        if (voicemails != null && voicemails.size() > 0) {
            for (VoicemailMessage vm : voicemails) {
                vm.setRead(true);
            }
        }
    }

    @Override
    public void onBluetoothCallButtonPressed() {
        AppLog.logDebug(TAG, "[VM] onBluetoothCallButtonPressed");
    }

    @Override
    public void onBluetoothCallButtonLongPressed() {
        AppLog.logDebug(TAG, "[VM] onBluetoothCallButtonLongPressed");
    }

    @Override
    public void onAudioStateChanged(int state) {
        AppLog.logDebug(TAG, "[VM] onAudioStateChanged");
        if (adapter != null) {
            adapter.setMuted(true);
            if (audioRouter != null) {
                audioRouter.updateProximityWakeLock();
            }
        }
    }

    /**
     * Lets the host start proximity monitoring; it does nothing until initAudioRouting has created
     * the route manager.
     */
    public void startProximityMonitoring() {
        if (audioRouter != null) {
            audioRouter.startProximityMonitoring();
        }
    }

    /**
     * Plugging or unplugging a wired headset makes the route manager reassess the proximity wake
     * lock.
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.logDebug(TAG, "[VM] headSetReceiver broadcast");
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                if (audioRouter != null) {
                    audioRouter.updateProximityWakeLock();
                }
            }
        }
    };

    /**
     * Always dials the voicemail centre number. When callback is allowed, the type is OR-ed with
     * 0x1000 and flag 8 is added, so placeCall(2) sends 0x1002. Otherwise a plain type-1 call is
     * placed, whatever type was asked for.
     */
    public void placeCall(int callType) {
        String destination = CallingModuleManager.getInstance().getVoiceMailCenterNumber();

        if (Utils.isCallBackAllowed()) {
            CallLauncher.getInstance().placeCallWithFlags(getContext(), destination, callType | 0x1000, 8);
        } else {
            CallLauncher.getInstance().placeCall(getContext(), destination, 1);
        }
    }
}
