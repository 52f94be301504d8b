/*
 * Shows one conversation window: it loads the window's messages through a loader keyed by the
 * window id, lists them in a RecyclerView, and lets the user send text or image attachments, place
 * calls, and join or leave chat rooms. onViewCreated reads the message bean from the arguments and
 * works out the other party's address. It resolves the contact record on a background thread and,
 * after a short delay, builds the views in setupViews and starts the loader. A ContentObserver
 * registered in onStart with the history and room managers decides from each notification URI
 * whether to reload the list, refresh the header or rebuild the room footer. The chat type drives
 * most branches: which footer shows (compose, read-only or join-room), the toolbar title and
 * subtitle, and which options-menu items are visible.
 */
package org.belrito.iris.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.xsilibrary.model.ChatContact;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.belrito.iris.activity.FragmentBaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.ChatAdapter;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.attachments.AttachmentDownloadManager;
import org.belrito.iris.attachments.AttachmentManager;
import org.belrito.iris.attachments.AttachmentUploadManager;
import org.belrito.iris.attachments.AttachmentUtils;
import org.belrito.iris.attachments.UploadRequest;
import org.belrito.iris.calendar.TimedDayView;
import org.belrito.iris.call.dialog.CallDialogFragment;
import org.belrito.iris.calls.CallLauncher;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.FeatureFlags;
import org.belrito.iris.calls.HubManager;
import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.calls.NetworkUtils;
import org.belrito.iris.calls.PermissionHelper;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.calls.RoomManager;
import org.belrito.iris.crop.ImageCropBuilder;
import org.belrito.iris.customviews.DividerItemDecoration;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.AttachmentRecord;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.GroupMember2;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.loader.ConversationLoader;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.FileProviderAuthorities;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.SettingsUtils;
import org.belrito.iris.util.Utils;

import retrofit2.Callback;

/**
 * Serves as the click listener for its own views, for the adapter's rows and for the menu items,
 * and as the loader callback for loader 9002. The parent fragment is cast to CallHistoryFragment
 * without a check in setupViews and elsewhere, so the fragment has to be hosted inside one. The
 * parent's toolbar holds the title and subtitle views that this class fills.
 */
