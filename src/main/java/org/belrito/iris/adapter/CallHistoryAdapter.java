/*
 * Binds a list of call log records to swipeable RecyclerView rows, one row layout per record. The
 * constructor fixes the row height and whether the host activity opened on recent calls;
 * onCreateViewHolder and onBindViewHolder delegate to createCallViewHolder and bindCallItem.
 * Binding looks up each record in the CallLogManager singleton for a label, avatar id and avatar
 * hint, then fills name, number, call-type icon, hunt group and date fields. A field shared by all
 * rows remembers the last swiped-open row so that only one stays open, and the caller's click
 * listener receives delete taps with the record as the button tag.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.theme.StringUtils;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;

import java.text.DateFormat;
import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.calls.CallLogManager;
import org.belrito.iris.customviews.AvatarImageLoader;
import org.belrito.iris.datamodel.db.CallLog;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.Utils;

/**
 * Adapter for call log rows; it works with a single view type and reads the host activity's
 * landing target when it is built.
 */
public class CallHistoryAdapter extends RecyclerView.Adapter {

    private int itemHeight;
    /**
     * The caller's list itself is stored, not copied, so later edits to it appear once the rows
     * are rebound.
     */
    private ArrayList<CallLog> entries;
    private LayoutInflater inflater;
    private Context context;
    private AvatarImageLoader avatarLoader;
    /**
     * The one view type returned by getItemViewType; createCallViewHolder builds a row only for
     * this value.
     */
    private final int viewType = 1;
    /**
     * Compared by reference in isSelected, so only the exact same CallLog instance counts as
     * selected.
     */
    private CallLog selectedEntry;
    private boolean recentCallsMode;
    private View.OnClickListener clickListener;

    /**
     * The context must be a HomeScreenActivity, or the cast below throws ClassCastException.
     */
    public CallHistoryAdapter(Context ctx, ArrayList<CallLog> listData, View.OnClickListener clickListener) {
        context = ctx;
        entries = listData;
        this.clickListener = clickListener;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        avatarLoader = new AvatarImageLoader(context);
        recentCallsMode = ((HomeScreenActivity)context).getLandingTarget() == DeploymentModel.TargetType.RECENT_CALLS;

        // Row height comes from one of two dimension resources, chosen by whether enhanced call
        // history is on; createCallViewHolder applies it as the row's minimum height.
        if (Utils.hasEnhancedCallHistory()) {
            itemHeight = (int)ctx.getResources().getDimension(R.dimen.advc_call_history_item_height);
        } else {
            itemHeight = (int)ctx.getResources().getDimension(R.dimen.basic_call_history_item_height);
        }
    }

