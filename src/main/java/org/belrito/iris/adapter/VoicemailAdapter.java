/*
 * Drives a RecyclerView list of voicemail messages in which each row shows caller, number, date
 * and duration, can be swiped open to reveal delete and profile buttons, and can be selected to
 * expand into a playback panel. The adapter keeps one selected position, changed by
 * toggleSelection; on each bind the matching row is styled as expanded and handed to a
 * VoicemailPlaybackPresenter that is created lazily on the first bind. Playback, speaker, mute and
 * audio-route calls are forwarded to that presenter and do nothing until it exists. The open swipe
 * row is tracked in a field shared by the swipe listeners of all rows, so only one stays open. The
 * nested VoicemailViewHolder looks up and tints its child views once, when it is constructed.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.util.SipAddressFormatter;
import com.belrito.android.xsilibrary.core.VoicemailMessage;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;

import org.belrito.iris.audio.AudioHelper;
import org.belrito.iris.audio.VoicemailPlaybackPresenter;
import org.belrito.iris.calls.AudioRouteManager;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.listener.MessageChangeListener;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.Utils;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * VoicemailAdapter
 * This is extension of RecyclerView.Adapter.
 * It implements the Swipe & Click operation based on Listeners, and also handles the playback in List
 */
public class VoicemailAdapter extends RecyclerView.Adapter {

    public static final String TAG = "aa";
    /**
     * The one view type returned by getItemViewType for every position; createHolder builds a
     * holder only for the value 1, so the two must stay equal.
     */
    private final int viewType = 1;

    private List<VoicemailMessage> messages;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private VoicemailPlaybackPresenter playbackController;
    private MessageChangeListener voicemailHandler;
    private FragmentActivity activity;
    /**
     * Position of the selected row at its last bind, or -1 before any selected row was bound; used
     * to drop durationText when the selection moves to another row.
     */
    private int previousSelected = -1;

    /**
     * Elapsed-time text supplied through setDurationText; the selected row shows it in its
     * start-duration label instead of "0:00".
     */
    private String durationText;
    /**
     * Position of the expanded row, or -1 when no row is expanded.
     */
    private int selectedPosition = -1;
    private AudioManager audioManager;
    /**
     * The swipe layout that most recently started opening, shared by the swipe listeners of all
     * rows.
     */
    private SwipeLayout openLayout;
    /**
     * Audio route manager handed to the presenter on every bind and again whenever setFilter is
     * called.
     */
    private AudioRouteManager filter;
    private Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on createHolder producing only VoicemailViewHolder instances.
        bindHolder((VoicemailViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Constructor initialized with the basic parameters that are needed for Adapter
     *
     * @param context           Context
     * @param messages          List<VoicemailMessage>
     * @param activity          FragmentActivity used to run UI updates
     * @param clickListener     onClickListener
     * @param longClickListener onLongClickListener
     */
    public VoicemailAdapter(Context context, List<VoicemailMessage> messages, FragmentActivity activity,
                            View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        this.context = context;
        this.messages = messages;
        this.activity = activity;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    /*
     * Creating the Holder for the Adapter.
     *
     * Tints the list selector drawable and applies the selector background to the holder.
     */
    public VoicemailViewHolder createHolder(ViewGroup parent, int viewType) {
        // Only view type 1 gets a holder and any other type yields null; getItemViewType always
        // returns 1, so this branch is the one taken.
        if (viewType == 1) {
            VoicemailViewHolder holder;
            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.voicemail_item, parent, false);
            // Lollipop and later load the drawable through Context.getDrawable and older versions
            // through ContextCompat; mutate() gives this drawable its own state, so tinting it
            // does not alter other drawables loaded from the same resource.
            Drawable vmSelector = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    context.getDrawable(R.drawable.vm_list_selector) : ContextCompat.getDrawable(context, R.drawable.vm_list_selector)).mutate();
            ColorUtils.applySelectorColors(context, vmSelector, R.color.CellSelectedBackground, R.color.CallContentBackground);
            holder = new VoicemailViewHolder(v);
            // The row's item container takes its selector background from
            // ColorUtils.getSelectorDrawable.
            holder.getItemsContainer().setBackground(ColorUtils.getSelectorDrawable(context));
            return holder;
        }
        return null;
    }

    /*
     * This will perform the binding of elements between Holder with the Voicemail Object
     * at the given position.
     */
    public void bindHolder(final VoicemailViewHolder holder, int position) {
        if (holder != null) {
            SwipeLayout swipeLayout = holder.getSwipeLayout();
            // The expanded row is closed without animation and locked against swiping; every other
            // row re-enables swiping, because a recycled holder may have been the locked one.
            if (selectedPosition == position) {
                swipeLayout.close(false);
                swipeLayout.setSwipeEnabled(false);
            } else {
                swipeLayout.setSwipeEnabled(true);
            }
            // The listener does not depend on the row, so each holder registers it only once.
            if (!holder.swipeListenerAdded) {
                holder.swipeListenerAdded = true;
                // Only onStartOpen does any work: it closes the previously open row with animation
                // when it is a different layout, then records the new one as open.
                swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                        // Only one row may stay swiped open at a time
                        if (openLayout != null && openLayout != layout) {
                            openLayout.close(true);
                        }
                        openLayout = layout;
                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {
                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xVelocity, float yVelocity) {
                    }
                });
            }
        }
        // The message is read by position, so the position must be within the current list.
        VoicemailMessage message = messages.get(position);

