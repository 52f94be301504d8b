/*
 * Binds a contact-profile list of PresenceItem rows into three row kinds chosen by each item's
 * getKind(): 0 is the header (name, photo, hunt-group tag, presence, location, mood), 4 is the
 * shortcuts bar (call, chat, SMS) and 3 is a detail row (title, value, call buttons and one action
 * image). onCreateViewHolder inflates the layout for a kind, and onBindViewHolder fills it
 * according to viewMode, which is 2 unless setViewMode changes it. The bind path stores the
 * current holder in the shared fields headerHolder, shortcutsHolder and detailHolder, and
 * bindIconRow acts on whatever detailHolder holds. Clicks all go to the two listeners passed to
 * the constructor; bound views carry the item as their tag so those listeners can tell rows apart.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.calls.CallLauncher;
import org.belrito.iris.calls.NetworkUtils;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.customviews.AvatarImageLoader;
import org.belrito.iris.datamodel.PresenceItem;
import org.belrito.iris.datamodel.db.CallLog;
import org.belrito.iris.text.StatusFormatter;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.Utils;

/**
 * Also reports, through isSelectable, which rows may be selected: header and shortcuts rows may
 * not.
 */
public class ContactProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemSelectionCallback {
    private Context context;
    /**
     * These three holder fields are overwritten on every bind of their kind, so they only refer to
     * the row being bound at that moment.
     */
    private HeaderViewHolder headerHolder;
    private ShortcutsViewHolder shortcutsHolder;
    private DetailViewHolder detailHolder;
    private ArrayList<PresenceItem> items;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private AvatarImageLoader avatarLoader;
    private int listMode;
    private LayoutInflater inflater;
    /**
     * Call log entry set through setHuntGroup; when it is a hunt-group call with a non-empty group
     * name, the header shows a tag naming that group.
     */
    private CallLog huntGroup;
    private int highlightedPosition = -1;
    /**
     * Selects what each row kind shows. The bind code treats 2 as the full case with live presence
     * and video calls, 1 and 3 as reduced cases, and 3 as also dimming the group and favorite
     * actions.
     */
    private int viewMode;

    public ContactProfileAdapter(Context context, ArrayList<PresenceItem> items, int listMode, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        this.context = context;
        this.items = items;
        // Used only when onBindViewHolder is handed a null holder and must inflate one itself.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listMode = listMode;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        // One avatar loader is created per adapter and reused for every header bind.
        this.avatarLoader = new AvatarImageLoader(context);
        this.viewMode = 2;
        // In limited mode the highlighted position starts at 8 instead of -1.
        if (Utils.isLimitedMode()) {
            this.highlightedPosition = 8;
        }
    }

