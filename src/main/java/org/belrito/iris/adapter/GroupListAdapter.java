/*
 * Lists groups in a RecyclerView, each row showing the group name, up to three member avatars and
 * an ellipsis image when the group has more members, plus a delete button revealed by swiping.
 * onCreateViewHolder inflates a row and caches its views in GroupListViewHolder; onBindViewHolder
 * fills it from the groups entry at the position. The delete button of every row shares one
 * outside click listener and carries the bound Group as its tag, so the listener identifies the
 * group from the clicked view. Each row's swipe listener writes the shared currentSwipeLayout, so
 * opening a row closes the previously opened one. Swiping is allowed only while
 * Utils.isMessageGatewayValid returns true at bind time.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.malinskiy.superrecyclerview.swipe.SwipeLayout;

import org.belrito.iris.customviews.AvatarImageLoader;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.Utils;

import java.util.List;

@SuppressWarnings("unchecked")
public class GroupListAdapter extends RecyclerView.Adapter{

    /**
     * Returned for every position, so createItemViewHolder always takes case 1; any other value
     * yields a null holder.
     */
    private final int viewType = 1;
    private List<Group> groups;
    private Context context;
    private AvatarImageLoader imageLoader;
    private LayoutInflater inflater;
    /**
     * Set on every row's delete button; the Group stored as that button's tag tells the listener
     * which row was pressed.
     */
    private OnClickListener clickListener;
    /**
     * Written only by the swipe listener that is registered once per holder in bindViewHolder.
     */
    private SwipeLayout currentSwipeLayout;
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemViewHolder only builds GroupListViewHolder instances.
        bindViewHolder((GroupListViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public GroupListAdapter(Context context, List<Group> groups, OnClickListener clickListener) {
        this.context = context;
        this.groups = groups;
        // Used only by the null-holder fallback in bindViewHolder.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new AvatarImageLoader(context);
        this.clickListener = clickListener;
    }

    public GroupListViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        GroupListViewHolder viewHolder;

        View itemView = null;

        switch (viewType) {
            case 1:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_list_item, parent, false);
                // Loads the selector through Context.getDrawable from API 21 on and through
                // Resources.getDrawable before that.
                Drawable sl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getDrawable(R.drawable.list_selector) : context.getResources().getDrawable(R.drawable.list_selector);
                // mutate() gives this Drawable its own state, so the tint applied next does not
                // change other drawables loaded from the same resource.
                sl = sl.mutate();
                ColorUtils.applyStateTint(context, sl, R.color.PrimaryButton, R.color.PrimaryButtonReverse);
                viewHolder = new GroupListViewHolder(itemView);
                break;
            default:
                viewHolder = null;
        }

        return viewHolder;
    }


    /**
     * The position must be a valid index into groups. Binding sets the name, swipe permission and
     * delete button, then fills the avatar slots according to the member count.
     */
    public void bindViewHolder(GroupListViewHolder pos, int position) {
        GroupListViewHolder holder = pos;
        // A detached holder is built for a null argument. The swipe listener is registered
        // once per holder.
        if (holder == null) {
            View view = inflater.inflate(R.layout.group_list_item, null, false);
            holder = new GroupListViewHolder(view);
        }
        if (!holder.swipeListenerAdded) {
            holder.swipeListenerAdded = true;
            holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout layout) {
                    // Starting to open row B while row A is stored closes A and stores B;
                    // reopening the stored row closes nothing.
                    if (currentSwipeLayout != null && currentSwipeLayout != layout) {
                        currentSwipeLayout.close(true);
                    }
                    currentSwipeLayout = layout;
                }

                @Override
                public void onHandRelease(SwipeLayout swipeLayout, float v, float v1) {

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
            });

        }
        Group group = groups.get(position);
        holder.getGroupName().setText(group.getName());  // Sets the group name.
        // Evaluated on every bind, so a change in gateway state reaches each row when it is next
        // bound.
        holder.swipeLayout.setSwipeEnabled(Utils.isMessageGatewayValid());
        holder.getDeleteButton().setOnClickListener(clickListener);
        // Re-tagged on each bind because a recycled holder still carries its previous group.
        holder.getDeleteButton().setTag(group);
        // Slots follow the member count: three or more fill slots 0 to 2 from members 0 to 2, two
        // fill slots 0 and 1, one fills slot 0 only, and a null or empty member list hides every
        // slot and the ellipsis.
        if (group != null && group.getMembers() != null && group.getMembers().size() > 0) {

            if (group.getMembers().size() >= 3) {                                                                    //If members are Greater or Equal to 3
                // A member without a contact gets no avatar load.
                if (group.getMembers().get(0).getContact() != null) {                                                         //Making it Visible
                    holder.getGroupPhoto().setVisibility(View.VISIBLE);
                    // The avatar is keyed by the member contact's IM address.
                    imageLoader.loadForRecord(group.getMembers().get(0).getContact().getImAddress(), holder.getGroupPhoto(), group.getMembers().get(0).getContact(), 2);
                } else {
                    holder.getGroupPhoto().setVisibility(View.GONE);
                }
                if (group.getMembers().get(1).getContact() != null) {                                                               //If members are Greater or Equal to 3
                    holder.getGroupPhoto1().setVisibility(View.VISIBLE);                                          //Making it Visible
                    imageLoader.loadForRecord(group.getMembers().get(1).getContact().getImAddress(), holder.getGroupPhoto1(), group.getMembers().get(1).getContact(), 2);
                } else {
                    holder.getGroupPhoto1().setVisibility(View.GONE);
                }
                if (group.getMembers().get(2).getContact() != null) {
                    holder.getGroupPhoto2().setVisibility(View.VISIBLE);                                          //If members are Greater or Equal to 3
                    imageLoader.loadForRecord(group.getMembers().get(2).getContact().getImAddress(), holder.getGroupPhoto2(), group.getMembers().get(2).getContact(), 2);
                } else {
                    holder.getGroupPhoto2().setVisibility(View.GONE);
                }
                // The ellipsis marks members beyond the three slots: with 5 members three avatars
                // and the ellipsis show, with exactly 3 the ellipsis is hidden.
                if (group.getMembers().size() > 3) {
                    holder.getEllipse().setVisibility(View.VISIBLE);
                } else {
                    holder.getEllipse().setVisibility(View.GONE);
                }

            } else if (group.getMembers().size() == 2) {
                // The third slot and ellipsis are hidden explicitly because a recycled holder may
                // have shown them for a larger group.
                holder.getEllipse().setVisibility(View.GONE);
                holder.getGroupPhoto2().setVisibility(View.GONE);
                // Each slot checks its own member's contact, so one member without a contact hides
                // only that slot.
                if (group.getMembers().get(0).getContact() != null) {
                    holder.getGroupPhoto().setVisibility(View.VISIBLE);
                    imageLoader.loadForRecord(group.getMembers().get(0).getContact().getImAddress(), holder.getGroupPhoto(), group.getMembers().get(0).getContact(), 2);
                } else {
                    holder.getGroupPhoto().setVisibility(View.GONE);
                }
                if (group.getMembers().get(1).getContact() != null) {
                    holder.getGroupPhoto1().setVisibility(View.VISIBLE);
                    imageLoader.loadForRecord(group.getMembers().get(1).getContact().getImAddress(), holder.getGroupPhoto1(), group.getMembers().get(1).getContact(), 2);
                } else {
                    holder.getGroupPhoto1().setVisibility(View.GONE);
                }
            } else {
                // Reached only for exactly one member, since the outer check needs a size above
                // zero and the branches above take two or more.
                holder.getEllipse().setVisibility(View.GONE);
                holder.getGroupPhoto1().setVisibility(View.GONE);       //If members are less than 2
                holder.getGroupPhoto2().setVisibility(View.GONE);
                if (group.getMembers().get(0).getContact() != null) {
                    holder.getGroupPhoto().setVisibility(View.VISIBLE);
                    imageLoader.loadForRecord(group.getMembers().get(0).getContact().getImAddress(), holder.getGroupPhoto(), group.getMembers().get(0).getContact(), 2);
                } else {
                    holder.getGroupPhoto().setVisibility(View.GONE);
                }
            }

        } else {
            // Every slot is reset here as well, so a recycled row does not keep avatars from a
            // group it showed before.
            holder.getGroupPhoto().setVisibility(View.GONE);            //If the group has no members make images invisible
            holder.getGroupPhoto1().setVisibility(View.GONE);
            holder.getGroupPhoto2().setVisibility(View.GONE);
            holder.getEllipse().setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (null != groups ? groups.size() : 0);
    }

    /**
     * Non-static so the constructor can read the adapter's context for the delete button color.
     */
    class GroupListViewHolder extends RecyclerView.ViewHolder {

        private TextView groupName;
        private ImageView groupPhoto;
        private ImageView groupPhoto1;
        private ImageView groupPhoto2;
        private ImageView ellipse;
        private Button deleteButton;
        private com.malinskiy.superrecyclerview.swipe.SwipeLayout swipeLayout;
        /**
         * Set by bindViewHolder after the first listener registration and kept across recycling.
         */
        private boolean swipeListenerAdded;

        public GroupListViewHolder(View itemView) {
            super(itemView);
            groupName = (TextView) itemView.findViewById(R.id.group_name);
            groupPhoto = (ImageView) itemView.findViewById(R.id.groupPhoto);
            groupPhoto1 = (ImageView) itemView.findViewById(R.id.groupPhoto1);
            groupPhoto2 = (ImageView)itemView.findViewById(R.id.groupPhoto2);
            ellipse = (ImageView) itemView.findViewById(R.id.elipse);
            // The ellipsis image is tinted once per holder at creation, not on each bind.
            Utils.tintImage((ImageView) itemView.findViewById(R.id.elipse),R.color.PrimaryBackground);
            deleteButton = (Button) itemView.findViewById(R.id.swipeDelete);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            // Colored once per holder at creation; the click listener is attached on each bind
            // instead.
            deleteButton.setBackgroundColor(ColorUtils.getColor(context,R.color.SymbolicRed));
        }

        public ImageView getEllipse() {
            return ellipse;
        }

        public ImageView getGroupPhoto1() {
            return groupPhoto1;
        }

        public ImageView getGroupPhoto2() {
            return groupPhoto2;
        }

        public TextView getGroupName() {
            return groupName;
        }

        public ImageView getGroupPhoto() {
            return groupPhoto;
        }

        public Button getDeleteButton() {
            return deleteButton;
        }
    }

    /**
     * Returns null for a null list or an out-of-range position instead of throwing.
     */
    public Object getItem(final int position) {
        Object o = null;
        if (groups != null && position > -1 && groups.size() > position) {
            o = groups.get(position);
        }
        return o;
    }

    @Override
    public long getItemId(int position) {
        // The ID is the position, so it shifts when groups before it are added or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }
}
