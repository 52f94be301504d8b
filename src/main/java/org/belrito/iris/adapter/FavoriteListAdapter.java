/*
 * Shows favorite contacts in a RecyclerView, one swipeable row per ContactRecord with name,
 * avatar, presence text and chat and call buttons revealed by swiping. RecyclerView first calls
 * onCreateViewHolder, which inflates a row and caches its views in FavoriteViewHolder, then
 * onBindViewHolder, which fills that row from the contacts entry at the position and from a
 * PresenceBean matched by JID in presenceBeans. Both buttons share one outside click listener and
 * carry the bound ContactRecord as their tag, so the listener tells rows apart by tag. Every
 * holder's swipe listener writes the shared currentSwipeLayout, and opening a row that way closes
 * the one opened before it. The adapter keeps the caller's lists by reference.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.xsilibrary.model.ChatContact;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;

import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.customviews.AvatarImageLoader;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.text.StatusFormatter;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.Utils;

import java.util.List;

@SuppressWarnings("unchecked")
public class FavoriteListAdapter extends RecyclerView.Adapter {

    /**
     * Returned for every position, so createItemViewHolder always takes its case 1; any other
     * value would make it return null.
     */
    private final int viewType = 1;
    private List<ContactRecord> contacts;
    /**
     * Scanned linearly by findPresence on each bind; it may be null, and null entries in it are
     * skipped.
     */
    private List<PresenceBean> presenceBeans;
    private Context context;
    private AvatarImageLoader imageLoader;
    private LayoutInflater inflater;
    private OnClickListener clickListener;
    /**
     * Row whose swipe most recently started opening, shared by the listeners of all holders; null
     * until the first swipe.
     */
    private SwipeLayout currentSwipeLayout;
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemViewHolder only builds FavoriteViewHolder instances.
        bindViewHolder((FavoriteViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public FavoriteListAdapter(Context context, List<ContactRecord> contacts, List<PresenceBean> presenceBeans, OnClickListener clickListener) {
        this.context = context;
        this.contacts = contacts;
        this.presenceBeans = presenceBeans;
        this.clickListener = clickListener;
        // Used only by the null-holder fallback in bindViewHolder; normal rows are inflated from
        // the parent's context.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        imageLoader = new AvatarImageLoader(context);
    }

    /**
     * Inflates against the parent with attachToRoot false, so layout params come from the parent
     * and RecyclerView does the attaching; a viewType other than 1 yields null.
     */
    public FavoriteViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        FavoriteViewHolder viewHolder;

        View itemView = null;

        switch (viewType) {
            case 1:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_list_item, parent, false);
                viewHolder = new FavoriteViewHolder(itemView);
                break;
            default:
                viewHolder = null;
        }

        return viewHolder;
    }


    /**
     * Binds in a fixed order: swipe setup, button listeners and tags, button visibility, presence,
     * location and mood text, then name and avatar. The position must be a valid index into
     * contacts.
     */
    public void bindViewHolder(FavoriteViewHolder pos, int position) {

        FavoriteViewHolder holder = pos;
        // A null argument gets a freshly inflated, unattached row so the steps below can run
        // without null checks.
        if (holder == null) {
            View view = inflater.inflate(R.layout.favorite_list_item, null, false);
            holder = new FavoriteViewHolder(view);
        }

        holder.swipeLayout.setSwipeEnabled(true);
        // Holders are recycled across positions, so this flag stops a rebind from adding a second
        // listener to the same SwipeLayout.
        if (!holder.swipeListenerAdded) {
            holder.swipeListenerAdded = true;
            holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    // Starting to open row B while row A is stored closes A, then stores B;
                    // reopening A while A is stored closes nothing.
                    if (currentSwipeLayout != null && currentSwipeLayout != layout) {
                        currentSwipeLayout.close(true);
                    }
                    currentSwipeLayout = layout;
                }

                @Override
                public void onUpdate(SwipeLayout layout, int left, int top) {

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
                public void onHandRelease(SwipeLayout swipeLayout, float v, float v2) {

                }
            });
        }

        // Listener and tags are set on every bind because a recycled holder still carries the
        // previous contact in its tags.
        holder.chatButton.setOnClickListener(clickListener);
        holder.callButton.setOnClickListener(clickListener);
        ContactRecord contact = contacts.get(position);
        holder.callButton.setTag(contact);
        holder.chatButton.setTag(contact);
        // Both branches set visibility so a recycled row does not keep the state of its last
        // contact; chat needs a non-empty IM address.
        if (TextUtils.isEmpty(contact.getImAddress())) {
            holder.chatButton.setVisibility(View.GONE);
        }
        else {
            holder.chatButton.setVisibility(View.VISIBLE);
        }
        // The call button needs a ChatContact with a non-empty call number; a null conversion
        // hides it as well.
        ChatContact contactInfo = ContactsManager.getInstance().toContactInfo(contact);
        if (contactInfo == null || TextUtils.isEmpty(contactInfo.getCallNumber())) {
            holder.callButton.setVisibility(View.GONE);
        }
        else {
            holder.callButton.setVisibility(View.VISIBLE);
        }

        // All three must hold: presence feature on, non-empty JID, and a matching bean;
        // findPresence runs here and again on the next line, each a full scan.
        if (Utils.isPresenceEnabled() && !TextUtils.isEmpty(contact.getJid()) && findPresence(contact.getJid()) != null) {
            PresenceBean presence = findPresence(contact.getJid());
            // Location text takes priority: when non-empty it is shown and mood hidden; otherwise
            // mood shows the status with HTML markup stripped by Html.fromHtml and then passed
            // through StatusFormatter.
            String location = PresenceManager.getInstance().getLocationText(presence);
            if (!TextUtils.isEmpty(location)) {
                holder.location.setVisibility(View.VISIBLE);
                holder.location.setText(location);
                holder.mood.setVisibility(View.GONE);
            }
            else {
                holder.location.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(presence.getStatus())) {
                    holder.mood.setVisibility(View.VISIBLE);
                    holder.mood.setText(StatusFormatter.format(Html.fromHtml(presence.getStatus()).toString()));
                }
                else {
                    holder.mood.setVisibility(View.GONE);
                }
            }

            // A custom presence overrides the choice above: the presence and mood views are hidden
            // and the status is drawn into the location view with the flag true.
            if (PresenceManager.getInstance().hasCustomPresence(presence)) {
                holder.presence.setVisibility(View.GONE);
                holder.mood.setVisibility(View.GONE);
                holder.location.setVisibility(View.VISIBLE);
                PresenceManager.getInstance().showStatus(holder.location, presence, true);
            }
            else {
                PresenceManager.getInstance().updateStatusVisibility(holder.presence, presence);
                PresenceManager.getInstance().showStatus(holder.presence, presence, false);
            }
        }
        else {//if no presence exists then also the mood field needs to be set to empty.
            // A contact with an IM address but no matching bean is shown as offline through a
            // PresenceBean built from the offline label; without an IM address the presence view
            // is hidden.
            if (Utils.isPresenceEnabled() && !TextUtils.isEmpty(contact.getImAddress())) {
                String status = PresenceManager.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE);
                PresenceBean presence = new PresenceBean(status);
                PresenceManager.getInstance().showStatus(holder.presence, presence, false);
                PresenceManager.getInstance().updateStatusVisibility(holder.presence, presence);
            }
            else {
                holder.presence.setVisibility(View.GONE);
            }
            holder.location.setVisibility(View.GONE);
            holder.mood.setVisibility(View.GONE);
        }
        String storedName = Utils.getFormattedStoredName(contact);
        holder.fullName.setText(storedName);
        // The avatar is keyed by the contact's JID.
        imageLoader.loadForRecord(contact.getJid(), holder.photo, contact, 2);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (null != contacts ? contacts.size() : 0);
    }

    /**
     * Find presence bean by jid.
     *
     * @param jid JID to match
     * @return matching presence bean, or null
     */
    private PresenceBean findPresence(String jid) {
        // Returns the first match, compared without case, so "A@x" matches "a@x"; jid must be
        // non-null, which the caller's emptiness check ensures.
        PresenceBean ret = null;

        if (presenceBeans != null && presenceBeans.size() > 0) {
            for (PresenceBean presenceBean : presenceBeans) {
                if (presenceBean != null && jid.equalsIgnoreCase(presenceBean.getJid())) {
                    ret = presenceBean;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Returns null for a null list or an out-of-range position instead of throwing.
     */
    public Object getItem(final int position) {
        Object o = null;
        if (contacts != null && position > -1 && position < contacts.size()) {
            o = contacts.get(position);
        }
        return o;
    }

    @Override
    public long getItemId(int position) {
        // The ID is the position, so an item's ID changes when items before it are inserted or
        // removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    /**
     * Non-static so the constructor can read the adapter's context for the button color.
     */
    public class FavoriteViewHolder extends RecyclerView.ViewHolder {

        private TextView fullName;
        private TextView location;
        private TextView mood;
        private TextView presence;
        private ImageView photo;
        private com.malinskiy.superrecyclerview.swipe.SwipeLayout swipeLayout;
        private Button chatButton;
        private Button callButton;
        /**
         * Set by bindViewHolder on first registration and kept when the holder is recycled.
         */
        private boolean swipeListenerAdded;

        public FavoriteViewHolder(View itemView) {
            super(itemView);
            swipeLayout = (com.malinskiy.superrecyclerview.swipe.SwipeLayout) itemView.findViewById(R.id.swipe);
            photo = (ImageView)itemView.findViewById(R.id.userPhoto);
            fullName = (TextView) itemView.findViewById(R.id.full_name);
            location = (TextView) itemView.findViewById(R.id.location);
            presence = (TextView) itemView.findViewById(R.id.presence);
            mood = (TextView) itemView.findViewById(R.id.mood);
            chatButton = (Button) itemView.findViewById(R.id.swipeChat);
            callButton = (Button) itemView.findViewById(R.id.swipeCall);
            // Colored once per holder at creation, not on each bind.
            callButton.setBackgroundColor(ColorUtils.getColor(context, R.color.TertiaryBackground));

        }


    }
}
