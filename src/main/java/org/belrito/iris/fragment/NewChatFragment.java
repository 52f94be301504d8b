/*
 * Shows a dialog for writing a first message: a one-to-one chat, a group message, a broadcast, a
 * broadcast to the whole domain or an SMS. The dialog then hands the built message to the app's
 * send path. onViewCreated reads the arguments (or saved state) into members, chatType and
 * sharedText, then bindViews wires the recipient token field, message box, send button, sliding
 * option layer and optional media button. Typing in the recipient field drives contact search
 * through AutoCompleteHelper, whose outcome comes back through onRefresh or onError. The text
 * watchers enable the send button only when recipients and text are both present and canSend
 * holds. sendChat builds a MessageBean from chatType and the tokens, sends it directly or passes
 * it with an image to the attachment upload manager, then opens the conversation and dismisses;
 * camera, gallery and voice input return through onActivityResult.
 */
package org.belrito.iris.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.xsilibrary.model.ChatContact;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.belrito.iris.activity.FragmentBaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.attachments.AttachmentManager;
import org.belrito.iris.attachments.AttachmentUploadManager;
import org.belrito.iris.attachments.UploadRequest;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.FeatureFlags;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.crop.ImageCropBuilder;
import org.belrito.iris.customviews.AutoCompleteHelper;
import org.belrito.iris.customviews.ContactsCompletionView;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.customviews.TokenCompleteTextView;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.listener.ContactListener;
import org.belrito.iris.text.StatusFormatter;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.SettingsUtils;
import org.belrito.iris.util.Utils;

/**
 * The fragment is itself the listener for clicks, recipient text changes, token changes, sliding
 * layer events, contact search callbacks and context menu items. These callbacks therefore share
 * the view fields bound in bindViews, which is also where each listener is registered.
 */