    /**
     * Takes effect on the next bind; already bound rows keep their state until they are rebound.
     */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v;
        // Item kinds must be 0, 3 or 4; any other kind gets no holder and this method returns
        // null.
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_profile_header_presence_view, parent, false);
                return new HeaderViewHolder(v);
            case 3:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_list_item, parent, false);
                return new DetailViewHolder(v);
            case 4:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_profile_shortcuts, parent, false);
                return new ShortcutsViewHolder(v);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
        // The row kind comes from the item itself, so a position past the end of the list reads as
        // a header (see getItemViewType).
        int viewType = getItemViewType(position);
        PresenceItem item = (PresenceItem) getItem(position);
        boolean isLimitedMode = Utils.isLimitedMode();

        // No holder given: inflate one for the view type
        if (genericHolder == null) {
            // Inflating with a null parent means the root layout params from the XML are not
            // applied to these views.
            if (viewType == 0) {
                View v = inflater.inflate(R.layout.contact_profile_header_presence_view, null);
                headerHolder = new HeaderViewHolder(v);
                genericHolder = headerHolder;
            } else if (viewType == 4) {
                View v = inflater.inflate(R.layout.contact_profile_shortcuts, null);
                shortcutsHolder = new ShortcutsViewHolder(v);
                genericHolder = shortcutsHolder;
            } else if (viewType == 3) {
                View v = inflater.inflate(R.layout.user_profile_list_item, null);
                detailHolder = new DetailViewHolder(v);
                genericHolder = detailHolder;
            }
        }

        // Header row.
        if (viewType == 0) {
            headerHolder = (HeaderViewHolder) genericHolder;
            // Modes 1 and 3 share the hidden location, mood and mood panel; they differ only in
            // whether the presence area stays visible (mode 1) or is removed (mode 3).
            if (this.viewMode == 1 || this.viewMode == 3) {

                if (viewMode == 3) {
                    if (headerHolder.getPresenceRoot() != null) {
                        headerHolder.getPresenceRoot().setVisibility(View.GONE);
                    }
                } else {
                    if (headerHolder.getPresenceRoot() != null) {
                        headerHolder.getPresenceRoot().setVisibility(View.VISIBLE);
                    }
                }
                // INVISIBLE rather than GONE keeps the location line's space in the header layout.
                headerHolder.getLocation().setVisibility(View.INVISIBLE);
                headerHolder.getMood().setVisibility(View.GONE);
                if (headerHolder.getMoodPanel() != null) {
                    headerHolder.getMoodPanel().setVisibility(View.GONE);
                }
            } else {
                if (headerHolder.getMoodPanel() != null) {
                    Drawable moodPanelBg = Utils.getTintedDrawable(R.drawable.mood_bg,
                            ColorUtils.getColor(context, R.color.SecondaryBackground));
                    headerHolder.getMoodPanel().setBackground(moodPanelBg);
                }
            }
            if (viewMode == 3) {
                // Mode 3 uses getDisplayNameOrUnknown, while the other modes show the formatted
                // contact name. Both read item.getCallInfo() without a null check, so a header
                // item needs call info.
                headerHolder.getUserName().setText(Utils.getDisplayNameOrUnknown(item.getCallInfo()));
            } else {
                headerHolder.getUserName().setText(Utils.getFormattedContactName(item.getCallInfo()));
            }

            // All three conditions must hold; for example a hunt-group call with an empty group
            // name hides the tag. The tag is also hidden explicitly so a recycled header does not
            // keep an old tag.
            if (huntGroup != null && huntGroup.isHuntGroupCall() && !TextUtils.isEmpty(huntGroup.getHuntGroupName())) {
                headerHolder.getTagName().setVisibility(View.VISIBLE);
                headerHolder.getTagName().setText(context.getResources().getString(R.string.to_hunt_group_name, huntGroup.getHuntGroupName()));
            } else {
                headerHolder.getTagName().setVisibility(View.GONE);
            }

            // In mode 2 the avatar always goes through loadForContact. In other modes a stored
            // photo URI is loaded directly, and loadForContact is the fallback when the URI is
            // empty.
            if (this.viewMode == 2) {
                avatarLoader.loadForContact(item.getCallInfo(), headerHolder.getPhoto(), 1);
            } else if (!TextUtils.isEmpty(item.getCallInfo().getPhotoUri())) {
                avatarLoader.loadPhoto(item.getCallInfo(), headerHolder.getPhoto(), 1);
            } else {
                avatarLoader.loadForContact(item.getCallInfo(), headerHolder.getPhoto(), 1);
            }

            if (2 == this.viewMode) {
                // Presence information
                headerHolder.getPresence().setVisibility(View.VISIBLE);
                PresenceBean presenceBean = item.getPresence();
                boolean isPresenceEnabled = Utils.isPresenceEnabled();
                if (presenceBean != null && isPresenceEnabled) {
                    // Without a network connection the stored presence is swapped for an offline
                    // version built from it, so all later reads (show value, location, status)
                    // come from that offline bean.
                    if (!NetworkUtils.getInstance().isConnected(context)) {
                        presenceBean = Utils.createOfflinePresence(presenceBean);
                    }
                    // A presence with no show value is displayed as the pending label; the third
                    // argument to showStatus is true only for a real show value.
                    if (!TextUtils.isEmpty(presenceBean.getShowValue())) {
                        PresenceManager.getInstance().showStatus(headerHolder.getPresence(),
                                presenceBean, true);
                    }
                    else {
                        String presenceText = PresenceManager.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_PENDING);
                        PresenceBean pendingPresence = new PresenceBean(presenceText);
                        PresenceManager.getInstance().showStatus(headerHolder.getPresence(),
                                pendingPresence, false);
                    }
                    String location = PresenceManager.getInstance().getLocationText(presenceBean);
                    if (!TextUtils.isEmpty(location)) {
                        headerHolder.getLocation().setVisibility(View.VISIBLE);
                        headerHolder.getLocation().setText(location);
                        // The pin drawable is mutated before it is attached so this tint does not
                        // reach other users of the same drawable.
                        Drawable tintedLocationPin = Utils.getTintedDrawable(R.drawable.location_icon, R.color.ContentBackground);
                        tintedLocationPin.mutate();
                        headerHolder.getLocation().setCompoundDrawablesWithIntrinsicBounds(tintedLocationPin, null, null, null);
                    } else {
                        // Clearing the compound drawable as well as hiding the view keeps a
                        // recycled header from showing a stale pin.
                        headerHolder.getLocation().setVisibility(View.GONE);
                        headerHolder.getLocation().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                    if (!TextUtils.isEmpty(presenceBean.getStatus())) {
                        headerHolder.getMood().setVisibility(View.VISIBLE);
                        // The status may hold HTML: Html.fromHtml strips the markup to plain text
                        // before StatusFormatter formats it. The mood view is disabled so it acts
                        // as a label, not an input.
                        headerHolder.getMood().setText(StatusFormatter.format(Html.fromHtml(presenceBean.getStatus()).toString()));
                        headerHolder.getMood().setEnabled(false);
                    } else {
                        headerHolder.getMood().setVisibility(View.GONE);
                    }
                } else {
                    // With no presence bean, or presence turned off, a placeholder is shown only
                    // when presence is enabled and the contact has an IM address. The placeholder
                    // is pending when the message gateway is valid and offline otherwise.
                    if (isPresenceEnabled && !TextUtils.isEmpty(item.getCallInfo().getImAddress())) {
                        boolean isMessageGatewayValid = Utils.isMessageGatewayValid();
                        String presenceText = PresenceManager.getPresenceLabel
                                (isMessageGatewayValid ? PresenceBean.PresenceState.PRESENCE_PENDING
                                        : PresenceBean.PresenceState.PRESENCE_OFFLINE);
                        PresenceBean pendingPresence = new PresenceBean(presenceText);
                        PresenceManager.getInstance().showStatus(headerHolder.getPresence(),
                                pendingPresence, false);
                    } else {
                        headerHolder.getPresence().setVisibility(View.GONE);
                    }
                    // Location, pin, mood and mood panel are reset here because a recycled header
                    // may still show them from an earlier presence bind.
                    headerHolder.getLocation().setVisibility(View.INVISIBLE);
                    headerHolder.getLocation().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    headerHolder.getMood().setVisibility(View.GONE);
                    if (headerHolder.getMoodPanel() != null) {
                        headerHolder.getMoodPanel().setVisibility(View.GONE);
                    }
                }
            } else if (1 == this.viewMode) {//The contact-profile for PhoneContact
                headerHolder.getPresence().setText(R.string.android_contact);
            }

        }
        // Shortcuts row bind.
        else if (viewType == 4) {
            shortcutsHolder = (ShortcutsViewHolder) genericHolder;
            // In every mode the SMS root gets the item as its tag and a tinted chat icon. Modes 1
            // and 3 also tag the call root and hide the chat root.
            if (viewMode != 1 && viewMode != 3) {
                if (shortcutsHolder.getSmsRootLayout() != null) {
                    shortcutsHolder.getSmsRootLayout().setTag(item);
                    ImageView chatIcon = shortcutsHolder.getSmsRootLayout().findViewById(R.id.new_sms_imgview);
                    Utils.tintImage(chatIcon, R.color.PrimaryButton);
                }
            } else {
                if (shortcutsHolder.getSmsRootLayout() != null) {
                    shortcutsHolder.getSmsRootLayout().setTag(item);
                    ImageView chatIcon = shortcutsHolder.getSmsRootLayout().findViewById(R.id.new_sms_imgview);
                    Utils.tintImage(chatIcon, R.color.PrimaryButton);
                }
                shortcutsHolder.getCallRootLayout().setTag(item);
                shortcutsHolder.getChatRootLayout().setVisibility(View.GONE);
            }
            // A contact without an IM address loses both call and chat roots here. The call root
            // is then shown or hidden again by the phone-number check below, so for calls only
            // that later check counts.
            if (item.getCallInfo() != null && TextUtils.isEmpty(item.getCallInfo().getImAddress())) {
                shortcutsHolder.getCallRootLayout().setVisibility(View.GONE);
                shortcutsHolder.getChatRootLayout().setVisibility(View.GONE);
            }

            // The SMS root is only ever made visible in this method. It is hidden in the holder
            // constructor when SMS is disabled, and nothing in this bind sets it back to GONE.
            if (Utils.isSmsEnabled() && item.getCallInfo() != null && (!TextUtils.isEmpty(item.getCallInfo().getMobileNumber()) || !TextUtils.isEmpty(item.getCallInfo().getPersonalNumber()))) {
                shortcutsHolder.smsRootLayout.setVisibility(View.VISIBLE);
            }

            // Hide call button when none of the phone numbers are there.
            if (item.getCallInfo() != null && TextUtils.isEmpty(item.getCallInfo().getMobileNumber())
                    && TextUtils.isEmpty(item.getCallInfo().getPersonalNumber()) && TextUtils.isEmpty(item.getCallInfo().getWorkNumber())
                    && TextUtils.isEmpty(item.getCallInfo().getExtension())) {
                // Example: a contact with only an extension keeps the call button, since any one
                // of the four number fields being non-empty makes it visible.
                shortcutsHolder.callRootLayout.setVisibility(View.GONE);
            } else {
                shortcutsHolder.callRootLayout.setVisibility(View.VISIBLE);
            }

            // When the adapter runs inside the home screen activity and the app is not in full
            // mode, chat is hidden no matter what the IM address checks above decided.
            if (context != null && context instanceof HomeScreenActivity) {
                if (!Utils.isFullMode()) {
                    shortcutsHolder.chatRootLayout.setVisibility(View.GONE);
                }
            }
        }
        // Details row bind
        else if (viewType == 3) {
            detailHolder = (DetailViewHolder) genericHolder;
            // Each detail bind starts by resetting every view to a default (visibility, enabled
            // state, colours, listeners, title layout). Recycled holders come back from other row
            // types, and the blocks below only change what their row needs.
            Utils.tintImage(detailHolder.getCommonImage(), R.color.PrimaryButton);

            Utils.tintImage(detailHolder.getCallButton(), R.color.PrimaryButton);
            // getCount() holds a string resource id: it is passed to setText(int) as the title,
            // and it is compared with R.string ids below to pick the row type.
            detailHolder.getTitleView().setText(item.getCount());

            detailHolder.getTitleView().setTextColor(ColorUtils.getColor(context, R.color.AccentText));

            detailHolder.getValueView().setText(item.getDetail());
            detailHolder.getTitleView().setEnabled(true);
            detailHolder.getValueView().setEnabled(true);
            detailHolder.getValueView().setVisibility(View.VISIBLE);
            detailHolder.getCallButton().setVisibility(View.GONE);
            detailHolder.getVideoCallButton().setVisibility(View.GONE);
            detailHolder.getCommonImage().setVisibility(View.GONE);
            detailHolder.getValueView().setTextColor(ColorUtils.getColor(context, R.color.PrimaryContentText));
            // The click listener is re-attached on every bind because some row types below remove
            // it with setOnClickListener(null).
            detailHolder.getCallButton().setOnClickListener(clickListener);
            detailHolder.getCommonImage().setOnClickListener(clickListener);
            // Restores the title layout params saved in the holder constructor, undoing the
            // centred full-size params that the add-to-phone-contacts rows set.
            detailHolder.getTitleView().setLayoutParams(detailHolder.titleParams);
            if (item.getCount() == R.string.groups) {
                detailHolder.getCommonImage().setImageResource(R.drawable.add_group);
                // Fixed view ids on the shared action image (15 here, 11 to 16 elsewhere) let the
                // one shared click listener see which action was pressed.
                detailHolder.getCommonImage().setId(15);
                Utils.tintImage(detailHolder.getCommonImage(), R.color.PrimaryButton);
                if (this.viewMode == 3) {
                    detailHolder.getCommonImage().setVisibility(View.VISIBLE);
                    detailHolder.getTitleView().setEnabled(false);
                    detailHolder.getValueView().setEnabled(false);
                    // The colour filter is applied to the drawable taken from the view; the image
                    // resource is reset at the start of each row's block, so recycled rows do not
                    // keep this dimming.
                    detailHolder.getCommonImage().getDrawable().setColorFilter(
                            ColorUtils.getColor(context, R.color.DimmedText),
                            PorterDuff.Mode.SRC_ATOP);
                } else {
                    // Outside mode 3 the group row hides an empty value and shows a non-empty one
                    // on a single line, cut off with an ellipsis at the end.
                    if (TextUtils.isEmpty(item.getDetail())) {
                        detailHolder.getValueView().setVisibility(View.GONE);
                    } else {
                        detailHolder.getValueView().setVisibility(View.VISIBLE);
                        detailHolder.getValueView().setSingleLine();
                        detailHolder.getValueView().setEllipsize(TextUtils.TruncateAt.END);
                    }
                    detailHolder.getCommonImage().setVisibility(View.VISIBLE);
                    detailHolder.getCommonImage().setTag(item);
                }

            } else if (item.getCount() == R.string.profile_work_phone
                    || item.getCount() == R.string.profile_extension
                    || item.getCount() == R.string.profile_dial_in
                    || item.getCount() == R.string.profile_mobile
                    || item.getCount() == R.string.profile_personal_phone
                    || item.getCount() == R.string.pager_number) {
                // Phone number rows show the call options

                if (item.getCount() == R.string.profile_dial_in) {
                    // item.getDetail() must not be null here. The value is compared to the
                    // localized "unavailable" text, so the same string resource has to produce
                    // both.
                    if (item.getDetail().equalsIgnoreCase(context.getString(R.string.unavailable))) {
                        // The drawables are mutated before tinting so the dimmed colour stays on
                        // this row's buttons and does not reach other rows that share the same
                        // drawable state.
                        if (detailHolder.getCallButton() != null) {
                            Drawable d = detailHolder.getCallButton().getDrawable();
                            if (d != null) {
                                d.mutate();
                                Utils.tintDrawable(d, R.color.DimmedText);
                            }
                            d = detailHolder.getVideoCallButton().getDrawable();
                            if (d != null) {
                                d.mutate();
                                Utils.tintDrawable(d, R.color.DimmedText);
                            }
                        }
                        // Removing the listener turns the call button into a plain icon for an
                        // unavailable dial-in number; the reset at the top of the detail bind puts
                        // the listener back when the holder is reused.
                        detailHolder.getCallButton().setOnClickListener(null);
                        detailHolder.getValueView().setTextColor(ColorUtils.getColor(context, R.color.DimmedText));

                    } else {
                        Utils.tintImage(detailHolder.getCallButton(), R.color.PrimaryButton);
                        detailHolder.getValueView().setTextColor(ColorUtils.getColor(context, R.color.PrimaryContentText));
                    }
                }
                // Every phone-type row shows the call button, with the item as tag so the click
                // handler knows which number to dial.
                detailHolder.getCallButton().setVisibility(View.VISIBLE);
                detailHolder.getCallButton().setTag(item);
                if (this.viewMode == 1 || this.viewMode == 3) {
                    detailHolder.getVideoCallButton().setVisibility(View.GONE);
                } else {
                    // The video button appears only in modes other than 1 and 3, and only when
                    // CallLauncher reports a call available for the false argument.
                    if (CallLauncher.getInstance().isCallAvailable(false)) {
                        detailHolder.getVideoCallButton().setVisibility(View.VISIBLE);
                        detailHolder.getVideoCallButton().setTag(item);
                        Utils.tintImage(detailHolder.getVideoCallButton(), R.color.PrimaryButton);
                    } else {
                        detailHolder.getVideoCallButton().setVisibility(View.GONE);
                    }
                }
            }

            // Email, IM, SMS, address and shared-content rows all use bindIconRow, and differ only
            // in icon and view id (13, 12, 12, 11, 14). IM and SMS rows get their icon only in
            // full mode.
            if (item.getCount() == R.string.profile_email) {
                bindIconRow(R.drawable.profile_mail, 13, View.VISIBLE, item);
            }
            if (item.getCount() == R.string.profile_im && Utils.isFullMode()) {


                bindIconRow(R.drawable.profile_chat, 12, View.VISIBLE, item);
            }

            // This block runs after the groups block above. In non-limited mode a groups row
            // therefore ends up with the profile_add_to_group icon rather than add_group, though
            // it keeps the id 15 set above.
            if (!isLimitedMode && (item.getCount() == R.string.add_to_groups || item.getCount() == R.string.groups)) {
                detailHolder.getCommonImage().setImageResource(R.drawable.profile_add_to_group);
                Utils.tintImage(detailHolder.getCommonImage(), R.color.PrimaryButton);
                // Dimmed and made non-clickable in mode 3 or when the message gateway is not
                // valid; otherwise the image keeps the listener from the reset at the top.
                if (this.viewMode == 3 || !Utils.isMessageGatewayValid()) {
                    detailHolder.getCommonImage().setVisibility(View.VISIBLE);
                    detailHolder.getTitleView().setEnabled(false);
                    detailHolder.getValueView().setEnabled(false);
                    detailHolder.getCommonImage().getDrawable().setColorFilter(
                            ColorUtils.getColor(context, R.color.DimmedText),
                            PorterDuff.Mode.SRC_ATOP);
                    detailHolder.getCommonImage().setOnClickListener(null);
                }
            }
            if (!isLimitedMode && (item.getCount() == R.string.add_to_favorite || item.getCount() == R.string.remove_favorite)) {
                detailHolder.getCommonImage().setId(16);
                if (TextUtils.isEmpty(item.getDetail())) {
                    detailHolder.getValueView().setVisibility(View.GONE);
                } else {
                    detailHolder.getValueView().setVisibility(View.VISIBLE);
                }
                // isMuted() decides the favorite state. When true, the title and icon switch to
                // the remove action; otherwise they switch to the add action, replacing the title
                // set from getCount() earlier.
                if (item.isMuted()) {
                    detailHolder.getCommonImage().setVisibility(View.VISIBLE);
                    detailHolder.getTitleView().setText(R.string.remove_favorite);
                    detailHolder.getCommonImage().setImageResource(R.drawable.remove_favorite_selector);
                    Utils.tintImage(detailHolder.getCommonImage(), R.color.PrimaryButton);
                } else {
                    detailHolder.getCommonImage().setVisibility(View.VISIBLE);
                    detailHolder.getTitleView().setText(R.string.add_to_favorite);
                    detailHolder.getCommonImage().setImageResource(R.drawable.add_favorite_selector);
                    Utils.tintImage(detailHolder.getCommonImage(), R.color.PrimaryButton);
                }
                // In mode 3 or without a valid message gateway the action is dimmed and loses its
                // listener and tag update; otherwise the item is set as the tag for the click
                // handler.
                if (this.viewMode == 3 || !Utils.isMessageGatewayValid()) {
                    detailHolder.getTitleView().setEnabled(false);
                    detailHolder.getValueView().setEnabled(false);
                    Drawable favoriteActionImg = detailHolder.getCommonImage().getDrawable();
                    Utils.tintDrawable(favoriteActionImg, R.color.DimmedText);
                    detailHolder.getCommonImage().setOnClickListener(null);
                } else {
                    detailHolder.getCommonImage().setTag(item);
                }

            }

            if (item.getCount() == R.string.view_in_android_contacts) {
                detailHolder.getCommonImage().setImageResource(R.drawable.profile_local_contact);
                Utils.tintImage(detailHolder.getCommonImage(), R.color.PrimaryButton);
                detailHolder.getCommonImage().setVisibility(View.VISIBLE);
                // The local-contact icon is shown but made non-clickable, so a tap is not
                // delivered to the image itself.
                detailHolder.getCommonImage().setClickable(false);
                if (TextUtils.isEmpty(item.getDetail())) {
                    detailHolder.getValueView().setVisibility(View.GONE);
                } else {
                    detailHolder.getValueView().setVisibility(View.VISIBLE);
                }
            }
            if (Utils.isFullMode() && item.getCount() == R.string.profile_send_sms) {
                bindIconRow(R.drawable.sms_profile_icon, 12, View.VISIBLE, item);
            }
            if (item.getCount() == R.string.profile_address) {
                bindIconRow(R.drawable.location_icon, 11, View.VISIBLE, item);
            }
            if (item.getCount() == R.string.add_to_phone_contacts || item.getCount() == R.string.add_to_existing_contact) {
                // These rows replace the saved title layout with centred, full-size params. The
                // reset near the top of the detail bind restores the saved params on the next
                // bind.
                LinearLayout.LayoutParams textParam =
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                textParam.gravity = Gravity.CENTER;
                detailHolder.getTitleView().setLayoutParams(textParam);
            }
            if (item.getCount() == R.string.view_shared_content) {
                bindIconRow(R.drawable.icon_hub, 14, View.VISIBLE, item);
                // The shared-content row shows only its title and icon, so the value is hidden
                // after bindIconRow.
                detailHolder.getValueView().setVisibility(View.GONE);
            }

        }
    }

    /**
     * Acts on the detailHolder field, so it must only be called during a detail-row bind, after
     * detailHolder has been set to the holder being bound. It sets the icon, tint, view id,
     * visibility and item tag on the action image in one step.
     */
    public void bindIconRow(int idRes, int imageId, int visibility, PresenceItem item) {
        detailHolder.getCommonImage().setImageResource(idRes);
        Utils.tintImage(detailHolder.getCommonImage(), R.color.PrimaryButton);
        detailHolder.getCommonImage().setId(imageId);
        detailHolder.getCommonImage().setVisibility(visibility);
        detailHolder.getCommonImage().setTag(item);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions at or past the end report kind 0 (header). A negative position gets a null
        // item from getItem, so callers must pass a position of 0 or more.
        if (position < getItemCount()) {
            PresenceItem item = (PresenceItem) getItem(position);
            return item.getKind();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so an item's id changes when the list is reordered or
        // items are inserted before it.
        return position;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return this.items != null ? this.items.size() : 0;
    }

    public Object getItem(int position) {
        // Returns null for a null list or for any position outside 0 to size minus one, instead of
        // throwing.
        if (this.items != null && position > -1 && this.items.size() > position) {
            return this.items.get(position);
        } else {
            return null;
        }
    }

    public void setHighlightedPosition(int highlightedPosition) {
        this.highlightedPosition = highlightedPosition;
    }

    public void setHuntGroup(CallLog huntGroup) {
        this.huntGroup = huntGroup;
    }

    @Override
    public boolean isSelectable(View view, int position) {
        int viewType = getItemViewType(position);
        return viewType != 0 && viewType != 4;
    }

    /**
     * Holds the header views, looked up once per inflated layout. The getters for presence root
     * and mood panel may return null, and the bind code checks for that before using them.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        private ImageView photo;
        private TextView userName;
        private TextView tagName;
        private TextView presence;
        private TextView location;
        private TextView mood;
        private View moodPanel;
        private View presenceRoot;
        private View headerPart1;

        public HeaderViewHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.userPhoto);
            // Gives the photo an accessibility description taken from the adapter's context, so
            // screen readers announce it.
            photo.setContentDescription(context.getString(R.string.contact_profile_photo));
            userName = view.findViewById(R.id.userName);
            tagName = view.findViewById(R.id.tagName);
            presence = view.findViewById(R.id.presence);
            location = view.findViewById(R.id.location);
            moodPanel = view.findViewById(R.id.mood_panel);
            mood = view.findViewById(R.id.mood);
            presenceRoot = view.findViewById(R.id.presence_root);
            headerPart1 = view.findViewById(R.id.list_header_part1);
        }

        public View getMoodPanel() {
            return moodPanel;
        }

        public TextView getMood() {
            return mood;
        }

        public TextView getUserName() {
            return userName;
        }

        public TextView getTagName() {
            return tagName;
        }

        public TextView getPresence() {
            return presence;
        }

        public TextView getLocation() {
            return location;
        }

        public ImageView getPhoto() {
            return photo;
        }

        public View getPresenceRoot() {
            return presenceRoot;
        }
    }

    class DetailViewHolder extends RecyclerView.ViewHolder {

        private ImageView callButton;
        private ImageView videoCallButton;
        private ImageView commonImage;
        private TextView titleView;
        private TextView valueView;
        private RelativeLayout profileIdLayout;
        /**
         * The title's layout params as inflated, saved so each bind can restore them after rows
         * that replace them.
         */
        private ViewGroup.LayoutParams titleParams;

        public DetailViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.title);
            titleParams = titleView.getLayoutParams();
            valueView = view.findViewById(R.id.value);
            callButton = view.findViewById(R.id.profile_call);
            videoCallButton = view.findViewById(R.id.profile_video_call);
            commonImage = view.findViewById(R.id.commonImage);
            profileIdLayout = view.findViewById(R.id.user_profile_id);

            // Listeners are attached once when the holder is created and are shared by all rows.
            // The bind code then only swaps tags, and sometimes removes and re-adds the click
            // listener.
            callButton.setOnClickListener(clickListener);
            callButton.setOnLongClickListener(longClickListener);
            videoCallButton.setOnClickListener(clickListener);
            commonImage.setOnClickListener(clickListener);
        }

        public ImageView getCommonImage() {
            return commonImage;
        }

        public ImageView getCallButton() {
            return callButton;
        }

        public TextView getTitleView() {
            return titleView;
        }

        public TextView getValueView() {
            return valueView;
        }

        public ImageView getVideoCallButton() {
            return videoCallButton;
        }
    }

    /**
     * Holds the shortcut bar views. Clicks go to the inner call and chat layouts, while visibility
     * is managed on the outer root layouts.
     */
    class ShortcutsViewHolder extends RecyclerView.ViewHolder {

        private View chatLayout;
        private View smsRootLayout;
        private View callLayout;
        private View callRootLayout;
        private View chatRootLayout;

        public ShortcutsViewHolder(View view) {
            super(view);
            callLayout = view.findViewById(R.id.shortcut_call_layout);
            chatLayout = view.findViewById(R.id.shortcut_chat_layout);
            callRootLayout = view.findViewById(R.id.shortcut_call_root_layout);
            chatRootLayout = view.findViewById(R.id.shortcut_chat_root_layout);
            smsRootLayout = view.findViewById(R.id.shortcut_sms_root_layout);
            chatLayout.setOnClickListener(clickListener);
            callLayout.setOnClickListener(clickListener);
            callLayout.setOnLongClickListener(longClickListener);
            smsRootLayout.setOnClickListener(clickListener);
            smsRootLayout.setOnLongClickListener(longClickListener);
            // The SMS root starts hidden when SMS is disabled; the bind code may later show it,
            // but only when SMS is enabled.
            if (!Utils.isSmsEnabled()) {
                smsRootLayout.setVisibility(View.GONE);
            }
        }

        public View getChatRootLayout() {
            return chatRootLayout;
        }

        public View getCallRootLayout() {
            return callRootLayout;
        }

        public View getSmsRootLayout() {
            return smsRootLayout;
        }

    }
}
