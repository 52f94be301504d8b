/*
 * Lists the members of a group in a RecyclerView, each row showing the name, avatar, presence
 * label, and location or mood text, plus a delete button revealed by swiping. onCreateViewHolder
 * inflates a row and caches its views in GroupMembersViewHolder; onBindViewHolder fills it from
 * the members entry at the position, matching a PresenceBean by the member's IM address rather
 * than by JID. The delete button gets the shared click listener once at holder creation and the
 * bound ContactRecord as its tag on each bind. Swiping is off when setSwipeDisabled(true) was
 * called or the gateway check fails, and the shared currentSwipeLayout keeps at most one swiped
 * row open.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;

import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.customviews.AvatarImageLoader;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.text.StatusFormatter;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.Utils;

import java.util.List;

@SuppressWarnings("unchecked")
public class GroupMembersAdapter extends RecyclerView.Adapter{

    private final int viewType = 1;
    private List<ContactRecord> members;
    private List<PresenceBean> presenceBeans;
    private Context context;
    private AvatarImageLoader imageLoader;
    private LayoutInflater inflater;
    private OnClickListener clickListener;
    /**
     * Row whose swipe most recently started opening; shared by all holders' listeners and null
     * until the first swipe.
     */
    private SwipeLayout currentSwipeLayout;
    /**
     * Set through setSwipeDisabled and read on each bind; false until set.
     */
    private boolean swipeDisabled;
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemViewHolder only builds GroupMembersViewHolder
        // instances.
        bindViewHolder((GroupMembersViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public GroupMembersAdapter(Context context, List<ContactRecord> members, List<PresenceBean> presenceBeans, OnClickListener clickListener) {
        this.context = context;
        this.members = members;
        this.presenceBeans = presenceBeans;
        this.clickListener = clickListener;
        // Used only by the null-holder fallback in bindViewHolder.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        imageLoader = new AvatarImageLoader(context);
    }

    public GroupMembersViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        GroupMembersViewHolder viewHolder;

        View itemView = null;

        switch (viewType) {
            case 1:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_members_list_item, parent, false);
                // Loads the selector through Context.getDrawable from API 21 on and
                // Resources.getDrawable before; mutate() then gives it its own state so the tint
                // does not change other drawables from this resource.
                Drawable sl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getDrawable(R.drawable.list_selector) : context.getResources().getDrawable(R.drawable.list_selector);
                sl = sl.mutate();
                ColorUtils.applyStateTint(context, sl, R.color.PrimaryButton, R.color.PrimaryButtonReverse);
                viewHolder = new GroupMembersViewHolder(itemView);
                break;
            default:
                viewHolder = null;
        }

        return viewHolder;
    }


    /**
     * The position must be a valid index into members. A null argument gets a freshly inflated,
     * unattached row so the steps below need no null checks.
     */
    public void bindViewHolder(GroupMembersViewHolder pos, int position) {
        GroupMembersViewHolder holder = pos;
        if (holder == null) {
            View view = inflater.inflate(R.layout.group_members_list_item, null, false);
            holder = new GroupMembersViewHolder(view);
        }
        // Holders are recycled, so this flag stops a rebind from adding a second listener to the
        // same SwipeLayout.
        if (!holder.swipeListenerAdded) {
            holder.swipeListenerAdded = true;
            holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    // Closes the previously stored layout unless it is this one, then stores this one.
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

        // Both branches set the value because a recycled holder keeps its old state; swiping is
        // enabled only when swipeDisabled is false and the gateway check passes.
        if(swipeDisabled || !Utils.isMessageGatewayValid()) {
            holder.swipeLayout.setSwipeEnabled(false);
        } else {
            holder.swipeLayout.setSwipeEnabled(true);
        }
        // A null member skips every view update below, including the delete button's tag.
        ContactRecord member = members.get(position);
        if (member != null) {
            String storedName = Utils.getFormattedStoredName(member);
            holder.fullName.setText(storedName);
            // Needs the presence feature on, a non-empty IM address and a matching bean;
            // findPresence is called here and again on the next line, each a full scan.
            if (Utils.isPresenceEnabled() && !TextUtils.isEmpty(member.getImAddress()) && findPresence(member.getImAddress()) != null) {
                PresenceBean presence = findPresence(member.getImAddress());
                // Location text takes priority; without it, mood shows the status with HTML
                // stripped by Html.fromHtml and passed through StatusFormatter, or stays hidden
                // when the status is empty.
                String location = PresenceManager.getInstance().getLocationText(presence);
                if (!TextUtils.isEmpty(location)) {
                    holder.location.setVisibility(View.VISIBLE);
                    holder.location.setText(location);
                    holder.mood.setVisibility(View.GONE);
                } else {
                    holder.location.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(presence.getStatus())) {
                        holder.mood.setVisibility(View.VISIBLE);
                        holder.mood.setText(StatusFormatter.format(Html.fromHtml(presence.getStatus()).toString()));
                    } else {
                        holder.mood.setVisibility(View.GONE);
                    }
                }

                // A custom presence hides the presence and mood views and draws the status into
                // the location view with the flag true.
                if (PresenceManager.getInstance().hasCustomPresence(presence)) {
                    holder.presence.setVisibility(View.GONE);
                    holder.mood.setVisibility(View.GONE);
                    holder.location.setVisibility(View.VISIBLE);
                    PresenceManager.getInstance().showStatus(holder.location, presence, true);
                } else {
                    PresenceManager.getInstance().updateStatusVisibility(holder.presence, presence);
                    PresenceManager.getInstance().showStatus(holder.presence, presence, false);
                }
            } else {//if no presence exists then also the mood field needs to be set to empty.
                // A member with an IM address but no matching bean is shown as offline through a
                // PresenceBean built from the offline label; location and mood are cleared in
                // either case.
                if (Utils.isPresenceEnabled() && !TextUtils.isEmpty(member.getImAddress())) {
                    String status = PresenceManager.getPresenceLabel(PresenceBean.PresenceState.PRESENCE_OFFLINE);
                    PresenceBean presence = new PresenceBean(status);
                    PresenceManager.getInstance().showStatus(holder.presence, presence, false);
                    PresenceManager.getInstance().updateStatusVisibility(holder.presence, presence);
                } else {
                    holder.presence.setVisibility(View.GONE);
                }
                holder.location.setVisibility(View.GONE);
                holder.mood.setVisibility(View.GONE);
            }
            // The avatar is keyed by the member's IM address.
            imageLoader.loadForRecord(member.getImAddress(), holder.photo, member, 2);
            // Re-tagged on each bind so the shared delete listener sees the member now shown in
            // this row.
            holder.deleteButton.setTag(member);
        }
    }

    @Override
    public int getItemCount() {
        return (null != members ? members.size() : 0);
    }

    /**
     * Find presence bean by jid.
     *
     * @param jid JID to match
     * @return matching presence bean, or null
     */
    private PresenceBean findPresence(String jid) {
        // Returns the first match, compared without case; jid must be non-null, which the caller's
        // emptiness check ensures.
        PresenceBean ret = null;

        if (presenceBeans != null && presenceBeans.size() > 0) {
            for (PresenceBean presenceBean : presenceBeans) {
                if (jid.equalsIgnoreCase(presenceBean.getJid())) {
                    ret = presenceBean;
                    break;
                }
            }
        }
        return ret;
    }

    public Object getItem(final int position) {
        Object o = null;
        // Returns null for a null list or an out-of-range position instead of throwing.
        if (members != null && position > -1 && members.size() > position) {
            o = members.get(position);
        }
        return o;
    }

    @Override
    public long getItemId(int position) {
        // The ID is the position, so it shifts when members before it are added or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    /**
     * Non-static so the constructor can read the adapter's click listener and context.
     */
    public class GroupMembersViewHolder extends RecyclerView.ViewHolder {

        private TextView fullName;
        private TextView location;
        private TextView mood;
        private TextView presence;
        private ImageView photo;
        private Button deleteButton;
        private boolean swipeListenerAdded;
        private com.malinskiy.superrecyclerview.swipe.SwipeLayout swipeLayout;

        public GroupMembersViewHolder(View itemView) {
            super(itemView);
            photo = (ImageView)itemView.findViewById(R.id.userPhoto);
            fullName = (TextView) itemView.findViewById(R.id.full_name);
            location = (TextView) itemView.findViewById(R.id.location);
            presence = (TextView) itemView.findViewById(R.id.presence);
            mood = (TextView) itemView.findViewById(R.id.mood);
            deleteButton = (Button) itemView.findViewById(R.id.swipeDelete);
            swipeLayout = (com.malinskiy.superrecyclerview.swipe.SwipeLayout) itemView.findViewById(R.id.swipe);
            // The listener is attached once here because it is the same for every row; the tag set
            // on bind tells rows apart.
            deleteButton.setOnClickListener(clickListener);
            deleteButton.setBackgroundColor(ColorUtils.getColor(context,R.color.SymbolicRed));

        }

    }

    /**
     * Affects rows when they are next bound; rows already on screen keep their swipe state until
     * rebound.
     */
    public void setSwipeDisabled(boolean swipeDisabled) {
        this.swipeDisabled = swipeDisabled;
    }
}