public class NewChatFragment extends BaseDialogFragment implements DialogInterface.OnDismissListener, TextWatcher,
        MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener,
        SlidingLayer.SlidingLayerListener, TokenCompleteTextView.TokenListener,
        ContactListener {

    public static final String TAG = "ap";
    /**
     * Holds the recipients passed in through the "members" argument. bindViews turns each one into
     * a token, and the field is not read after that; sendChat builds its own local list under the
     * same name.
     */
    private ArrayList<ChatContact> members = new ArrayList<>();
    /**
     * Read from "chat_type" with a default of 2, or left at 0 when there are neither arguments nor
     * saved state. It picks the title, hint and visible recipient field in bindViews, which field
     * the message watcher checks, the send confirmation for 8, the group limit check for 2 and 4,
     * and the message type sendChat builds.
     */
    private int chatType;
    /**
     * flag to check whether the dialog was started from fab
     */
    private boolean fromFab;
    /**
     * {@link AutoCompleteHelper} has objects for contact suggestion
     */
    private AutoCompleteHelper<AutoCompleteTextView> autoCompleteHelper;
    private ContactsCompletionView toContacts;
    private EditText messageEditText;
    private TextView sendButton;
    private ListView chatListView;
    /**
     * True only when chat is enabled in settings and the message gateway is valid. Each path that
     * enables the send button checks it, so while it is false the button stays disabled whatever
     * is typed.
     */
    private boolean canSend;
    private ImageView broadcastIcon;
    private TextView maxLimitView;
    /**
     * Read only in sendChat for types 4 and 8: checked gives "groupbroadcast", unchecked gives
     * "groupalert".
     */
    private SwitchCompat slideSwitch;
    /**
     * Plain number field shown instead of the token field for type 16. Its non-blank text also
     * satisfies the recipient test in sendChat.
     */
    private EditText smsToView;
    private ToggleCheckedListener switchListener;
    private Toolbar toolbar;
    /**
     * Value of the "shared_text" argument, placed in the message box at the end of bindViews.
     */
    private String sharedText;
    private ImageView backButton;
    private TextView titleView;
    /**
     * Kept so that onDestroyView can remove the layout listener and adjustForKeyboard can measure
     * the visible window frame.
     */
    private View rootView;

    /**
     * Runs on every layout pass of the root view, but acts only in landscape, where it rechecks
     * the keyboard through adjustForKeyboard. onDestroyView removes it so it is not left
     * registered on the root view.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The orientation is read on each pass instead of being cached, so the listener
            // follows rotations without being registered again.
            int orientation = getResources().getConfiguration().orientation;
            AppLog.logDebug(TAG, "orientation  " + orientation);
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                adjustForKeyboard();
            }
        }
    };

    /**
     * @param savedInstanceState Retrieved state of fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets get the chat window dialog style without a title; phones get the app dialog
        // style without a frame.
        if (getResources().getBoolean(R.bool.isTablet)) {
            setStyle(STYLE_NO_TITLE, R.style.ChatWindowDialogTheme);
        } else {
            setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_chat, null, false);
        // The listener is registered as soon as the view exists, so the first layout pass already
        // gets the landscape keyboard check.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        toolbar = (Toolbar) rootView.findViewById(R.id.content_tool_bar);
        toolbar.setBackgroundColor(ColorUtils.getColor(getContext(), R.color.PrimaryBackground));
        toolbar.setVisibility(View.VISIBLE);
        setToolbar(toolbar);
        // A touch outside the dialog does not cancel it; it closes through the dismiss calls in
        // onClick and sendChat.
        getDialog().setCanceledOnTouchOutside(false);
        return rootView;
    }

    /**
     * @param savedInstanceState Retrieved state of fragment
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments win over saved state; saved state is used only when no arguments were set.
        if (bundle == null) {
            bundle = savedInstanceState;
        }
        if (bundle != null) {
            fromFab = bundle.getBoolean(getString(R.string.from_fab), false);
            chatType = bundle.getInt("chat_type", 2);
            sharedText = bundle.getString("shared_text");
            // The element type is decided from the first element only. ContactRecord lists are
            // converted through ContactsManager, and anything else is copied as ChatContact. A
            // missing or empty list leaves members empty.
            List<?> list = (List<?>) bundle.getSerializable("members");
            if (list != null && list.size() > 0) {
                if (list.get(0) instanceof ContactRecord) {
                    members = ContactsManager.getInstance().toContactInfoList((List<ContactRecord>) list);
                } else {
                    members = new ArrayList<>((List<ChatContact>) list);
                }
            }
        }
        // On phones, landscape pans the window and portrait resizes it; tablets keep the window's
        // mode. onConfigurationChanged repeats this choice on rotation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            } else {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
        // Computed before bindViews because the watchers and token callbacks installed there read
        // it.
        canSend = SettingsUtils.getInstance().isChatEnabled() && Utils.isMessageGatewayValid();
        // bindViews has to run here, because the three init methods after it are empty.
        bindViews(v);
        initFields();
        initData();
        initViews();
    }

    /**
     * Initialize views
     *
     * @param view RootView of DialogFragment
     */
    public void bindViews(View view) {
        titleView = (TextView) view.findViewById(R.id.toolbar_title);
        backButton = (ImageView) view.findViewById(R.id.back);
        backButton.setImageDrawable(Utils.getTintedDrawable(R.drawable.action_top_nav_close_icon,
                R.color.ContentBackground));
        backButton.setOnClickListener(this);
        toContacts = (ContactsCompletionView) view.findViewById(R.id.to);
        // The token view gets the same limit that updateMaxLimitLabel and sendChat use, along with
        // a normal color and a limit color.
        toContacts.setMaxTokenLimit(getMaxLimit());
        toContacts.setDefaultTextColor(ColorUtils.getColor(getContext(), R.color.PrimaryButton));
        toContacts.setLimitColor(ColorUtils.getColor(getContext(), R.color.SymbolicRed));
        TextView toContactText = (TextView) view.findViewById(R.id.toView);
        toContactText.setTextColor(ColorUtils.getColor(getContext(), R.color.SecondaryContentText));
        toContacts.setDropDownBackgroundResource(R.color.ContentBackground);
        maxLimitView = (TextView) view.findViewById(R.id.max_limit);
        maxLimitView.setTextColor(ColorUtils.getColor(getContext(), R.color.PrimaryContentText));
        smsToView = (EditText) view.findViewById(R.id.smsTo);
        chatListView = (ListView) view.findViewById(R.id.chat_listView);
        chatListView.setBackgroundColor(ColorUtils.getColor(getAppContext(), R.color.ChatBackground));
        // Editing and deletion are turned off on the token view, and tokens are separated by the
        // comma tokenizer. onTextChanged and afterTextChanged split the text on the same comma to
        // find the segment being typed.
        toContacts.setEditingEnabled(false);
        MultiAutoCompleteTextView.CommaTokenizer tokenizer = new MultiAutoCompleteTextView.CommaTokenizer();
        toContacts.setTokenizer(tokenizer);
        toContacts.setTokenListener(this);
        toContacts.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
        toContacts.setDeletionEnabled(false);
        // The initial members become tokens before this fragment is added as the field's text
        // watcher, so adding them starts no contact search. Focus is then cleared from the
        // prefilled field.
        if (members != null && members.size() > 0) {
            for (ChatContact member : members) {
                toContacts.addObject(member);
            }
            toContacts.clearFocus();
        }
        toContacts.addTextChangedListener(this);
        // This fragment acts as the helper's contact listener (onRefresh, onError and the other
        // ContactListener methods), click listener and touch listener; onTouch hides the keyboard
        // on a press.
        autoCompleteHelper = new AutoCompleteHelper<AutoCompleteTextView>(getAppContext(), toContacts, 3);
        autoCompleteHelper.setContactListener(this);
        autoCompleteHelper.setClickListener(this);
        autoCompleteHelper.setItemClickListener(null);
        autoCompleteHelper.setTouchListener(this);
        autoCompleteHelper.init(this, view);
        sendButton = (TextView) view.findViewById(R.id.sendMessage);
        sendButton.setTextColor(ColorUtils.getTextColor(getContext()));
        sendButton.setOnClickListener(this);
        // Starts disabled until a watcher finds both recipients and message text.
        sendButton.setEnabled(false);
        messageEditText = (EditText) view.findViewById(R.id.messageComposeEdtText);
        messageEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors afterTextChanged from the message side. The message must be non-empty,
                // the recipient field for the current type must be non-empty (the SMS number for
                // 16, the token field otherwise), and canSend must hold. For example, with one
                // token present, typing "hi" enables the button and clearing it disables the
                // button again.
                if (TextUtils.isEmpty(s.toString())
                        || TextUtils.isEmpty(chatType == 16 ? smsToView.getText() : toContacts.getText()) || !canSend) {
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setEnabled(true);
                }

            }
        });
        // The token field gets first focus; the type 8 case below moves focus to the message box
        // instead.
        toContacts.requestFocus();
        progressBar = (ProgressBar) view.findViewById(R.id.spinner);
        slidingLayer = (SlidingLayer) view.findViewById(R.id.slidingLayer);
        slidingLayer.setStickTo(-4);
        slidingLayer.setSlidingLayerListener(this);
        // The layer spans the full width and takes a fixed height from the
        // pick_avatar_layer_height dimension.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) slidingLayer.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.pick_avatar_layer_height);
        slidingLayer.setLayoutParams(layoutParams);
        newMessageCheckBox = (CheckBox) view.findViewById(R.id.new_message);
        Drawable tintedDrawable = Utils.getWrappedTintedDrawable(R.drawable.checkbox_selector, R.color.PrimaryBackground);
        newMessageCheckBox.setButtonDrawable(tintedDrawable);
        newBroadcastCheckBox = (CheckBox) view.findViewById(R.id.new_broadcast);
        broadcastAllCheckBox = (CheckBox) view.findViewById(R.id.broadcast_all);
        broadcastIcon = (ImageView) view.findViewById(R.id.broadcast);
        gradientView = (ImageView) view.findViewById(R.id.gradient);
        repliesView = view.findViewById(R.id.repliesView);

        // The media button appears only when attachments are enabled and the type is not SMS.
        // Otherwise sendMediaView stays null, which is why the SMS case below checks it for null.
        if (FeatureFlags.getInstance().isAttachmentsReady() && chatType != 16) {
            sendMediaView = (ImageView) view.findViewById(R.id.sendMedia);
            Utils.tintImage(sendMediaView, R.color.PrimaryBackground);
            view.findViewById(R.id.sendMediaLayout).setOnClickListener(this);
            sendMediaView.requestFocus();
            sendMediaView.setOnClickListener(this);
            view.findViewById(R.id.sendMediaLayout).setVisibility(View.VISIBLE);
        }
        slideSwitch = (SwitchCompat) view.findViewById(R.id.slideswitch);
        ColorUtils.tintSwitch(slideSwitch, ColorUtils.getColor(getContext(), R.color.PrimaryButton));
        // The switch starts off, so types 4 and 8 send "groupalert" unless the user turns it on.
        slideSwitch.setChecked(false);

        // This listener does nothing; sendChat reads the switch state directly.
        switchListener = new ToggleCheckedListener();
        slideSwitch.setOnCheckedChangeListener(switchListener);
        Utils.tintImage(broadcastIcon, R.color.DimmedText);
        // 2: chat, 4: broadcast, 8: broadcast to all, 16: SMS
        switch (chatType) {
            // Type 2 hides the broadcast icon and the replies view. A chatType matching none of
            // the four cases leaves the title, hint and visibilities at their layout defaults.
            case 2:
                titleView.setText(R.string.notification_new_message);
                messageEditText.setHint(getString(R.string.chat_hint));
                broadcastIcon.setVisibility(View.GONE);
                repliesView.setVisibility(View.GONE);
                break;
            // SMS swaps the token field for the plain number field and makes this fragment that
            // field's watcher too. afterTextChanged therefore sees number edits, while
            // onTextChanged skips searching for type 16.
            case 16:
                titleView.setText(R.string.new_sms_message);
                if (sendMediaView != null) {
                    sendMediaView.setVisibility(View.GONE);
                }
                messageEditText.setHint(R.string.new_sms_message_hint);
                toContacts.setInputType(InputType.TYPE_CLASS_PHONE);
                toContacts.setVisibility(View.GONE);
                smsToView.setVisibility(View.VISIBLE);
                smsToView.addTextChangedListener(this);
                break;
            case 4:
                titleView.setText(R.string.new_broadcast);
                messageEditText.setHint(getString(R.string.broadcast_hint));
                broadcastIcon.setVisibility(View.VISIBLE);
                repliesView.setVisibility(View.GONE);
                break;
            case 8:
                // Broadcast to all uses one token that carries only the domain as its name and has
                // no jid. sendChat therefore builds its JID from the formatted contact name, then
                // overwrites the recipient with the domain. Focus moves to the message box because
                // the recipient is fixed.
                ChatContact chatContact = new ChatContact();
                chatContact.setName(Utils.getDomain());
                toContacts.addObject(chatContact);
                titleView.setText(R.string.broadcast_all);
                messageEditText.setHint(getString(R.string.broadcast_hint));
                broadcastIcon.setVisibility(View.VISIBLE);
                repliesView.setVisibility(View.GONE);
                toContacts.clearFocus();
                messageEditText.requestFocus();
                break;
        }

        // The shared text is set after the watchers are attached, so the send button state updates
        // at once; a null value leaves the box empty.
        messageEditText.setText(sharedText);
        // On ChromeOS, Enter sends while the button is enabled. The key is consumed only in that
        // case and otherwise passes on.
        if (Utils.isChromeOsDevice()) {
            messageEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    if (sendButton.isEnabled() && i == KeyEvent.KEYCODE_ENTER) {
                        sendButton.performClick();
                        return true;
                    }
                    return false;
                }
            });
            messageEditText.setOnEditorActionListener(Utils.createEditorActionListener(messageEditText));
        }

    }

    /**
     * Create Context menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Uses the activity's inflater and the profile menu resource with its clear item hidden.
        // Each remaining item gets this fragment as its click listener, so choices land in
        // onMenuItemClick.
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menu.setHeaderTitle(getString(R.string.send_media));
        menuInflater.inflate(R.menu.user_profile_menu, menu);
        menu.findItem(R.id.clear).setVisible(false);
        for (int i = 0, m = menu.size(); i < m; i++) {
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                dismiss();
                break;
            case R.id.cancel:
                dismiss();
                break;
            // A click on the media layout swaps in the sendMedia image and falls through to the
            // next case, so the menu is anchored on the icon either way. The menu opens only once
            // at least one recipient token exists.
            case R.id.sendMediaLayout:
                view = view.findViewById(R.id.sendMedia);
            case R.id.sendMedia:
                AppLog.logDebug(TAG, "Onclick of Camera Icon");
                if (toContacts.getObjects().size() > 0) {
                    Utils.showContextMenu(this, view);
                }
                break;
            case R.id.sendMessage:
                // Broadcast to all asks for confirmation with the domain in the text, and only the
                // positive button sends. Every other type sends at once.
                if (chatType == 8) {
                    Utils.showDialog(getActivity(), getString(R.string.broadcast_all),
                            String.format(getString(R.string.broadcast_all_body), Utils.getDomain()), getString(R.string.send),
                            getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        sendMessage();
                                    }
                                }
                            });
                } else {
                    sendMessage();
                }
                break;
            case R.id.toolbar_title:
                toggleSlidingLayer();
                break;
            case R.id.voiceCommandMsg:
                AppLog.logDebug(TAG, "Onclick of Voice Icon");
                // Asks the recognizer for up to five free-form US English results under request
                // code 1234. onActivityResult puts the last of them into the message box.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                        getString(R.string.speak_now));
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
                startActivityForResult(intent, 1234);
                break;
            default:
                break;
        }
    }

    private void sendMessage() {
        // Passing null makes sendChat skip the attachment branch.
        sendChat(null);
    }


    /**
     * Send Chat to requested UMS server
     *
     * @param mediaUri Media uri
     */
    private void sendChat(Uri mediaUri) {
        // Because && binds before ||, this sends when message text is non-blank or media is given
        // and at least one token exists, or whenever the SMS field has non-blank text. Types 2 and
        // 4 must then stay within the group limit; otherwise an OK dialog shows the limit and
        // nothing is sent. Input that fails the first test is only logged.
        String text = messageEditText.getText().toString();
        if (((text != null && text.trim().length() > 0) || mediaUri != null)
                && (toContacts.getObjects() != null && toContacts.getObjects().size() > 0)
                || (smsToView.getText().toString().trim().length() > 0)) {

            if (!((chatType == 2 || chatType == 4)
                    && toContacts.getObjects().size() > getMaxLimit())) {

                // The sender's JID is both the from value and the first entry of members, the list
                // of ids handed to the attachment uploader.
                MessageBean message = new MessageBean();
                message.setBody(messageEditText.getText().toString());
                message.setFrom(HttpManager.getInstance().getUserJid());
                List<String> members = new ArrayList<String>();
                // Adding sender to members
                members.add(HttpManager.getInstance().getUserJid());
                // One token with type 2 makes a direct chat. The recipient is the token's jid, or
                // its formatted contact name when the jid is empty, and only a real jid joins
                // members. Type 2 with several tokens falls through to the final groupalias
                // branch.
                if (toContacts.getObjects().size() == 1 && chatType == 2) {
                    message.setType("chat");
                    ChatContact chatContact = toContacts.getObjects().get(0);
                    if (TextUtils.isEmpty(chatContact.getJid())) {
                        message.setTo(Utils.getFormattedContactName(chatContact));
                    } else {
                        message.setTo(chatContact.getJid());
                        members.add(chatContact.getJid());
                    }
                } else if (chatType == 16) {
                    // The SMS target is the trimmed number; a blank number leaves the recipient
                    // unset.
                    message.setType("SMS");
                    String smsNumber = smsToView.getText().toString().trim();
                    if (!TextUtils.isEmpty(smsNumber)) {
                        message.setTo(smsNumber);
                    }
                } else if (chatType == 4 || chatType == 8) {
                    // Broadcast types list the sender and then each token as lower-cased JIDs;
                    // tokens without a jid use the formatted name as it is. The slide switch picks
                    // "groupbroadcast" over "groupalert".
                    ArrayList<JID> jidArrayList = new ArrayList<>();
                    jidArrayList.add(new JID(HttpManager.getInstance().getUserJid().toLowerCase()));
                    for (ChatContact chatContact : toContacts.getObjects()) {
                        JID jid;
                        if (TextUtils.isEmpty(chatContact.getJid())) {
                            jid = new JID(Utils.getFormattedContactName(chatContact));
                        } else {
                            jid = new JID(chatContact.getJid().toLowerCase());
                        }
                        jidArrayList.add(jid);
                        members.add(jid.getJid());
                    }
                    message.setMembers(jidArrayList);
                    if (slideSwitch.isChecked()) {
                        message.setType("groupbroadcast");
                    } else {
                        message.setType("groupalert");
                    }
                } else {
                    // The remaining cases, such as type 2 with several tokens, build a group alias
                    // with the same sender-first member list but keep each JID's original case.
                    message.setType("groupalias");
                    ArrayList<JID> jidArrayList = new ArrayList<>();
                    jidArrayList.add(new JID(HttpManager.getInstance().getUserJid()));
                    for (ChatContact chatContact : toContacts.getObjects()) {
                        JID jid;
                        if (TextUtils.isEmpty(chatContact.getJid())) {
                            jid = new JID(Utils.getFormattedContactName(chatContact));
                        } else {
                            jid = new JID(chatContact.getJid());
                        }
                        jidArrayList.add(jid);
                        members.add(jid.getJid());
                    }
                    message.setMembers(jidArrayList);
                }
                message.setLang(Utils.getLanguage());
                // The body is passed through StatusFormatter before the id and timestamp are
                // stamped. The random UUID message id also links the attachment record below.
                message.setBody(StatusFormatter.format(message.getBody()));
                message.setMsgId(UUID.randomUUID().toString());
                message.setCreatedTs(System.currentTimeMillis());
                message.setIsSender(true);
                // A domain broadcast overrides the recipient with the domain, replacing whatever
                // was set above.
                if (chatType == 8) {
                    message.setDomain(Utils.getDomain());
                    message.setTo(Utils.getDomain());
                }
                // The history manager assigns the window before the contact id is set to the
                // user's own JID.
                MessageHistoryManager.getInstance().assignWindow(message);
                message.setContactId(HttpManager.getInstance().getUserJid());
                SendMessageRequest sendMessageRequest = new SendMessageRequest();
                sendMessageRequest.setMessage(message);
                // Tracking happens before the attachment branch, so the type and member count are
                // recorded for every message that gets this far.
                trackSend(message);
                //Adding Attachment to Message Request
                if (mediaUri != null) {
                    String mime;
                    String fileName;
                    if (mediaUri.toString().startsWith("content:")) {
                        fileName = null;
                        Cursor returnCursor = null;
                        try {
                            ContentResolver cR = getActivity().getContentResolver();
                            returnCursor = cR.query(mediaUri, null, null, null, null);
                            if (returnCursor != null && returnCursor.moveToFirst()) {
                                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                fileName = returnCursor.getString(nameIndex);
                            }
                            mime = cR.getType(mediaUri);
                        } finally {
                            if (returnCursor != null) {
                                returnCursor.close();
                            }
                        }
                    } else {
                        fileName = mediaUri.getLastPathSegment();
                        mime = UploadRequest.getMimeTypeFromUri(mediaUri);
                    }
                    // The body becomes the camera icon marker only after the request has been
                    // built and tracked.
                    message.setBody(AttachmentManager.CAMERA_ICON);
                    AttachmentBean attachmentBean = new AttachmentBean();
                    ArrayList<AttachmentBean> attachmentBeanArrayList = new ArrayList<>();
                    attachmentBean.setTitle(fileName);
                    String attachmentId = UUID.randomUUID().toString();
                    // The record starts in the upload-in-progress state and is keyed by a fresh
                    // attachment id and the message id.
                    attachmentBean.setState(AttachmentManager.TransferState.STATE_UPLOAD_INPROGRESS.ordinal());
                    attachmentBean.setMsgId(message.getMsgId());
                    attachmentBean.setAttachmentId(attachmentId);
                    String url = mediaUri.toString();
                    if (url != null && url.startsWith("file://")) {
                        url = url.substring(7);
                    }
                    attachmentBean.setFileLocation(url);
                    // Thumbnail data and aspect ratio are set only when generateThumbnail returns
                    // a thumbnail.
                    AttachmentManager.Thumbnail thumbnail = AttachmentUploadManager.getInstance().generateThumbnail(mediaUri);
                    if (thumbnail != null) {
                        attachmentBean.setThumbnail(thumbnail.getData());
                        attachmentBean.setImageRatio(thumbnail.getAspectRatio());
                    }
                    attachmentBeanArrayList.add(attachmentBean);
                    // The upload manager receives the record, request, name, URI, member ids and
                    // MIME type, and this branch does not call HttpManager.sendMessage. Both
                    // branches cast the host to HomeScreenActivity to open the conversation.
                    AttachmentUploadManager.getInstance().sendAttachment(attachmentBean, sendMessageRequest,
                            fileName, mediaUri, members, mime);
                    ((HomeScreenActivity) getActivity()).openMessage(message);
                } else {
                    HttpManager.getInstance().sendMessage(sendMessageRequest);
                    ((HomeScreenActivity) getActivity()).openMessage(message);
                }
                // Dismissed after the hand-off in both branches; the branch where the limit is
                // exceeded keeps the dialog open.
                dismiss();
            } else {
                ((FragmentBaseActivity) getActivity()).showOkDialog(getString(R.string.max_limit_group_title),
                        String.format(getString(R.string.max_limit_group_body),
                                String.valueOf(getMaxLimit())));
            }
        } else {
            AppLog.logDebug(TAG, "Empty chat messages are ignored.");
        }
    }

    /**
     * @param message Message to track
     */
    private void trackSend(MessageBean message) {
        String type = message.getType();
        // Direct chats and SMS never get setMembers here. When getMembers returns null,
        // Integer.MIN_VALUE is reported as the size.
        int size = message.getMembers() != null ? message.getMembers().size() : Integer.MIN_VALUE;
        AnalyticsManager.getInstance().trackSendMessage(type, size);
    }

    /**
     * @param s      CharSequence
     * @param start  start index
     * @param before before
     * @param count  count
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // For token types, the last comma-separated segment becomes the search query and the
        // spinner is shown. For example, "Ann, Bo" searches "Bo", while "Ann, " or an empty field
        // searches the empty string without the spinner. onRefresh and onError hide the spinner
        // again.
        if (chatType != 16) {
            String filterString = "";

            if (s != null && !s.toString().trim().endsWith(",")) {
                String[] contacts = s.toString().trim().split(",");
                AppLog.logDebug(TAG, "Query String  onTextChanged::" + contacts[contacts.length - 1]);
                if (contacts[contacts.length - 1].trim().length() >= 1) {
                    progressBar.setVisibility(View.VISIBLE);
                    filterString = contacts[contacts.length - 1].trim();
                }
            }
            filterContacts(filterString);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * @param s Editable
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Shared by the token field and the SMS field. It enables send when this field and the
        // message are both non-empty and canSend holds. While enabled, it closes the drop-down
        // when the field or its last segment is shorter than two characters: "A" and "Ann, B"
        // close it, "Ann, Bo" leaves it open.
        if (TextUtils.isEmpty(s) || TextUtils.isEmpty(messageEditText.getText()) || !canSend) {
            sendButton.setEnabled(false);
        } else {
            sendButton.setEnabled(true);
            if (s.length() < 2) {
                toContacts.dismissDropDown();
            } else if (s.toString().contains(",")) {
                String[] contacts = s.toString().trim().split(",");
                if (contacts.length > 0 && contacts[contacts.length - 1].trim().length() < 2) {
                    toContacts.dismissDropDown();
                }
            }

        }
    }

    /**
     * @param query Query string
     */
    private void filterContacts(String query) {
        autoCompleteHelper.search(query, 5);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Checking any of the three option boxes unchecks the other two, swaps the title, hint and
        // broadcast icon, and clicks the title, which onClick maps to toggling the sliding layer;
        // unchecking does nothing. The two non-domain options also clear the field when it holds
        // exactly the domain text that broadcast to all puts there, ignoring case.
        switch (compoundButton.getId()) {
            case R.id.new_message:
                if (isChecked) {
                    if (toContacts.getText().toString().equalsIgnoreCase(Utils.getDomain())) {
                        toContacts.setText("");
                    }
                    newBroadcastCheckBox.setChecked(false);
                    broadcastAllCheckBox.setChecked(false);
                    titleView.setText(R.string.notification_new_message);
                    messageEditText.setHint(getString(R.string.chat_hint));
                    broadcastIcon.setVisibility(View.GONE);
                    titleView.performClick();
                }
                break;
            case R.id.new_broadcast:
                if (isChecked) {
                    if (toContacts.getText().toString().equalsIgnoreCase(Utils.getDomain())) {
                        toContacts.setText("");
                    }
                    newMessageCheckBox.setChecked(false);
                    broadcastAllCheckBox.setChecked(false);
                    titleView.setText(R.string.new_broadcast);
                    messageEditText.setHint(getString(R.string.broadcast_hint));
                    broadcastIcon.setVisibility(View.VISIBLE);
                    titleView.performClick();
                }
                break;
            case R.id.broadcast_all:
                if (isChecked) {
                    toContacts.setText(Utils.getDomain());
                    newMessageCheckBox.setChecked(false);
                    newBroadcastCheckBox.setChecked(false);
                    titleView.setText(R.string.broadcast_all);
                    messageEditText.setHint(getString(R.string.broadcast_hint));
                    broadcastIcon.setVisibility(View.VISIBLE);
                    titleView.performClick();
                }
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Camera and gallery start ImageCropBuilder flows whose results come back to
        // onActivityResult; the return value comes from the superclass's options handling.
        switch (menuItem.getItemId()) {
            case R.id.camera:
                ImageCropBuilder.captureImageFromFragment(NewChatFragment.this);
                break;
            case R.id.gallery:
                ImageCropBuilder.pickImageFromFragment(NewChatFragment.this);
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Hides the keyboard on a press but returns false, so the touch still reaches the view.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            hideKeyboard();
        }
        return false;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(toContacts.getApplicationWindowToken(), 0);
    }


    /**
     * Updates resource on changing configuration such as orientation change,language change,etc
     *
     * @param newConfig Configuration object
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On phones only, landscape switches to pan and rechecks the keyboard at once. Portrait
        // switches to resize and shows the toolbar that adjustForKeyboard may have hidden.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                adjustForKeyboard();
            } else {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                if (!getResources().getBoolean(R.bool.isTablet)) {
                    setToolbarVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Called when the view previously created by {@link #onCreateView} has
     * been detached from the fragment.  The next time the fragment needs
     * to be displayed, a new view will be created.  This is called
     * after {@link #onStop()} and before {@link #onDestroy()}.  It is called
     * <em>regardless</em> of whether {@link #onCreateView} returned a
     * non-null view.  Internally it is called after the view's state has
     * been saved but before it has been removed from its parent.
     */
    @Override
    public void onDestroyView() {
        // The listener is removed before super tears the view down, so it is not left on the root
        // view.
        hideKeyboard();
        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Null when bindViews never ran.
        if (autoCompleteHelper != null) {
            autoCompleteHelper.release();
        }
        super.onDestroy();
    }

    public void initFields() {
    }

    public void initData() {
    }

    public void initViews() {
    }

    /**
     * ProgressBar shown while contacts are being filtered
     */
    private ProgressBar progressBar;

    /**
     * Gradient shown while the sliding layer is open
     */
    private ImageView gradientView;
    /**
     * Hidden for types 2, 4 and 8.
     */
    private View repliesView;


    /**
     * Layer holding the chat type options
     */
    private SlidingLayer slidingLayer;
    /**
     * Null unless attachments are enabled and the type is not SMS.
     */
    private ImageView sendMediaView;

    /**
     * Checkbox for a new message
     */
    private CheckBox newMessageCheckBox;

    /**
     * Checkbox for a new broadcast
     */
    private CheckBox newBroadcastCheckBox;

    /**
     * CheckBox for broadcast
     */
    private CheckBox broadcastAllCheckBox;

    private void toggleSlidingLayer() {
        // The gradient is shown while the layer is open and hidden when it closes.
        if (slidingLayer.isOpened()) {
            gradientView.setVisibility(View.GONE);
            slidingLayer.closeLayer(true);
        } else {
            slidingLayer.openLayer(true);
            gradientView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTokenAdded(Object token) {
        // If the only token is the user's own contact (jids compared ignoring case), send is
        // disabled and the method returns before caching or updating the label. Otherwise, a
        // contact that ContactsManager does not know is cached from the suggestion with the same
        // jid.
        if (token != null && token instanceof ChatContact) {
            ChatContact chatContact = (ChatContact) token;

            if (toContacts.getObjects().size() == 1 && getActivity() != null) {
                ChatContact ownContactInfo = ContactsManager.getInstance().getOwnContactInfo();
                if (ownContactInfo != null && ownContactInfo.getJid() != null && chatContact != null && ownContactInfo.getJid().equalsIgnoreCase(chatContact.getJid())) {
                    if (sendButton != null) {
                        sendButton.setEnabled(false);
                        return;
                    }
                }
            }

            if (chatContact != null && ContactsManager.getInstance().lookupContact(chatContact.getJid()) == null) {
                if (autoCompleteHelper != null && autoCompleteHelper.getContacts() != null) {
                    for (ChatContact suggestion : autoCompleteHelper.getContacts()) {
                        if (suggestion != null && (!TextUtils.isEmpty(suggestion.getJid())
                                && suggestion.getJid().equals(chatContact.getJid()))) {
                            ContactsManager.getInstance().cacheContact(
                                    ContactsManager.getInstance().toContact(suggestion), chatContact.getJid());
                        }
                    }
                }
            }

            updateMaxLimitLabel();
        }
    }

    @Override
    public void onTokenRemoved(Object token) {
        // Counterpart of the own-contact check. When the last token is removed while send is
        // disabled, and the removed token was the user's own contact, send is re-enabled if
        // canSend holds. The label is refreshed in every case.
        if (toContacts.getObjects().size() == 0 && !sendButton.isEnabled() && token instanceof ChatContact) {
            ChatContact chatContact = (ChatContact) token;

            if (getActivity() != null && canSend) {
                ChatContact ownContactInfo = ContactsManager.getInstance().getOwnContactInfo();
                if (ownContactInfo != null && ownContactInfo.getJid() != null && ownContactInfo.getJid().equalsIgnoreCase(chatContact.getJid())) {
                    if (sendButton != null) {
                        sendButton.setEnabled(true);
                    }
                }
            }
        }

        updateMaxLimitLabel();
    }

    private void updateMaxLimitLabel() {
        // Shown only above the limit: 21 tokens against a limit of 20 reads "21/20", and at or
        // under the limit the label is hidden.
        if (toContacts.getObjects().size() > getMaxLimit()) {
            maxLimitView.setText((toContacts.getObjects().size() + "/" + getMaxLimit()));
            maxLimitView.setVisibility(View.VISIBLE);
        } else {
            maxLimitView.setVisibility(View.GONE);
        }
    }

    @Override
    public void adjustWindowSize() {
        // Shows the gradient; dismissOrReturnHome below hides it again.
        gradientView.setVisibility(View.VISIBLE);
    }

    @Override
    public void dismissOrReturnHome() {
        gradientView.setVisibility(View.GONE);
    }

    /**
     * Registered on the slide switch but does nothing; sendChat reads the switch state itself.
     */
    public class ToggleCheckedListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        }
    }

    private int getMaxLimit() {
        // Needs an attached activity. The same integer resource serves the token view, the label
        // and the send check.
        return getActivity().getResources().getInteger(R.integer.max_limit__group_messaging);
    }

    @Override
    public void contactChanged(ChatContact contact) {
    }

    @Override
    public void contactsLoaded(ArrayList<ChatContact> contacts) {
    }

    @Override
    public void onRefresh() {
        // Hides the spinner that onTextChanged showed for a search.
        progressBar.setVisibility(View.GONE);

    }

    @Override
    public void onError() {
        progressBar.setVisibility(View.GONE);

    }

    @Override
    public void canUpdateLandingPage() {

    }

    @Override
    public void onLayerClosed() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes above 65536 are reduced modulo 65536, so 66770 becomes 1234.
        if (requestCode > 65536) {
            requestCode = requestCode % 65536;
        }

        // Voice result: the last recognizer match replaces the message text, so with three matches
        // the third one is used.
        if (requestCode == 1234 &&
                resultCode == Activity.RESULT_OK) {
            ArrayList<String> matchedStrings = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matchedStrings != null && matchedStrings.size() > 0) {
                messageEditText.setText(matchedStrings.get(matchedStrings.size() - 1));
            } else if (matchedStrings != null) {
                matchedStrings.clear();
            }
        }

        // Gallery codes 9162 and 9163 accept either a "uris" list extra or a single data URI, and
        // 9163 also takes a persistable read grant. Each URI opens its own preview on the main
        // thread; an exception for one URI is logged and the loop continues.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // images picked from the gallery
                case 9162:
                case 9163:
                    if (data != null) {
                        List<Uri> uris = data.getParcelableArrayListExtra("uris");
                        if (uris == null) {
                            uris = new ArrayList<Uri>();
                            Uri uri = data.getData();
                            if (uri != null) {
                                uris.add(uri);
                            }
                        }
                        if (uris != null) {
                            for (final Uri selectedUri : uris) {
                                if (selectedUri != null) {
                                    try {
                                        if (requestCode == 9163) {
                                            getContext().getContentResolver().takePersistableUriPermission(selectedUri,
                                                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        }
                                        runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                openAttachmentPreview(selectedUri.toString());
                                            }
                                        });
                                    } catch (Exception e) {
                                        AppLog.logException(TAG, e.getMessage(), e);
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }

        // A camera result (1200) sends the image at ImageCropBuilder's path straight away, with no
        // preview.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    // image captured with the camera
                    case 1200:
                        sendChat(Uri.fromFile(new File(ImageCropBuilder.getImagePath())));
                        break;
                }
                break;
        }
    }

    /**
     * Open Attachment in Image Preview
     *
     * @param imagePath uri string of the attachment
     */
    public void openAttachmentPreview(final String imagePath) {
        // Only non-empty paths for which Utils.checkUploadLimit returns false are previewed. When
        // the preview is dismissed, the message is sent with the image unless
        // previewFragment.adjustWindowSize() returns true. Nothing is shown without a base
        // activity.
        if (!TextUtils.isEmpty(imagePath) && !Utils.checkUploadLimit(getActivity(), Uri.parse(imagePath))) {
            AppLog.logDebug(TAG, "Launching Attachment Preview Fragment");
            final AttachmentPreviewFragment previewFragment = new AttachmentPreviewFragment();
            Bundle args = new Bundle();
            args.putString("attachment_image_path", imagePath);
            previewFragment.setArguments(args);
            previewFragment.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (previewFragment.adjustWindowSize()) {
                        return;
                    }
                    sendChat(Uri.parse(imagePath));
                }
            });
            FragmentBaseActivity baseActivity = getBaseActivity();
            if (baseActivity != null) {
                baseActivity.getDialogQueue().showDialogWithManager(previewFragment, getChildFragmentManager(), AttachmentPreviewFragment.TAG);
            }
        }
    }

    private void adjustForKeyboard() {
        // On phones, the keyboard height is estimated as the root height minus the visible frame
        // height. For example, a root of 1080 with a frame from 0 to 600 gives 480, which is more
        // than 100 pixels, so the keyboard counts as shown. The toolbar is hidden only while the
        // keyboard is shown and the token field has focus.
        if (!getResources().getBoolean(R.bool.isTablet) && toolbar != null) {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);

            int screenHeight = rootView.getRootView().getHeight();

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            int keypadHeight = screenHeight - (r.bottom - r.top);

            boolean isKeyboardShown = keypadHeight > 100;

            if (isKeyboardShown && toContacts.isFocused()) {
                setToolbarVisibility(View.GONE);
            } else {
                setToolbarVisibility(View.VISIBLE);
            }
        }
    }
}
