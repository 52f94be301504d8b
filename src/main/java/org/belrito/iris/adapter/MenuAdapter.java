/*
 * Turns a list of LinkItem into RecyclerView rows of three kinds: a header, a thin divider and a
 * menu entry. getItemViewType chooses the kind from the item's key, label id and link. The adapter
 * keeps the header's holder so outside code can update the notification panel and name. The name
 * and edit mode live in the adapter and are reapplied each time the header refreshes. The header's
 * views call the click listeners through the adapter's fields when they are clicked, but each
 * entry's switch takes the switch listener when it is bound.
 */
package org.belrito.iris.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.xsilibrary.model.ChatContact;

import java.util.ArrayList;

import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.calls.SystemNotificationManager;
import org.belrito.iris.customviews.AvatarImageLoader;
import org.belrito.iris.datamodel.ErrorInfo;
import org.belrito.iris.datamodel.LinkItem;
import org.belrito.iris.util.ColorUtils;

/**
 * The side menu. Row 0 (key 0) is the header: own photo, name and presence, the pending system
 * notification, and the call-room, pull-call and more shortcuts. An entry without a label or link
 * is a divider. Other entries show the icon and label their LinkItem was built with (label string
 * and drawable ids), or a web link's title, the label of their level as a second line, an unread
 * count on messages and voicemail, and the VoIP entry a switch that shows its highlight.
 */