        // The selected row gets the selector on its container and the selected color on its root,
        // and becomes the presenter's current holder; other rows reset the root color, since a
        // recycled holder may carry the selected styling.
        if (position == selectedPosition) {
            holder.getItemsContainer().setBackground(ColorUtils.getSelectorDrawable(context));
            holder.getRootView().setBackgroundColor(ColorUtils.getSelectedBackgroundColor(context));
            playbackController.setCurrentHolder(holder);
        } else {
            holder.getRootView().setBackgroundColor(ColorUtils.resolveColor(context, R.color.CallContentBackground));
        }
        String callerNameDisplay = "";
        // The label comes from Utils.getCallerLabel with the looked-up contact; an empty label
        // falls back to the unknown_caller string.
        String callerName = Utils.getCallerLabel(message, lookupContact(message));
        if (TextUtils.isEmpty(callerName)) {
            callerNameDisplay = context.getString(R.string.unknown_caller);
        } else {
            callerNameDisplay = callerName;
        }
        holder.getUsernameText().setText(callerNameDisplay);
        holder.getUsernameText().setTextColor(
                ContextCompat.getColor(context,
                        R.color.PrimaryContentText));

        // Read messages switch to the default typeface at normal weight, while unread ones keep
        // the current typeface and are made bold.
        if (message.isRead()) {
            holder.getUsernameText().setTypeface(
                    null, Typeface.NORMAL);
        } else {
            holder.getUsernameText().setTypeface(holder.getUsernameText().getTypeface(), Typeface.BOLD);
        }

        // Redirected messages append " > " and the redirect target, so caller "100" redirected to
        // "200" reads "100 > 200"; an empty result hides the number view entirely.
        String caller = Utils.getCallerDisplay(message, lookupContact(message));
        if (message.isRedirected()) {
            caller = caller + " > " + message.getRedirectTarget();
        }
        if (TextUtils.isEmpty(caller)) {
            holder.getNumberText().setText("");
            holder.getNumberText().setVisibility(View.GONE);
        } else {
            holder.getNumberText().setText(SipAddressFormatter.formatPhoneAddress(caller));
            holder.getNumberText().setVisibility(View.VISIBLE);
        }

        // Utils.formatDateWithTime renders the message timestamp in milliseconds for the date
        // label.
        long dateInMilliseconds = message.getDate().getTime();

