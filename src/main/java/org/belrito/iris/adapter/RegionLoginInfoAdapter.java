/*
 * Lists LoginInfo entries by username and reports row taps. Each row holder keeps a reference to
 * its adapter, and on click it asks the adapter for the current OnRegionClickListener, passing
 * itself and its adapter position. Callers can then fetch the tapped entry with getRegion.
 */
package org.belrito.iris.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import java.util.List;

import org.belrito.iris.datamodel.LoginInfo;

public class RegionLoginInfoAdapter extends RecyclerView.Adapter<RegionLoginInfoAdapter.RegionViewHolder> {

    public interface OnRegionClickListener {

        void onRegionClick(RegionViewHolder holder, int position);
    }

    private OnRegionClickListener itemClickListener;

    private List<LoginInfo> regions;

    public RegionLoginInfoAdapter(List<LoginInfo> items) {
        this.regions = items;
    }

    @Override
    public void onBindViewHolder(RegionViewHolder holder, int position) {
        bindRegion(holder, position);
    }

    @Override
    public RegionViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return createRegionHolder(viewGroup, type);
    }

    @Override
    public int getItemCount() {
        return regions.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change whenever rows shift.
        return position;
    }

    /**
     * The holder is static, so it takes the adapter explicitly and reaches the listener through it
     * at click time rather than at creation.
     */
    public static class RegionViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private RegionLoginInfoAdapter adapter;

        TextView nameView;

        public RegionViewHolder(View itemView, RegionLoginInfoAdapter adapter) {
            super(itemView);

            itemView.setOnClickListener(this);

            this.adapter = adapter;

            nameView = (TextView) itemView.findViewById(R.id.textView);
        }

        public void setRegion(LoginInfo region) {

            nameView.setText(region.getUsername());
        }

        @Override
        public void onClick(View view) {

            // The listener is read on every click, so existing rows follow a listener change; with
            // no listener the tap is ignored.
            OnRegionClickListener listener = adapter.getItemClickListener();

            if (listener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION while the row is being
                // removed or the data is changing, so receivers should check it before calling
                // getRegion.
                listener.onRegionClick(this, getAdapterPosition());
            }
        }
    }

    public OnRegionClickListener getItemClickListener() {
        return itemClickListener;
    }

    public LoginInfo getRegion(int position) {

        // Positions outside the list throw, as List.get does.
        return regions.get(position);
    }

    public RegionViewHolder createRegionHolder(ViewGroup viewGroup, int viewType) {

        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.region_login_info_item, viewGroup, false);

        return new RegionViewHolder(v, this);
    }

    public void bindRegion(RegionViewHolder holder, int position) {
        holder.setRegion(regions.get(position));
    }
}
