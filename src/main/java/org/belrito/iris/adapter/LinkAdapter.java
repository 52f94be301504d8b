/*
 * Shows a list of link entries in a RecyclerView, each row holding a title and a description.
 * onCreateViewHolder inflates the row layout and wraps it in a LinkViewHolder, which finds both
 * text views once. onBindViewHolder casts the holder back and fills it from the list entry at that
 * position. The adapter stores the caller's list itself, so the row count and contents follow
 * whatever that list holds when the recycler next asks.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.LinkBean;

import java.util.List;

public class LinkAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private Context context;
    private List<LinkBean.Link> links;

    public LinkAdapter(Context context, List<LinkBean.Link> links) {
        this.context = context;
        this.links = links;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder this adapter creates comes from inflateViewHolder.
        bindViewHolder((LinkViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public LinkViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context and attachToRoot false, so the parent's layout params
        // apply while the recycler still adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.link_childitem, parent, false);
        return new LinkViewHolder(v);
    }

    /**
     * Title and description are set only when non-empty. A null or empty value clears that view's
     * text and hides it.
     */
    public void bindViewHolder(LinkViewHolder holder, int position) {
        // Holders are reused across positions, so both views are set on every bind; the else
        // branches remove text left from an earlier row.
        LinkBean.Link link = links.get(position);
        String label = link.getTitle();
        String description = link.getDescription();

        if (!TextUtils.isEmpty(label)) {
            holder.titleView.setText(label);
            holder.titleView.setVisibility(View.VISIBLE);
        } else {
            holder.titleView.setText(null);
            holder.titleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(description)) {
            holder.descriptionView.setText(description);
            holder.descriptionView.setVisibility(View.VISIBLE);
        } else {
            holder.descriptionView.setText(null);
            holder.descriptionView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return links.size();
    }

    public Object getItem(int position) {
        return links.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever entries shift.
        return position;
    }

    class LinkViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView descriptionView;

        public LinkViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.label);
            descriptionView = itemView.findViewById(R.id.description);
        }
    }
}
