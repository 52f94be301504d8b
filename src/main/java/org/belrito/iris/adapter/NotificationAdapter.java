/*
 * Lists error notifications in a RecyclerView. Each row has an icon, a message, a time and up to
 * four action links, and all the links share one click listener supplied by the caller. Binding
 * fills the row and then sizes the message: a line count of -1 is measured after layout by a
 * posted task and cached on the item, and bindExpansion then picks between two collapsed lines
 * with a "more" link or the full text. toggleExpanded only records which positions are expanded,
 * so the caller must rebind the row for the change to show. Codes 1008, 1012 and 1018 change the
 * actions a row offers.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import org.belrito.iris.datamodel.ErrorInfo;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.DateFormatter;
import org.belrito.iris.util.Utils;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter {

    private ArrayList<ErrorInfo> items;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Holds the positions, not the items, of rows shown expanded; bindExpansion reads it and
     * toggleExpanded flips entries.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    private View.OnClickListener clickListener;

    public NotificationAdapter(Context context, ArrayList<ErrorInfo> items, View.OnClickListener listener) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.clickListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder(((NotificationViewHolder) holder), position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public NotificationViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.notifications_item, parent, false);
        return new NotificationViewHolder(v);
    }

    public void bindViewHolder(final NotificationViewHolder holder, final int position) {
        final ErrorInfo notification = items.get(position);
        // Resets the more link to the collapsed arrow first, since this holder may have shown the
        // expanded arrow for another row; bindExpansion may replace it later.
        Drawable drawable = Utils.getWrappedTintedDrawable(R.drawable.view_more, R.color.HighlightBackground);
        holder.getMoreView().setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

        Utils.tintImage(holder.getIconView(), R.color.SymbolicRed);
        holder.getMessageView().setText(notification.getMessage());
        // All three links start visible and the view link hidden; the code checks further down
        // narrow this for each notification.
        holder.getMoreView().setVisibility(View.VISIBLE);
        holder.getClearView().setVisibility(View.VISIBLE);
        holder.getRetryView().setVisibility(View.VISIBLE);
        holder.getViewView().setVisibility(View.GONE);

        if (notification.getLines() != -1) {
            bindExpansion(holder, position);
        } else {
            // The line count is only known once the text has been laid out
            holder.getMessageView().post(new Runnable() {
                @Override
                public void run() {
                    // By the time the posted task runs, the holder may have been recycled for
                    // another row or the list may have changed. It proceeds only if the holder
                    // still sits at this position and that position still holds the same object,
                    // compared by identity.
                    if (holder.getAdapterPosition() != position || position >= items.size()
                            || items.get(position) != notification) {
                        return;
                    }
                    ErrorInfo current = items.get(position);

                    // The measured count is stored on the item, so later binds of it skip the post
                    // and call bindExpansion at once.
                    if (current.getLines() == -1) {
                        current.setLines(holder.getMessageView().getLineCount());
                    }
                    bindExpansion(holder, position);
                }
            });
        }

        // Each clickable view carries the notification code as its tag. The four links share one
        // listener, so the tag is what tells rows apart.
        holder.getIconView().setTag(notification.getCode());
        holder.getTimeView().setText(DateFormatter.formatTimestamp(context, notification.getTimestamp()));
        holder.getClearView().setOnClickListener(this.clickListener);
        holder.getClearView().setTag(notification.getCode());
        holder.getMoreView().setTag(notification.getCode());
        holder.getViewView().setTag(notification.getCode());

        holder.getMoreView().setOnClickListener(this.clickListener);
        holder.getRetryView().setOnClickListener(this.clickListener);
        holder.getViewView().setOnClickListener(this.clickListener);

        // Code 1008 changes only the button text; the button keeps the same listener and tag.
        if (notification.getCode() == 1008) {
            holder.getRetryView().setText(R.string.update);
        } else {
            holder.getRetryView().setText(R.string.retry);
        }

        holder.getRetryView().setTag(notification.getCode());

        // When the line count was already known, these blocks run after bindExpansion, so their
        // GONE settings override the more link it may have shown.
        if (notification.getCode() == 1012) {
            holder.getViewView().setVisibility(View.VISIBLE);
            holder.getMoreView().setVisibility(View.GONE);
            holder.getClearView().setVisibility(View.GONE);
            holder.getRetryView().setVisibility(View.GONE);
        }

        if (notification.getCode() == 1018) {
            holder.getClearView().setVisibility(View.GONE);
            holder.getRetryView().setVisibility(View.GONE);
            holder.getMoreView().setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    /**
     * Example: a message laid out at 5 lines whose position is not selected shows 2 lines, "more"
     * and the content background. Once its position is in selectedPositions it shows all 5 lines,
     * "less" and the notification background. A 2-line message shows exactly its 2 lines and no
     * link.
     */
    private void bindExpansion(NotificationViewHolder holder, int position) {
        ErrorInfo notification = items.get(position);
        int lines = notification.getLines();

        holder.getMoreView().setVisibility(View.GONE);

        if (lines > 2) {
            // This check keeps codes 1012 and 1018 without the more link even when the method runs
            // later from the posted task, after bindViewHolder has already hidden it.
            if (notification.getCode() != 1012 && notification.getCode() != 1018) {
                holder.getMoreView().setVisibility(View.VISIBLE);
            }

            if (selectedPositions.contains(position)) {
                Drawable drawable = Utils.getWrappedTintedDrawable(R.drawable.view_less, R.color.AccentText);

                holder.getMoreView().setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                holder.getMoreView().setText(R.string.less);
                holder.getMessageView().setLines(notification.getLines());
                holder.getRootView().setBackgroundColor(ColorUtils.getColor(context, R.color.NotificationBackground));
            } else {
                Drawable drawable = Utils.getWrappedTintedDrawable(R.drawable.view_more, R.color.AccentText);

                holder.getMoreView().setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                holder.getMoreView().setText(R.string.more);
                holder.getMessageView().setLines(2);
                holder.getRootView().setBackgroundColor(ColorUtils.getColor(context, R.color.ContentBackground));
            }
        } else {
            holder.getMessageView().setLines(lines);
            holder.getRootView().setBackgroundColor(ColorUtils.getColor(context, R.color.ContentBackground));
        }
    }

    /**
     * Adds the position if absent and removes it if present, so two calls in a row restore the
     * earlier state. No change is reported to the recycler here.
     */
    public void toggleExpanded(int position) {
        if (selectedPositions == null) {
            selectedPositions = new ArrayList<>();
        }

        int index = selectedPositions.indexOf(position);

        if (index != -1) {
            // remove gets an int here, so it removes the entry at the index found by indexOf, not
            // an Integer value equal to position.
            selectedPositions.remove(index);
        } else {
            selectedPositions.add(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Finds each child view once and underlines the text of the four action links.
     */
    class NotificationViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView messageView;
        private TextView timeView;
        private TextView clearView;
        private TextView moreView;
        private TextView retryView;
        private TextView viewView;
        private View rootView;

        public NotificationViewHolder(View v) {
            super(v);

            iconView = v.findViewById(R.id.notificationIcon);
            messageView = v.findViewById(R.id.notification);
            timeView = v.findViewById(R.id.notificationTime);

            clearView = v.findViewById(R.id.clear);
            clearView.getPaint().setUnderlineText(true);

            moreView = v.findViewById(R.id.more);
            moreView.getPaint().setUnderlineText(true);

            retryView = v.findViewById(R.id.retry);
            retryView.getPaint().setUnderlineText(true);

            viewView = (TextView) v.findViewById(R.id.view);
            viewView.getPaint().setUnderlineText(true);

            rootView = (RelativeLayout) v.findViewById(R.id.notification_root);
        }

        public TextView getTimeView() {
            return timeView;
        }

        public TextView getClearView() {
            return clearView;
        }

        public TextView getMoreView() {
            return moreView;
        }

        public TextView getRetryView() {
            return retryView;
        }

        public ImageView getIconView() {
            return iconView;
        }

        public TextView getMessageView() {
            return messageView;
        }

        public TextView getViewView() {
            return viewView;
        }

        public View getRootView() {
            return rootView;
        }
    }
}
