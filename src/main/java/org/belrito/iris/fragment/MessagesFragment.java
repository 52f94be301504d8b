/*
 * Shows the conversation list in a RecyclerView, keeps it in step with the message history store,
 * and sends row, swipe-button, context-menu and toolbar actions on to calls, room joins, profiles,
 * read marking and deletion. Data arrives on two paths: a one-off background read of all messages
 * that builds the adapter and its section decoration, and a loader (id 9001) whose results
 * handleMessagesLoaded places into that adapter. A ContentObserver registered with
 * MessageHistoryManager in onCreate forces the loader again on message, room, status and send
 * updates, and onDestroy clears it by the same window key. After each non-empty load a
 * MessageProcessor thread resolves contacts, caches vCards and fetches per-window unread counts,
 * then refreshes the list on the main thread. selectedMessage, set when a context menu is built,
 * is the conversation that every context-menu action then acts on.
 */
package org.belrito.iris.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.util.AppLog;
import com.belrito.android.xsilibrary.model.ChatContact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.MessageHeaderAdapter;
import org.belrito.iris.adapter.MessageListAdapter;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.calls.CallLauncher;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.calls.NetworkUtils;
import org.belrito.iris.calls.RoomManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.customviews.DecorationBuilder;
import org.belrito.iris.customviews.SectionDecoration;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.loader.MessageListLoader;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.ListHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.SettingsUtils;
import org.belrito.iris.util.Utils;

/**
 * Takes four listener roles on one object: clicks on context-menu items, clicks on swipe buttons
 * and the floating button, loader callbacks for the message list, and pull-to-refresh. It also
 * overrides BaseFragment hooks for the keyboard, the toolbar, navigation and menu ids.
 */