public class ChatFragment extends BaseFragment implements MenuItem.OnMenuItemClickListener, View.OnClickListener,
        LoaderManager.LoaderCallbacks {

    public static final String TAG = "t";
    private View rootView;
    /**
     * Created in onCreateView and registered in onStart with both the message history manager and
     * the room manager, so one observer receives changes from both sources.
     */
    private ConversationObserver contentObserver = null;
    private RecyclerView chatList;
    private LinearLayoutManager layoutManager;

    private ChatAdapter adapter;
    /**
     * Backing list handed to the adapter; setupViews replaces it each time it runs, together with
     * the adapter.
     */
    private ArrayList<TimedDayView> items;
    /**
     * Anchor message of the conversation. Most lookups of the other party read getTo() when the
     * user sent it and getFrom() otherwise. onViewCreated replaces it with the stored copy when
     * one exists.
     */
    private MessageBean messageBean;
    /**
     * Search text passed to the adapter. When it is non-empty, onViewCreated sets scrollToMsgId so
     * the first load scrolls to the anchor message.
     */
    private String queryString;
    /**
     * When it equals "join" (ignoring case), the delayed setup in onViewCreated presses the
     * join-room button once the views exist.
     */
    private String actionString;
    /**
     * Created when the fragment is constructed and used for every delayed or deferred UI step in
     * this class (setup, list reloads, attachment previews). onDestroyView removes all of its
     * pending callbacks.
     */
    private Handler handler = new Handler();
    private TextView sendButton;
    /**
     * Conference URL worked out in updateTitle from the contact record, falling back to a second
     * URL when the first is empty. Non-room calls dial it through callAddress.
     */
    private String roomId;
    /**
     * Written by the background thread started in onViewCreated. It stays null until that thread
     * finishes, and the call handlers read whatever value is set by then.
     */
    private ContactRecord contactBean;
    /**
     * Call target built from contactBean or fetched by key on the same background thread. Room
     * calls and video calls pass it to CallLauncher.
     */
    private ChatContact contact;
    private EditText composeEditText;
    /**
     * Rebuilt by updateSubtitle for group alias, broadcast and alert chats with every member
     * except the current user. The member-list screen and dialog receive it.
     */
    private ArrayList<ContactRecord> participants;
    /**
     * Address that outgoing messages are sent to. For a group chat it is the chat room id from
     * RoomManager, or the window id when no room id is known. The room manager also looks up
     * active state and participants by this address.
     */
    private String contactAddress;
    /**
     * Conversation key. The loader uses it as "conversationId", and every message sent from this
     * screen carries it.
     */
    private String windowId;
    /**
     * Read from the arguments. When true, updateTitle skips setting the title and subtitle text
     * but still calls updateSubtitle.
     */
    private boolean pagingEnabled = false;
    private View composeView;
    private View readOnlyView;
    private TextView titleView;
    private TextView subtitleView;
    private String domain;
    private String chatType;
    private TextView replyToView;
    private TextView webexMeetingView;
    private TextView joinRoomButton;
    private RelativeLayout webexJoinLayout;
    private Button webexJoinButton;
    /**
     * Title taken from the contact's details. It is shown under the sender's name for incoming
     * broadcasts and alerts.
     */
    private String contactSubtitle;
    private ImageView broadcastIcon;
    private ImageView helpIcon;
    private TextView readOnlyMessage;
    /**
     * Set only for group alias, alert and broadcast chats. When it is non-null, sent messages
     * carry the members as JIDs, and attachment uploads list them as recipients.
     */
    private List<GroupMember2> memberList;
    /**
     * Starts true and is only ever narrowed in setupViews by the chat setting and the
     * compose-allowed check, so once it is false it stays false for this instance. While it is
     * false the text watcher keeps the send button disabled.
     */
    private boolean composeEnabled = true;
    private MessageHistoryManager conversationManager;
    /**
     * Last non-null presence received by onPresenceUpdated. updateTitle replays it when rebuilding
     * the title of a one-to-one chat.
     */
    private PresenceBean presence;
    /**
     * Created once, on the first configureNavigation call, and reused on later calls.
     */
    private View.OnClickListener menuClickListener;
    private ImageView sendMediaIcon;
    /**
     * Contact display name set by updateTitle, falling back to the contact id. It is used in the
     * room title and in the reply-to link of incoming broadcasts.
     */
    private String displayName;
    /**
     * Container of the join-room controls. setJoinRoomVisibility toggles it, and triggerJoinClick
     * only presses the button while it is visible.
     */
    private View joinRoomParent;
    private Toolbar toolbar;
    /**
     * Message id to scroll to after the next load. scrollToMessage clears it after one use, so
     * later reloads scroll to the bottom instead.
     */
    private String scrollToMsgId;

    /**
     * Turns change notifications into screen updates. The URI, compared with string resources,
     * decides between refreshing the subtitle, refreshing the header, refreshing the room state,
     * or reloading the list after a delay.
     */
    private class ConversationObserver extends ContentObserver {

        public ConversationObserver(Handler handler) {
            super(handler);
        }

        /**
         * Runs on the fragment's handler. A null URI skips every specific branch and ends in a
         * delayed reload.
         */
        @Override
        public void onChange(boolean selfChange, final Uri uri) {

            super.onChange(selfChange, uri);

            // Notifications can arrive while the fragment is detached. getString and the view
            // updates below need an activity, so they stop here.
            if (getActivity() == null) {
                return;
            }

            // Only the header-only branches below clear this flag. Any other URI ends in a reload
            // instead of a plain adapter refresh.
            boolean updateNeeded = true;
            if (uri != null) {
                // A participant-list change only rebuilds the subtitle and returns early, so
                // neither a reload nor an adapter refresh follows.
                if (uri.toString().equalsIgnoreCase(getString(R.string.mucparticipantlistupdate))) {
                    if (subtitleView != null) {
                        updateSubtitle(messageBean);
                    }

                    return;
                }

                // The receive sound plays only while Utils.allowLogging is set, the fragment is
                // visible, and the URI starts with the message-update string. The flag is reset
                // further down, so one setting gives at most one sound.
                if (Utils.allowLogging && !isHidden() &&
                        uri.toString().startsWith(getString(R.string.messageupdate))) {
                    Utils.playSound(R.raw.receive_sound);
                }

                // The path-form contacts update is recognised by its first path segment, for
                // example a URI whose first segment equals the contactsupdate string.
                final List<String> paths = uri.getPathSegments();
                if (paths != null && paths.size() > 0
                        && paths.get(0).equalsIgnoreCase(getString(R.string.contactsupdate))) {
                    // The contactId query parameter is compared with the conversation's other
                    // party (to for an outgoing anchor, from for an incoming one), so the header
                    // is refreshed only when the changed contact belongs to this chat.
                    String contactId = uri.getQueryParameter("contactId");
                    if (messageBean != null && contactId.equalsIgnoreCase(Utils.isOutgoing(messageBean) ? messageBean.getTo() : messageBean.getFrom())
                            && getParentFragment() != null && getParentFragment() instanceof CallHistoryFragment) {
                        ((CallHistoryFragment) getParentFragment()).refreshChatHeader(messageBean);
                        // A room's footer follows its owner's details.
                        if (joinRoomButton != null) {
                            startRoomState();
                        }
                    }
                    updateNeeded = false;
                } else if (uri.toString().startsWith(getString(R.string.contactsupdate))) {
                    if (messageBean != null) {
                        ((CallHistoryFragment) getParentFragment()).refreshChatHeader(messageBean);
                    }
                    updateNeeded = false;
                } else if (uri.toString().equals(getString(R.string.vcardupdate))) {

                    // A vcard change only re-prepares the options menu, since the room menu
                    // entries depend on the owner's details.
                    updateRoomState();
                    updateNeeded = false;
                }
            }

            // Cleared on every notification, so the next message only plays a sound if something
            // sets the flag again.
            Utils.allowLogging = false;
            if (updateNeeded) {
                // The reload is posted 500 ms later on the handler. Each notification posts its
                // own runnable, and onDestroyView drops any that are still pending.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LoaderManager manager = null;
                        try {
                            // getLoaderManager can throw when the fragment is no longer attached.
                            // The exception is logged and the reload is skipped.
                            manager = getLoaderManager();
                        } catch (Exception e) {
                            AppLog.logException(TAG, e.getMessage(), e);
                        }
                        if (manager != null) {
                            // 9002 is the id startLoader uses. Before the delayed setup has
                            // started the loader, getLoader returns null and nothing is reloaded.
                            Loader loader = manager.getLoader(9002);
                            if (loader != null) {
                                // forceLoad re-runs the conversation query, and its result arrives
                                // through onLoadFinished and displayMessages.
                                loader.forceLoad();
                            }
                        }
                        // A room-list change also rebuilds the room footer, because a room's
                        // active state decides between the compose view and the join button.
                        if(uri != null && uri.toString().equalsIgnoreCase(getString(R.string.mucroomlistupdate))) {
                            startRoomState();
                        }

                    }
                }, 500);
            } else if (adapter != null) {
                // Header-only updates redraw the visible rows without querying the messages again.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The loader delivers an untyped list, which is passed on to displayMessages unchanged.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        displayMessages(loader, (List) data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the host menu call onPrepareOptionsMenu. setupViews turns this off when the
        // fragment drives the toolbar menu itself.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters declared on the layout's root are not
        // applied when the view is added.
        rootView = inflater.inflate(R.layout.chat_layout, null, false);
        // The observer needs the handler field, which already exists, and has to exist before
        // onStart registers it.
        contentObserver = new ConversationObserver(handler);
        conversationManager = MessageHistoryManager.getInstance();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(conversationManager != null) {
            // Registered under the class's simple name. onStop clears the same key.
            conversationManager.registerObserver(ChatFragment.class.getSimpleName(), contentObserver);
        }

        MUCManager.getInstance().registerObserver(contentObserver);

        // joinRoomButton is only non-null after setupViews has run, so the first start skips this
        // and lets setupViews build the footer. Later restarts rebuild it from the current room
        // state.
        if(joinRoomButton != null) {
            startRoomState();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(conversationManager != null) {
            // Uses the same key that onStart registered the observer under.
            conversationManager.clearWindow(ChatFragment.class.getSimpleName());
        }

        // The room observer is removed here and registered again in onStart. A finishing activity
        // keeps it: each finish follows the sign-out's cleanUpData, which has dropped the room
        // manager with its observers.
        if(getActivity() != null && !getActivity().isFinishing()) {
            MUCManager.getInstance().unregisterObserver(contentObserver);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Tracks the screen before the arguments are read, so the event is recorded even when the
        // fragment has no arguments.
        AnalyticsManager.getInstance().trackScreen("Conversation Details");
        super.onViewCreated(view, savedInstanceState);
        final Bundle arguments = getArguments();
        if (arguments != null) {
            pagingEnabled = arguments.getBoolean("pagingEnabled", false);
            // When arguments exist, the "messageBean" entry must be present, because its message
            // id is read on the next line.
            messageBean = (MessageBean) arguments.getSerializable("messageBean");
            // Prefers the stored copy of the anchor message. An SMS custom type is carried over to
            // the stored copy's type, so the chat-type checks below treat it as SMS.
            MessageBean dbBean = conversationManager.getMessageById(messageBean.getMsgId());
            if(dbBean != null) {
                if("SMS".equalsIgnoreCase(messageBean.getCustomType())) {
                    dbBean.setType(messageBean.getCustomType());
                }
                messageBean = dbBean;

            } else {
                messageBean = new MessageBean(messageBean);
            }

            // The window id, domain and type of the anchor message configure the loader and every
            // message sent from this screen.
            windowId = messageBean.getWindowId();

            domain = messageBean.getDomain();

            chatType = messageBean.getType();
            // The other party is the recipient for an outgoing anchor and the sender for an
            // incoming one.
            if(Utils.isOutgoing(messageBean)) {
                contactAddress = messageBean.getTo();
            } else {
                contactAddress = messageBean.getFrom();
            }

            // For a group chat the address becomes the chat room id from RoomManager, or the
            // window id when none is found. For example, when the owner's address has no room id,
            // messages go to the window id.
            if("groupchat".equalsIgnoreCase(chatType)) {
                String actualAddress = RoomManager.getInstance().getChatRoomId(null, contactAddress);
                if(actualAddress != null) {
                    contactAddress = actualAddress;
                } else {
                    contactAddress = messageBean.getWindowId();
                }

            }

            // The "chatwindowBundle" entry is required alongside the message bean, since
            // queryString and actionString are read from it directly.
            final Bundle bundle = arguments.getBundle("chatwindowBundle");
            queryString = (String) bundle.get("queryString");
            actionString = (String)bundle.get("actionString");
            // A search query means the fragment was opened from a search hit, so the first load
            // scrolls to the anchor message instead of the bottom.
            if(!TextUtils.isEmpty(queryString)) {
                scrollToMsgId = messageBean.getMsgId();
            }

            // Only alias, alert and broadcast chats carry a member list. Other types leave
            // memberList null, and sends then go to a single address.
            if (!TextUtils.isEmpty(chatType) && ("groupalias".equalsIgnoreCase(chatType) ||
                    "groupalert".equalsIgnoreCase(chatType) ||
                    "groupbroadcast".equalsIgnoreCase(
                            chatType))) {
                memberList = messageBean.getMemberList();
            }

        }

        if(messageBean != null) {
            // Contact resolution runs off the main thread. contactBean and contact stay null until
            // it finishes.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String key;
                    // For a group chat the key is the room owner's address (to when the user sent
                    // the anchor, from otherwise). Other chats use the anchor's contact id.
                    if("groupchat".equalsIgnoreCase(chatType)) {
                        if(messageBean.isSender()) {
                            key = messageBean.getTo();

                        } else {
                            key = messageBean.getFrom();
                        }
                    } else {
                        key = messageBean.getContactId();
                    }

                    // The cached record is tried first. When there is none, getContactInfo builds
                    // the call target from the key alone.
                    contactBean = ContactsManager.getInstance().lookupContact(key);
                    if(contactBean == null) {
                        contact = ContactsManager.getInstance().getContactInfo(key);
                    } else {
                        contact = ContactsManager.getInstance().toContactInfo(contactBean);
                        // A room's owner known without the details that tell the room (a directory
                        // lookup stores them) is looked up; its contacts update rebuilds the footer.
                        if ("groupchat".equalsIgnoreCase(chatType) && RoomManager.getInstance().getCallType(key) == -1) {
                            ContactsManager.getInstance().fetchContactAsync(key, ContactsManager.SearchType.IMP_ID, false);
                        }
                    }
                    // Fills in the conference details of whichever contact object the lookup
                    // produced.
                    Utils.populateConferenceInfo(contact);
                }
            });
            thread.start();

        }

        // Views are built 210 ms later. The runnable returns early when the arguments or the
        // activity are gone by then, and onDestroyView removes it if the view is destroyed first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(getArguments() == null || getActivity() == null) {
                    return;
                }

                setupViews(view);
                // Started after setupViews because displayMessages ignores results while the
                // adapter is null.
                startLoader();

                // The automatic join only happens when startRoomState left the join footer
                // visible; triggerJoinClick checks that.
                if(!TextUtils.isEmpty(actionString) && actionString.equalsIgnoreCase("join")) {
                    triggerJoinClick();
                }
            }
        }, 210);

        refreshPaging();
        // Asks for the participant list straight away when the room is already active. The fetch
        // passes no callback, so nothing here reads its result directly.
        joinIfActive();
    }

    private void joinIfActive() {
        if(MUCManager.getInstance().hasActiveRoomPrefix(contactAddress)) {
            MUCManager.getInstance().fetchParticipantList(contactAddress, (Callback) null);
        }
    }

    /**
     * Binds every view of the layout and of the parent's toolbar, builds a fresh adapter, and
     * picks the footer from the chat type. It must run before any click handler or menu
     * preparation that reads these view fields.
     */
    public void setupViews(final View view) {

        final Bundle arguments = getArguments();
        boolean isResultFragment = false;

        if(arguments != null) {
            // A fragmentId of 2009 in "chatwindowBundle" makes the fragment take over the parent
            // toolbar's menu instead of using the host's options menu.
            int fragment_id = arguments.getBundle("chatwindowBundle").getInt("fragmentId", -1);
            isResultFragment = (fragment_id == 2009);
        }
        toolbar = ((CallHistoryFragment) getParentFragment()).getToolbar();


        // In that case the host menu is turned off, the toolbar menu is replaced with main_menu
        // and prepared here, and its clicks go to onOptionsItemSelected.
        if(isResultFragment) {
            setHasOptionsMenu(false);
            toolbar.collapseActionView();
            if(toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }
            toolbar.inflateMenu(R.menu.main_menu);
            onPrepareOptionsMenu(toolbar.getMenu());

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    return onOptionsItemSelected(menuItem);
                }
            });


        }


        // Title and subtitle live in the parent's toolbar. Tapping the title opens the other
        // party's profile, and tapping the subtitle shows the participants.
        titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        titleView.setOnClickListener(this);
        subtitleView = (TextView) toolbar.findViewById(R.id.toolbar_subtitle);
        subtitleView.setOnClickListener(this);

        // Middle ellipsis keeps both the start and the end of a long participant list visible.
        subtitleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

        sendButton = (TextView) view.findViewById(R.id.sendMessage);
        sendButton.setOnClickListener(this);
        // Disabled until the text watcher below sees non-empty text while compose is allowed.
        sendButton.setEnabled(false);

        // The media picker is shown only when attachments are enabled and the chat is not SMS. The
        // SMS branch further down also hides the icon if it was bound.
        if(FeatureFlags.getInstance().isAttachmentsReady() && !"SMS".equalsIgnoreCase(chatType)) {
            sendMediaIcon = (ImageView) rootView.findViewById(R.id.sendMedia);
            Utils.tintImage(sendMediaIcon, R.color.PrimaryBackground);
            sendMediaIcon.setOnClickListener(this);

            rootView.findViewById(R.id.sendMediaLayout).setOnClickListener(this);
            rootView.findViewById(R.id.sendMediaLayout).setVisibility(View.VISIBLE);

            sendButton.setVisibility(View.VISIBLE);
        }



        rootView.setBackgroundColor(ColorUtils.getColorValue(getAppContext(), R.color.ChatBackground));

        composeView = view.findViewById(R.id.composeView);
        readOnlyView = view.findViewById(R.id.readOnlyView);
        // A tap on the read-only footer shows the read-only dialog. The broadcast and alert
        // branches below remove this listener.
        readOnlyView.setOnClickListener(this);

        ColorUtils.applyBackgroundColor(getContext(), readOnlyView, R.color.IncomingChatBalloonBackground);

        helpIcon = (ImageView) view.findViewById(R.id.help);
        Utils.tintImage(helpIcon, R.color.PrimaryBackground);

        readOnlyMessage = (TextView) view.findViewById(R.id.readOnlyMessage);
        composeEditText = (EditText) view.findViewById(R.id.messageComposeEdtText);

        // Plain text with sentence capitalisation and no multi-line flag, so Enter is available to
        // the key listener set at the end of this method.
        composeEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        joinRoomParent = view.findViewById(R.id.joinRoomParent);
        joinRoomButton = (TextView) view.findViewById(R.id.joinRoomButton);
        joinRoomButton.setTextColor(ColorUtils.getColorValue(getContext(), R.color.TertiaryBackground));
        joinRoomButton.setText(R.string.join_room);

        joinRoomButton.setOnClickListener(this);

        webexJoinLayout = (RelativeLayout) view.findViewById(R.id.webexJoinRoomLayout);
        webexJoinButton = (Button) view.findViewById(R.id.webexJoinRoomButton);
        webexJoinButton.setTextColor(ColorUtils.getColorValue(getContext(), R.color.PrimaryButtonReverse));
        webexJoinButton.setOnClickListener(this);

        webexMeetingView = (TextView) view.findViewById(R.id.webex_meeting);

        ColorUtils.applyButtonStyle(getActivity(), webexJoinButton);

        // Only narrows the flag, so a restriction found on an earlier setup is never lifted here.
        if (composeEnabled) {
            composeEnabled = (SettingsUtils.getInstance().isChatEnabled() && Utils.isComposeAllowed());
        }

        // Empty text or disabled compose disables the send button. When attachments are supported,
        // it is also hidden, and shown again once there is text.
        composeEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String message = s.toString();
                boolean isAttachmentSupported = FeatureFlags.getInstance().isAttachmentsReady();
                if (TextUtils.isEmpty(message) || !composeEnabled) {
                    sendButton.setEnabled(false);
                    if(isAttachmentSupported) {
                        sendButton.setVisibility(View.GONE);
                    }

                } else {
                    sendButton.setEnabled(true);
                    if(isAttachmentSupported) {
                        sendButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // Tapping empty list space toggles the adapter's day view, just like tapping a row.
        view.findViewById(R.id.list_content_view).setOnClickListener(this);

        chatList = (RecyclerView) view.findViewById(R.id.chat_listView);
        chatList.setBackgroundColor(ColorUtils.getColorValue(getAppContext(), R.color.ChatBackground));
        broadcastIcon = (ImageView) rootView.findViewById(R.id.broadcast);

        // The previous adapter's progress receiver is unregistered before the adapter is replaced,
        // so repeated setups do not leave extra receivers registered.
        if (adapter != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(adapter.getProgressReceiver());
        }
        items = new ArrayList<>();
        // The fragment is passed as the adapter's listener, so row taps come back to onClick.
        adapter = new ChatAdapter(getActivity(), 0, items, queryString, this, chatList);
        layoutManager = new LinearLayoutManager(getAppContext());

        // The list is not stacked from the end. scrollToMessage moves it to the bottom after each
        // load instead.
        layoutManager.setStackFromEnd(false);
        chatList.setLayoutManager(layoutManager);
        chatList.setItemAnimator(new DefaultItemAnimator());
        // Upload and download progress arrives as "download_upload_progress" local broadcasts.
        // onDestroy unregisters the receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(adapter.getProgressReceiver(),
                new IntentFilter("download_upload_progress"));

        chatList.addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.chat_list_divider));

        chatList.setAdapter(adapter);
        // Change animations are turned off and their durations zeroed, so the frequent
        // notifyDataSetChanged calls after reloads update rows without animated changes.
        final RecyclerView.ItemAnimator animator = chatList.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            animator.setChangeDuration(0);
            animator.setMoveDuration(0);
        }

        replyToView = (TextView) view.findViewById(R.id.replyTo);
        replyToView.setTextColor(ColorUtils.getColorValue(getContext(), R.color.PrimaryButton));

        refreshPaging();

        // Sets the title and subtitle before the footer is chosen. displayName from this call is
        // used by the broadcast reply link below.
        updateTitle(messageBean);

        Utils.tintImage(broadcastIcon, R.color.DimmedText);

        // Picks the footer from the chat type: compose area, read-only notice, reply link or room
        // controls.
        if (!TextUtils.isEmpty(chatType)) {
            AppLog.logVerbose(TAG,"Chat Type "+ chatType);
            // SMS chats show the raw address as the title and an SMS subtitle, and never offer
            // media.
            if ("SMS".equalsIgnoreCase(chatType)) {
                if(sendMediaIcon != null) {
                    sendMediaIcon.setVisibility(View.GONE);
                }
                composeEditText.setHint(R.string.new_sms_message_hint);
                titleView.setText(contactAddress);

                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(getString(R.string.sms_message));
            } else if (chatType.equalsIgnoreCase("chat") ||
                    chatType.equalsIgnoreCase("groupalias")) {
                // One-to-one chats and group aliases always get the compose area, without the
                // read-only notice.
                readOnlyView.setVisibility(View.GONE);
                composeView.setVisibility(View.VISIBLE);

                composeEditText.setHint(getString(R.string.chat_hint));
                broadcastIcon.setVisibility(View.GONE);

            } else if (((chatType.equalsIgnoreCase("groupbroadcast"))&&
                    (!getResources().getBoolean(
                            R.bool.disableBroadcast)))) {
                // Only the sender of a broadcast can post to it, with a broadcast hint. The
                // read-only view stays visible alongside the compose area in this case.
                if (Utils.isOutgoing(messageBean)) {
                    readOnlyView.setVisibility(View.VISIBLE);
                    composeView.setVisibility(View.VISIBLE);
                    composeEditText.setHint(getString(R.string.broadcast_hint));
                    broadcastIcon.setVisibility(View.VISIBLE);

                } else {
                    // Receivers of a broadcast get a one-way notice that is not clickable and no
                    // help icon.
                    composeView.setVisibility(View.GONE);
                    readOnlyView.setVisibility(View.VISIBLE);
                    readOnlyView.setOnClickListener(null);
                    readOnlyMessage.setText(getString(R.string.one_way));
                    readOnlyMessage.setTextColor(ColorUtils.getColorValue(readOnlyMessage.getContext(), R.color.DimmedText));
                    helpIcon.setVisibility(View.GONE);

                    if(messageBean != null && !TextUtils.isEmpty(messageBean.getFrom())) {
                        // The reply link names the sender by display name, or by the raw sender
                        // address when no name was found.
                        String displayname = displayName;
                        if(TextUtils.isEmpty(displayname)) {
                            displayname = messageBean.getFrom();
                        }

                        replyToView.setText(String.format(getString(R.string.reply_to), displayname));
                        replyToView.setVisibility(View.VISIBLE);
                        replyToView.setOnClickListener(this);
                    }

                }

            } else if (chatType.equalsIgnoreCase("groupalert") &&
                    (!getResources().getBoolean(
                            R.bool.disableBroadcast))) {
                // Alerts follow the broadcast rules, except that the sender sees no read-only
                // notice and receivers get no reply link.
                if (Utils.isOutgoing(messageBean)) {
                    readOnlyView.setVisibility(View.GONE);
                    composeView.setVisibility(View.VISIBLE);
                    composeEditText.setHint(getString(R.string.broadcast_hint));
                    broadcastIcon.setVisibility(View.VISIBLE);

                } else {
                    composeView.setVisibility(View.GONE);
                    readOnlyView.setVisibility(View.VISIBLE);
                    readOnlyMessage.setText(R.string.one_way);
                    readOnlyView.setOnClickListener(null);
                    readOnlyMessage.setTextColor(ColorUtils.getColorValue(readOnlyMessage.getContext(), R.color.DimmedText));
                    helpIcon.setVisibility(View.GONE);
                }
            } else if (chatType.equalsIgnoreCase("groupchat")){
                // The group-chat footer depends on the room's call type and active state, which
                // startRoomState works out.
                startRoomState();
            } else {
                // Any other chat type, and any broadcast or alert while broadcasts are disabled,
                // becomes read-only. For example, a groupbroadcast with disableBroadcast set lands
                // here without the dialog click and without the help icon.
                composeView.setVisibility(View.GONE);
                readOnlyView.setVisibility(View.VISIBLE);
                readOnlyView.setOnClickListener(("groupbroadcast".equalsIgnoreCase(chatType) || "groupalert".equalsIgnoreCase
                        (chatType)) ? null : this);
                readOnlyMessage.setText(getString(R.string.read_only));
                readOnlyMessage.setTextColor(ColorUtils.getColorValue(readOnlyMessage.getContext(), R.color.DimmedText));
                helpIcon.setVisibility(("groupbroadcast".equalsIgnoreCase(chatType) || "groupalert".equalsIgnoreCase
                        (chatType)) ? View.GONE
                        : View.VISIBLE);
            }
        }

        // When enter-to-send is enabled, Enter sends only while the send button is enabled.
        // Otherwise the key passes through to the field.
        if(Utils.isEnterToSendEnabled()) {
            composeEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if(sendButton.isEnabled() && keyCode == KeyEvent.KEYCODE_ENTER) {

                        sendButton.performClick();
                        return true;
                    }

                    return false;
                }
            });

            composeEditText.setOnEditorActionListener(Utils.createEditorActionListener(composeEditText));
        }
    }

    /**
     * Shows or hides the presence subtitle of a one-to-one chat.
     */
    private void refreshPresenceVisibility() {
        // Only one-to-one chats show presence. Without a connection the subtitle is hidden instead
        // of showing a stale status.
        if (getActivity() != null && !TextUtils.isEmpty(chatType)) {
            if ("chat".equalsIgnoreCase(chatType)) {
                if (NetworkUtils.getInstance().isConnected(getActivity())) {
                    onPresenceUpdated(presence);
                } else {
                    subtitleView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * initLoader reuses a loader that already exists with id 9002, so calling this again does not
     * start a second query.
     */
    private void startLoader() {
        Bundle bundle = new Bundle();
        bundle.putString("conversationId", windowId);
        getLoaderManager().initLoader(9002, bundle, this);
    }

    /**
     * Two menus share this method. The media icon gets the profile menu with "clear" hidden. The
     * root view or the call action gets the dialing menu, and its bundle is taken from the view's
     * R.id.data tag.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        if (v.getId() == R.id.sendMedia) {
            menu.setHeaderTitle(getString(R.string.send_media));
            inflater.inflate(R.menu.user_profile_menu, menu);
            menu.findItem(R.id.clear).setVisible(false);
        }
        Bundle menuItemBundle = null;
        if (v == rootView || v.getId() == R.id.action_call) {
            inflater.inflate(R.menu.dialing_service_menu, menu);
            menuItemBundle = (Bundle) v.getTag(R.id.data);
        }

        // The dialing bundle is attached to each item as an intent extra, so onMenuItemClick can
        // read whether a room is being dialled. Every item, media items included, reports to
        // onMenuItemClick.
        int menuSize = menu.size();
        for (int i = 0; i < menuSize; i++) {
            if (menuItemBundle != null) {
                Intent menuIntent = new Intent();
                menuIntent.putExtra("menuItemView", menuItemBundle);
                menu.getItem(i).setIntent(menuIntent);
            }
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    private void refreshPaging() {
        if (pagingEnabled) {
        }
    }

    /**
     * Skips the update when the fragment is detached or being removed, because the toolbar views
     * may no longer belong to it.
     */
    private void updateTitle(MessageBean messageBean) {
        if(getActivity() == null) {
            return;
        }

        if(isRemoving()) {
            return;
        }

        String key;

        if (!TextUtils.isEmpty(chatType)) {
            // For group chats the title key is the anchor's sender, without the isSender check
            // that other lookups use. Other chats use the contact id.
            if ("groupchat".equalsIgnoreCase(chatType)) {

                key = messageBean.getFrom();
            } else {
                key = messageBean.getContactId();
            }

            ContactRecord contactBean = null;

            if (!TextUtils.isEmpty(key)) {
                contactBean = ContactsManager.getInstance().findContactByImpId(key);
            }


            // An unknown SMS sender gets a contact created from the number. Other unknown contacts
            // stay null and keep the previous room id and display name.
            if (contactBean == null) {
                if (chatType.equalsIgnoreCase("SMS")) {
                    contactBean = ContactsManager.getInstance().createContactForNumber(messageBean.getContactId());
                }
            } else {
                // The subtitle is taken from the contact details' title when there are details.
                contactSubtitle = contactBean.getDetails() != null ? contactBean.getDetails().getTitle() : null;
            }

            if (contactBean != null) {
                // The first conference URL is tried first and the fallback URL is used only when
                // it is empty. Non-room calls dial this value.
                roomId = Utils.getConferenceUrl(contactBean, 2, true);

                if (TextUtils.isEmpty(roomId)) {
                    roomId = Utils.getFallbackConferenceUrl(contactBean);
                }

                displayName = Utils.getDisplayName(contactBean);
            }


            // Falls back to the raw contact id, so the title is never left empty for a known
            // contact id.
            if(TextUtils.isEmpty(displayName)) {
                displayName = messageBean.getContactId();
            }

            // Paging mode leaves the title untouched. The subtitle is still rebuilt by
            // updateSubtitle below.
            if (!pagingEnabled) {

                /** Hide subtitle by default. */
                subtitleView.setVisibility(View.GONE);

                if (chatType.equalsIgnoreCase("groupalias")) {
                    titleView.setText(getString(R.string.group_messaging));
                    subtitleView.setVisibility(View.GONE);

                } else if (chatType.equalsIgnoreCase("groupbroadcast") || chatType.equalsIgnoreCase("groupalert")) {

                    // The sender of a broadcast or alert sees a company-wide or plain broadcast
                    // title. The subtitle says whether replies are allowed, decided by the
                    // anchor's own type.
                    if (Utils.isOutgoing(messageBean)) {
                        if (Utils.isCompanyAddress(messageBean.getTo())) {
                            titleView.setText(getString(R.string.company_broadcast));
                        } else {
                            titleView.setText(getString(R.string.broadcast));
                        }
                        subtitleView.setVisibility(View.VISIBLE);
                        if (messageBean != null && messageBean.getType().equalsIgnoreCase("groupbroadcast")) {
                            subtitleView.setText(R.string.broadcast_with_reply);
                        } else {
                            subtitleView.setText(R.string.broadcast_one_way_message);
                        }
                    } else {
                        titleView.setText(displayName);

                        if (!TextUtils.isEmpty(contactSubtitle)) {
                            subtitleView.setText(contactSubtitle);
                            subtitleView.setVisibility(View.VISIBLE);
                        }
                    }

                } else if (messageBean.getType().equalsIgnoreCase("groupchatad")) {
                    titleView.setText(getString(R.string.group_chat));
                    subtitleView.setVisibility(View.GONE);

                } else if ("groupchat".equalsIgnoreCase(chatType)) {
                    // The current user's own room gets a fixed title. Other rooms are titled with
                    // the owner's display name.
                    if(key.equalsIgnoreCase(HttpManager.getInstance().getUserJid())) {
                        titleView.setText(getString(R.string.my_room));
                    } else {
                        titleView.setText(String.format(getString(R.string.others_room), displayName));
                    }

                } else {
                    // A one-to-one chat shows a pending status until the first presence arrives,
                    // and afterwards replays the last one stored.
                    titleView.setText(displayName);

                    if(presence == null) {
                        showPresenceStatus(PresenceBean.PresenceState.PRESENCE_PENDING);
                    } else {
                        onPresenceUpdated(presence);
                    }

                }
            }
        }

        updateSubtitle(messageBean);

    }

    /**
     * Builds a comma list of at most two names, followed by a count of the others, for group
     * aliases, active group chats and the sender's non-company broadcasts or alerts. Any other
     * case leaves the subtitle untouched.
     */
    public void updateSubtitle(MessageBean mBean) {
        if (!TextUtils.isEmpty(chatType)) {
            String subtitle = new String();

            boolean updateSubtitle = false;
            if (chatType.equalsIgnoreCase("groupalias")) {
                updateSubtitle = true;
            } else if (chatType.equalsIgnoreCase("groupchat") &&
                    MUCManager.getInstance().hasActiveRoomPrefix(contactAddress)) {
                updateSubtitle = true;
            } else if (chatType.equalsIgnoreCase("groupbroadcast") ||
                    chatType.equalsIgnoreCase("groupalert")) {
                // Broadcast and alert subtitles list members only for the sender and only when the
                // target is not a company address.
                updateSubtitle = !Utils.isCompanyAddress(mBean.getTo()) && Utils.isOutgoing(mBean);
            }


            if (updateSubtitle) {
                if(chatType.equalsIgnoreCase("groupchat")) {
                    // Participants come from the room manager's current list for this room
                    // address.
                    List<MUCParticipant> userlist = MUCManager.getInstance().getParticipants(contactAddress);
                    if (userlist != null && userlist.size() > 0) {
                        int i = 0;
                        for (MUCParticipant participant : userlist) {
                            if (participant != null) {
                                String userName = participant.getFirstName();
                                if (TextUtils.isEmpty(userName)) {
                                    userName = participant.getLastName();
                                }
                                if (TextUtils.isEmpty(userName)) {
                                    userName = participant.getNickname();
                                }

                                /**
                                 * Comma is used as a separator between participants, so commas are removed from names.
                                 */
                                if(!TextUtils.isEmpty(userName) && userName.contains(",")) {
                                    userName = userName.replace(",", "");
                                }

                                // For example, with participants Ann, Bob, Cy and Dee, the first
                                // two names give "Ann, Bob". On reaching Cy, the format string
                                // receives "Ann, Bob" and "2" (four minus two), and the loop
                                // stops. With exactly two participants no count is added.
                                if (i < 2) {
                                    if (!TextUtils.isEmpty(userName)) {
                                        if (i > 0) {
                                            subtitle += ", ";
                                        }
                                        subtitle += userName;
                                        i++;
                                    }

                                } else {
                                    subtitle = String.format(getString(R.string.group_name_more_user), subtitle, String.valueOf(userlist
                                            .size() - 2));
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // Alias, broadcast and alert members come from the given message's member
                    // list. The current user is skipped, and each member is resolved to a contact
                    // record.
                    List<GroupMember2> groupMembers = mBean.getMemberList();

                    // The list is reused and cleared, so it always reflects the latest member list
                    // for the participant screens.
                    if (participants == null) {
                        participants = new ArrayList<ContactRecord>();
                    } else {
                        participants.clear();
                    }


                    String name;
                    if (groupMembers != null) {
                        for (int n = 0, c = 0; n < groupMembers.size(); n++) {
                            String userId = groupMembers.get(n).getUserId();

                            if(!userId.equalsIgnoreCase(HttpManager.getInstance().getUserJid())) {

                                // Lookup by IM id first, then the first matching contact. When
                                // neither finds one, a placeholder record holding only the user id
                                // is used.
                                ContactRecord contactRecord = ContactsManager.getInstance().findContactByImpId(userId);
                                if (contactRecord == null) {
                                    contactRecord = ContactsManager.getInstance().queryFirstContact(userId);
                                }

                                if (contactRecord == null) {
                                    contactRecord = new ContactRecord();
                                    contactRecord.setUserId(userId);
                                    contactRecord.setImAddress(userId);
                                }

                                name = contactRecord.getFirstName();
                                if (TextUtils.isEmpty(name)) {
                                    name = contactRecord.getLastName();
                                }
                                if (TextUtils.isEmpty(name)) {
                                    name = Utils.getContactAddress(contactRecord, true);
                                }
                                // The counter advances for every listed member, and the user id
                                // stands in for an empty name. For example, members me, A, B and C
                                // give "A, B", then three participants minus two leaves a count of
                                // "1".
                                if (c < 2) {
                                    if (c > 0) {
                                        subtitle += ", ";
                                    }

                                    if (!TextUtils.isEmpty(name)) {
                                        subtitle += name;
                                    } else {
                                        subtitle += userId;
                                    }
                                    c++;
                                }
                                participants.add(contactRecord);
                            }

                        }

                        if (participants.size() - 2 > 0){
                            subtitle = String.format(getString(R.string.group_name_more_user), subtitle, String.valueOf(participants.size() - 2));
                        }
                    }
                }
            }
            // An empty result leaves the previous subtitle in place. Otherwise the subtitle is
            // shown and the activity adjusts the title and subtitle text sizes together.
            if (subtitleView != null && !TextUtils.isEmpty(subtitle)) {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(subtitle);
                ((HomeScreenActivity)getActivity()).adjustTextSize(subtitleView, titleView);
            }
        }


    }

    /**
     * A flag change may turn presence on or off, so the subtitle is rebuilt for one-to-one chats.
     */
    @Override
    public void onFlagChanged(final boolean on) {
        refreshPresenceVisibility();
    }

    /**
     * The loader is limited to the conversation id that startLoader put in the bundle.
     */
    @Override
    public Loader<List<TimedDayView>> onCreateLoader(final int id, final Bundle args) {
        ConversationLoader dbLoader = new ConversationLoader(getActivity());
        dbLoader.setConversationId(args.getString("conversationId"));

        return dbLoader;
    }

    /**
     * Replaces the adapter's contents with the loaded list. Empty or null data leaves the list
     * cleared, and nothing happens before setupViews has created the adapter.
     */
    public void displayMessages(Loader<List<TimedDayView>> loader, final List<TimedDayView> data) {
        if (adapter != null) {
            adapter.getItemCount();

            adapter.clearItems();

            if (data != null && data.size() > 0) {
                onPendingUpdates();

                adapter.addItems(data);
                adapter.notifyDataSetChanged();
                // The scroll is posted to the list so it runs after the new items have been laid
                // out.
                chatList.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollToMessage(data);
                    }
                });

                CallDialogFragment calldialog = (CallDialogFragment) getActivity().getSupportFragmentManager().
                        findFragmentByTag("calldialogfragment");
                // The window is marked read only when a call dialog fragment exists but its dialog
                // is not showing.
                if(getActivity() != null && !getActivity().isFinishing() && calldialog != null && calldialog.getDialog() !=
                        null && !calldialog.getDialog().isShowing()) {
                    // The unread count is read for this window. When it is positive, the window
                    // and its row in the message list are both updated with status 2.
                    int unreadCount = MessageHistoryManager.getInstance().getUnreadCountForWindow(messageBean.getWindowId());
                    if(messageBean != null && unreadCount > 0) {
                        conversationManager.markWindowRead(messageBean.getWindowId(), 2);
                        MessagesFragment messagesListFragment = (MessagesFragment)getActivity().getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG);
                        if(messagesListFragment != null) {
                            messagesListFragment.updateMessageStatus(messageBean.getWindowId(), 2);
                        }
                    }
                }

            }
        }
    }

    /**
     * Clears the rows because the data the adapter showed is no longer valid.
     */
    @Override
    public void onLoaderReset(final Loader loader) {
        if (adapter != null) {
            adapter.clearItems();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Scrolls to the searched message if one is pending, else to the bottom of the list.
     * Does nothing if no messages are loaded.
     */
    private void scrollToMessage(List<TimedDayView> messages) {
        if (messages.size() > 0) {
            if(scrollToMsgId != null) {
                // Items that are not MessageBean entries are skipped. The search stops at the
                // first message whose id matches.
                for(int i=0; i<messages.size(); i++) {
                    if(messages.get(i) instanceof MessageBean) {
                        MessageBean messageBean = (MessageBean) messages.get(i);
                        if(messageBean.getMsgId().equals(scrollToMsgId)) {
                            chatList.scrollToPosition(i);
                            break;
                        }
                    }
                }
                // Cleared even when no match was found, so later reloads scroll to the bottom. For
                // example, a hit at index 7 of 20 scrolls to 7 once, and the next reload scrolls
                // to 19.
                scrollToMsgId = null;
            } else {
                //Scroll to the bottom of the chat list
                chatList.scrollToPosition(messages.size()-1);
            }

        }
    }

    /**
     * Handles taps from this fragment's own views and from the adapter's rows, dispatching on the
     * view id.
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.baloonRootItem:
            case R.id.incoming_root:
                if(adapter != null) {
                    adapter.toggleDayView();
                }

                break;


            case R.id.action_call:

                // A group-chat call either opens the room dialing menu or calls the room directly
                // with mode 1. Other chats call the roomId address worked out in updateTitle.
                if(chatType.equalsIgnoreCase("groupchat")) {
                    if (CallLauncher.getInstance().hasRoomDialingOptions()) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("dialRoom", true);
                        Utils.showDialingMenu(this, view, bundle);

                    } else {
                        CallLauncher.getInstance().callRoom(getActivity(), contact, 1);
                    }
                } else {
                    CallLauncher.getInstance().callAddress(getActivity(), roomId, 1);
                }

                break;

            case R.id.sendMessage: {
                String message = composeEditText.getText().toString();
                // Whitespace-only text is ignored. For example, "   " trims to length zero and
                // nothing is sent.
                if (message != null && message.trim().length() > 0) {
                    sendTextMessage(message, null);
                } else {
                    AppLog.logDebug(TAG, "Empty chat messages are ignored.");
                }
                break;
            }

            case R.id.voiceCommandMsg: {
                AppLog.logDebug(TAG, "Onclick of Voice Icon");
                // Asks for up to five free-form English results. onActivityResult matches request
                // code 1234 and puts the last result into the compose field.
                final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak_now));
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
                startActivityForResult(intent, 1234);
                break;
            }

            case R.id.sendMedia:
                AppLog.logDebug(TAG,"Onclick of Camera Icon");
                Utils.showMediaMenu(this, view);
                break;

            case R.id.sendMediaLayout:
                Utils.showMediaMenu(this, view.findViewById(R.id.sendMedia));
                break;

            case R.id.attachment_image: {
                // The attachment id comes from the tag of the image's parent row, and the
                // attachment, with the file it shows, is looked up by it.
                final String msgId = (String) ((View) view.getParent()).getTag();

                String filePath = ((IrisApp) getActivity().getApplicationContext()).getDatabase()
                        .getAttachmentByKey(msgId).getFileLocation();

                try {
                    // A path containing "%20" is URL-decoded before its extension is read and
                    // before a File is made from it.
                    if (filePath.contains("%20")) {
                        filePath = Utils.decodeUrl(filePath);
                    }

                    String type = getMimeType(filePath);

                    Intent intentAttachment = new Intent(Intent.ACTION_VIEW);
                    if (filePath.startsWith("content")) {
                        if (!TextUtils.isEmpty(type) && type.startsWith("image")) {
                            intentAttachment.setDataAndType(Uri.parse(filePath), "image/*");
                        } else {
                            intentAttachment.setData(Uri.parse(filePath));
                        }
                    } else {
                        Uri fileURI = FileProvider.getUriForFile(
                                getContext(),
                                FileProviderAuthorities.getAuthority(getContext()),
                                new File(filePath));

                        if (!TextUtils.isEmpty(type) && type.startsWith("image")) {
                            intentAttachment.setDataAndType(fileURI, "image/*");
                        } else {
                            intentAttachment.setData(fileURI);
                        }
                    }
                    // The read grant lets the viewing app open the content or FileProvider URI.
                    intentAttachment.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    getActivity().startActivity(intentAttachment);

                } catch (Exception ex) {
                    // Failures such as a missing attachment row or no app to handle the intent are
                    // only logged.
                    AppLog.logException(TAG, ex.getMessage(), ex);
                }
                break;
            }

            case R.id.attachment_download_icon: {
                final MessageBean tappedMessage = (MessageBean)view.getTag();

                // Only the message's first attachment is handled.
                if(tappedMessage.getAttachments() != null && tappedMessage.getAttachments().size() > 0) {
                    final AttachmentBean attachmentBean = tappedMessage.getAttachments().get(0);

                    // A failed upload is retried from its stored file location under the same
                    // message id, which makes sendAttachment reuse the stored attachment.
                    if(attachmentBean.getState().intValue() == AttachmentManager.TransferState
                            .STATE_UPLOAD_ERROR.ordinal()) {
                        Uri uri = Uri.parse(attachmentBean.getFileLocation());
                        sendAttachment(uri, tappedMessage.getMsgId());

                    } else {
                        // Any other state opens the original's local copy under a permission
                        // check, and downloads it when it cannot be opened locally.
                        AttachmentRecord record = attachmentBean.getOriginal();
                        if(record != null) {
                            PermissionHelper.runWithPermission(getActivity(), () -> openAttachment(view, attachmentBean, record),
                                    null);
                        }

                    }
                }
                break;
            }

            case R.id.timeGap:
            case R.id.list_content_view:
            case R.id.roomInfoView:

                if (adapter != null) {
                    adapter.toggleDayView();
                }
                break;

            case R.id.msgSendErrorImg:
                showDeliveryError(view);
                break;

            case R.id.webexJoinRoomButton: {
                AppLog.logDebug(TAG, "Onclick of Webex Metting Room");

                String actualText;
                // The meeting link belongs to the room owner: the recipient when the user sent the
                // anchor, the sender otherwise.
                if(messageBean.isSender()) {
                    actualText = messageBean.getTo();
                } else {
                    actualText = messageBean.getFrom();
                }


                String webexUrl = RoomManager.getInstance().getWebexUrl(null, actualText);
                if(!TextUtils.isEmpty(webexUrl)) {
                    Utils.openUrl(webexUrl);
                } else {
                    AppLog.logDebug(TAG, "Webex url is empty");
                    Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                }

                break;
            }
            case R.id.joinRoomButton: {
                AppLog.logDebug(TAG, "Onclick of Join Room");

                String text;
                if(messageBean.isSender()) {
                    text = messageBean.getTo();
                } else {
                    text = messageBean.getFrom();
                }

                // Call type 1 joins the chat room through the room manager. Any other type opens
                // the owner's meeting URL, or shows a toast when there is none.
                int type = RoomManager.getInstance().getCallType(text);

                if(type == 1) {
                    joinRoomButton.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.joining_room);
                    // The button shows a joining label while the request runs. The progress shown
                    // next is dismissed by either result handler.
                    io.reactivex.Observable observable = MUCManager.getInstance().requestJoinRoom(getActivity(), text, contactAddress, null);
                    Utils.showProgress(getActivity(), "");
                    observable.subscribe((result) -> {
                        onJoinSuccess(result);
                    }, (error) -> {
                        onJoinFailure(error);
                    });

                } else {

                    String actualUrl = RoomManager.getInstance().getWebexUrl(null, text);
                    if(!TextUtils.isEmpty(actualUrl)) {
                        Utils.openUrl(actualUrl);
                    } else {
                        AppLog.logDebug(TAG, "Webex url is empty");
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }
            case R.id.replyTo:
                startReply();
                break;

            case R.id.chatProfile:
                // The row's tag holds the message whose sender profile should open.
                openSenderProfile((MessageBean) view.getTag());
                break;

            case R.id.toolbar_subtitle:
                AppLog.logDebug(TAG, "Onclick of toolbar Subtitle to show Participants");
                showParticipants();

                break;

            case R.id.toolbar_title: {

                // The title opens the other party's profile: the recipient when the user sent the
                // anchor, the sender otherwise.
                String contactId = messageBean.isSender() ? messageBean.getTo():messageBean.getFrom();
                openContactProfile(contactId);

                break;
            }

            case R.id.readOnlyView:

                ((FragmentBaseActivity)getActivity()).showOkDialog(getString(R.string.read_only_chat), getString(R.string.read_only_message));
                break;

            default:
                break;

        }
    }

    /**
     * Tries to open the local copy first. When that fails, the original's download URL is queued
     * for download.
     */
    private void openAttachment(View view, AttachmentBean bean, AttachmentRecord record) {
        final boolean success = Utils.openLocalAttachment(ChatFragment.this, view, bean);

        if(!success) {
            AttachmentDownloadManager.getInstance().download(bean,
                    record.getDownloadUrl(), false);
        }
    }

    /**
     * A successful join only removes the progress. The room footer changes when the room state is
     * refreshed.
     */
    private static void onJoinSuccess(final Object result) throws Exception {
        Utils.dismissProgress();
    }

    /**
     * After a failure the join footer is restored, unless the room has become active in the
     * meantime.
     */
    private void onJoinFailure(final Object error) throws Exception {
        Toast.makeText(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG).show();
        Utils.dismissProgress();
        if(!MUCManager.getInstance().hasActiveRoomPrefix(contactAddress)) {
            composeView.setVisibility(View.GONE);
            setJoinRoomVisibility(View.VISIBLE);
            joinRoomButton.setText(R.string.join_room);
        }
    }

    /**
     * The call action is the only menu item id this fragment reports.
     */
    @Override
    public int[] getMenuItemIds() {
        return new int[]{R.id.action_call};
    }

    /**
     * Rebuilds item visibility from the chat type, the room call type and the room's active state.
     * setupViews and updateRoomState also call it directly on the toolbar's menu.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {


        String key;

        // The key follows the same rule as startRoomState, so the menu and the footer use the same
        // call type.
        if("groupchat".equalsIgnoreCase(messageBean.getType())) {
            if(messageBean.isSender()) {
                key = messageBean.getTo();
            } else {
                key = messageBean.getFrom();
            }
        } else {
            key = messageBean.getContactId();
        }

        int type = RoomManager.getInstance().getCallType(key);

        MenuItem item = menu.findItem(R.id.action_call);
        MenuItemCompat.setContentDescription(item, getString(R.string.call));
        // Group chats show a room-call icon and description on the call action.
        if(!TextUtils.isEmpty(chatType) && chatType.equalsIgnoreCase("groupchat")) {
            item.setIcon(R.drawable.action_top_nav_call_room_icon);
            MenuItemCompat.setContentDescription(item, getString(R.string.call_room));
        }

        super.onPrepareOptionsMenu(menu);

        // Delete is always shown first, in red. An active group room hides it again further down.
        MenuItem delete_Item = menu.findItem(R.id.delete_chat);
        SpannableString spanString = new SpannableString(getString(R.string.delete));
        int color = ColorUtils.getColorValue(getContext(), R.color.SymbolicRed);
        spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), 0);
        delete_Item.setTitle(spanString);
        delete_Item.setVisible(true);

        MenuItem item1 = menu.findItem(R.id.action_view_participants);
        MenuItemCompat.setContentDescription(item1, getString(R.string.view_participants));

        MenuItem profile = menu.findItem(R.id.action_profile);
        profile.setVisible(false);
        MenuItemCompat.setContentDescription(profile, getString(R.string.profile));

        String guestId = HttpManager.getInstance().getUserJid();



        if (!TextUtils.isEmpty(chatType)) {
            // A groupchatad anchor that the current user did not send shows the call action only
            // when a room exists, checked either by call type 1 or by room ownership.
            if (chatType.equalsIgnoreCase("groupchatad") &&
                    (messageBean.getFrom() == null ||
                            (messageBean.getFrom() != null && !messageBean.getFrom().equalsIgnoreCase(guestId)))) {
                if (Utils.isRoomTypeEnabled()) {
                    item.setVisible(RoomManager.getInstance().hasRoom() && (type == 1));
                } else {
                    item.setVisible(RoomManager.getInstance().hasRoom() && RoomManager.getInstance().isMyRoomForCall(contact));
                }
            } else if (chatType.equalsIgnoreCase("chat")) {
                // One-to-one chats label the room item as joining or calling a room. It is visible
                // for call type 1, or when the contact's room is the user's own, depending on the
                // room-type setting.
                final MenuItem markItem = menu.findItem(R.id.action_mark);
                if(Utils.useJoinRoomTitle()) {
                    markItem.setTitle(getString(R.string.join_room));
                } else {
                    markItem.setTitle(getString(R.string.call_room));
                }

                boolean visible;
                if (Utils.isRoomTypeEnabled()) {
                    visible = (type == 1);
                } else {
                    visible = RoomManager.getInstance().isMyRoomForCall(contact);
                }
                markItem.setVisible(visible == true);

                if(CallLauncher.getInstance().hasDialingOptions()) {
                    menu.findItem(R.id.action_video_call).setVisible(true);
                } else {
                    menu.findItem(R.id.action_video_call).setVisible(false);
                }

                menu.findItem(R.id.view_profile).setVisible(true);
                menu.findItem(R.id.get_new_msg).setVisible(false);
                menu.findItem(R.id.cancel).setVisible(false);
                item.setVisible(true);

                // Shared content is offered only when the hub is enabled and allowed, and the
                // parent's selected tab is the first one.
                if (Utils.isSharedContentEnabled() && HubManager.getInstance().isHubEnabled()
                        && ((CallHistoryFragment) getParentFragment()).getSelectedTab() == 0
                        && PreferenceUtil.getBoolean("HUB_ENABLED", true)) {
                    menu.findItem(R.id.shared_content).setVisible(true);
                }

                // The broadcast item is reused for rooms. Type 2 shows "join room", which opens a
                // URL. Type 1 shows leave or join depending on whether the room is active. Any
                // other type hides it.
                final MenuItem broadcastItem = menu.findItem(R.id.action_new_broadcast);
                broadcastItem.setVisible(true);

                if(type == 2) {
                    broadcastItem.setTitle(getString(R.string.join_room));
                } else if(type == 1) {
                    AppLog.logDebug(TAG, "MyRoom is enabled showing Join Room option");
                    String text;
                    if(messageBean.isSender()) {
                        text = messageBean.getTo();
                    } else {
                        text = messageBean.getFrom();
                    }

                    String id = RoomManager.getInstance().getChatRoomId(null, text);

                    if(MUCManager.getInstance().hasActiveRoomPrefix(id)) {
                        AppLog.logDebug(TAG, "Room is Active setting menu item name to - Leave Room");
                        broadcastItem.setTitle(getString(R.string.menu_leave_room));
                    } else {
                        AppLog.logDebug(TAG, "Room is not Active setting menu item name to - Join Room");
                        broadcastItem.setTitle(getString(R.string.join_room));
                    }
                } else {
                    AppLog.logDebug(TAG, "MyRoom is disabled hiding Join Room option");
                    broadcastItem.setVisible(false);

                }

            } else if (!chatType.equalsIgnoreCase("groupbroadcast") &&
                    !chatType.equalsIgnoreCase("groupalert")) {
                // Other non-broadcast types show the call action. Group chats need an existing
                // room and call type 1.
                if(chatType.equalsIgnoreCase("groupchat")) {
                    item.setVisible(RoomManager.getInstance().hasRoom() && (type == 1));

                } else {
                    item.setVisible(true);
                }
            } else if(!Utils.isCompanyAddress(contactAddress) && Utils.isOutgoing(messageBean)) {
                item1.setVisible(true);
                if(!Utils.isOutgoing(messageBean)) {
                    menu.findItem(R.id.view_profile).setVisible(true);

                }
                item.setVisible(false);
            } else {
                // Receivers of broadcasts and alerts, and company broadcasts, can view the
                // sender's profile but cannot call.
                if (!Utils.isOutgoing(messageBean)) {
                    menu.findItem(R.id.view_profile).setVisible(true);

                }
                item.setVisible(false);
            }
            // Group aliases always offer participants and never the call action, overriding the
            // branches above.
            if (chatType.equalsIgnoreCase("groupalias")) {
                item1.setVisible(true);
                item.setVisible(false);
            } else if (chatType.equalsIgnoreCase("groupchat")) {

                MenuItem newMessages = menu.findItem(R.id.get_new_msg);
                newMessages.setVisible(false);

                // In the user's own room, the guest-link copy item needs an available room, the
                // guest client enabled in config, a non-empty link and call type 1.
                if (!TextUtils.isEmpty(key) && key.equalsIgnoreCase(HttpManager.getInstance().getUserJid())) {

                    String guestJoinUrl = MUCManager.getInstance().getGuestLink();

                    MenuItem copyLink = menu.findItem(R.id.action_copy_guest_join_link);
                    ConfigDetailsBean config = Utils.getConfigDetails();
                    if((RoomManager.getInstance().isMyRoomAvailable() && config.isGuestClientEnabled() &&
                            !TextUtils.isEmpty(guestJoinUrl)) &&
                            (1 == type)) {
                        AppLog.logDebug(TAG, "Rooms support is enabled");
                        copyLink.setVisible(true);
                    } else {
                        copyLink.setVisible(false);
                    }
                } else {
                    // In someone else's room, profile, call and chat items are offered. They are
                    // labelled with the owner's full name when both first and last names are
                    // known.
                    ContactRecord contactRecord = null;
                    if(key != null) {
                        contactRecord = ContactsManager.getInstance().findContactByImpId(key);
                        if(contactRecord ==null) {
                            contactRecord = ContactsManager.getInstance().queryFirstContact(key);
                        }
                    }

                    menu.findItem(R.id.view_profile).setVisible(true);



                    MenuItem call = menu.findItem(R.id.menu_call);
                    if(contactRecord != null && !TextUtils.isEmpty(contactRecord.getFirstName()) &&
                            !TextUtils.isEmpty(contactRecord.getLastName())) {
                        call.setTitle(getString(R.string.menu_call)+" "+
                                contactRecord.getFirstName()+" "+contactRecord.getLastName());
                    } else {
                        call.setTitle(getString(R.string.menu_call));
                    }
                    call.setVisible(true);

                    MenuItem chat = menu.findItem(R.id.menu_chat);
                    if(contactRecord != null && !TextUtils.isEmpty(contactRecord.getFirstName()) &&
                            !TextUtils.isEmpty(contactRecord.getLastName())) {
                        chat.setTitle(getString(R.string.chat)+" "+
                                contactRecord.getFirstName()+" "+contactRecord.getLastName());
                    } else {
                        chat.setTitle(getString(R.string.chat));
                    }
                    chat.setVisible(true);
                }

                // An active room of call type 1 adds participants and leave, and hides delete.
                if (MUCManager.getInstance().hasActiveRoomPrefix(contactAddress) && (1 == type)) {
                    item1.setVisible(true);

                    MenuItem item2 = menu.findItem(R.id.action_leave_room);
                    item2.setVisible(true);
                    delete_Item.setVisible(false);
                }
            }
            if (chatType.equalsIgnoreCase("SMS")) {
                menu.findItem(R.id.menu_sms_action_profile).setVisible(true);
            }

            // A visible call item with an icon gets an ImageView action view so it can take a long
            // press. The view reuses the item id, so a normal tap reaches onClick under
            // action_call.
            if (item.isVisible() && item.getIcon()!= null) {
                final ImageView callIconView = new ImageView(getActivity());
                callIconView.setId(item.getItemId());
                callIconView.setImageDrawable(item.getIcon());
                callIconView.setContentDescription(getString(R.string.call));
                if (!TextUtils.isEmpty(chatType) && chatType.equalsIgnoreCase("groupchat")) {
                    callIconView.setContentDescription(getString(R.string.call_room));
                }

                item.setActionView(callIconView);
                // A long press calls with mode 4097. In a group chat this only happens when the
                // room-type setting is off.
                item.getActionView().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View v) {
                        if(!chatType.equalsIgnoreCase("groupchat")) {
                            CallLauncher.getInstance().callAddress(getActivity(), roomId, 4097);
                        } else {
                            if(!Utils.isRoomTypeEnabled()) {
                                CallLauncher.getInstance().callRoom(getActivity(), contact, 4097);
                            }
                        }

                        return true;

                    }
                });
                item.getActionView().setOnClickListener(this);
            }
        }

    }

    /**
     * Sets the back navigation for the parent. The listener is created once and reused on later
     * calls.
     */
    @Override
    protected void configureNavigation(final boolean visible, final int navigateButton, final View.OnClickListener clickListener) {
        if(menuClickListener == null) {
            menuClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // On tablets the list selection is cleared before going back, so no
                    // conversation stays highlighted.
                    if(getResources().getBoolean(R.bool.isTablet)) {
                        MessagesFragment messagesListFragment = (MessagesFragment)getActivity().getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG);
                        if (messagesListFragment != null) {
                            messagesListFragment.clearSelection(true);
                        }
                    }

                    ((HomeScreenActivity) getActivity()).navigateBack(false);
                }
            };
        }
        // A hidden navigation icon is passed as -1 instead of the arrow drawable.
        if(Utils.isNavigationIconHidden()) {
            ((HomeScreenActivity) getActivity()).setNavigationState(visible, menuClickListener, -1);
        } else {
            ((HomeScreenActivity) getActivity()).setNavigationState(visible, menuClickListener, R.drawable.action_top_nav_arrow);
        }

    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment dialog, Toolbar.OnMenuItemClickListener listener) {

    }

    /**
     * Handles menu items from both the host menu and the toolbar menu that setupViews installs,
     * and returns true for each item handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String key;
        ContactRecord contactRecord = null;

        switch (item.getItemId()) {

            case R.id.action_mark:

            // When room dialing options exist, the dialing menu opens on the root view with
            // dialRoom set. Otherwise the room is called directly, after copying the record's
            // contact id onto the call target.
            if (CallLauncher.getInstance().hasRoomDialingOptions()) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("dialRoom", true);
                Utils.showDialingMenu(this, rootView, bundle);

            } else {
                if(contactBean != null && !TextUtils.isEmpty(contactBean.getContactId())) {
                    contact.setContactId(contactBean.getContactId());
                }
                CallLauncher.getInstance().callRoom(getActivity(), contact, 1);
            }

                return true;
            case R.id.action_new_broadcast: {

                String text;
                if(messageBean.isSender()) {
                    text = messageBean.getTo();
                } else {
                    text = messageBean.getFrom();
                }

                String actualText;
                // Type 2 opens the owner's meeting URL. Any other type toggles membership of the
                // chat room found for the owner.
                int type = RoomManager.getInstance().getCallType(text);
                if(type == 2) {
                    actualText = RoomManager.getInstance().getWebexUrl(null, text);
                    if (!TextUtils.isEmpty(actualText)) {
                        Utils.openUrl(actualText);
                    } else {
                        AppLog.logDebug(TAG, "Webex url is empty");
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                    }
                } else {
                    actualText = RoomManager.getInstance().getChatRoomId(null, text);

                    // An active room is left, and an inactive one is joined when a room id exists.
                    // Otherwise a toast says no room information is available.
                    if (MUCManager.getInstance().hasActiveRoomPrefix(actualText)) {
                        AppLog.logDebug(TAG, "Onclick of Leave Room from option menu");
                        MUCManager.getInstance().leaveRoom(actualText, false);
                    } else if(actualText != null) {
                        AppLog.logDebug(TAG, "Onclick of Join Room from option menu");
                        io.reactivex.Observable observable = MUCManager.getInstance().requestJoinRoom(getActivity(), text, actualText, null);
                        Utils.showProgress(getActivity(), "");

                        observable.subscribe((result) -> {
                            onRoomJoined(result);
                        }, (error) -> {
                            onRoomJoinFailed(error);
                        });
                    } else {
                        AppLog.logDebug(TAG, "RoomId is null failed to Join Room");
                        Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
                    }
                }

                return true;
            }

            case R.id.action_video_call:
                CallLauncher.getInstance().callContact(getActivity(), contact, 2);
                return true;


            case R.id.action_user:
                // Tablets show the participant list in a dialog with fragment id 2001. Phones open
                // the member-list screen.
                if(getResources().getBoolean(R.bool.isTablet)) {

                    Bundle bundle = new Bundle();
                    bundle.putInt("fragmentId", 2001);
                    bundle.putSerializable("participantList", participants);
                    ((HomeScreenActivity)getActivity()).showCommonDialog(bundle);
                } else {
                    ((HomeScreenActivity)getActivity()).launchGroupMemberListScreen(participants, null);
                }

                return true;

            case R.id.action_profile:
            case R.id.view_profile: {
                // Both profile items open the other party's profile: the recipient when the user
                // sent the anchor, the sender otherwise.
                String contactId = messageBean.isSender() ? messageBean.getTo():messageBean.getFrom();
                openContactProfile(contactId);
                return true;
            }

            case R.id.action_view_participants:
                AppLog.logDebug(TAG, "Onclick of View Room Participants");
                showParticipants();

                return true;

            case R.id.action_leave_room: {
                AppLog.logDebug(TAG, "Onclick of Leave Room");

                String text;
                if(messageBean.isSender()) {
                    text = messageBean.getTo();
                } else {
                    text = messageBean.getFrom();
                }
                String roomId = RoomManager.getInstance().getChatRoomId(null, text);
                // The progress stays up while the leave request runs. startRoomState dismisses it
                // when the room footer is rebuilt.
                Utils.showProgress(getActivity(), "");
                MUCManager.getInstance().leaveRoom(roomId, false);
                return true;
            }

            case R.id.action_email_my_room_invitation: {
                AppLog.logDebug(TAG, "Onclick of email my room invitation");

                // The invitation text comes from the room manager. An empty text shows a toast
                // instead of opening email.
                String text = MUCManager.getInstance().getInviteText();


                if (!TextUtils.isEmpty(text)) {
                    final String s = String.format(getString(R.string.myroom_invitation_subject), getString(R.string.app_full_name));
                    Utils.sendZipEmail(getContext(), s, text, null, null);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            case R.id.action_copy_my_room_invitation: {
                AppLog.logDebug(TAG, "Onclick of copy my room invitation");

                String text = MUCManager.getInstance().getInviteText();

                if (!TextUtils.isEmpty(text)) {
                    Utils.copyToClipboard(getContext(), text);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            case R.id.action_copy_guest_join_link: {
                AppLog.logDebug(TAG, "Onclick of copy guest join link");

                // Copies the guest join link, or shows a toast when it is empty.
                String text = MUCManager.getInstance().getGuestLink();

                if (!TextUtils.isEmpty(text)) {
                    Utils.copyToClipboard(getContext(), text);
                } else {
                    Toast.makeText(getContext(), getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            case R.id.shared_content:

                // Shared content is shown by the parent, which is checked to be a
                // CallHistoryFragment first.
                if((getParentFragment() != null && getParentFragment() instanceof CallHistoryFragment)) {
                    ((CallHistoryFragment)getParentFragment()).showSharedContent(1);
                }

                return true;

            case R.id.menu_call:
                AppLog.logDebug(TAG, "Onclick of Call");

                if(chatType.equalsIgnoreCase("groupchat")) {
                    if(messageBean.isSender()) {
                        key = messageBean.getTo();
                    } else {
                        key = messageBean.getFrom();
                    }
                } else {
                    key = messageBean.getContactId();
                }

                // The owner's contact record is looked up by IM id first, then as the first
                // matching contact. Nothing happens without a record.
                if(key != null) {
                    contactRecord = ContactsManager.getInstance().findContactByImpId(key);
                    if(contactRecord ==null) {
                        contactRecord = ContactsManager.getInstance().queryFirstContact(key);
                    }
                }

                if(contactRecord != null) {


                    // With dialing options the dialing menu opens with dialRoom false. Otherwise
                    // the record is called directly with mode 1.
                    if(CallLauncher.getInstance().hasDialingOptions()) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("dialRoom", false);
                        Utils.showDialingMenu(this, rootView, bundle);
                    } else {
                        CallLauncher.getInstance().callRecord(getActivity(), contactRecord, 1);
                    }

                }
                return true;

            case R.id.menu_chat:
                AppLog.logDebug(TAG, "Onclick of Chat");

                if(chatType.equalsIgnoreCase("groupchat")) {
                    if(messageBean.isSender()) {
                        key = messageBean.getTo();
                    } else {
                        key = messageBean.getFrom();
                    }
                } else {
                    key = messageBean.getContactId();
                }

                if(key != null) {
                    contactRecord = ContactsManager.getInstance().findContactByImpId(key);
                    if(contactRecord ==null) {
                        contactRecord = ContactsManager.getInstance().queryFirstContact(key);
                    }
                }

                if(contactRecord != null) {
                    // A new chat starts with the record's IM address, or with its display name
                    // when the address is empty.
                    if(TextUtils.isEmpty(contactRecord.getImAddress())) {
                        key = Utils.getDisplayName(contactRecord);
                        startChat(key);
                    } else {
                        startChat(contactRecord.getImAddress());
                    }
                }
                return true;

            case R.id.menu_sms_action_profile:
                AppLog.logDebug(TAG, "Onclick of menu SMS profile");
                openContactProfile(messageBean.getContactId());

                return true;


            case R.id.get_new_msg:
                // Fetches messages from the server since the last sync time stored in preferences.
                HttpManager.getInstance().fetchMessagesSince(PreferenceUtil.getLastMhSyncTime());
                return true;

            case R.id.delete_chat:

                if(messageBean != null) {
                    // The message count is read before deleting, so analytics records the size of
                    // the deleted window.
                    int count = conversationManager.getMessageCountForWindow(messageBean.getWindowId());
                    AnalyticsManager.getInstance().getConversationTracker().trackDeleted(messageBean.getType(), count);

                    // Only a successful delete scrolls the message list to the window's position.
                    // Navigation goes back either way.
                    if(MessageHistoryManager.getInstance().deleteWindow(messageBean.getWindowId())) {
                        MessagesFragment messagesListFragment = (MessagesFragment)getActivity().getSupportFragmentManager().findFragmentByTag(MessagesFragment.TAG);
                        if(messagesListFragment != null) {
                            messagesListFragment.scrollToWindow(messageBean.getWindowId());
                        }
                    }
                }

                ((HomeScreenActivity) getActivity()).navigateBack(false);

                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Removes the progress shown by the menu's join request.
     */
    private static void onRoomJoined(final Object result) throws Exception {
        Utils.dismissProgress();
    }

    /**
     * After a failed menu join, the join footer is restored unless the room has become active.
     */
    private void onRoomJoinFailed(final Object error) throws Exception {
        Toast.makeText(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG).show();
        Utils.dismissProgress();
        if(!MUCManager.getInstance().hasActiveRoomPrefix(contactAddress)) {
            composeView.setVisibility(View.GONE);
            setJoinRoomVisibility(View.VISIBLE);
            joinRoomButton.setText(R.string.join_room);
        }
    }

    /**
     * Stores only non-null presence, so a null update redraws from the previous state without
     * overwriting it.
     */
    public void onPresenceUpdated(final PresenceBean presenceBean) {
        if(presenceBean != null) {
            presence = presenceBean;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if(getActivity() != null && subtitleView != null) {
                    // The subtitle is hidden while presence is disabled or the device is offline.
                    // A presence without a show value is drawn as offline.
                    if(Utils.isPresenceEnabled() && NetworkUtils.getInstance().isConnected(getActivity())) {
                        if(presenceBean != null && !TextUtils.isEmpty(presenceBean
                                .getShowValue())) {
                            getString(R.string.status_dnd);
                            subtitleView.setVisibility(View.VISIBLE);
                            PresenceManager.getInstance().showStatus(subtitleView, presenceBean, true);
                        } else {
                            showPresenceStatus(PresenceBean.PresenceState.PRESENCE_OFFLINE);
                        }

                    } else {
                        subtitleView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Builds a presence bean from the state's label and draws it. It is hidden when offline, the
     * same way as onPresenceUpdated.
     */
    private void showPresenceStatus(PresenceBean.PresenceState status) {
        if(NetworkUtils.getInstance().isConnected(getActivity())) {
            subtitleView.setVisibility(View.VISIBLE);
            PresenceManager.getInstance();
            String value = PresenceManager.getPresenceLabel(status);
            final PresenceBean presenceBean = new PresenceBean(value);
            PresenceManager.getInstance().showStatus(subtitleView, presenceBean, false);
        } else {
            subtitleView.setVisibility(View.GONE);
        }

    }


    /**
     * Offers a retry for a failed message. "Try again" resends the tagged message's body under its
     * original message id.
     */
    private void showDeliveryError(final View view) {
        final MessageBean message = (MessageBean)view.getTag();
        Utils.showDialog(getActivity(), getActivity().getString(R.string.error), getActivity()
                .getString(R.string.unable_to_deliver_message), getActivity().getString(R.string.try_again), getActivity()
                .getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface di, final int which) {
                        if(message != null) {
                            sendTextMessage(message.getBody(), message.getMsgId());
                        }
                    }
        }
        );
    }

    /**
     * Reads dialRoom from the bundle that onCreateContextMenu attached to the item intent. Items
     * without a bundle are treated as non-room items.
     */
    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        boolean dialRoom = false;
        final Intent intent = item.getIntent();
        Bundle bundle;

        if (intent != null) {
            bundle = intent.getBundleExtra("menuItemView");
            if (bundle != null) {
                dialRoom = bundle.getBoolean("dialRoom");
            }
        }

        if (dialRoom) {
            final int itemId = item.getItemId();
            // The voice item dials with mode 1 and the video item with mode 2. In room mode, the
            // room is called with the contact from onViewCreated.
            if (itemId == R.id.video_call || itemId == R.id.voice_call) {
                AppLog.logDebug(TAG, "Establishing voice call");
                int dialingMode = 1;
                if (item.getItemId() != R.id.voice_call) {
                    dialingMode = 2;
                }
                CallLauncher.getInstance().callRoom(getActivity(), contact, dialingMode);
            }
        } else {
            final int itemId = item.getItemId();
            if (itemId == R.id.video_call || itemId == R.id.voice_call) {
                AppLog.logDebug(TAG, "Launching voice or video call");
                int dialingMode = 1;
                if (item.getItemId() != R.id.voice_call) {
                    dialingMode = 2;
                }

                // Outside room mode, group chats call the contact and other chats call roomId.
                if(chatType.equalsIgnoreCase("groupchat")) {
                    CallLauncher.getInstance().callContact(getActivity(), contact, dialingMode);
                } else {
                    CallLauncher.getInstance().callAddress(getActivity(), roomId, dialingMode);
                }
            }
        }

        // The media menu's camera and gallery items start capture or picking. Their results come
        // back through onActivityResult.
        switch (item.getItemId()) {
            case R.id.camera:
                ImageCropBuilder.captureImageFromFragment(this);
                break;
            case R.id.gallery:
                ImageCropBuilder.pickImageFromFragment(this);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only group chats have a room footer. Call type 1 shows compose or join depending on
     * activity, type 2 shows the meeting link, and any other type is read-only.
     */
    private void startRoomState() {
        if(chatType.equalsIgnoreCase("groupchat")) {

            // Dismisses any progress left by a join or leave request, because this method runs
            // when room state changes.
            Utils.dismissProgress();

            String text;

            if("groupchat".equalsIgnoreCase(messageBean.getType())) {
                if(messageBean.isSender()) {
                    text = messageBean.getTo();
                } else {
                    text = messageBean.getFrom();
                }
            } else {
                text = messageBean.getContactId();
            }

            int type = RoomManager.getInstance().getCallType(text);
            String roomId;
            roomId = RoomManager.getInstance().getWebexUrl(null, text);

            if(type == 1) {
                webexJoinLayout.setVisibility(View.GONE);
                // An active room shows the compose area and asks for the participant list again.
                // An inactive room shows the join button.
                if(MUCManager.getInstance().hasActiveRoomPrefix(contactAddress)) {
                    setJoinRoomVisibility(View.GONE);
                    composeView.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.join_room);

                    joinIfActive();
                    readOnlyView.setVisibility(View.GONE);
                } else {
                    composeView.setVisibility(View.GONE);
                    setJoinRoomVisibility(View.VISIBLE);
                    joinRoomButton.setVisibility(View.VISIBLE);
                    joinRoomButton.setText(R.string.join_room);
                    readOnlyView.setVisibility(View.GONE);
                }
            } else if(type == 2) {
                // Type 2 hides compose and the chat join button and shows the meeting-link layout
                // instead.
                if(!TextUtils.isEmpty(roomId)) {
                    String link = "<a href='" + roomId + "'> " + getString(R.string.webex_my_personal_room) + "</a>";
                }

                composeView.setVisibility(View.GONE);
                setJoinRoomVisibility(View.VISIBLE);
                joinRoomButton.setVisibility(View.GONE);
                webexJoinLayout.setVisibility(View.VISIBLE);
                webexJoinButton.setVisibility(View.VISIBLE);
                webexMeetingView.setVisibility(View.VISIBLE);

                readOnlyView.setVisibility(View.GONE);
            } else {
                // Any other type, including -1 for an owner whose details are still unknown, gets
                // the read-only notice with help.
                webexJoinLayout.setVisibility(View.GONE);
                composeView.setVisibility(View.GONE);
                setJoinRoomVisibility(View.GONE);
                readOnlyView.setVisibility(View.VISIBLE);
                readOnlyMessage.setText(getString(R.string.read_only));
                readOnlyMessage.setTextColor(ColorUtils.getColorValue(readOnlyMessage.getContext(), R.color.DimmedText));
                helpIcon.setVisibility(View.VISIBLE);
            }

            if(type == -1) {
                readOnlyView.setVisibility(View.VISIBLE);
            }

            // Menu entries depend on the same room state, so the menu is refreshed after the
            // footer.
            updateRoomState();
        }



    }

    /**
     * On phones whose landing target is messaging, the host menu is invalidated. Otherwise the
     * parent toolbar's menu is prepared directly.
     */
    private void updateRoomState() {
        if(getActivity() != null) {
            boolean isMessagingTarget = ((HomeScreenActivity)getActivity()).getLandingTarget() == DeploymentModel.TargetType.MESSAGING;
            if(isMessagingTarget && !getResources().getBoolean(R.bool.isTablet)) {
                getActivity().invalidateOptionsMenu();
            } else if(toolbar != null) {
                onPrepareOptionsMenu(toolbar.getMenu());
            }
        }
    }

    /**
     * Redraws rows without reloading them, for callers outside this class.
     */
    public void refreshAdapter() {
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds an attachment message, then uploads it when the content decodes as an image. A
     * non-null message id marks a retry of an earlier upload.
     */
    private void sendAttachment(Uri uri, String mgId) {
        // Nothing is sent when the limit check returns true. The check is handed the activity and
        // the URI.
        if(Utils.checkUploadLimit(getActivity(), uri)) {
            return;
        }

        MessageBean bean = new MessageBean();
        bean.setTo(contactAddress);
        bean.setType(chatType);
        bean.setLang(Utils.getLanguage());
        // The body holds the attachment manager's camera-icon text; the file travels as the
        // attachment.
        bean.setBody(AttachmentManager.CAMERA_ICON);


        if(mgId != null) {
            bean.setMsgId(mgId);
        } else {
            bean.setMsgId(UUID.randomUUID().toString());
        }

        bean.setWindowId(windowId);

        // Recipients are the alias or broadcast members, or else the single contact id. The
        // current user is always appended.
        ArrayList<String> recipientList = new ArrayList<>();
        if(memberList != null) {
            final ArrayList<JID> groupMembers = new ArrayList<>();
            for(GroupMember2 groupMember : memberList) {
                JID jid = new JID(groupMember.getUserId());
                groupMembers.add(jid);
                recipientList.add(groupMember.getUserId());
            }
            bean.setMembers(groupMembers);
        } else {
            recipientList.add(messageBean.getContactId());
        }

        recipientList.add(HttpManager.getInstance().getUserJid());

        bean.setDomain(domain);
        bean.setFrom(HttpManager.getInstance().getUserJid());
        bean.setContactId(contactAddress);
        // Creation time is the local clock when the message is built.
        bean.setCreatedTs(System.currentTimeMillis());

        final SendMessageRequest request = new SendMessageRequest();
        request.setMessage(bean);
        trackSentMessage(bean);

        AttachmentBean attachmentBean;

        if (mgId == null) {
            attachmentBean = new AttachmentBean();
            String downloadId = UUID.randomUUID().toString();
            attachmentBean.setState(AttachmentManager.TransferState.STATE_UPLOAD_INPROGRESS.ordinal());
            attachmentBean.setMsgId(bean.getMsgId());
            attachmentBean.setAttachmentId(downloadId);
            String filePath = uri.toString();
            if(filePath != null && filePath.startsWith("file://")) {
                filePath = filePath.substring(7);
            }
            attachmentBean.setFileLocation(filePath);


            // The thumbnail and aspect ratio are stored when the upload manager can generate one.
            AttachmentManager.Thumbnail thumbnail = AttachmentUploadManager.getInstance().generateThumbnail(uri);
            if(thumbnail != null) {
                attachmentBean.setThumbnail(thumbnail.getData());
                attachmentBean.setImageRatio(thumbnail.getAspectRatio());

            }

        } else {
            // A retry reuses the stored attachment found by message id and takes its stored file
            // location as the URI.
            attachmentBean = AttachmentUploadManager.getInstance().getAttachmentByServerId(mgId);
            if(attachmentBean != null) {
                uri = Uri.parse(attachmentBean.getFileLocation());
            }

        }

        String uriString = uri.toString();
        String title = null;
        String mimeType;
        // Content URIs get their title from the provider's display-name column and their type from
        // the resolver. Other URIs use the last path segment and the upload request's mapping.
        if(uriString.startsWith("content:")) {
            Cursor cursor = null;
            try {
                final ContentResolver resolver = getActivity().getContentResolver();
                cursor = resolver.query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    title = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }

                mimeType = resolver.getType(uri);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            title = uri.getLastPathSegment();
            mimeType = UploadRequest.getMimeTypeFromUri(uri);
        }


        attachmentBean.setTitle(title);

        boolean uploadStarted = false;
        try {
            // Only content that decodes as a bitmap reaches the upload manager. A decode failure
            // is logged and reported to the user.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                    getContext().getContentResolver(), uri);
            if(bitmap != null) {

                // Images larger than 1920 on either side are replaced by a scaled copy before
                // upload. For example, 4032x3024 is scaled, while 1920x1080 is not, because the
                // test is strictly greater.
                if(bitmap.getWidth() > 1920 || bitmap.getHeight() > 1920) {
                    uri = scaleImageUri(bitmap, title, uri);
                }
                AttachmentUploadManager.getInstance().sendAttachment(attachmentBean, request, title,
                        uri, recipientList,
                        mimeType);
                uploadStarted = true;
            }
        } catch (IOException e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }

        // The compose field is cleared only when the upload was started.
        if(uploadStarted) {
            composeEditText.setText("");
        } else {
            Toast.makeText(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Falls back to the original URI when the scaled image cannot be saved.
     */
    public Uri scaleImageUri(final Bitmap bitmap, final String title, final Uri imageUri) {
        Uri uri = AttachmentUtils.saveAttachmentImage(bitmap, title);
        if(uri == null) {
            uri = imageUri;
        }

        return uri;
    }



    /**
     * Sends a text message to the current address. A non-null id is reused, as for the
     * delivery-error retry, and otherwise a new UUID is generated.
     */
    private void sendTextMessage(String message, String mgId) {


        MessageBean bean = new MessageBean();
        bean.setTo(contactAddress);
        bean.setType(chatType);
        bean.setLang(Utils.getLanguage());
        bean.setBody(message);

        if(mgId != null) {
            bean.setMsgId(mgId);
        } else {
            mgId = UUID.randomUUID().toString();
            bean.setMsgId(mgId);
        }
        bean.setWindowId(windowId);

        // Alias and broadcast sends list their members. Without a member list the message goes
        // only to its "to" address.
        if(memberList != null) {
            final ArrayList<JID> groupMembers = new ArrayList<>();
            for(GroupMember2 groupMember : memberList) {
                JID jid = new JID(groupMember.getUserId());
                groupMembers.add(jid);
            }
            bean.setMembers(groupMembers);
        }

        bean.setDomain(domain);
        bean.setFrom(HttpManager.getInstance().getUserJid());
        bean.setContactId(contactAddress);
        bean.setCreatedTs(System.currentTimeMillis());

        final SendMessageRequest request = new SendMessageRequest();
        request.setMessage(bean);
        trackSentMessage(bean);

        // The compose field is cleared right after the request is handed to the HTTP manager.
        HttpManager.getInstance().sendMessage(request);
        composeEditText.setText("");
    }

    /**
     * Reports the message type and member count. One-to-one sends have no member list and report
     * Integer.MIN_VALUE instead of a count.
     */
    private void trackSentMessage(MessageBean bean) {
        final String msgType = bean.getType();
        int participantCount = Integer.MIN_VALUE;
        if(bean.getMembers() != null) {
            participantCount = bean.getMembers().size();
        }
        AnalyticsManager.getInstance().trackSendMessage(msgType, participantCount);
    }

    @Override
    public void onDestroyView() {

        // Drops pending setup, reloads and preview posts, so none of them runs against destroyed
        // views.
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        hideKeyboard();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        // The progress receiver is unregistered and the adapter nulled, so later observer and
        // loader callbacks skip adapter work.
        if (adapter != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(adapter.getProgressReceiver());
            adapter = null;
        }

        super.onDestroy();

        ((HomeScreenActivity)getActivity()).enableMessagesAccessibility();
    }

    /**
     * Failures are logged only, for example when setupViews never ran and the compose field is
     * still null.
     */
    private void hideKeyboard() {
        try {
            final InputMethodManager imm = (InputMethodManager)getAppContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(composeEditText.getApplicationWindowToken(), 0);
        } catch (Exception ex) {
            AppLog.logException(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * Empty ids are ignored. The anchor's type goes along so the details screen knows the chat
     * kind.
     */
    private void openContactProfile(String contactId) {
        if(!TextUtils.isEmpty(contactId)) {
            Bundle bundle = new Bundle();
            bundle.putString("contactId", contactId);
            bundle.putString("msgType", messageBean.getType());
            ((HomeScreenActivity)getBaseActivity()).showContactDetails(bundle);
        }
    }

    /**
     * For room messages the participant nickname identifies the sender, falling back to the from
     * address. Other messages use the from address.
     */
    private void openSenderProfile(MessageBean bean) {
        String msgType = bean.getType();
        String contactId;
        if(msgType.equalsIgnoreCase("groupchat") || msgType.equalsIgnoreCase("groupchatad")) {
            if(TextUtils.isEmpty(bean.getParticipant())) {
                contactId = bean.getFrom();
            } else {
                contactId = bean.getParticipant();
            }
        } else {
            contactId = bean.getFrom();
        }

        if(!TextUtils.isEmpty(contactId)) {
            Bundle bundle = new Bundle();

            bundle.putString("msgType", messageBean.getType());
            bundle.putString("contactId", contactId);
            if(msgType.equalsIgnoreCase("groupchat") || msgType.equalsIgnoreCase("groupchatad")) {
                MUCParticipant participant = new MUCParticipant();
                participant.setNickname(bean.getParticipant());
                // MUCParticipant.isGuest decides from the nickname set just above. Guests get a
                // display name joined from the message's guest first and last names.
                if(participant.isGuest()) {
                    bundle.putString("guestDisplayName", Utils.joinNameParts(bean.getGuestFirst(), bean.getGuestLast()));
                }
            }
            ((HomeScreenActivity)getBaseActivity()).showContactDetails(bundle);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Starts a one-to-one chat with the broadcast's sender by saving an empty outgoing message and
     * opening it.
     */
    private void startReply() {
        MessageBean bean = new MessageBean();
        bean.setBody("");
        bean.setFrom(HttpManager.getInstance().getUserJid());
        bean.setTo(messageBean.getFrom());
        bean.setType("chat");
        bean.setLang(Utils.getLanguage());
        Long currentTime = System.currentTimeMillis();
        bean.setCreatedTs(currentTime);
        bean.setIsSender(true);

        MessageHistoryManager.getInstance().saveMessage(bean);
        ((HomeScreenActivity)getActivity()).openMessage(bean);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int actualRequestCode = requestCode;
        // A code above 65536 keeps only its remainder modulo 65536. For example, 66770 becomes
        // 1234, which matches the speech request; 65536 itself is left as it is.
        if(actualRequestCode > 65536) {
            actualRequestCode = actualRequestCode % 65536;
        }
        if (actualRequestCode == 1234 && resultCode == Activity.RESULT_OK) {
            final ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            if (thingsYouSaid != null && thingsYouSaid.size() > 0) {
                // The last of the speech results is put into the compose field.
                composeEditText.setText(thingsYouSaid.get(thingsYouSaid.size() - 1));
            } else if (thingsYouSaid != null) {
                thingsYouSaid.clear();
            }
        }

        if(resultCode == Activity.RESULT_OK) {
            switch (actualRequestCode) {
                // Picker results arrive either as a "uris" list or as a single data URI. Each one
                // opens a preview 300 ms later.
                case 9162:
                case 9163:
                    if(data != null) {
                        List<Uri> mSelected = data.getParcelableArrayListExtra("uris");
                        if (mSelected == null) {
                            Uri uri = data.getData();
                            if (uri != null) {
                                mSelected = new ArrayList<>();
                                mSelected.add(uri);
                            }
                        }

                        if (mSelected != null) {
                            for (final Uri uri : mSelected) {
                                if (uri != null) {
                                    try {
                                        final ContentResolver resolver = getContext()
                                                .getContentResolver();
                                        // Results for code 9163 take a persistable read grant, so
                                        // the URI stays readable when the upload starts later.
                                        if (actualRequestCode == 9163) {
                                            resolver.takePersistableUriPermission(uri,
                                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        }

                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                openAttachmentPreview(uri.toString(), null);
                                            }
                                        }, 300);
                                    } catch (final Exception ex) {
                                        AppLog.logException(TAG, ex.getMessage(), ex);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // A camera capture is sent straight from ImageCropBuilder's image path after 300
                // ms, without a preview.
                case 1200: {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final Uri uri = Uri.fromFile(new File(ImageCropBuilder.getImagePath()));
                            sendAttachment(uri, null);
                        }
                    }, 300);
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * The type comes from the URL's lower-cased extension, so "photo.JPG" gives "image/jpeg". Null
     * is returned when no extension or type is found.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        return type;
    }

    public void onPendingUpdates() {

    }

    /**
     * Empty paths and content over the upload limit are ignored. Otherwise a preview dialog opens
     * through the activity's dialog queue.
     */
    public void openAttachmentPreview(final String path, final String extra) {
        if ((!TextUtils.isEmpty(path)) &&
                (!Utils.checkUploadLimit(getActivity(), Uri.parse(path)))) {
            AppLog.logDebug(TAG, "Launching Attachment Preview Fragment");
            final AttachmentPreviewFragment attachmentPreview = new AttachmentPreviewFragment();
            final Bundle bundle = new Bundle();
            bundle.putString("attachment_image_path", path);
            attachmentPreview.setArguments(bundle);
            attachmentPreview.setDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Dismissal sends the attachment unless adjustWindowSize returns true, in
                    // which case nothing is sent.
                    if(attachmentPreview.adjustWindowSize()) {
                        return;
                    }
                    sendAttachment(Uri.parse(path), null);
                }
            });

            final FragmentBaseActivity fragmentActivity = getBaseActivity();
            if (fragmentActivity != null) {
                fragmentActivity.getDialogQueue().showDialogWithManager(attachmentPreview, getChildFragmentManager(),
                        AttachmentPreviewFragment.TAG);
            }
        }
    }

    /**
     * Opens the room participant dialog for the current room address. Its dismissal removes any
     * leftover progress.
     */
    public void showParticipantsFragment() {
        AppLog.logDebug(TAG, "Launching Participants Fragment");
        final ParticipantsFragment roomParticipantsFragment = new ParticipantsFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("roomId", contactAddress);
        roomParticipantsFragment.setArguments(bundle);
        roomParticipantsFragment.setDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Utils.dismissProgress();
            }
        });

        final FragmentBaseActivity fragmentActivity = getBaseActivity();
        if (fragmentActivity != null) {
            fragmentActivity.getDialogQueue().showDialogWithManager(roomParticipantsFragment, getChildFragmentManager(),
                    ParticipantsFragment.TAG);
        }
    }

    /**
     * Saves an empty outgoing chat message to the given address and opens it, which starts a new
     * one-to-one conversation.
     */
    private void startChat(String contactId) {

        MessageBean bean = new MessageBean();
        bean.setBody("");
        bean.setFrom(HttpManager.getInstance().getUserJid());
        bean.setTo(contactId);
        bean.setType("chat");
        bean.setLang(Utils.getLanguage());
        Long currentTime = System.currentTimeMillis();
        bean.setCreatedTs(currentTime);
        bean.setIsSender(true);
        MessageHistoryManager.getInstance().saveMessage(bean);
        ((HomeScreenActivity)getActivity()).openMessage(bean);
    }

    /**
     * Presses the join button only while the join container is visible, as startRoomState leaves
     * it for an inactive room of call type 1.
     */
    public void triggerJoinClick() {
        if(joinRoomParent.getVisibility() == View.VISIBLE) {
            joinRoomButton.callOnClick();
        }
    }

    private void setJoinRoomVisibility(int joinRoomVisibility) {
        joinRoomParent.setVisibility(joinRoomVisibility);
    }

    /**
     * Alias, broadcast and alert chats list the participants collected by updateSubtitle. Group
     * chats open the room participant dialog.
     */
    private void showParticipants() {
        if (chatType.equalsIgnoreCase("groupalias") || chatType.equalsIgnoreCase("groupbroadcast") || chatType.equalsIgnoreCase("groupalert")) {

            if (getResources().getBoolean(R.bool.isTablet)) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragmentId", 2001);
                bundle.putSerializable("participantList", participants);
                ((HomeScreenActivity) getActivity()).showCommonDialog(bundle);
            } else {
                ((HomeScreenActivity)getActivity()).launchGroupMemberListScreen(participants, null);
            }

        } else {
            showParticipantsFragment();
        }
    }
}
