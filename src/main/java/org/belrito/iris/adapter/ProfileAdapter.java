/*
 * Builds a profile screen as a single RecyclerView whose rows are PresenceItems. Each item's kind
 * picks one of six layouts: header, availability, presence option, detail line, room shortcuts or
 * location. onCreateViewHolder inflates the holder for a kind and onBindViewHolder fills it. Most
 * of the data comes from shared state read through singleton managers (presence, network, feature
 * flags, rooms, contacts) rather than from the item alone, so rows show that state only as of
 * their last bind. Every tappable view is wired to the one click listener given to the
 * constructor, and for each kind the adapter also keeps the holder it bound last.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.xsilibrary.model.ChatContact;

import org.belrito.iris.customviews.AvatarImageLoader;
import org.belrito.iris.datamodel.PresenceItem;
import org.belrito.iris.text.StatusFormatter;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.FeatureFlags;
import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.calls.NetworkUtils;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.calls.RoomManager;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.Utils;

import java.util.ArrayList;

public class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ItemSelectionCallback {

    /**
     * Each item's kind, read in getItemViewType, is used directly as the view type, and only
     * values 0 to 5 have a layout.
     */
    private ArrayList<PresenceItem> items;
    private LayoutInflater inflater;
    private Context context;
    private View.OnClickListener clickListener;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    private AvatarImageLoader imageLoader;
    /**
     * Each of these is overwritten by the holder of its kind on every bind, so it refers to the
     * most recently bound row of that kind, not to a fixed row.
     */
    private AvailabilityViewHolder availabilityHolder;
    private LocationViewHolder locationHolder;
    private ShortcutsViewHolder shortcutsHolder;
    private ProfileItemViewHolder detailHolder;
    private PresenceItemViewHolder presenceHolder;
    private HeaderViewHolder headerHolder;

    public ProfileAdapter(Context context, ArrayList<PresenceItem> items, View.OnClickListener listener) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.clickListener = listener;
        // One loader per adapter, used for the header photo.
        this.imageLoader = new AvatarImageLoader(context);
    }

    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context and attachToRoot false; a kind outside 0 to 5 reaches
        // default and yields no holder.
        View v = null;

        switch (viewType) {
            case 0: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_header_presence_view, parent, false);
                return new HeaderViewHolder(v);
            }

            case 1: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_presence_availability, parent, false);
                return new AvailabilityViewHolder(v);
            }

            case 2: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_presence_list_item, parent, false);
                return new PresenceItemViewHolder(v);
            }

            case 3: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_list_item, parent, false);
                return new ProfileItemViewHolder(v);
            }

            case 4: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_shortcuts, parent, false);
                return new ShortcutsViewHolder(v);
            }

            case 5: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_location, parent, false);
                return new LocationViewHolder(v);
            }

            default: {
                return null;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The kind is read before anything else so the branch below can build a matching holder
        // when none was passed in.
        int viewType = getItemViewType(position);
        PresenceItem item = (PresenceItem) getItem(position);

        // With no holder passed in, the layout for the kind is inflated here without a parent and
        // stored in the matching field before binding goes on.
        if (holder == null) {
            View v;

            if (viewType == 0) {
                v = inflater.inflate(R.layout.user_profile_header_presence_view, null);
                headerHolder = new HeaderViewHolder(v);
                holder = headerHolder;
            } else if (viewType == 1) {
                v = inflater.inflate(R.layout.user_presence_availability, null);
                availabilityHolder = new AvailabilityViewHolder(v);
                holder = availabilityHolder;
            } else if (viewType == 2) {
                v = inflater.inflate(R.layout.user_presence_list_item, null);
                presenceHolder = new PresenceItemViewHolder(v);
                holder = presenceHolder;
            } else if (viewType == 3) {
                v = inflater.inflate(R.layout.user_profile_list_item, null);
                detailHolder = new ProfileItemViewHolder(v);
                holder = detailHolder;
            } else if (viewType == 4) {
                v = inflater.inflate(R.layout.user_profile_shortcuts, null);
                shortcutsHolder = new ShortcutsViewHolder(v);
                holder = shortcutsHolder;
            } else if (viewType == 5) {
                v = inflater.inflate(R.layout.user_profile_location, null);
                locationHolder = new LocationViewHolder(v);
                holder = locationHolder;
            }
        }

        // The header has two paths. With a current presence and presence enabled it shows live
        // status, location and mood. Otherwise it shows a placeholder status or hides the status
        // views.
        if (viewType == 0) {
            boolean presenceEnabled = Utils.isPresenceEnabled();

            headerHolder = (HeaderViewHolder) holder;

            headerHolder.getNameView().setText(Utils.getFormattedContactName(item.getCallInfo()));

            imageLoader.loadForContactLine(item.getCallInfo(), headerHolder.getPhotoView(), 1);

            PresenceBean presence = PresenceManager.getInstance().getPresence();

            if (presence != null && presenceEnabled) {
                headerHolder.getPresenceRoot().setOnClickListener(clickListener);

                // When not connected, the stored presence is replaced by the value
                // createOfflinePresence returns, and every step below reads that value.
                if (!NetworkUtils.getInstance().isConnected(context)) {
                    presence = Utils.createOfflinePresence(presence);
                }

                headerHolder.getPresenceView().setVisibility(View.VISIBLE);
                headerHolder.getPresenceArrow().setVisibility(View.VISIBLE);

                // An empty show value means no state has been set; a presence built from the
                // pending label is shown instead, with false passed where the live path passes
                // true.
                if (!TextUtils.isEmpty(presence.getShow())) {
                    PresenceManager.getInstance().showStatus(headerHolder.getPresenceView(),
                            presence, true);
                } else {
                    PresenceBean defaultPresence = new PresenceBean(PresenceManager.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_PENDING));

                    PresenceManager.getInstance().showStatus(headerHolder.getPresenceView(),
                            defaultPresence, false);
                }

                // The location line appears only when it has text. Otherwise its compound
                // drawables are also cleared, so none remain from an earlier bind of this holder.
                String location = PresenceManager.getInstance().getLocationText(presence);

                if (!TextUtils.isEmpty(location)) {
                    headerHolder.getLocationView().setVisibility(View.VISIBLE);
                    headerHolder.getLocationView().setText(location);
                } else {
                    headerHolder.getLocationView().setVisibility(View.GONE);
                    headerHolder.getLocationView().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                // Status
                if (FeatureFlags.getInstance() != null && FeatureFlags.getInstance().isPresenceAggregation()) {
                    // With presence aggregation on, the mood line shows only a non-empty status,
                    // formatted by StatusFormatter, and is tappable. A null FeatureFlags instance
                    // counts as off.
                    headerHolder.getMoodView().setVisibility(View.VISIBLE);
                    String status = presence.getStatus();

                    if (!TextUtils.isEmpty(status)) {
                        headerHolder.getMoodView().setText(StatusFormatter.format(status));
                        headerHolder.getMoodView().setVisibility(View.VISIBLE);
                    } else {
                        headerHolder.getMoodView().setVisibility(View.GONE);
                    }

                    headerHolder.getMoodView().setOnClickListener(clickListener);
                } else {
                    // Without aggregation the mood line is hidden and the header part's padding is
                    // set again.
                    headerHolder.getMoodView().setVisibility(View.GONE);

                    headerHolder.getHeaderPart().setPadding(headerHolder.getHeaderPart().getPaddingLeft(),
                            headerHolder.getHeaderPart().getPaddingTop(),
                            headerHolder.getHeaderPart().getPaddingRight(),
                            headerHolder.getHeaderPart().getPaddingLeft());
                }

                headerHolder.getPhotoView().setOnClickListener(clickListener);
            } else {
                // Presence disabled hides the status and its arrow. Presence enabled with no
                // presence known shows the pending label, or the offline label when the message
                // gateway is invalid or there is no network. Example: a valid gateway with no
                // connection gives offline.
                if (!presenceEnabled) {
                    headerHolder.getPresenceView().setVisibility(View.GONE);
                    headerHolder.getPresenceArrow().setVisibility(View.GONE);
                } else {
                    PresenceBean.PresenceState state = PresenceBean.PresenceState.PRESENCE_PENDING;

                    if (!Utils.isMessageGatewayValid() ||
                            !NetworkUtils.getInstance().isConnected(context)) {
                        state = PresenceBean.PresenceState.PRESENCE_OFFLINE;
                    }

                    PresenceBean defaultPresence = new PresenceBean(PresenceManager.getPresenceLabel(state));

                    headerHolder.getPresenceView().setText(defaultPresence.getShowValue());
                }

                // In limited mode the photo gets a null listener, which also removes one set by an
                // earlier bind of this holder.
                headerHolder.getPhotoView().setOnClickListener(Utils.isLimitedMode() ? null : clickListener);

                headerHolder.getLocationView().setVisibility(View.GONE);
                headerHolder.getLocationView().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        } else if (viewType == 1) {
            // Dims the availability text to 60% opacity while offline. The network check uses
            // Utils.getContext(), not the adapter's context.
            availabilityHolder = (AvailabilityViewHolder) holder;

            if (NetworkUtils.getInstance().isConnected(Utils.getContext())) {
                availabilityHolder.getAvailabilityView().setAlpha(1);
            } else {
                availabilityHolder.getAvailabilityView().setAlpha(0.6f);
            }

            availabilityHolder.getAvailabilityView().setText(item.getName());
        } else if (viewType == 2) { // This is presence list item
            presenceHolder = (PresenceItemViewHolder) holder;
            Drawable drawable = Utils.getWrappedTintedDrawable(R.drawable.checkbox_selector, R.color.PrimaryButton);

            presenceHolder.getCheckBox().setButtonDrawable(drawable);
            // The title always shows the user's current presence from PresenceManager, whatever
            // the item holds; only the checkbox state comes from the item, mirroring isMuted().
            PresenceManager.getInstance().showStatus(presenceHolder.getTitleView(), PresenceManager.getInstance().getPresence(), true);

            if (item.isMuted()) {
                presenceHolder.getCheckBox().setChecked(true);
            } else {
                presenceHolder.getCheckBox().setChecked(false);
            }
        } else if (viewType == 3) { // This is detail item
            // The item's count holds a string resource id. It is set as the title text and
            // compared with resource ids to choose the trailing icon. Both icons are tinted first,
            // and a dial-in row then tints the call icon again.
            detailHolder = (ProfileItemViewHolder) holder;
            Drawable drawable = null;

            Utils.tintImage(detailHolder.getCallIcon(), R.color.PrimaryButton);
            Utils.tintImage(detailHolder.getCommonImage(), R.color.PrimaryButton);

            detailHolder.getTitle().setText(item.getCount());
            detailHolder.getTitle().setTextColor(ColorUtils.getColor(context, R.color.AccentText));
            detailHolder.getValue().setText(item.getDetail());

            if (item.getCount() == R.string.profile_dial_in) {
                // A dial-in detail equal to the unavailable string, ignoring case, dims the icon
                // and the value; any other detail gets the normal colours, so a recycled holder
                // does not keep dimmed colours.
                if (item.getDetail().equalsIgnoreCase(context.getString(R.string.unavailable))) {
                    Utils.tintImage(detailHolder.getCallIcon(), R.color.DimmedText);
                    detailHolder.getValue().setTextColor(ColorUtils.getColor(context, R.color.DimmedText));
                } else {
                    Utils.tintImage(detailHolder.getCallIcon(), R.color.PrimaryButton);
                    detailHolder.getValue().setTextColor(ColorUtils.getColor(context, R.color.PrimaryContentText));
                }

                detailHolder.getCommonImage().setVisibility(View.GONE);
                detailHolder.getCallIcon().setVisibility(View.VISIBLE);
                // The tag here is the whole item rather than a code, so the shared listener can
                // read the item from the clicked view.
                detailHolder.getCallIcon().setTag(item);
                detailHolder.getCallIcon().setOnClickListener(clickListener);
            } else if (item.getCount() == R.string.profile_address) {
                if (detailHolder.getCommonImage() != null) {
                    // mutate gives this drawable its own state, so later changes to it leave other
                    // drawables from the same resource unchanged.
                    drawable = Utils.getTintedDrawable(R.drawable.location_icon, R.color.PrimaryButton);
                    drawable.mutate();
                }

                detailHolder.getCallIcon().setVisibility(View.GONE);
                detailHolder.getCommonImage().setImageDrawable(drawable);
                detailHolder.getCommonImage().setId(11);
                detailHolder.getCommonImage().setVisibility(View.VISIBLE);
                detailHolder.getCommonImage().setTag(item);
                detailHolder.getCommonImage().setOnClickListener(clickListener);
            } else {
                // Other details show no icon. Both icons are hidden because the holder may have
                // been used for a dial-in or address row before.
                detailHolder.getCallIcon().setVisibility(View.GONE);
                detailHolder.getCommonImage().setVisibility(View.GONE);
            }
        } else if (viewType == 4) { // This is shortcuts list item
            shortcutsHolder = (ShortcutsViewHolder) holder;
            // RoomManager's call type for HttpManager's user JID picks the shortcut layout. With
            // 2, only join is offered, labelled join room. Otherwise join appears only for 1, and
            // the call shortcut appears only when the own contact counts as my room for calls and
            // the JID is valid.
            int roomType = RoomManager.getInstance().getCallType(HttpManager.getInstance().getUserJid());

            if (roomType == 2) {
                shortcutsHolder.joinRoot.setVisibility(View.VISIBLE);
                shortcutsHolder.callRoot.setVisibility(View.GONE);
                shortcutsHolder.getJoinRoomButton().setOnClickListener(clickListener);
                shortcutsHolder.joinMyRoomText.setText(R.string.join_room);
                shortcutsHolder.joinRoomIcon.setImageResource(R.drawable.side_menu_join_my_room);

                Utils.tintImage((ImageView) shortcutsHolder.getJoinRoomButton().findViewById(R.id.join_room), R.color.PrimaryButton);
            } else {
                if (roomType == 1) {
                    shortcutsHolder.joinRoot.setVisibility(View.VISIBLE);
                } else {
                    shortcutsHolder.joinRoot.setVisibility(View.GONE);
                }

                ChatContact contact = ContactsManager.getInstance().getOwnContactInfo();
                boolean isMyRoom = RoomManager.getInstance().isMyRoomForCall(contact) && Utils.isContactValid(HttpManager.getInstance().getUserJid());

                if (isMyRoom) {
                    shortcutsHolder.callRoot.setVisibility(View.VISIBLE);
                } else {
                    shortcutsHolder.callRoot.setVisibility(View.GONE);
                }

                if (shortcutsHolder.getCallRoomButton() != null) {
                    Utils.tintImage((ImageView) shortcutsHolder.getCallRoomButton().findViewById(R.id.call_room), R.color.PrimaryButton);
                }

                shortcutsHolder.getCallRoomButton().setOnClickListener(clickListener);
                shortcutsHolder.getJoinRoomButton().setOnClickListener(clickListener);

                if (shortcutsHolder.getJoinRoomButton() != null) {
                    // The join label and icon switch to leave when MUCManager reports an active
                    // room with the prefix of this item's chat room id, which is built from the
                    // item's user id and domain.
                    String jid = RoomManager.getInstance().getChatRoomId(item.getCallInfo().getUserId(), item.getCallInfo().getDomain());

                    Utils.tintImage((ImageView) shortcutsHolder.getJoinRoomButton().findViewById(R.id.join_room), R.color.PrimaryButton);

                    if (MUCManager.getInstance().hasActiveRoomPrefix(jid)) {
                        shortcutsHolder.joinMyRoomText.setText(R.string.menu_leave_room);
                        shortcutsHolder.joinRoomIcon.setImageResource(R.drawable.side_menu_leave_my_room);
                    } else {
                        shortcutsHolder.joinMyRoomText.setText(R.string.join_room);
                        shortcutsHolder.joinRoomIcon.setImageResource(R.drawable.side_menu_join_my_room);
                    }

                    Utils.tintImage((ImageView) shortcutsHolder.getJoinRoomButton().findViewById(R.id.join_room), R.color.PrimaryButton);
                }
            }
        } else if (viewType == 5) { // This is location list item
            locationHolder = (LocationViewHolder) holder;

            if (!item.isActive()) {
                locationHolder.getLabelView().setVisibility(View.VISIBLE);
            } else {
                locationHolder.getLabelView().setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The kind comes straight from the item and needs a position inside the list.
        PresenceItem item = items.get(position);

        return item.getKind();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public boolean isSelectable(View v, int position) {
        // Every row except the header is selectable through ItemSelectionCallback; the view
        // argument is not read.
        return getItemViewType(position) == 0 ? false : true;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever items shift.
        return position;
    }

    /**
     * The holders are inner classes, not static ones. Their constructors read the adapter's
     * context for the content description and colours, so they can only be created through an
     * adapter instance.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private ImageView photoView;
        private TextView nameView;
        private TextView presenceView;
        private TextView locationView;
        private TextView moodView;
        private RelativeLayout headerPart;
        private RelativeLayout presenceRoot;
        private ImageView presenceArrow;

        public HeaderViewHolder(View v) {
            super(v);

            photoView = v.findViewById(R.id.userPhoto);
            photoView.setContentDescription(context.getString(R.string.ctd_userPhoto));

            nameView = v.findViewById(R.id.userName);
            presenceView = v.findViewById(R.id.presence);
            locationView = v.findViewById(R.id.location);
            moodView = v.findViewById(R.id.mood);

            headerPart = v.findViewById(R.id.list_header_part1);
            presenceRoot = (RelativeLayout) v.findViewById(R.id.presence_root);
            presenceArrow = (ImageView) v.findViewById(R.id.presence_arrow);
        }

        public TextView getMoodView() {
            return moodView;
        }

        public TextView getNameView() {
            return nameView;
        }

        public TextView getPresenceView() {
            return presenceView;
        }

        public TextView getLocationView() {
            return locationView;
        }

        public ImageView getPhotoView() {
            return photoView;
        }

        public View getHeaderPart() {
            return headerPart;
        }

        public RelativeLayout getPresenceRoot() {
            return presenceRoot;
        }

        public ImageView getPresenceArrow() {
            return presenceArrow;
        }
    }

    public class PresenceItemViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private CheckBox checkBox;

        public PresenceItemViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
        }

        public TextView getTitleView() {
            return titleView;
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }
    }

    public class ProfileItemViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView valueView;
        private ImageView callIcon;
        private ImageView commonImageView;

        public ProfileItemViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title);
            valueView = (TextView) itemView.findViewById(R.id.value);
            callIcon = (ImageView) itemView.findViewById(R.id.profile_call);
            commonImageView = (ImageView) itemView.findViewById(R.id.commonImage);
        }

        public ImageView getCommonImage() {
            return commonImageView;
        }

        public ImageView getCallIcon() {
            return callIcon;
        }

        public TextView getTitle() {
            return titleView;
        }

        public TextView getValue() {
            return valueView;
        }
    }

    /**
     * onBindViewHolder reads callRoot, joinRoot, joinMyRoomText and joinRoomIcon directly, which
     * Java allows because these are private members of an inner class of the same outer class.
     */
    public class ShortcutsViewHolder extends RecyclerView.ViewHolder {
        private TextView callMyRoomText;
        private TextView joinMyRoomText;
        private ImageView joinRoomIcon;
        private View callRoot;
        private View callRoomButton;
        private View joinRoot;
        private View joinRoomButton;

        public ShortcutsViewHolder(View itemView) {
            super(itemView);

            callRoot = itemView.findViewById(R.id.callRoomRootId);
            callMyRoomText = (TextView) itemView.findViewById(R.id.call_my_room);
            // The call label is chosen once, when the holder is created, from
            // isSelfActivationRequired. Binding never sets it, so a reused holder keeps the choice
            // made at creation.
            callMyRoomText.setText(Utils.isSelfActivationRequired() ? R.string.join_room : R.string.call_room);

            joinRoot = itemView.findViewById(R.id.joinRoomRootId);

            callRoomButton = itemView.findViewById(R.id.callRoomId);
            joinRoomButton = itemView.findViewById(R.id.joinRoomId);
            joinMyRoomText = (TextView) itemView.findViewById(R.id.join_my_room);
            joinRoomIcon = (ImageView) itemView.findViewById(R.id.join_room);
        }

        public View getCallRoomButton() {
            return callRoomButton;
        }

        public View getJoinRoomButton() {
            return joinRoomButton;
        }
    }

    public class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView labelView;
        private TextView subLabelView;

        public LocationViewHolder(View itemView) {
            super(itemView);

            labelView = (TextView) itemView.findViewById(R.id.label);
            subLabelView = (TextView) itemView.findViewById(R.id.subLabel);
            // The label colour is set once at creation, since binding changes only its visibility.
            labelView.setTextColor(ColorUtils.getColor(context, R.color.PrimaryButton));
        }

        public TextView getLabelView() {
            return labelView;
        }
    }

    public class AvailabilityViewHolder extends RecyclerView.ViewHolder {
        private TextView availabilityView;

        public AvailabilityViewHolder(View itemView) {
            super(itemView);

            availabilityView = itemView.findViewById(R.id.availability);
            // The text colour is set once here; binding changes only the text and its opacity.
            availabilityView.setTextColor(ColorUtils.getColor(context, R.color.PrimaryButton));
        }

        public TextView getAvailabilityView() {
            return availabilityView;
        }
    }
}
