package org.belrito.iris.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import java.util.List;

/**
 * View Adapter that supports the RecyclerView on the Login screen for Regions combobox.
 */
public class RegionAdapter extends RecyclerView.Adapter {

    /** Items to display. */
    private List<String> items;

    /** Id assigned to each item view. */
    private int viewId;

    /** Callback interface to perform actions when users select an item. */
    private OnItemClickListener listener;

    /**
     * Callback interface for users to select an item from the list.
     */
    public interface OnItemClickListener {
        void onItemClick(RegionViewHolder viewHolder, int position);
    }

    /**
     * The list is kept by reference, not copied. It may be null, which shows as an empty list.
     */
    public RegionAdapter(List<String> items, int viewId) {
        this.items = items;
        this.viewId = viewId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    /**
     * Constructs the ViewHolder from the list view item layout.
     *
     * @param parent    ViewGroup to inflate into
     * @param viewType  Visual type of view
     * @return RegionViewHolder item
     */
    public RegionViewHolder inflateHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView adds the row itself, and parent only supplies the
        // layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.region_login_info_item, parent, false);
        RegionViewHolder viewHolder = new RegionViewHolder(view, this);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from inflateHolder, so this cast always holds.
        bindHolder((RegionViewHolder) holder, position);
    }

    /**
     * Pass parameters into the ViewHolder.
     *
     * @param holder    ViewHolder for which to work with
     * @param position  Position in list of items
     */
    public void bindHolder(RegionViewHolder holder, int position) {
        holder.setLabel(items.get(position));
        // Every row gets the same id, viewId, so a lookup by that id does not identify one row.
        holder.itemView.setId(viewId);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public OnItemClickListener getListener() {
        return listener;
    }

    public String getItem(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when items before it are added or removed.
        return position;
    }

    /**
     * ViewHolder instance for List::items
     */
    public static class RegionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView label;
        private RegionAdapter owner;

        /**
         * Constructor
         *
         * @param itemView  List::item to associate with ViewHolder
         * @param owner     Adapter that owns the holder
         */
        public RegionViewHolder(View itemView, RegionAdapter owner) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.owner = owner;
            label = (TextView)itemView.findViewById(R.id.textView);
        }

        public void setLabel(String text) {
            label.setText(text);
        }

        @Override
        public void onClick(View view) {
            RegionAdapter.OnItemClickListener listener = owner.getListener();
            if (listener != null) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the row was removed
                // or a layout is pending, so the listener may receive -1.
                listener.onItemClick(this, getAdapterPosition());
            }
        }
    }
}