    /**
     * Inflates with parent set but not attached so the RecyclerView can lay the row out itself;
     * any viewType other than 1 yields null.
     */
    public CallViewHolder createCallViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.call_list_item, parent, false);
            CallViewHolder vh = new CallViewHolder(v);
            vh.getRoot().setMinimumHeight(itemHeight);

            return vh;
        }
        return null;
    }

    /**
     * Non-static inner class because its constructor reads the adapter's context to colour the
     * delete button.
     */
    class CallViewHolder extends RecyclerView.ViewHolder
    {
        private LinearLayout rootLayout;
        private ImageView photoView;
        private TextView fullNameView;
        private TextView numberView;
        private TextView lastCallDateView;
        private TextView lastCallTimeView;

        private TextView dateTimeView;
        private TextView huntGroupName;
        private ImageView huntGroupIcon;
        private SwipeLayout swipeLayout;
        private Button swipeDeleteButton;

        private ImageView callTypeIcon;
        /**
         * Set on first bind so the swipe listener is added once per holder, even though a recycled
         * holder is bound many times.
         */
        private boolean swipeListenerAdded;

        public CallViewHolder(View view)
        {
            super(view);
            rootLayout = (LinearLayout) view.findViewById(R.id.root);
            fullNameView = (TextView) view.findViewById(R.id.full_name);
            photoView = (ImageView) view.findViewById(R.id.userPhoto);
            callTypeIcon = (ImageView) view.findViewById(R.id.callTypeIcon);
            numberView = (TextView) view.findViewById(R.id.number);
            huntGroupIcon = (ImageView) view.findViewById(R.id.hunt_group_icon);
            huntGroupName = (TextView) view.findViewById(R.id.hunt_group_name);
            lastCallDateView = (TextView) view.findViewById(R.id.lastCallDate);
            dateTimeView = (TextView) view.findViewById(R.id.date_time_view);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe);
            swipeDeleteButton = (Button) view.findViewById(R.id.swipeDelete);
            // The delete button behind each row gets the SymbolicRed colour when the holder is
            // built, not on every bind.
            swipeDeleteButton.setBackgroundColor(ColorUtils.getColor(context, R.color.SymbolicRed));
            lastCallTimeView = (TextView) view.findViewById(R.id.lastCallTime);
        }

        public ImageView getCallTypeIcon() {
            return callTypeIcon;
        }
        
        public ImageView getPhoto() {
            return photoView;
        }

        public TextView getFullName() {
            return fullNameView;
        }

        public TextView getNumber() {
            return numberView;
        }

        public TextView getLastCallDate() {
            return lastCallDateView;
        }

        public LinearLayout getRoot() {
            return rootLayout;
        }

        public TextView getDateTime() {
            return dateTimeView;
        }

        public TextView getHuntGroupName() {
            return huntGroupName;
        }

        public ImageView getHuntGroupIcon() {
            return huntGroupIcon;
        }

        public TextView getLastCallTime() {
            return lastCallTimeView;
        }
    }

    public boolean isSelected(CallLog entry)
    {
        return entry == selectedEntry;
    }
    /**
     * Shared by every row: the last layout that started opening, or null if no row has started
     * opening yet.
     */
    private SwipeLayout openSwipeLayout;

    public void bindCallItem(CallViewHolder holder, int position)
    {
        // Throws IndexOutOfBoundsException if position is outside the list.
        CallLog entry = entries.get(position);
        View rowView = null;
        if(holder == null)
        {
            rowView = inflater.inflate(R.layout.call_list_item, null, false);
            holder = new CallViewHolder(rowView);
        }

        holder.swipeLayout.setSwipeEnabled(true);
        // Keep only one row swiped open at a time
        if (!holder.swipeListenerAdded) {
            // The flag is set before the listener is added, so a later bind of the same recycled
            // holder skips this block.
            holder.swipeListenerAdded = true;
            holder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartClose(SwipeLayout swipeLayout) {

                }

                @Override
                public void onUpdate(SwipeLayout swipeLayout, int offset, int swipeDistance) {
                }

                @Override
                public void onOpen(SwipeLayout swipeLayout) {

                }

                @Override
                public void onHandRelease(SwipeLayout swipeLayout, float x, float y) {

                }

                @Override
                public void onStartOpen(SwipeLayout swipeLayout) {
                    // When a second row starts opening, the first one is told to close, and the
                    // new one takes its place in openSwipeLayout.
                    if (openSwipeLayout != null && openSwipeLayout != swipeLayout) {
                        openSwipeLayout.close(true);
                    }
                    openSwipeLayout = swipeLayout;
                }

                @Override
                public void onClose(SwipeLayout swipeLayout) {

                }
            });
        }
        // The entry is carried as the button's tag so the single shared listener can tell which
        // record's delete was tapped.
        holder.swipeDeleteButton.setOnClickListener(clickListener);
        holder.swipeDeleteButton.setTag(entry);

        // Highlight needs all three: this exact entry selected, tablet landscape, and the
        // recent-calls landing target.
        if(isSelected(entry) && Utils.isTabletLandscape() && recentCallsMode)
        {
            holder.getRoot().setBackgroundColor(ColorUtils.getColor(context, R.color.CellSelectedBackground));
        }
        else
        {
            // Explicit reset is needed because holders are recycled and may still carry another
            // row's highlight.
            holder.getRoot().setBackgroundColor(Color.TRANSPARENT);
        }
        
        // Cleared first; each of the three branches below then shows it again with its own icon.
        holder.getCallTypeIcon().setVisibility(View.GONE);
        
        if (entry.isMissed()) {
            // Missed calls use the accent colour on the name and the untinted missed-call icon;
            // other calls get the primary text colour and a tinted direction icon.
            holder.getFullName().setTextColor(ColorUtils.getColor(holder.getFullName().getContext(), R.color.AccentMissedCalls));
            holder.getCallTypeIcon().setVisibility(View.VISIBLE);
            holder.getCallTypeIcon().setImageResource(R.drawable.missed_call);
        }
        else {
            holder.getFullName().setTextColor(ColorUtils.getColor(holder.getFullName().getContext(), R.color.PrimaryContentText));
            if (entry.isOutgoing()) {
                holder.getCallTypeIcon().setVisibility(View.VISIBLE);
                holder.getCallTypeIcon().setImageResource(R.drawable.outgoing_call);
                Utils.tintImage(holder.getCallTypeIcon(), R.color.SecondaryContentText);
            }
            else {
                holder.getCallTypeIcon().setVisibility(View.VISIBLE);
                holder.getCallTypeIcon().setImageResource(R.drawable.incoming_call);
                Utils.tintImage(holder.getCallTypeIcon(), R.color.SecondaryContentText);
            }
        }
        
        String name = getDisplayName(entry);
        String id = null;
        String hint = null;
        // Stored value becomes the avatar id and stored extra the avatar hint; both stay null when
        // the manager has no entry.
        CallLogManager.CallLogEntry storedEntry = CallLogManager.getInstance().getEntry(entry);
        if (storedEntry != null)
        {
            id = storedEntry.getValue();
            hint = storedEntry.getExtra();
        }
        
        String number = entry.getNumber();

        // When the display name is empty the raw number is shown in its place, before the
        // placeholder check below blanks it.
        if(!TextUtils.isEmpty(name))
        {
            holder.getFullName().setText(name);
        }
        else
        {
            holder.getFullName().setText(number);
        }
        
        // Case-insensitive match on placeholder words: a number of "anonymous" or "PRIVATE"
        // becomes "", so the number line shows nothing.
        if(TextUtils.isEmpty(number) ||
          "Unavailable".equalsIgnoreCase(number) ||
          "Anonymous".equalsIgnoreCase(number) ||
          "Unknown".equalsIgnoreCase(number) ||
           "Private".equalsIgnoreCase(number))
           number = "";
        
        holder.getNumber().setText(number);

        // Hunt group line shows only if the call is a hunt group call and has a non-empty group
        // name; otherwise both views are hidden.
        if(entry.isHuntGroupCall() && !TextUtils.isEmpty(entry.getHuntGroupName()))
        {
            holder.getHuntGroupName().setText(entry.getHuntGroupName());
            holder.getHuntGroupIcon().setImageResource(R.drawable.huntgroup_arrow);
            holder.getHuntGroupIcon().setVisibility(View.VISIBLE);
            holder.getHuntGroupName().setVisibility(View.VISIBLE);
        }
        else
        {
            holder.getHuntGroupIcon().setVisibility(View.GONE);
            holder.getHuntGroupName().setVisibility(View.GONE);
        }

        holder.getDateTime().setVisibility(entry.isRecent() ? View.VISIBLE : View.GONE);

        // Recent entries use one combined date-time line; older ones use separate date and short
        // time views, so both sets of visibility are set in each branch.
        if (entry.isRecent()) {
            String date = Utils.formatDateWithTime( entry.getTimestamp()).toString();
            String callTo =  entry.getSubtitle();

            if(!StringUtils.isEmpty(callTo))
            {
                // For example, with subtitle "Office" the line reads the formatted date followed
                // by " · Office".
                date = date + " \u00b7 " + callTo;
            }

            holder.getDateTime().setVisibility(View.VISIBLE);
            holder.getLastCallDate().setVisibility(View.GONE);
            holder.getLastCallTime().setVisibility(View.GONE);
            holder.getDateTime().setText(date);
        }
        else
        {
            // Short time in the default locale's time style.
            String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(
                entry.getTimestamp());
            String date = Utils.formatCallLogDate(entry.getTimestamp());
            holder.getDateTime().setVisibility(View.GONE);
            holder.getLastCallDate().setVisibility(View.VISIBLE);
            holder.getLastCallTime().setVisibility(View.VISIBLE);
            holder.getLastCallDate().setText(date);
            holder.getLastCallTime().setText(time);
        }

        // The hint falls back to a section letter from the number when the name equals the
        // localized "unavailable" string or no stored hint exists; number may already be blanked
        // here.
        String hintResult = hint;
        if(context.getString(R.string.unavailable).equalsIgnoreCase(name) ||
            TextUtils.isEmpty(hint))
           hintResult = Utils.getSectionLetter(number);

        avatarLoader.loadForText(id, holder.getPhoto(), hintResult, 2);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Safe to cast because onCreateViewHolder only produces CallViewHolder instances.
        bindCallItem((CallViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Returns null for any type other than 1; getItemViewType always reports 1.
        return createCallViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return entries != null ? entries.size() : 0;
    }

    public Object getItem(int position) {
        return entries.get(position);
    }
    
    /**
     * Does not trigger a rebind; the highlight changes only when rows are bound again.
     */
    public void setSelectedEntry(CallLog entry) {
        selectedEntry = entry;
    }
    
    /**
     * Name priority: stored label from the manager, then the record's own name, then the number if
     * the name is empty or a placeholder. For example, an empty label and name "Unknown" give the
     * number, which is then normalized.
     */
    public String getDisplayName(CallLog entry) {
        CallLogManager.CallLogEntry storedEntry = CallLogManager.getInstance().getEntry(entry);
        String name = null;

        if (storedEntry != null)
        {
            name = storedEntry.getLabel();
        }
        
        if (TextUtils.isEmpty(name)) {
            name = entry.getName();
        }
        
        if(TextUtils.isEmpty(name) || 
                "Unavailable".equalsIgnoreCase(name) || 
                "Unknown".equalsIgnoreCase(name) ||
                "Anonymous".equalsIgnoreCase(name) ||
                "Private".equalsIgnoreCase(name))
           name = entry.getNumber();
        
        return Utils.normalizeCallerName(name);
    }
    
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when entries are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }
}