public class MessagesFragment extends BaseFragment implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
                                                              LoaderManager.LoaderCallbacks, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Log tag passed to every AppLog call in this class, including those made from the inner
     * classes.
     */
    public static final String  TAG            = "am";
    /**
     * Static, so it is shared by every instance; the observer sets it on message or room updates,
     * and once it is set handleMessagesLoaded dismisses the progress dialog after each load that
     * reaches the adapter.
     */
    private static boolean      mReloadProgres = false;
    private View                mRootView;
    private MessageListAdapter  messageAdapter;
    private MessageHeaderAdapter messageHeaderAdapter;
    /**
     * Set to null in onDestroy; onStart and several handlers check for null so they do nothing
     * after destruction.
     */
    private MessageHistoryManager mMessageListManager;
    /**
     * Conversation the open context menu refers to, taken from the hovered view's tag; when the
     * tag is not a MessageBean the earlier value stays, which the delayed room-call menu on the
     * root view relies on.
     */
    private MessageBean         selectedMessage;
    /**
     * Handler created together with the fragment; the observer posts its change callbacks through
     * it.
     */
    private Handler             handler        = new Handler();
    private MessageObserver     observer       = null;
    private View                emptyView;
    private TextView            emptyText;
    /**
     * Written by the background load and read by setupAdapter; it starts as an empty list, so
     * onStart's null check only holds after getAllMessages has returned null.
     */
    private List<MessageBean>   messages           = new ArrayList<>();
    private RecyclerView        recyclerView;
    private SwipeRefreshLayout  swipeRefreshLayout;
    /**
     * Adapter index of the highlighted row, or -1 when no row is selected.
     */
    private int                 selectedPosition   = -1;
    private int                 mTotalUnReadCount  = 0;
    /**
     * Unread badge view obtained through getUnreadCountView; onDestroyView hides it because it is
     * not part of this fragment's layout.
     */
    private TextView            unreadBadge;
    private Toolbar             toolbar;
    private ImageButton         fabButton;
    /**
     * Thread for the one-time swipe hint animation; it is never reset to null, so
     * startSwipeAnimation can start at most one animation per fragment instance.
     */
    private Thread              thread;
    /**
     * Search item of the toolbar menu, captured in configureToolbar; while its action view is
     * expanded the floating button stays hidden.
     */
    private MenuItem            searchMenuItem;
    /**
     * Created on the first non-empty load and reused later, so each new load can interrupt the
     * previous pass before it starts another.
     */
    private MessageProcessor    messageProcessor   = null;
    /**
     * Current section-header decoration; it is always removed before a new one is added so that
     * decorations do not stack on the RecyclerView.
     */
    private SectionDecoration decoration;

    /**
     * Handles every item of the message-history and dialing menus built in onCreateContextMenu,
     * acting on selectedMessage. The "dialRoom" flag arrives in a Bundle attached to the item's
     * Intent under "menuItemView"; items without that Intent read it as false. Always returns
     * true, so the click counts as consumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Intent intent = item.getIntent();
        Bundle bundle = intent != null ? intent.getBundleExtra("menuItemView") : null;
        boolean dialRoom = bundle != null ? bundle.getBoolean("dialRoom") : false;

        String contactId;
        // For group chats the other party is the opposite end of the last message (recipient when
        // the user sent it, sender otherwise); every other type uses the stored contact id.
        if (selectedMessage.getType().equalsIgnoreCase("groupchat")) {
            contactId = selectedMessage.isSender() ? selectedMessage.getTo() : selectedMessage.getFrom();
        } else {
            contactId = selectedMessage.getContactId();
        }
        switch (item.getItemId()) {
            case R.id.viewProfile:
                if (!TextUtils.isEmpty(contactId)) {
                    Bundle bundleArgs = new Bundle();
                    bundleArgs.putString("contactId", contactId);
                    HomeScreenActivity fragObj = (HomeScreenActivity)getActivity();
                    fragObj.showContactDetails(bundleArgs);
                } else {
                    AppLog.logDebug(TAG, "contactId is null");
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.video_call:
                AppLog.logDebug(TAG, "Initiating video call");
                // Voice and video differ only in the call type passed on: 1 for voice, 2 for
                // video. Group chats and dialRoom menus always dial the room rather than the
                // contact.
                if (dialRoom || "groupchat".equalsIgnoreCase(selectedMessage.getType())) {
                    startCall(selectedMessage, true, 2);
                } else {
                    startCall(selectedMessage, false, 2);
                }
                break;
            case R.id.voice_call:
                AppLog.logDebug(TAG, "Initiating voice call");
                if (dialRoom || "groupchat".equalsIgnoreCase(selectedMessage.getType())) {
                    startCall(selectedMessage, true, 1);
                } else {
                    startCall(selectedMessage, false, 1);
                }
                break;
            case R.id.mark_read:
                AppLog.logVerbose(TAG, "Marking all the message to read status for the current conversation");
                markConversationRead(selectedMessage);
                break;
            // Asks for a fresh vCard of the conversation partner before dialing, then either shows
            // the dialing menu again with dialRoom set or calls the room directly as a voice call
            // (type 1).
            case R.id.call_room:
                if (selectedMessage != null) {
                    String sendingContactId;
                    if ("groupchat".equalsIgnoreCase(selectedMessage.getType())) {
                        sendingContactId = selectedMessage.isSender() ? selectedMessage.getTo() : selectedMessage.getFrom();
                    } else {
                        sendingContactId = selectedMessage.getContactId();
                    }
                    if (!TextUtils.isEmpty(sendingContactId)) {
                        HttpManager.getInstance().fetchVCard(sendingContactId);
                    }
                }
                if (CallLauncher.getInstance().isRoomDialChoiceAvailable()) {
                    // The 100 ms delay lets the current context menu close before the next one
                    // opens on the root view; onCreateContextMenu inflates the dialing menu for
                    // the root view, and its voice or video items then reach startCall with
                    // dialRoom true.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("dialRoom", true);
                            Utils.showContextMenuWithBundle(MessagesFragment.this, mRootView, bundle);
                        }
                    }, 100);
                } else {
                    ContactRecord contact = ContactsManager.getInstance().findContactByImpId(contactId);
                    CallLauncher.getInstance().callRoom(getActivity(), contact, 1);
                }

                break;
            // When the conversation's cached vCard names the external meeting platform, its
            // meetings URL is opened instead of a room join and the method returns early; for the
            // user's own vCard this happens only when cross-launch is enabled.
            case R.id.join_room:
                AppLog.logDebug(TAG, "Onclick of Join Room from swipe options More button");
                if (selectedMessage != null) {
                    String sendingContactId2;
                    if ("groupchat".equalsIgnoreCase(selectedMessage.getType())) {
                        sendingContactId2 = selectedMessage.isSender() ? selectedMessage.getTo() : selectedMessage.getFrom();
                    } else {
                        sendingContactId2 = selectedMessage.getContactId();
                    }
                    if (!TextUtils.isEmpty(sendingContactId2)) {
                        HttpManager.getInstance().fetchVCard(sendingContactId2);
                    }
                    VCardBean vCard = messageAdapter.getVCard(selectedMessage.getWindowId());
                    if (vCard != null && "webex".equalsIgnoreCase(vCard.getPlatformSelection())) {
                        boolean isLocalContact = !TextUtils.isEmpty(sendingContactId2) && sendingContactId2.equalsIgnoreCase(HttpManager.getInstance().getUserJid());
                        if (!isLocalContact || RoomManager.getInstance().isWebexCrossLaunchEnabled()) {
                            String webexUrl = vCard.getWebexMeetingsUrl();
                            if (!TextUtils.isEmpty(webexUrl)) {
                                Utils.openUrl(webexUrl);
                            } else {
                                AppLog.logDebug(TAG, "RoomId is null failed to Join Room");
                                Toast.makeText(getActivity(), getString(R.string.room_info_not_available),
                                        Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                }
                ((IrisApp)getActivity().getApplicationContext()).getDatabase();
                String wCTUserId = null;
                if (selectedMessage.isSender()) {
                    wCTUserId = selectedMessage.getTo();
                } else {
                    wCTUserId = selectedMessage.getFrom();
                }
                if (selectedMessage.getType().equalsIgnoreCase("groupbroadcast")
                    || selectedMessage.getType().equalsIgnoreCase("groupalert")) {
                    if (selectedMessage.isSender()) {
                        wCTUserId = selectedMessage.getFrom();
                    } else {
                        wCTUserId = selectedMessage.getTo();
                    }
                }
                // A null room id means no room is known for this user, which leads to the toast
                // below. An existing room acts as a toggle: an active room is left, anything else
                // is joined through the activity.
                String roomId = RoomManager.getInstance().getChatRoomId(null, wCTUserId);
                if (roomId != null) {
                    boolean hasActiveRoom = MUCManager.getInstance().hasActiveRoomPrefix(roomId);
                    if (hasActiveRoom) {
                        MUCManager.getInstance().leaveRoom(roomId, false);
                    } else {
                        HomeScreenActivity fragObj = (HomeScreenActivity)getActivity();
                        fragObj.joinRoom2(roomId, wCTUserId);
                    }
                } else {
                    AppLog.logDebug(TAG, "RoomId is null failed to Join Room");
                    Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG)
                         .show();
                }
                break;
        }
        return true;
    }

    /**
     * Registers the observer under the class's simple name; onDestroy calls clearWindow with the
     * same name, so the two must stay paired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment adds to the activity's options menu only when isMessagingTarget() is true
        // (landing target is not messaging and the device is not a tablet); otherwise menus come
        // from the toolbar set up in initToolbar.
        setHasOptionsMenu(isMessagingTarget());
        observer = new MessageObserver(handler);
        mMessageListManager = MessageHistoryManager.getInstance();
        if (mMessageListManager != null) mMessageListManager.registerObserver(MessagesFragment.class.getSimpleName(), observer);
    }

    /**
     * Inflates the layout with a message-summary theme wrapped around the given inflater's
     * context, and logs a screen view on each creation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater themedInflater
            = inflater.cloneInContext(new ContextThemeWrapper(inflater.getContext(), R.style.MessgeSummaryTheme));
        mRootView = themedInflater.inflate(R.layout.fragment_messages, null, false);
        AnalyticsManager.getInstance().trackScreen("Conversation Summary");
        // The keyboard listener is added only on tablets, and onDestroyView removes it under the
        // same check.
        if (getResources().getBoolean(R.bool.isTablet)) {
            mRootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        }
        return mRootView;
    }

    /**
     * Order matters: bindViews must create the RecyclerView before the background load posts
     * setupAdapter, and the loader is started last so that reloadMessages has a loader to force.
     */
    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        bindViews(view);
        setupDecorations();
        setupData();
        loadMessagesAsync();
        initLoader();
    }

    /**
     * The loader id 9001 must match the one reloadMessages looks up; a different id would leave
     * forced reloads doing nothing.
     */
    private void initLoader() {
        getLoaderManager().initLoader(9001, null, this);
    }

    /**
     * While the keyboard is up, the activity's messages entry is disabled, and it is enabled again
     * when the keyboard hides.
     */
    @Override
    protected void onKeyboardShown() {
        ((HomeScreenActivity)getActivity()).setMessagesEnabled(false);
    }

    @Override
    protected void onKeyboardHidden() {
        ((HomeScreenActivity)getActivity()).setMessagesEnabled(true);
    }

    /**
     * Bind the layout elements on Message fragment Called after the view is populated
     *
     * @param rootView Root view
     */
    public void bindViews(View rootView) {
        // The toolbar comes first because initToolbar sets unreadBadge and the search item that
        // updateFabState reads at the end of this method.
        initToolbar();

        mMessageListManager = MessageHistoryManager.getInstance();
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        recyclerView =(RecyclerView) rootView.findViewById(R.id.mesgHistoryListView);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setRefreshing(false);
        emptyView = rootView.findViewById(R.id.nothingView);
        emptyText = rootView.findViewById(R.id.emptyText);

        // Tints the empty-state text and icon and colors the floating button: the icon is drawn
        // with the reverse button color and the background tint uses the primary button color.
        emptyText.setTextColor(ColorUtils.getColor(getContext(), R.color.SecondaryText));
        ImageView bigChatIcon = rootView.findViewById(R.id.chat_big);
        Utils.tintImage(bigChatIcon, R.color.SymbolicGray);

        fabButton = rootView.findViewById(R.id.fab_image_button);

        fabButton.setColorFilter(ColorUtils.getColor(getContext(), R.color.PrimaryButtonReverse), PorterDuff.Mode.SRC_ATOP);
        ViewCompat.setBackgroundTintList(fabButton,
                ColorStateList.valueOf(ColorUtils.getColor(getAppContext(), R.color.PrimaryButton)));

        fabButton.setOnClickListener(this);

        updateFabState();
    }

    /**
     * Visibility and enabled state are decided separately: the button is hidden while search is
     * expanded or new chats are not allowed, and it is dimmed to 60% alpha and disabled when there
     * is no network.
     */
    private void updateFabState() {
        updateFabVisibility(searchMenuItem == null || !searchMenuItem.isActionViewExpanded());

        if (NetworkUtils.getInstance().isConnected(getActivity())) {
            fabButton.setAlpha(1f);
            fabButton.setEnabled(true);
        } else {
            fabButton.setAlpha(0.6f);
            fabButton.setEnabled(false);
        }
    }

    /**
     * The toolbar opens in split mode only when isMessagingTarget() is false and the arguments
     * carry a "fragmentId" other than -1.
     */
    private void initToolbar() {
        Bundle args = getArguments();
        Bundle config = new Bundle();
        config.putSerializable("target", DeploymentModel.TargetType.MESSAGING);
        config.putBoolean("leftMenu", true);
        config.putBoolean("split", !isMessagingTarget() && args != null && args.getInt("fragmentId", -1) != -1);
        toolbar = setupToolbar(config);
        unreadBadge = getUnreadCountView();
        updateToolbarTitles();
    }

    /**
     * Collapses any open search view, shows the "messages" title, and passes null for subtitle and
     * cancel so those views are hidden.
     */
    public void updateToolbarTitles() {
        if (toolbar != null) {
            toolbar.collapseActionView();
            setTextOrHide(getTitleView(), getString(R.string.messages));
            setTextOrHide(getSubtitleView(), null);
            setTextOrHide(getCancelView(), null);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Starts a new unmanaged thread on each call; its only result is the post of setupAdapter to
     * the main thread.
     */
    public void loadMessagesAsync() {
        (new Thread(() -> loadMessagesInBackground())).start();
    }

    private void loadMessagesInBackground() {
        // Skips the read when the activity is gone or reports its UI as already loaded, in which
        // case no adapter is built on this path.
        if (getActivity() == null || getActivity().isFinishing() || ((HomeScreenActivity)getActivity()).isUiLoaded()) return;

        messages = mMessageListManager.getAllMessages();

        runOnMainThread(() -> setupAdapter());
    }

    /**
     * Builds a new adapter and decoration around the messages read in the background. The header
     * adapter is seeded with the full list and then given the adapter's filtered messages, and the
     * adapter reports changes to it as its listener. Any exception is logged and the list is left
     * as it was.
     */
    private void setupAdapter() {
        try {
            // Removing the old decoration first keeps section headers from being drawn twice when
            // the adapter is rebuilt.
            if (decoration != null) {
                recyclerView.removeItemDecoration(decoration);
            }
            messageAdapter = new MessageListAdapter(getActivity(), 0, messages, this);
            messageAdapter.setHasStableIds(true);
            recyclerView.setAdapter(messageAdapter);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getAppContext());
            recyclerView.setLayoutManager(layoutManager);
            DecorationBuilder decorationBuilder = new DecorationBuilder();
            decorationBuilder.setAdapter(messageAdapter);
            decorationBuilder.setRecyclerView(recyclerView);
            messageHeaderAdapter = new MessageHeaderAdapter(getContext(), messages);
            messageHeaderAdapter.setMessages(messageAdapter.getFilteredMessages());
            messageAdapter.setListener(messageHeaderAdapter);

            decorationBuilder.setHeaderAdapter(messageHeaderAdapter);
            decoration = decorationBuilder.build();
            recyclerView.addItemDecoration(decoration);

            ListHelper.attach(recyclerView).setOnItemClickListener(new ListHelper.OnItemClickListener() {
                @Override
                public void onItemClick(RecyclerView parent, int position, View v) {
                    // Handle item click and set the selection
                    MessageBean message = messageAdapter.getItem(position);
                    // Rows with msgId "1000" or "-200" are the extra rows that
                    // handleMessagesLoaded inserts, so tapping them does nothing.
                    if (message != null && (message.getMsgId().equalsIgnoreCase("1000")
                            || message.getMsgId().equalsIgnoreCase("-200"))) {
                        return;
                    }

                    // On a tablet in landscape, tapping the row that is already selected does
                    // nothing; elsewhere every tap opens the conversation again.
                    if (!Utils.isTabletLandscape() || selectedPosition != position) {
                        selectMessage(position);
                    }
                }
            });
        } catch (Exception e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }
    }

    /**
     * Called when a flag changes: rebuilds the menu and the floating button state, and on start
     * also pushes reads that were made offline to the server.
     */
    @Override
    public void onFlagChanged(boolean start) {
        refreshOptionsMenu();
        updateFabState();
        if (start) {
            MessageHistoryManager.getInstance().syncOfflineReads();
        }
    }

    /**
     * Marks the selected message to selected state.
     *
     * @param position int selected message position
     */

    private void selectMessage(int position) {
        MessageBean message = messageAdapter.getItem(position);
        if (message == null) {
            return;
        }
        if (selectedPosition != position) {
            clearSelection(false);
        }
        message.setSelected(true);


        int count = mMessageListManager.getMessageCountForWindow(message.getWindowId());
        AnalyticsManager.getInstance().getLogger().logConversationOpen(message.getType(), count);
        ((HomeScreenActivity)getActivity()).closeSlidingPanel();
        ((HomeScreenActivity)getActivity()).openMessage(message);
        markConversationRead(message);
        selectedPosition = position;

        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Clear the selection and reset the default display mode
     */
    public void clearSelection(boolean notify) {
        if (selectedPosition != -1
                && messageAdapter != null && messageAdapter.getItemCount() > selectedPosition) {

            MessageBean messageBean = messageAdapter.getItem(selectedPosition);

            if (messageBean != null) {

                messageBean.setSelected(false);
                if (notify) {
                    messageAdapter.notifyDataSetChanged();
                }
            }
        }
        selectedPosition = -1;
    }

    public void refreshList() {
        if (messageAdapter != null) {
            clearSelection(false);

            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The loader behind id 9001; each forceLoad gives a fresh list to onLoadFinished.
     */
    @Override
    public Loader<List<MessageBean>> onCreateLoader(int id, Bundle args) {
        return new MessageListLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleMessagesLoaded(loader, (List) data);
    }

    /**
     * Places a loader result into the adapter built by setupAdapter and does nothing with it while
     * that adapter does not exist yet. The refresh spinner is stopped before the early return, so
     * a pull-to-refresh never stays spinning when the result is discarded.
     */
    public void handleMessagesLoaded(Loader<List<MessageBean>> loader, final List<MessageBean> data) {
        swipeRefreshLayout.setRefreshing(false);
        Activity activity = getActivity();
        if (isRemoving() || activity == null || activity.isFinishing() || ((HomeScreenActivity)getActivity()).isUiLoaded()) return;

        if (messageAdapter != null) {
            messageAdapter.hideFooter();
            if (data != null && data.size() > 0) {
                // A later load interrupts the earlier processor pass; enqueue copies the data
                // before the extra rows below are added, so the processor only sees real
                // conversations.
                if (messageProcessor == null) {
                    messageProcessor = new MessageProcessor();
                } else {
                    messageProcessor.stop();
                }
                messageProcessor.enqueue(data);
                messageProcessor.start();
                selectedPosition = -1;
                emptyView.setVisibility(View.GONE);
                messageAdapter.clear();

                // Adds a trailing row (msgId "1000") when more than one conversation nearly fills
                // the view. Example: 8 rows at 72 px in a 600 px view gives 576 >= 528, so the row
                // is added; a single conversation never gets one.
                int viewHeight = recyclerView.getHeight();
                int itemHeight = (int)getResources().getDimension(R.dimen.message_list_item_height);
                if (data.size() > 1 && data.size() * itemHeight >= (viewHeight -itemHeight)) {
                    MessageBean messageBean = new MessageBean();
                    messageBean.setMsgId("1000");
                    data.add(messageBean);
                }

                // Selection is restored before the rows go to the adapter, so the restored
                // position matches the list as it stands at this point.
                restoreSelection(data);
                messageAdapter.appendMessages(data);
                messageAdapter.notifyDataSetChanged();
                setHasOptionsMenu(isMessagingTarget());
                // The badge is updated from the total unread count only on tablets.
                if (mMessageListManager != null && (Utils.isTabletLandscape()
                        || getResources().getBoolean(R.bool.isTablet))) {
                    mTotalUnReadCount = mMessageListManager.getTotalCount();
                    updateUnreadBadge(mTotalUnReadCount);
                }

                // A leading row (view type 3, msgId "-200") is added only when there are unread
                // messages and a pull-to-refresh set the RecyclerView's data tag to true;
                // otherwise the tag is reset to false so the row is not shown after later loads.
                if (mTotalUnReadCount > 0
                        && recyclerView != null && recyclerView.getTag(R.id.data) != null
                        && (boolean)recyclerView.getTag(R.id.data)) {
                    MessageBean messageBean = new MessageBean();
                    messageBean.setMessageViewType(3);
                    messageBean.setMsgId("-200");
                    data.add(0, messageBean);
                    // The inserted row sits at index 0 of data, so the selected position moves
                    // down by one to stay on the same conversation.
                    if (selectedPosition != -1) {
                        selectedPosition = selectedPosition + 1;
                    }
                } else {
                    if (recyclerView != null) {
                        recyclerView.setTag(R.id.data, false);
                    }
                }
                // Looks for the index in data after both extra rows have been inserted; a match
                // opens that conversation and dismisses call dialogs. The swipe hint is given
                // position 1 when the unread count is positive and 0 otherwise.
                int finalIndex = findWindowIndex(data);
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalIndex != -1) {
                            clearSelection(false);
                            CallingModuleManager.getInstance().dismissCallDialogs();
                            selectMessage(finalIndex);
                        }
                        refreshOptionsMenu();
                        updateDecoration();
                        startSwipeAnimation(mTotalUnReadCount > 0 ? 1 : 0);
                        updateFabState();

                        openPendingDetails();
                    }
                });
            } else {
                // The empty view depends on what the adapter holds rather than on data, so a null
                // result leaves the earlier rows and the list stays visible.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (data != null) { // a load that found no conversations, not one that failed
                            messageAdapter.clear();
                        }
                        messageAdapter.notifyDataSetChanged();
                        updateDecoration();
                        updateFabState();
                        openPendingDetails();
                        if (messageAdapter.getMessages() == null || messageAdapter.getMessages().size() <= 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                });
            }
            if (mReloadProgres) Utils.dismissProgress();
        }
    }

    /**
     * Rebuilds the section decoration after each load because the header rows follow the adapter's
     * current content.
     */
    private void updateDecoration() {
        if (decoration != null) {
            recyclerView.removeItemDecoration(decoration);
        }
        DecorationBuilder decorationBuilder = new DecorationBuilder();
        decorationBuilder.setAdapter(messageAdapter);
        decorationBuilder.setRecyclerView(recyclerView);
        decorationBuilder.setHeaderAdapter(messageHeaderAdapter);
        decoration = decorationBuilder.build();
        recyclerView.addItemDecoration(decoration);
    }

    /**
     * When isMessagingTarget() is false the toolbar menu belongs to this fragment, so it is
     * prepared directly; otherwise the activity's options menu is invalidated.
     */
    private void refreshOptionsMenu() {
        if (getActivity() != null) {
            if (!isMessagingTarget()) {
                onPrepareOptionsMenu(toolbar.getMenu());
            } else {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Tablet only: shows call history for a pending "details" bundle and then replaces it with
     * null in the arguments, so a later load does not open it again. Returns true whenever such a
     * bundle was present, even if it held no "message".
     */
    private boolean openPendingDetails() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            Bundle arguments = getArguments();
            if (arguments != null && arguments.getBundle("details") != null) {
                Bundle details = arguments.getBundle("details");
                if (details.getSerializable("message") != null) {
                    ((HomeScreenActivity)getActivity()).showCallHistory(details, null);
                }
                arguments.putBundle("details", null);
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the rows in order and stops at the first one whose view type is 1 or 2; the result is
     * true only when that row is type 2. Example: types [3, 2, 1] give true, [1, 2] give false,
     * and a list with neither type gives false.
     */
    private boolean hasMessageHeader() {
        boolean hasHeader = false;
        if (messageAdapter != null) {
            int count = messageAdapter.getItemCount();
            for (int i = 0; i < count; i++) {
                if (messageAdapter.getItem(i).getMessageViewType() == 1) {
                    hasHeader = false;
                    break;
                } else if (messageAdapter.getItem(i).getMessageViewType() == 2) {
                    hasHeader = true;
                    break;
                }
            }
        }
        return hasHeader;
    }

    /**
     * Leave all the joined rooms
     */
    public void leaveAllJoinedRooms() {
        if (messageAdapter != null) {
            MUCManager.getInstance().leaveAllRooms();
        }
    }

    /**
     * Empties the adapter when the loader's data becomes invalid; any exception from the adapter
     * is logged.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        try {
            if (messageAdapter != null) {
                messageAdapter.clear();
                messageAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onDestroyView() {
        // The badge is hidden here because the view that holds it outlives this fragment's view.
        unreadBadge.setVisibility(View.GONE);
        if (getResources().getBoolean(R.bool.isTablet)) {
            mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
        super.onDestroyView();
    }

    /**
     * Stop the swipe animation thread, remove the observer added and remove the progress view
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.dismissProgress();
        if (mMessageListManager != null) {
            mMessageListManager.clearWindow(MessagesFragment.class.getSimpleName());
            mMessageListManager = null;
        }
        if (getActivity() != null && !getActivity().isFinishing() && isMessagingTarget()) {
            ((HomeScreenActivity)getActivity()).setNavigationState(false, null, -1);
        }
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Reload the messages when the fragment starts
     */
    @Override
    public void onStart() {
        // The progress dialog appears only when messages is null; every start with a live history
        // manager forces the loader again.
        super.onStart();
        if (mMessageListManager != null) {
            if (messages == null) {
                Utils.showProgress(getActivity(), "");
            }
            reloadMessages();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.dismissProgress();
    }

    /**
     * Hands the text to the adapter's filter; before the first adapter exists the call does
     * nothing.
     */
    public void filterMessages(String filter) {
        if (messageAdapter != null) messageAdapter.getFilter().filter(filter);
    }

    /**
     * 
     * ContentObserver which handles updating the UI
     * 
     */
    class MessageObserver extends ContentObserver {
        /**
         * Constructor for MessageObserver
         *
         * @param handler Handler
         */
        public MessageObserver(Handler handler) {
            super(handler);
        }

        /**
         * Callback method called whenever the content of the MessageObserver changes
         *
         * @param selfChange true if the change was caused by this observer
         * @param uri Uri of the content to be updated
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Any exception in the handling is logged rather than thrown, so one bad update does
            // not stop later ones.
            try {
                super.onChange(selfChange, uri);
                if (getActivity() == null) return;
                AppLog.logVerbose(TAG, "Updating the Message screen " + uri.toString());
                // Matched by prefix, so every URI under the message-update string, including its
                // "/server" form, takes this branch. The new-text sound plays only while
                // Utils.allowLogging is true; it is cleared here, so later updates stay silent
                // until that flag is set again.
                if (uri.toString().startsWith(getString(R.string.messageupdate))
                    || uri.toString().equals(getString(R.string.mucroomlistupdate))) {
                    mReloadProgres = true;
                    if (Utils.allowLogging) {
                        Utils.playSound(R.raw.newtext);
                    }
                    Utils.allowLogging = false;
                    reloadMessages();
                    // For server-side updates, the message notifications are cancelled once the
                    // total unread count reaches zero.
                    if (uri.toString().equals(getString(R.string.messageupdate) + "/server")) {
                        if (mMessageListManager != null) {
                            int totalUnreadCount = mMessageListManager.getTotalCount();
                            AppLog.logDebug(TAG, "totalUnreadCount " + totalUnreadCount);
                            if (totalUnreadCount == 0) {
                                mMessageListManager.cancelMessageNotifications();
                            }
                        }
                    }
                } else if (uri.toString().equals(getString(R.string.vcardupdate))) {
                    ((HomeScreenActivity)getActivity()).refreshMenuFrame();
                    messageAdapter.notifyDataSetChanged();
                    refreshVCards();
                } else if (uri.toString().equals(getString(R.string.messagestatusupdate))) {
                    reloadMessages();
                } else if (uri.toString().equals(getString(R.string.messageupdate_send))) {
                    reloadMessages();
                } else if (uri.toString().equals(getString(R.string.vcardupdate))) {
                    refreshVCards();
                } else {
                    messageAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                AppLog.logException(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Builds the context menu for a swipe "more" button, a swipe call button or the root view,
     * then attaches this fragment as click listener to every item. For "more" it starts from the
     * message-history menu and hides, removes or retitles items by conversation type and room call
     * type.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View hoveredView, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, hoveredView, menuInfo);
        MenuInflater menuInflater = getActivity().getMenuInflater();
        // Only a MessageBean tag replaces selectedMessage, so the root view's delayed menu keeps
        // working on the conversation picked earlier.
        if (hoveredView.getTag() != null && hoveredView.getTag() instanceof MessageBean) {
            selectedMessage = (MessageBean)hoveredView.getTag();
        }
        if (hoveredView.getId() == R.id.swipeMore) {
            menuInflater.inflate(R.menu.message_history_menu, menu);
            String messageType = null;
            if (selectedMessage != null) {
                messageType = selectedMessage.getType();
            }
            if (messageType != null) {
                // For one-to-one chats the join item is shown; call type 2 hides the room call
                // item, type 1 retitles the join item to join or leave according to whether the
                // room is active, and any other type hides the join item.
                if (messageType.equalsIgnoreCase("chat")) {
                    menu.findItem(R.id.join_room).setVisible(true);
                    String contactId = selectedMessage.isSender() ? selectedMessage.getTo() : selectedMessage.getFrom();
                    int callType = RoomManager.getInstance().getCallType(contactId);
                    if (callType == 2) {
                        MenuItem call = menu.findItem(R.id.call_room);
                        call.setVisible(false);
                    } else if (callType == 1) {
                        String roomId = RoomManager.getInstance().getChatRoomId(null, contactId);
                        boolean hasActiveRoom = MUCManager.getInstance().hasActiveRoomPrefix(roomId);
                        if (hasActiveRoom) {
                            MenuItem call = menu.findItem(R.id.join_room);
                            call.setTitle(R.string.menu_leave_room);
                        } else {
                            MenuItem call = menu.findItem(R.id.join_room);
                            call.setTitle(R.string.join_room);
                        }
                    } else {
                        MenuItem join = menu.findItem(R.id.join_room);
                        join.setVisible(false);
                    }
                } else if (messageType.equalsIgnoreCase("groupalias")) {
                    menu.removeItem(R.id.viewProfile);
                    menu.removeItem(R.id.call_room);
                    menu.removeItem(R.id.join_room);
                } else if (messageType.equalsIgnoreCase("groupbroadcast") || messageType.equalsIgnoreCase("groupalert")) {
                    // A broadcast or alert the user sent offers the room actions of the sender's
                    // own room but no profile, no room call and no mark read; one the user
                    // received offers the profile, mark read when its window has unread messages,
                    // and no room actions.
                    if(selectedMessage.isSender() ) {
                        menu.removeItem(R.id.mark_read);
                        MenuItem join = menu.findItem(R.id.join_room);
                        join.setVisible(true);
                        String contactId = selectedMessage.getFrom();
                        int callType = RoomManager.getInstance().getCallType(contactId);
                        if (callType == 2) {
                            MenuItem call = menu.findItem(R.id.call_room);
                            call.setVisible(false);
                        } else if (callType == 1) {
                            String roomId = RoomManager.getInstance().getChatRoomId(null, contactId);
                            boolean hasActiveRoom = MUCManager.getInstance().hasActiveRoomPrefix(roomId);
                            if (hasActiveRoom) {
                                MenuItem call = menu.findItem(R.id.join_room);
                                call.setTitle(R.string.menu_leave_room);
                            } else {
                                MenuItem call = menu.findItem(R.id.join_room);
                                call.setTitle(R.string.join_room);
                            }
                        } else {
                            MenuItem joinItem = menu.findItem(R.id.join_room);
                            joinItem.setVisible(false);
                        }

                        menu.removeItem(R.id.viewProfile);
                        menu.removeItem(R.id.call_room);
                    } else {
                        MenuItem viewprofile=menu.findItem(R.id.viewProfile);
                        viewprofile.setVisible(true);
                        if (MessageHistoryManager.getInstance().getUnreadCountForWindow(
                                selectedMessage.getWindowId()) > 0) {
                            MenuItem mark_read = menu.findItem(R.id.mark_read);
                            mark_read.setVisible(true);
                        }
                        menu.removeItem(R.id.call_room);
                        menu.removeItem(R.id.join_room);
                    }
                } else if (messageType.equalsIgnoreCase("groupchat")) {
                    if (HttpManager.getInstance().getUserJid().equalsIgnoreCase(
                            selectedMessage.isSender() ? selectedMessage.getTo() : selectedMessage.getFrom())) {
                        menu.removeItem(R.id.viewProfile);
                    }
                    MenuItem join = menu.findItem(R.id.join_room);
                    join.setVisible(true);
                    String contactId = (selectedMessage.isSender()) ? selectedMessage.getTo() : selectedMessage.getFrom();
                    int callType = RoomManager.getInstance().getCallType(contactId);
                    if (callType == 2) {
                        MenuItem call = menu.findItem(R.id.call_room);
                        call.setVisible(false);
                    } else if (callType == 1) {
                        String roomId = RoomManager.getInstance().getChatRoomId(null, contactId);
                        boolean hasActiveRoom = MUCManager.getInstance().hasActiveRoomPrefix(roomId);
                        if (hasActiveRoom) {
                            MenuItem call = menu.findItem(R.id.join_room);
                            call.setVisible(false);
                        } else {
                            MenuItem call = menu.findItem(R.id.join_room);
                            call.setVisible(true);
                            call.setTitle(R.string.join_room);
                        }
                    } else {
                        MenuItem joinItem = menu.findItem(R.id.join_room);
                        joinItem.setVisible(false);
                    }
                    menu.removeItem(R.id.call_room);
                } else if (messageType.equalsIgnoreCase("SMS")) {
                    menu.removeItem(R.id.call_room);
                    menu.removeItem(R.id.join_room);
                } else {
                    menu.removeItem(R.id.join_room);
                }

            }
            // Checks that apply to every type: the room call item survives only when
            // isMyRoomForCall accepts the contact, and outside UCaaS mode it also needs a
            // non-empty conference string; mark read is removed when the window has no unread
            // messages.
            String contactId = selectedMessage.getType().equalsIgnoreCase("groupchat")
                    ? selectedMessage.isSender() ? selectedMessage.getTo() : selectedMessage.getFrom()
                    : selectedMessage.getContactId();
            ContactRecord contact = ContactsManager.getInstance().findContactByImpId(contactId);
            ChatContact contactProxy = null;
            if (contact != null) {
                contactProxy = ContactsManager.getInstance().toContactInfo(contact);
            }
            if (!RoomManager.getInstance().isMyRoomForCall(contactProxy)) {
                menu.removeItem(R.id.call_room);
            } else if (!Utils.isUcaasMode()) {
                String conferenceId = null;
                if (contactProxy != null) {
                    Utils.populateConferenceInfo(contactProxy);
                    conferenceId = RoomManager.getInstance().getConfCallString(contactProxy);
                }

                if (TextUtils.isEmpty(conferenceId)) {
                    menu.removeItem(R.id.call_room);
                }
            }
            if (MessageHistoryManager.getInstance().getUnreadCountForWindow(selectedMessage.getWindowId()) == 0) {
                menu.removeItem(R.id.mark_read);
            }
        }

        Bundle bundle = null;
        // The dialing menu is added for the root view and for swipe call buttons, and the Bundle
        // in the view's data tag is attached to every item so that onMenuItemClick can read
        // "dialRoom".
        if (hoveredView == mRootView || hoveredView.getId() == R.id.swipeCall) {
            menuInflater.inflate(R.menu.dialing_service_menu, menu);
            bundle = (Bundle) hoveredView.getTag(R.id.data);
        }
        for (int i = 0, size = menu.size(); i < size; i++) {
            if (bundle != null) {
                Intent intent = new Intent();
                intent.putExtra("menuItemView", bundle);
                menu.getItem(i).setIntent(intent);
            }
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    /**
     * Marks the window read with mode 2, logs the count, and forces a reload; windows that are
     * already read trigger no write and no reload.
     */
    private void markConversationRead(final MessageBean messageBean) {
        int unread = MessageHistoryManager.getInstance().getUnreadCountForWindow(messageBean.getWindowId());
        if (messageBean != null && unread > 0) {
            mMessageListManager.markWindowRead(messageBean.getWindowId(), 2);
            AnalyticsManager.getInstance().getLogger().logMarkRead("conversation", unread);
            reloadMessages();
        }
    }

    /**
     * Reload the messages by forcing the message loader to load again
     */
    private void reloadMessages() {
        // Does nothing before the loader exists or after the activity starts finishing; otherwise
        // forceLoad makes the loader deliver a new result to handleMessagesLoaded.
        if (getActivity() == null || getActivity().isFinishing()) return;

        Loader<List<MessageBean>> loader = getLoaderManager().getLoader(9001);
        if (loader != null) {
            AppLog.logVerbose(TAG, "Force load in reloadMessageHistory()");
            loader.forceLoad();
        }
    }

    /**
     * Handles clicks from swipe buttons and header controls, with the conversation taken from the
     * clicked view's tag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.markAllReadButton:
                AppLog.logVerbose(TAG, "Marking all the messages to read status");
                int unreadCount = mMessageListManager.getUnreadCount();
                AnalyticsManager.getInstance().getLogger().logMarkRead("all", unreadCount);
                mMessageListManager.markAllRead(2);
                reloadMessages();
                break;
            // The same mark-all-read steps as the button above, but behind a confirmation dialog;
            // any answer other than positive just dismisses it.
            case R.id.unreadcount:
                Utils.showDialog(getActivity(), "", getString(R.string.title_mark_all_messages_read),
                        getString(R.string.action_mark), getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                int unreadCount = mMessageListManager.getUnreadCount();
                                AnalyticsManager.getInstance().getLogger().logMarkRead("all", unreadCount);
                                mMessageListManager.markAllRead(2);
                                reloadMessages();
                            } else {
                                dialog.dismiss();
                            }
                        }
                    });
                break;
            // Marks the conversation read before deleting it, then logs a conversation event with
            // the window's message count. The row leaves the adapter and the voicemail badge
            // updates only when deleteWindow returns true.
            case R.id.swipeDelete:
                MessageBean messageBean = (MessageBean)v.getTag();
                if (messageBean != null) {
                    markConversationRead(messageBean);
                }
                int count = mMessageListManager.getMessageCountForWindow(messageBean.getWindowId());
                AnalyticsManager.getInstance().getLogger().logConversationOpen(messageBean.getType(), count);
                if (MessageHistoryManager.getInstance().deleteWindow(messageBean.getWindowId())) {
                    messageAdapter.removeMessage(messageBean);
                    ((IrisApp)getActivity().getApplicationContext()).updateVoicemailBadge();
                }
                break;
            // Shows a progress dialog and leaves the room of the other party without a
            // confirmation.
            case R.id.leaveRoom:
                AppLog.logDebug(TAG, "Onclick of Leave Room");
                MessageBean message = (MessageBean)v.getTag();
                String contactId = message.isSender() ? message.getTo() : message.getFrom();
                String roomId = RoomManager.getInstance().getChatRoomId(null, contactId);
                Utils.showProgress(getActivity(), "");
                MUCManager.getInstance().leaveRoom(roomId, false);
                break;
            case R.id.joinRoom:
                AppLog.logDebug(TAG, "Onclick of Join Room Button");
                String contactId1 = null;
                ((IrisApp)getActivity().getApplicationContext()).getDatabase();
                MessageBean message1 = (MessageBean)v.getTag();
                if (message1 != null) {
                    // The same meeting-URL shortcut as the join_room menu item; when it does not
                    // apply, the room of the other party (recipient if the user sent the message,
                    // sender otherwise) is joined. Unlike the menu item, an active room is never
                    // left here.
                    VCardBean vCard = messageAdapter.getVCard(message1.getWindowId());
                    if (vCard != null && "webex".equalsIgnoreCase(vCard.getPlatformSelection())) {
                        if ("groupchat".equalsIgnoreCase(message1.getType())) {
                            contactId1 = message1.isSender() ? message1.getTo() : message1.getFrom();
                        } else {
                            contactId1 = message1.getContactId();
                        }
                        boolean isLocalContact = !TextUtils.isEmpty(contactId1)
                            && contactId1.equalsIgnoreCase(HttpManager.getInstance().getUserJid());
                        if (!isLocalContact || RoomManager.getInstance().isWebexCrossLaunchEnabled()) {
                            String webexUrl = vCard.getWebexMeetingsUrl();
                            if (!TextUtils.isEmpty(webexUrl)) {
                                Utils.openUrl(webexUrl);
                            } else {
                                AppLog.logDebug(TAG, "RoomId is null failed to Join Room");
                                Toast.makeText(getActivity(), getString(R.string.room_info_not_available),
                                        Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                    }
                    contactId1 = null;
                    if (message1.isSender()) {
                        contactId1 = message1.getTo();
                    } else {
                        contactId1 = message1.getFrom();
                    }

                    String roomId1 = RoomManager.getInstance().getChatRoomId(null, contactId1);
                    if (roomId1 != null) {
                        HomeScreenActivity fragObj = (HomeScreenActivity)getActivity();
                        fragObj.joinRoom2(roomId1, contactId1);
                    } else {
                        AppLog.logDebug(TAG, "RoomId is null failed to Join Room");
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG)
                             .show();
                    }
                }
                break;
            case R.id.swipeProfile:
                MessageBean msg = (MessageBean)v.getTag();
                // Uses the stored contact id directly, without the group-chat recipient/sender
                // logic used elsewhere; when it is empty a generic error toast is shown.
                if (msg == null || TextUtils.isEmpty(msg.getContactId())) {
                    AppLog.logDebug(TAG, "either messageBeen is null or contactId");
                    Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
                } else {
                    Bundle bundleArgs = new Bundle();
                    bundleArgs.putString("contactId", msg.getContactId());
                    HomeScreenActivity fragObj = (HomeScreenActivity)getActivity();
                    fragObj.showContactDetails(bundleArgs);
                }
                break;
            case R.id.swipeCall:
                // The button's label decides the path. Html.fromHtml turns the string resource
                // into plain text so it can be compared with the button text; a match means a room
                // call, anything else means a call to the contact.
                String join = Utils.isSelfActivationRequired()?Html.fromHtml(getString(R.string.btn_join_room)).toString():Html.fromHtml(getString(R.string.call_room_swipe_btn)).toString();
                if (((Button) v).getText().toString().equalsIgnoreCase(join)) {
                    MessageBean bean1 = (MessageBean)v.getTag();
                    String contact = null;
                    if ("groupchat".equalsIgnoreCase(bean1.getType())) {
                        contact = bean1.isSender() ? bean1.getTo() : bean1.getFrom();
                    } else {
                        contact = bean1.getContactId();
                    }
                    if (!TextUtils.isEmpty(contact)) {
                        HttpManager.getInstance().fetchVCard(contact);
                    }
                    // When a dial choice exists the dialing menu is shown with the bundle, and
                    // onMenuItemClick later picks voice or video; otherwise a voice call (type 1)
                    // starts at once.
                    if (CallLauncher.getInstance().isRoomDialChoiceAvailable()) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("dialRoom", true);
                        Utils.showContextMenuWithBundle(this, v, bundle);
                    } else {
                        startCall((MessageBean) v.getTag(), true, 1);
                    }
                } else {
                    if (CallLauncher.getInstance().isDialChoiceAvailable()) {
                        Utils.showContextMenu(this, v);
                    } else {
                        startCall((MessageBean) v.getTag(), false, 1);
                    }
                }
                break;
            case R.id.swipeMore:
                Utils.showContextMenu(this, v);
                break;
            // Opens a new conversation through the activity with mode 2.
            case R.id.fab_image_button:
                ((HomeScreenActivity)getActivity()).openNewChat(true, (List) null, 2);
                break;
        }
    }

    /**
     * Online, the ids are new broadcast plus search unless broadcasts are disabled; offline, only
     * search. The header check and the JID check do not change the result in either branch.
     */
    @Override
    public int[] getMenuItemIds() {
        int[] ids;
        boolean isConnected = NetworkUtils.getInstance().isConnected(getActivity());
        if (isConnected) {
            boolean isHeaderRow = hasMessageHeader();
            if (isHeaderRow && Utils.isContactValid(HttpManager.getInstance().getUserJid())) {
                if (getResources().getBoolean(R.bool.disableBroadcast)) {
                    ids = new int[] { R.id.action_search };
                } else {
                    ids = new int[] { R.id.action_new_broadcast, R.id.action_search };
                }
            } else if (getResources().getBoolean(R.bool.disableBroadcast)) {
                ids = new int[] { R.id.action_search };
            } else {
                ids = new int[] { R.id.action_new_broadcast, R.id.action_search };
            }
        } else {
            boolean isHeaderRow = hasMessageHeader();
            if (isHeaderRow && Utils.isContactValid(HttpManager.getInstance().getUserJid())) {

                ids = new int[] { R.id.action_search };
            } else {

                ids = new int[] { R.id.action_search };
            }
        }

        // Example: {new broadcast, search} gives pos = 2 and {new broadcast, search, new SMS};
        // {search} gives pos = 1 and {search, new SMS}. The second arraycopy moves whatever lies
        // at or after pos up by one.
        if (Utils.isSmsEnabled()) {
            int offset = 1;

            // insert the new SMS action after the first two entries, or at the end if there are fewer
            int[] copy = new int[ids.length + offset];
            int pos = Math.min(2, ids.length);
            System.arraycopy(ids, 0, copy, 0, pos);
            copy[pos] = R.id.action_new_sms;

            System.arraycopy(ids, pos, copy, pos + offset, ids.length - pos);
            ids = copy;
        }
        return ids;
    }

    /**
     * Leave-all, new broadcast, broadcast-to-all, new SMS and search return false after acting;
     * only mark-all-read returns true. Unknown ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_leave_all_joined_rooms:
                AppLog.logDebug(TAG, "Onclick of Leave All the Joined Rooms");
                // Leaving all rooms happens only after the positive button; the dialog's other
                // buttons just dismiss it.
                Utils.showDialog(getActivity(), getString(R.string.leave_all_rooms_dialog_title),
                        getString(R.string.leave_all_room_message), getString(R.string.leave_rooms),
                        getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int button) {
                                if (button == DialogInterface.BUTTON_POSITIVE) {
                                    AppLog.logDebug(TAG, "Onclick of Leave Room");
                                    leaveAllJoinedRooms();
                                } else {
                                    dialog.dismiss();
                                }
                            }
                        });
                return false;
            case R.id.action_mark:
                AppLog.logVerbose(TAG, "Marking all the messages to read status");
                int unreadCount = mMessageListManager.getUnreadCount();
                AnalyticsManager.getInstance().getLogger().logMarkRead("all", unreadCount);
                mMessageListManager.markAllRead(2);
                reloadMessages();
                return true;
            case R.id.action_new_broadcast:
                // New broadcast, broadcast to all and new SMS open the new-chat screen with modes
                // 4, 8 and 16 respectively.
                HomeScreenActivity homeScreenActivity = (HomeScreenActivity)getActivity();
                homeScreenActivity.openNewChat(false, (List) null, 4);
                return false;
            case R.id.action_broadcast_all:
                ((HomeScreenActivity)getActivity()).openNewChat(false, (List) null, 8);
                return false;
            case R.id.action_new_sms:
                AppLog.logDebug(TAG, "Launching New SMS Screen.");
                homeScreenActivity = (HomeScreenActivity)getActivity();
                homeScreenActivity.openNewChat(false, (List) null, 16);
                return false;
            case R.id.action_search:
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Does not reload by itself: it hides the swipe spinner, shows the adapter's footer, sets the
     * RecyclerView's data tag so the next load may add the leading unread row, and registers the
     * push token again. handleMessagesLoaded hides the footer.
     */
    @Override
    public void onRefresh() {
        if (toolbar != null) {
            toolbar.collapseActionView();
        }
        swipeRefreshLayout.setRefreshing(false);
        if (messageAdapter != null) {
            messageAdapter.showFooter();
            messageAdapter.notifyDataSetChanged();
        }
        if (recyclerView != null) {
            recyclerView.setTag(R.id.data, true);
        }
        HttpManager.getInstance().registerPushToken();
    }

    /**
     * Example: 150 shows "99+" at text size 10 in the default unit, and 5 shows "5" at the size
     * saved before the first shrink, restored in pixels.
     */
    private void updateUnreadBadge(int unreadCount) {
        if (unreadCount > 0) {
            unreadBadge.setVisibility(View.VISIBLE);
            // The badge is the activity's and outlives this fragment, so its own size is kept on
            // it before the first shrink.
            if (unreadBadge.getTag(R.id.unreadcount) == null) {
                unreadBadge.setTag(R.id.unreadcount, unreadBadge.getTextSize());
            }
            if (unreadCount > 99) {
                unreadBadge.setTextSize(10);
                unreadBadge.setText(String.valueOf(99) + "+");
            } else {
                unreadBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) unreadBadge.getTag(R.id.unreadcount));
                unreadBadge.setText(String.valueOf(unreadCount));
            }

        } else {

            unreadBadge.setVisibility(View.GONE);
        }
    }

    /**
     * A request to show the button is granted only when new conversations are allowed and chat is
     * available; a request to hide it is always granted.
     */
    public void updateFabVisibility(boolean visible) {
        if (fabButton != null) {
            if (visible) {
                visible = SettingsUtils.getInstance().isNewConversationAllowed() && Utils.isChatAvailable();
            }

            if (visible) {
                fabButton.setVisibility(View.VISIBLE);
            } else {
                fabButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the call to given contact Id
     *
     * @param message MessageBean
     */
    private void startCall(MessageBean message, boolean dialRoom, int callType) {
        if (message == null) {
            return;
        }

        String contactId = null;
        if (message.getType().equalsIgnoreCase("groupchat")) {
            contactId = message.isSender() ? message.getTo() : message.getFrom();
        } else {
            contactId = message.getContactId();
        }
        if (contactId != null) {
            AppLog.logVerbose(TAG, "Initiate a call to the contact-" + contactId);
            ContactRecord contact = ContactsManager.getInstance().findContactByImpId(contactId);
            if (dialRoom) {
                CallLauncher.getInstance().callRoom(getActivity(), contact, callType);
            } else {
                if (contact != null) {
                    CallLauncher.getInstance().callContact(getActivity(), contact, callType);
                } else {
                    CallLauncher.getInstance().callNumber(getActivity(), contactId, callType);
                }
            }
        }
    }

    /**
     * Rebuilds the toolbar when it is missing, resets its titles, and refreshes the unread badge
     * from the history manager.
     */
    public void refreshState() {
        // recreate the toolbar if it was removed
        if(toolbar == null) {
            AppLog.logDebug(TAG, "reset toolbar");
            initToolbar();
        }
        updateToolbarTitles();
        if (mMessageListManager != null) {
            mTotalUnReadCount = mMessageListManager.getTotalCount();
            updateUnreadBadge(mTotalUnReadCount);
        }
    }

    /**
     * Sets the new status on the row of the given window and redraws the list; on tablets it also
     * refreshes the unread badge, even when no row matched.
     */
    public void updateMessageStatus(String windowId, int status) {
        if (messageAdapter != null && !TextUtils.isEmpty(windowId)) {
            MessageBean message = messageAdapter.findByWindowId(windowId);
            if (message != null) {
                message.setMsgStatus(status);

                messageAdapter.notifyDataSetChanged();
            }

            if (getResources().getBoolean(R.bool.isTablet)) {
                // update unread count
                if (mMessageListManager != null) {
                    mTotalUnReadCount = mMessageListManager.getTotalCount();
                    updateUnreadBadge(mTotalUnReadCount);
                }
            }
        }
    }

    /**
     * Copies the highlight from the conversation open in CallHistoryFragment onto the matching
     * item of the given list, and sets selectedPosition to that item's index there. Without that
     * fragment, a current conversation, a window id or a match, the selection stays cleared at -1.
     */
    public void restoreSelection(List<MessageBean> messages) {

        if (messages == null || messages.size() <= 0) return;

        clearSelection(false);

        int index = 0;
        CallHistoryFragment frag = (CallHistoryFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag(CallHistoryFragment.TAG);
        if (frag != null) {
            MessageBean conversation = frag.getCurrentMessage();
            if (messageAdapter == null || conversation == null
                    || TextUtils.isEmpty(conversation.getWindowId())) {
                return;
            }

            for (MessageBean message : messages) {
                if (conversation.getWindowId().equals(message.getWindowId())) {
                    message.setSelected(true);
                    selectedPosition = index;
                    return;
                }
                index++;
            }
        }
    }

    /**
     * Returns true only on non-tablet devices whose landing target is not messaging.
     */
    private boolean isMessagingTarget() {
        DeploymentModel.TargetType target = ((HomeScreenActivity)getActivity()).getLandingTarget();
        return target != DeploymentModel.TargetType.MESSAGING && !getResources().getBoolean(R.bool.isTablet);
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment fragment, Toolbar.OnMenuItemClickListener listener) {
        // The menu is cleared before inflation so that calling this more than once does not add
        // main_menu items twice.
        if (toolbar.getMenu() != null) {
            toolbar.getMenu().clear();
        }
        toolbar.inflateMenu(R.menu.main_menu);
        toolbar.setOnMenuItemClickListener(listener);
        onPrepareOptionsMenu(toolbar.getMenu());
        searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
        HomeScreenActivity activity=(HomeScreenActivity)getActivity();
        activity.setupSearchMenu(toolbar.getMenu());
        // Inside a split view the navigation button becomes a tinted close icon on that fragment;
        // otherwise the activity's navigation is reset.
        if (fragment != null) {
            Drawable cancel = Utils.getTintedDrawable(R.drawable.action_top_nav_close_icon, R.color.ContentBackground);
            ((SplitViewFragment)fragment).setNavigationButton(cancel, null, false);
        } else {
            ((HomeScreenActivity)getActivity()).setNavigationState(false, null, -1);
        }
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    protected void configureNavigation(boolean animate, int stringRes, View.OnClickListener listener) {
        HomeScreenActivity activity = (HomeScreenActivity) getActivity();
        activity.setNavigationState(animate, listener, stringRes);
    }

    /**
     * Shows a one-time hint that opens and closes the swipe actions of one row twice, one second
     * per step, about four seconds in all. It is skipped when the list is empty, the "SwipeCount"
     * preference is set, a thread was already started, or the RecyclerView is tagged
     * "animationDone".
     */
    public void startSwipeAnimation(int position) {
        if (messageAdapter == null || messageAdapter.getItemCount() == 0) return;

        if (!PreferenceUtil.getBoolean("SwipeCount", false)
                && thread == null && !"animationDone".equals(recyclerView.getTag())) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < 2; i++) {
                            Thread.sleep(1000);
                            // Adapter calls are posted to the main thread because this loop runs
                            // on a background thread; an interrupt during a sleep ends the loop
                            // before the done tag is set.
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    messageAdapter.openSwipe(recyclerView, position);
                                }
                            });

                            Thread.sleep(1000);
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    messageAdapter.closeSwipe(recyclerView, position);
                                }
                            });
                        }
                        recyclerView.setTag("animationDone");
                    } catch (InterruptedException e) {
                        AppLog.logException(TAG, e.getLocalizedMessage(), e);
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Returns the index of the room conversation waiting to be opened and clears the pending JID
     * only when it is found, so a room not yet in the list stays pending for a later load. Returns
     * -1 when there is no own room or no pending JID.
     */
    private int findWindowIndex(List<MessageBean> messages) {

        if (RoomManager.getInstance().isMyRoomAvailable()) {
            String pendingJid = MUCManager.getInstance().getPendingRoomJid();
            if (!TextUtils.isEmpty(pendingJid)) {
                int index = 0;
                for (MessageBean bean : messages) {
                    if (pendingJid.equals(bean.getWindowId())) {
                        MUCManager.getInstance().setPendingRoomJid(null);
                        return index;
                    }
                    index++;
                }
            }
        }
        return -1;
    }

    /**
     * Refresh adapter
     */
    public void refreshAdapter() {
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Refresh the vcards on Vcard update
     */
    private void refreshVCards() {
        if (RoomManager.getInstance().hasRoom()) {
            if (messageAdapter != null) {
                List<MessageBean> messages = messageAdapter.getMessages();
                if (messages != null) {
                    messageAdapter.clearVCards();
                    DatabaseManager db = ((IrisApp)getAppContext()).getDatabase();

                    for (MessageBean messageBean : messages) {
                        if (messageBean == null) continue;
                        String contactId = null;
                        if ("groupchat".equalsIgnoreCase(messageBean.getType())) {
                            contactId = messageBean.isSender() ? messageBean.getTo() : messageBean.getFrom();
                        } else {
                            contactId = messageBean.getContactId();
                        }

                        ContactRecord contact = null;
                        if (contactId != null) {
                            contact = ContactsManager.getInstance().lookupContact(contactId);
                        }
                        if (messageAdapter.getVCard(messageBean.getWindowId()) == null) {
                            VCardBean vCard = null;
                            if (contact != null) {
                                vCard = db.getVCard(!TextUtils.isEmpty(contact.getJid()) ? contact.getJid() : contact.getUserId());
                            } else {
                                vCard = db.getVCard(contactId);
                            }
                            messageAdapter.putVCard(messageBean.getWindowId(), vCard);
                        }
                    }
                    messageAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Finds the first row whose window id matches and removes it from the adapter; on API 24 and
     * above the match ignores case, below it the match is exact.
     */
    public void scrollToWindow(String window) {
        if (messageAdapter != null) {
            List<MessageBean> messages = messageAdapter.getMessages();
            if (messages != null && messages.size() > 0 && !TextUtils.isEmpty(window)) {

                MessageBean bean = null;
                if (Build.VERSION.SDK_INT < 24) {
                    for (MessageBean message : messages) {
                        if (window.equals(message.getWindowId())) {
                            bean = message;
                            break;
                        }
                    }
                } else {
                    bean = messages.stream()
                            .filter(message -> window.equalsIgnoreCase(message.getWindowId()))
                            .findFirst()
                            .orElse(null);
                }
                if (bean != null) {
                    messageAdapter.removeMessage(bean);
                }
            }
        }
    }

    public void setupData() {

    }

    public void setupDecorations() {

    }

    /**
     * Background pass over one batch of loaded conversations. enqueue must come before start, and
     * stop interrupts a pass that is still running so a newer batch can take over.
     */
    private class MessageProcessor implements Runnable {
        private Thread thread;
        List<MessageBean> messages;

        /**
         * Clears the adapter's unread counts at once so stale counts are not shown while the new
         * pass runs.
         */
        public void enqueue(List<MessageBean> messages) {
            messageAdapter.clearUnreadCounts();
            this.messages = new ArrayList<MessageBean>(messages);
        }

        /**
         * Makes a new thread on every call; it checks whether the activity is gone or the thread
         * was interrupted before each conversation.
         */
        public void start() {
            thread = new Thread(this);
            AppLog.logDebug(TAG, "Start message bean processing");
            thread.start();
        }

        public void stop() {
            try {
                if (thread != null && thread.getState() != Thread.State.TERMINATED) {
                    AppLog.logDebug(TAG, "Stop message bean processing");
                    thread.interrupt();
                }
            } catch (Exception e) {
                AppLog.logException(TAG, "Error while interrupt the thread", e);
            }
        }

        private boolean isActivityGone() {
            return getActivity() == null || getActivity().isFinishing();
        }

        @Override
        public void run() {
            // Works on its own copy of the list so that a later enqueue does not change the list
            // being iterated.
            List<MessageBean> copy = new ArrayList<>(messages);
            DatabaseManager db = ((IrisApp)getAppContext()).getDatabase();

            StringBuilder wIds = new StringBuilder();
            messageAdapter.clearVCards();
            for (MessageBean messageBean : copy) {
                if (isActivityGone()) return;

                if (Thread.currentThread().isInterrupted() || isActivityGone()) {
                    AppLog.logDebug(TAG, "Interrupt message bean thread");
                    return;
                }
                // Builds one comma-separated list of quoted window ids so that all unread counts
                // come from a single database query after the loop.
                if (wIds.length() > 0) {
                    wIds.append(",");
                }
                wIds.append(db.quoteValue(messageBean.getWindowId()));

                try {
                    AppLog.logDebug(TAG, "Process message bean");
                    String contactId = null;
                    if ("groupchat".equalsIgnoreCase(messageBean.getType())) {
                        contactId = messageBean.isSender() ? messageBean.getTo() : messageBean.getFrom();
                    } else {
                        contactId = messageBean.getContactId();
                    }

                    // Contact lookup falls back through four sources in order: the cache, a
                    // database query, the contact info store, then the XSI session lookup
                    // converted to a record.
                    ContactRecord contact = null;
                    if (contactId != null) {
                        AppLog.logDebug(TAG, "Find contact " + contactId);
                        contact = ContactsManager.getInstance().lookupContact(contactId);
                        if (contact == null) {
                            contact = ContactsManager.getInstance().queryFirstContact(contactId);
                            if (contact == null) {
                                ChatContact contactInfo = ContactsManager.getInstance().getContactInfo(contactId);
                                if (contactInfo == null) {
                                    contactInfo = XsiSessionManager.getInstance().lookupContactById(contactId);
                                }
                                if (contactInfo != null) {
                                    contact = ContactsManager.getInstance().toContact(contactInfo);
                                }
                            }
                            //cache contact avoiding null contact for contact id
                            ContactsManager.getInstance().cacheContact(contact, contactId);
                        }
                    }
                    // vCards are cached per window only while a room exists, and windows already
                    // holding a vCard are skipped.
                    if (RoomManager.getInstance().hasRoom() && messageAdapter.getVCard(messageBean.getWindowId()) == null) {

                        VCardBean vCard = null;
                        if (contact != null) {
                            vCard = db.getVCard(!TextUtils.isEmpty(contact.getJid()) ? contact.getJid() : contact.getUserId());
                        } else {
                            vCard = db.getVCard(contactId);
                        }
                        messageAdapter.putVCard(messageBean.getWindowId(), vCard);
                    }
                } catch (Exception e) {
                    AppLog.logException(TAG, "Error while execution thread pool", e);
                }

            }
            if (isActivityGone()) return;

            // The window open in the activity is forced to zero unread so its row shows no badge;
            // when the query returns null, that null is passed to the adapter.
            if (wIds.length() > 0 && db != null) {
                Map<String, Integer> unreadCounts = db.getUnreadCounts(wIds);
                if (unreadCounts != null) {
                    String windowId = ((HomeScreenActivity) getActivity()).getCurrentWindowId();
                    if (!TextUtils.isEmpty(windowId)) {
                        unreadCounts.put(windowId, 0);
                    }
                }
                messageAdapter.setUnreadCounts(unreadCounts);
            }

            // Redraws on the main thread once the vCards and counts are in place; this step is
            // skipped when the pass stopped early.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    AppLog.logDebug(TAG, "Message processing done update the UI");
                    messageAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