public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType and handled by onCreateViewHolder.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_DIVIDER = 1;
    private static final int TYPE_ITEM = 2;

    private final Context context;
    private final ArrayList<LinkItem> items;
    private final AvatarImageLoader avatarLoader;
    /**
     * Read when a click happens, not when the header is built, so it can be set or replaced after
     * the header exists.
     */
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    /**
     * Handed to each switch when its row is bound. Set it before the rows bind, or rebind them
     * afterwards.
     */
    private CompoundButton.OnCheckedChangeListener switchListener;
    /**
     * Holds the last header holder created. It is replaced if the RecyclerView creates another
     * header.
     */
    private PresenceHolder presenceHolder;
    /**
     * Kept here so that refresh, run on every header bind, shows the last name given to
     * setDisplayName.
     */
    private String displayName;
    /**
     * Read only in refresh, so a change shows once the header is bound or refreshed again.
     */
    private boolean editMode;

    public MenuAdapter(Context context, ArrayList<LinkItem> items) {
        this.context = context;
        this.items = items;
        this.avatarLoader = new AvatarImageLoader(context);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setSwitchListener(CompoundButton.OnCheckedChangeListener switchListener) {
        this.switchListener = switchListener;
    }

    /**
     * On while pull call is unavailable: the pull-call shortcut is then disabled.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Returns the first item with that key, or null when there is none.
     */
    public LinkItem findItemById(int key) {
        int index = indexOfItemId(key);
        return index != -1 ? items.get(index) : null;
    }

    /**
     * A linear scan that returns the first match, or -1 when no item has the key.
     */
    public int indexOfItemId(int key) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getKey() == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The header's holder, or null while the header was never shown.
     */
    public PresenceHolder getPresenceHolder() {
        return presenceHolder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        LinkItem item = items.get(position);
        // Key 0 always means the header, at any position in the list.
        if (item.getKey() == 0) {
            return TYPE_HEADER;
        }
        // An item with no label id and no link becomes a divider. Any other non-header item is a
        // full entry.
        return item.getPosition() == 0 && item.getLink() == null ? TYPE_DIVIDER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            // Kept so that getPresenceHolder can reach the header from outside the adapter.
            presenceHolder = new PresenceHolder(inflater.inflate(R.layout.menu_header, parent, false));
            return presenceHolder;
        }
        if (viewType == TYPE_DIVIDER) {
            View divider = new View(parent.getContext());
            divider.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.max(1, Math.round(parent.getResources().getDisplayMetrics().density))));
            divider.setBackgroundColor(ColorUtils.getColor(context, R.color.Separators));
            // The holder is an empty anonymous subclass because RecyclerView.ViewHolder is
            // abstract, and the divider needs no fields.
            return new RecyclerView.ViewHolder(divider) {
            };
        }
        return new ItemHolder(inflater.inflate(R.layout.menu_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Divider holders match neither branch because they have nothing to bind.
        if (holder instanceof PresenceHolder) {
            ((PresenceHolder) holder).refresh(context);
        } else if (holder instanceof ItemHolder) {
            ((ItemHolder) holder).bind(items.get(position), position);
        }
    }

    /**
     * Compares the key with the integer resources for voicemail and messages. Any other key has no
     * count and gets 0.
     */
    private int getCount(int key) {
        if (key == context.getResources().getInteger(R.integer.menu_voicemail)) {
            return CallingModuleManager.getInstance().getUnreadVoiceMailCount();
        }
        if (key == context.getResources().getInteger(R.integer.menu_message_id)) {
            return MessageHistoryManager.getInstance().getTotalCount();
        }
        return 0;
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView label;
        private final TextView subLabel;
        private final TextView count;
        private final SwitchCompat slideSwitch;

        ItemHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            label = view.findViewById(R.id.label);
            subLabel = view.findViewById(R.id.subLabel);
            count = view.findViewById(R.id.messageCount);
            slideSwitch = view.findViewById(R.id.slideswitch);
        }

        void bind(LinkItem item, int position) {
            if (item.getLink() != null) {
                label.setText(item.getLink().getTitle());
            } else {
                // With no link, getPosition holds the label's string resource id.
                label.setText(item.getPosition());
            }
            // getTotal is used as the entry's drawable resource id.
            icon.setImageResource(item.getTotal());
            subLabel.setVisibility(item.getLevel() != 0 ? View.VISIBLE : View.GONE);
            // A level of 0 means no second line. Any other value is used as a string resource id.
            if (item.getLevel() != 0) {
                subLabel.setText(item.getLevel());
            }
            int unread = getCount(item.getKey());
            count.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            // The text is set even when the count is hidden, so a recycled row never keeps an old
            // number.
            count.setText(String.valueOf(unread));

            // Only the entry whose key matches the VoIP resource shows the switch. Every other row
            // hides it.
            boolean voip = item.getKey() == context.getResources().getInteger(R.integer.menu_use_voip);
            slideSwitch.setVisibility(voip ? View.VISIBLE : View.GONE);
            // The listener is taken off while the state is set, so binding fires no change.
            slideSwitch.setOnCheckedChangeListener(null);
            slideSwitch.setChecked(item.isHighlighted());
            // The tag stores the row's position at bind time, so the switch listener can find
            // which item changed.
            slideSwitch.setTag(R.id.preference_slideswitch, position);
            slideSwitch.setOnCheckedChangeListener(switchListener);
            // Highlighted entries get the highlight colour, except the VoIP entry, whose switch
            // already shows that state.
            itemView.setBackgroundColor(ColorUtils.getColor(context,
                    item.isHighlighted() && !voip ? R.color.HighlightBackground : R.color.ContentBackground));
        }
    }

    /**
     * The menu header: own photo, name and presence, and the system notification panel.
     */
    public class PresenceHolder extends RecyclerView.ViewHolder {
        private final ImageView photo;
        private final TextView name;
        private final TextView presence;
        private final View notificationPanel;
        private final TextView notification;
        private final TextView notificationCount;
        private final View pullCall;

        PresenceHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.userPhoto);
            name = view.findViewById(R.id.userName);
            presence = view.findViewById(R.id.presence);
            notificationPanel = view.findViewById(R.id.sliderNotificationPanel);
            notification = view.findViewById(R.id.notification);
            notificationCount = view.findViewById(R.id.notificationCount);
            pullCall = view.findViewById(R.id.shortcut_pull_call_layout);
            // Each of these header views passes its clicks and long clicks on to the adapter's
            // listeners.
            for (int id : new int[]{R.id.slider_header, R.id.presence_container, R.id.sliderNotificationPanel,
                    R.id.callRoomId, R.id.shortcut_pull_call_layout, R.id.shortcut_more_layout}) {
                view.findViewById(id).setOnClickListener(v -> {
                    if (clickListener != null) {
                        clickListener.onClick(v);
                    }
                });
                // With no long-click listener this returns false, so the long press is not
                // consumed.
                view.findViewById(id).setOnLongClickListener(v -> longClickListener != null && longClickListener.onLongClick(v));
            }
        }

        /**
         * Shows or hides the notification panel.
         */
        public void setVisibility(int visibility) {
            notificationPanel.setVisibility(visibility);
        }

        /**
         * Shows the number of pending system notifications.
         */
        public void bindContext(Context context) {
            // Fills the notification_count format string with the current number of pending system
            // notifications.
            notificationCount.setText(String.format(context.getString(R.string.notification_count),
                    SystemNotificationManager.getInstance().getCount()));
        }

        /**
         * Shows the given system notification in the panel.
         */
        public void onSelection(Activity activity, ErrorInfo errorInfo) {
            // Sets the message, updates the count and then shows the panel, so the panel is never
            // shown with an old count.
            notification.setText(errorInfo.getMessage());
            bindContext(activity);
            notificationPanel.setVisibility(View.VISIBLE);
        }

        public void setDisplayName(String displayName) {
            // Also stored in the adapter, so a later refresh does not bring back an older name.
            MenuAdapter.this.displayName = displayName;
            name.setText(displayName);
        }

        /**
         * Shows the own name, photo and presence as they are now.
         */
        public void refresh(Context context) {
            name.setText(displayName);
            ChatContact own = ContactsManager.getInstance().getOwnContactInfo();
            if (own != null) {
                // The photo is loaded only when the own contact is known; otherwise the image view
                // keeps what it showed before.
                avatarLoader.loadForContact(own, photo, 1);
            }
            PresenceBean ownPresence = PresenceManager.getInstance().getPresence();
            // With no own presence yet, the presence view keeps its previous text.
            if (ownPresence != null) {
                PresenceManager.getInstance().showStatus(presence, ownPresence, false);
            }
            // While edit mode is on, the pull-call shortcut is disabled and drawn at half alpha.
            pullCall.setEnabled(!editMode);
            pullCall.setAlpha(editMode ? 0.5f : 1f);
        }
    }
}