        String expiresDate = Utils.formatDateWithTime(dateInMilliseconds);
        holder.getDateText().setText(expiresDate);

        String callDuration = null;
        try {
            // The duration in milliseconds becomes minutes:seconds with two-digit seconds, e.g.
            // 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "2:05"; Locale.ENGLISH
            // fixes the digits, and any exception leaves callDuration null and hides all three
            // duration labels.
            callDuration = String.format(
                    Locale.ENGLISH,
                    "%01d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(message.getDuration()),
                    TimeUnit.MILLISECONDS.toSeconds(message.getDuration()) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit
                                    .MILLISECONDS
                                    .toMinutes(message.getDuration()))
            );
            holder.getDurationText().setVisibility(View.VISIBLE);
            holder.getStartDurationText().setVisibility(View.VISIBLE);
            holder.getEndDurationText().setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.getDurationText().setVisibility(View.INVISIBLE);
            holder.getStartDurationText().setVisibility(View.INVISIBLE);
            holder.getEndDurationText().setVisibility(View.INVISIBLE);
        }
        // Collapsed rows show the confidential and urgent icons according to the message flags,
        // each with its own tint; the expanded branch further down hides both icons again.
        if (message.isConfidential()) {
            holder.confidentialIcon.setVisibility(View.VISIBLE);
            Utils.tintImage(holder.confidentialIcon, R.color.SecondaryContentText);
        } else {
            holder.confidentialIcon.setVisibility(View.GONE);
        }

        if (message.isUrgent()) {
            holder.urgentIcon.setVisibility(View.VISIBLE);
            Utils.tintImage(holder.urgentIcon, R.color.AccentMissedCalls);
        } else {
            holder.urgentIcon.setVisibility(View.GONE);
        }

        // When the selection has moved to a different row, e.g. previousSelected 2 and
        // selectedPosition 5, the stored elapsed text is dropped so the new row starts at "0:00".
        if (selectedPosition == position) {
            if (previousSelected != -1 && previousSelected != selectedPosition) {
                durationText = null;
            }
            previousSelected = selectedPosition;
            if (!TextUtils.isEmpty(durationText)) {
                holder.getStartDurationText().setText(durationText);
            } else {
                holder.getStartDurationText().setText("0:00");
            }
            // A confidential message restores the label's default text and colors captured in
            // bindViews, because an urgent-only message reuses this same label with other text and
            // color on a recycled view.
            if (message.isConfidential()) {
                holder.confidentialText.setVisibility(View.VISIBLE);
                holder.confidentialText.setText(holder.confidentialDefaultText);
                holder.confidentialText.setTextColor(holder.confidentialDefaultColors);
                if (message.isUrgent()) {
                    holder.urgentText.setVisibility(View.VISIBLE);
                } else {
                    holder.urgentText.setVisibility(View.GONE);
                }
            } else {
                // An urgent-only message shows the urgent string in the confidential label with
                // the missed-call accent color and hides the separate urgent label; a message with
                // neither flag hides both labels.
                if (message.isUrgent()) {
                    holder.confidentialText.setVisibility(View.VISIBLE);
                    holder.confidentialText.setText(R.string.voicemail_urgent);
                    holder.confidentialText.setTextColor(ContextCompat.getColor(context, R.color.AccentMissedCalls));
                    holder.urgentText.setVisibility(View.GONE);
                } else {
                    holder.confidentialText.setVisibility(View.GONE);
                    holder.urgentText.setVisibility(View.GONE);
                }
            }
            // The expanded row shows these flags as text labels, so the icons set above are
            // hidden.
            holder.urgentIcon.setVisibility(View.GONE);
            holder.confidentialIcon.setVisibility(View.GONE);
        } else {
            // Collapsed rows reset the elapsed label and hide both flag labels, clearing state
            // left by an earlier expanded bind.
            holder.getStartDurationText().setText("0:00");
            holder.confidentialText.setVisibility(View.GONE);
            holder.urgentText.setVisibility(View.GONE);
        }

        // The end label and the compact label show the same duration text, the compact one
        // prefixed with a middle dot.
        holder.getEndDurationText().setText(callDuration);
        holder.getDurationText().setText("\u00b7 " + callDuration);

        // Both swipe buttons carry the holder as their tag and share clickListener, so the
        // listener finds the row from the clicked view.
        holder.getDeleteButton().setTag(holder);
        holder.getDeleteButton().setOnClickListener(clickListener);
        holder.getDeleteButton().setBackgroundColor(ColorUtils.resolveColor(context, R.color.SymbolicRed));
        holder.getProfileButton().setTag(holder);
        holder.getProfileButton().setOnClickListener(clickListener);
        holder.getProfileButton().setBackgroundColor(ColorUtils.resolveColor(context, R.color.SymbolicGray));
        // Only the expanded row shows its expand view and, when the caller text is not empty, the
        // number; collapsed rows always hide the number even though it was made visible above.
        if (selectedPosition == position) {
            holder.getExpandView().setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(caller)) {
                holder.getNumberText().setVisibility(View.GONE);
            } else {
                holder.getNumberText().setVisibility(View.VISIBLE);
            }
        } else {
            holder.getExpandView().setVisibility(View.GONE);
            holder.getNumberText().setVisibility(View.GONE);
        }

        // The presenter is built once, on the first bind, from the listeners, voicemailHandler and
        // audio manager held at that moment, and it is also given this adapter.
        if (playbackController == null) {
            playbackController = new VoicemailPlaybackPresenter(context, this,
                    activity, clickListener, longClickListener,
                    voicemailHandler, getAudioManager());
        }

        // The route manager is applied on every bind, so a filter set through setFilter before the
        // presenter existed still reaches it.
        playbackController.setPlaybackController(filter);

        // The speaker button style follows the speaker state reported by AudioHelper, not a
        // per-row value.
        if (AudioHelper.isSpeakerOn()) {
            styleSpeakerActive(holder);
        } else {
            styleSpeakerInactive(holder);
        }
        // The message is stored on the holder before the presenter binds the row, so the presenter
        // can read it from the holder.
        holder.setMessage(message);
        playbackController.bindRow(holder, position);
    }

    @Override
    public int getItemCount() {
        // A null message list counts as empty.
        return messages != null ? messages.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items before it are removed or inserted.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return this.viewType;
    }

    /**
     * Returns the presenter's current holder, or null before the first bind has created the
     * presenter.
     */
    public VoicemailViewHolder getSelectedHolder() {
        if (playbackController != null) {
            return playbackController.getCurrentHolder();
        } else {
            return null;
        }
    }

    /**
     * Forwards the clicked view to the presenter's play handler.
     */
    public void attachView(View view) {
        if (playbackController != null) {
            playbackController.onPlayClicked(view);
        }
    }

    /**
     * Maps to the presenter's resetPlayback.
     */
    public void stopPlayback() {
        if (playbackController != null) {
            playbackController.resetPlayback();
        }
    }

    /**
     * Maps to the presenter's stopPlayback.
     */
    public void pausePlayback() {
        if (playbackController != null) {
            playbackController.stopPlayback();
        }
    }

    /**
     * Passes the flag to both onPlaybackStateChanged and onDataChanged, on the calling thread.
     */
    public void setSpeakerEnabled(boolean b) {
        if (playbackController != null) {
            playbackController.onPlaybackStateChanged(b);
            playbackController.onDataChanged(b);
        }
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    public void setAudioManager(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    /**
     * Notifies the presenter on the UI thread, then, when an audio manager is set, switches the
     * speakerphone and notifies it a second time after the switch.
     */
    public void setSpeakerphone(boolean b) {
        if (playbackController != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playbackController.onDataChanged(b);
                }
            });

            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(b);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playbackController.onDataChanged(b);
                    }
                });
            }
        }
    }

    /**
     * Passes the flag to the presenter's setControlsEnabled on the UI thread.
     */
    public void setMuted(final boolean b) {
        if (playbackController != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playbackController.setControlsEnabled(b);
                }
            });
        }
    }

    /**
     * A null argument empties the current list in place rather than dropping it; any other
     * argument replaces the reference, so the adapter shares the caller's list. No change
     * notification is sent here.
     */
    public void setMessages(List<VoicemailMessage> messages) {
        if (messages == null && this.messages != null) {
            this.messages.clear();
        } else {
            this.messages = messages;
        }
    }

    /**
     * Read on the next bind of the selected row.
     */
    public void setDurationText(String durationText) {
        this.durationText = durationText;
    }

    /**
     * Toggling the selected position collapses it to -1 and any other position becomes selected,
     * e.g. selected 3, toggle 3 gives -1 and toggle 4 gives 4; no change notification is sent
     * here.
     */
    public void toggleSelection(int pos) {
        if (selectedPosition == pos) {
            selectedPosition = -1;
        } else {
            selectedPosition = pos;
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setVoicemailHandler(MessageChangeListener voicemailHandler) {
        this.voicemailHandler = voicemailHandler;
    }

    public void clearMessages() {
        if (this.messages != null) {
            this.messages.clear();
        }
    }

    /**
     * A user id is looked up directly; otherwise a phone-number address is stripped of separators
     * and looked up, and any other address is first replaced by the message phone number when it
     * equals "Unavailable" ignoring case. Empty user id and address give null.
     */
    public ContactRecord lookupContact(VoicemailMessage message) {
        ContactRecord contact = null;
        if (!TextUtils.isEmpty(message.getUserId())) {
            contact = ContactsManager.getInstance().lookupContact(message.getUserId());
        } else {
            String address = message.getAddress();
            if (!TextUtils.isEmpty(address)) {
                if (Utils.isPhoneNumber(address)) {
                    contact = ContactsManager.getInstance().lookupContact(
                            PhoneNumberUtils.stripSeparators(address));
                } else {
                    address = "Unavailable".equalsIgnoreCase(address) ? message.getPhoneNumber() : address;
                    contact = ContactsManager.getInstance().lookupContact(
                            PhoneNumberUtils.stripSeparators(address));
                }
            }
        }
        return contact;
    }

    /**
     * Reports the presenter's isSpeakerOn result, or false before the presenter exists.
     */
    public boolean isPlaybackActive() {
        if (playbackController != null) {
            return playbackController.isSpeakerOn();
        } else {
            return false;
        }
    }

    /**
     * Stores the route manager for later binds and applies it at once when the presenter already
     * exists.
     */
    public void setFilter(AudioRouteManager filter) {
        this.filter = filter;
        if (playbackController != null) {
            playbackController.setPlaybackController(filter);
        }
    }

    /**
     * Inactive style: the plain speaker icon and speaker label in the secondary text color.
     */
    public void styleSpeakerInactive(VoicemailViewHolder holder) {
        holder.getSpeakerIcon().setImageResource(R.drawable.speaker_voicemail);
        Utils.tintImage(holder.getSpeakerIcon(), R.color.SecondaryContentText);
        holder.getSpeakerText().setText(context.getString(R.string.voicemail_action_button_speaker));
        holder.getSpeakerText().setTextColor(ColorUtils.resolveColor(context, R.color.SecondaryContentText));
    }

    /**
     * Active style: the active speaker icon and the speaker_off label in the primary button color.
     */
    public void styleSpeakerActive(VoicemailViewHolder holder) {
        holder.getSpeakerIcon().setImageResource(R.drawable.speaker_voicemail_active);
        Utils.tintImage(holder.getSpeakerIcon(), R.color.PrimaryButton);
        holder.getSpeakerText().setText(context.getString(R.string.speaker_off));
        holder.getSpeakerText().setTextColor(ColorUtils.resolveColor(context, R.color.PrimaryButton));
    }

    /**
     * Returns the layout recorded by the swipe listeners, or null if none has opened yet.
     */
    public SwipeLayout getOpenLayout() {
        if (openLayout != null) {
            return openLayout;
        } else {
            return null;
        }
    }

    /**
     * A message is callable when its phone number is not empty and either starts with "+" or is
     * all digits longer than two, e.g. "911" passes and "12" does not.
     */
    public boolean isCallable(VoicemailMessage message) {
        return message != null &&
                !TextUtils.isEmpty(message.getPhoneNumber()) &&
                (message.getPhoneNumber().startsWith("+") ||
                        (message.getPhoneNumber().matches("[0-9]+") && message.getPhoneNumber().length() > 2));
    }

    /**
     * ViewHolder for the Voicemail view.
     */
    public static class VoicemailViewHolder extends RecyclerView.ViewHolder {
        private TextView usernameText;
        private TextView dateText;
        private TextView speakerText;
        private Button deleteButton;
        private Button profileButton;
        private SeekBar seekBar;
        private TextView durationText;
        private View itemsContainer;
        private TextView endDurationText;
        private TextView startDurationText;
        private TextView markNewText;
        private TextView headerUsername;
        private TextView numberText;
        private ImageView speakerIcon;
        private ImageView playPauseButton;
        private ImageView confidentialIcon;
        private RelativeLayout callbackLayout;
        private RelativeLayout markNewLayout;
        private RelativeLayout deleteLayout;
        private ImageView markNewIcon;
        private ImageView deleteIcon;
        private TextView urgentText;
        private VoicemailMessage message;
        private TextView confidentialText;
        /**
         * Text and colors of the confidential label as inflated, kept so bindHolder can restore
         * them after an urgent-only message has overwritten the label.
         */
        private CharSequence confidentialDefaultText;
        private ColorStateList confidentialDefaultColors;
        /**
         * Set by bindHolder once this holder's swipe listener is registered, so recycling does not
         * add duplicates.
         */
        private boolean swipeListenerAdded;
        private ImageView urgentIcon;
        private RelativeLayout speakerLayout;
        private ImageView callIcon;
        private SwipeLayout swipeLayout;
        private View rootView;
        private View expandView;

        public SwipeLayout getSwipeLayout() {
            return swipeLayout;
        }

        public View getRootView() {
            return rootView;
        }

        public View getExpandView() {
            return expandView;
        }

        /**
         * Looks up the views used by the adapter's getters directly and leaves the remaining
         * lookups and tinting to bindViews.
         */
        public VoicemailViewHolder(View voicemailView) {
            super(voicemailView);
            rootView = voicemailView;
            usernameText = (TextView) voicemailView.findViewById(R.id.voicemail_username_textView);
            dateText = (TextView) voicemailView.findViewById(R.id.voicemail_date_text_view);
            durationText = (TextView) voicemailView.findViewById(R.id.voicemail_duration);
            deleteButton = (Button) voicemailView.findViewById(R.id.swipeDelete);
            profileButton = (Button) voicemailView.findViewById(R.id.swipeProfile);
            expandView = voicemailView.findViewById(R.id.expandItem);
            itemsContainer = voicemailView.findViewById(R.id.voicemail_itmes_id);
            swipeLayout = (SwipeLayout) voicemailView.findViewById(R.id.swipe);
            confidentialIcon = (ImageView) voicemailView.findViewById(R.id.confidential);
            urgentIcon = (ImageView) voicemailView.findViewById(R.id.urgent);
            bindViews(voicemailView);
        }

        /**
         * Resets the selected state of the play and speaker icons, captures the confidential
         * label's defaults before any bind changes them, and tints the action icons with the
         * secondary text color.
         */
        public void bindViews(View voicemailView) {
            headerUsername = (TextView) voicemailView.findViewById(R.id.voicemail_username_textView);
            playPauseButton = (ImageView) voicemailView.findViewById(R.id.voicemail_play_pause_button);
            playPauseButton.setSelected(false);
            seekBar = (SeekBar) voicemailView.findViewById(R.id.voicemail_seekBar);
            speakerIcon = (ImageView) voicemailView.findViewById(R.id.voicemail_speaker);
            speakerIcon.setSelected(false);
            deleteLayout = (RelativeLayout) voicemailView.findViewById(R.id.voicemail_delete_layout);
            callbackLayout = (RelativeLayout) voicemailView.findViewById(R.id.voicemail_callback_layout);
            markNewLayout = (RelativeLayout) voicemailView.findViewById(R.id.voicemail_mark_new_layout);
            markNewText = (TextView) voicemailView.findViewById(R.id.voicemail_mark_new_text);
            startDurationText = (TextView) voicemailView.findViewById(R.id.start_duration);
            endDurationText = (TextView) voicemailView.findViewById(R.id.end_duration);
            callIcon = (ImageView) voicemailView.findViewById(R.id.voicemail_call);
            markNewIcon = (ImageView) voicemailView.findViewById(R.id.voicemail_mark_new);
            deleteIcon = (ImageView) voicemailView.findViewById(R.id.voicemail_delete);
            speakerLayout = (RelativeLayout) voicemailView.findViewById(R.id.voicemail_speaker_layout);
            confidentialText = (TextView) voicemailView.findViewById(R.id.confidential_text);
            confidentialDefaultText = confidentialText.getText();
            confidentialDefaultColors = confidentialText.getTextColors();
            urgentText = (TextView) voicemailView.findViewById(R.id.urgent_text);
            numberText = (TextView) itemView.findViewById(R.id.voicemail_number_text_view);
            speakerText = (TextView) itemView.findViewById(R.id.speaker_text);
            Utils.tintImage(speakerIcon, R.color.SecondaryContentText);
            Utils.tintImage(callIcon, R.color.SecondaryContentText);
            Utils.tintImage(markNewIcon, R.color.SecondaryContentText);
            Utils.tintImage(deleteIcon, R.color.SecondaryContentText);
            ColorUtils.tintIcon(playPauseButton, R.color.SecondaryContentText);
        }

        public View getItemsContainer() {
            return itemsContainer;
        }

        public TextView getUsernameText() {
            return usernameText;
        }

        public TextView getNumberText() {
            return numberText;
        }

        public TextView getDateText() {
            return dateText;
        }

        public TextView getDurationText() {
            return durationText;
        }

        public Button getDeleteButton() {
            return deleteButton;
        }

        public Button getProfileButton() {
            return profileButton;
        }

        public ImageView getPlayPauseButton() {
            return playPauseButton;
        }

        public SeekBar getSeekBar() {
            return seekBar;
        }

        public RelativeLayout getDeleteLayout() {
            return deleteLayout;
        }

        public ImageView getSpeakerIcon() {
            return speakerIcon;
        }

        public RelativeLayout getCallbackLayout() {
            return callbackLayout;
        }

        public RelativeLayout getMarkNewLayout() {
            return markNewLayout;
        }

        public TextView getMarkNewText() {
            return markNewText;
        }

        public VoicemailMessage getMessage() {
            return message;
        }

        public TextView getStartDurationText() {
            return startDurationText;
        }

        public TextView getEndDurationText() {
            return endDurationText;
        }

        public void setMessage(VoicemailMessage message) {
            this.message = message;
        }

        public RelativeLayout getSpeakerLayout() {
            return speakerLayout;
        }

        public TextView getSpeakerText() {
            return speakerText;
        }
    }
}
