package org.belrito.iris.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.PresenceBean;

import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.util.DateFormatter;
import org.belrito.iris.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists presence choices. Type 1 rows show an icon, a name and an optional expiry; type 2 rows
 * show a plain label.
 */
public class PresenceAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<PresenceBean> beans;
    private View.OnClickListener clickListener;
    private ArrayList<Integer> selectedPositions = new ArrayList<>();

    public PresenceAdapter(Context context, List<PresenceBean> beans) {
        this.context = context;
        this.beans = beans;
    }

    public void setOnItemClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemViewType(int position) {
        return beans.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder this adapter creates is a PresenceViewHolder, so this cast holds.
        PresenceViewHolder presenceViewHolder = (PresenceViewHolder) holder;
        bindItem(presenceViewHolder, position);
    }

    /**
     * Takes the view type. Values other than 1 and 2 return null.
     */
    public PresenceViewHolder createItemViewHolder(ViewGroup parent, int resourceId) {
        PresenceViewHolder holder = null;
        View view;

        switch (resourceId) {
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presence_pref_item_with_label, parent, false);
                holder = new PresenceViewHolder(view, 2);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_presence_list_item, parent, false);
                view.setBackgroundResource(R.color.ContentBackground);
                holder = new PresenceViewHolder(view, 1);
                break;
        }
        return holder;
    }

    public void bindItem(PresenceViewHolder holder, int position) {
        PresenceBean bean = beans.get(position);

        switch (bean.getType()) {
            case 1:
                holder.title.setTag(position);
                holder.title.setText(Utils.capitalize(bean.getShow()));
                holder.presenceIcon.setImageDrawable(PresenceManager.getInstance().getPresenceDrawable(bean.getShow()));
                org.belrito.iris.util.Utils.getTintedDrawable(R.drawable.automatic_12, R.color.SecondaryText);
                org.belrito.iris.util.Utils.getTintedDrawable(R.drawable.away_12, R.color.SymbolicOrange);
                org.belrito.iris.util.Utils.getTintedDrawable(R.drawable.busy_12, R.color.SymbolicRed);

                Utils.tintImage(holder.check, R.color.PrimaryBackground);
                // Check and subtitle are hidden on every bind so a reused row starts clean. Only
                // the subtitle can be shown again below.
                holder.check.setVisibility(View.GONE);
                holder.subtitle.setVisibility(View.GONE);
                // Show the expiry time under the presence that is currently set
                PresenceBean presenceBean = PresenceManager.getInstance().getPresence();
                if(presenceBean != null){
                    String availability = PresenceManager.getInternalShow(presenceBean);
                    // Only the row whose name matches the current availability, ignoring case,
                    // shows the expiry, and only when an expiry time is set.
                    if(!TextUtils.isEmpty(availability) && availability.equalsIgnoreCase(bean.getShow()) && !TextUtils.isEmpty(presenceBean.getExpTime())){
                        holder.subtitle.setVisibility(View.VISIBLE);
                        holder.subtitle.setText(DateFormatter.formatExpiryTime(context, presenceBean.getExpTime()));
                    }
                }

                break;
            case 2:
                holder.simpleLabel.setText(bean.getShow());
                break;

        }
    }

    @Override
    public int getItemCount() {
        return beans.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so a row's id changes when rows move.
        return position;
    }

    public class PresenceViewHolder extends RecyclerView.ViewHolder {
        private TextView simpleLabel;
        private TextView title;
        private TextView subtitle;
        private ImageView check;
        private ImageView presenceIcon;

        /**
         * Only the views for the given type are looked up and the others stay null. bindItem must
         * therefore see the same type the holder was built for.
         */
        public PresenceViewHolder(View itemView, int type) {
            super(itemView);
            switch (type) {
                case 2:
                    simpleLabel = (TextView) itemView.findViewById(R.id.label);
                    simpleLabel.setTextColor(org.belrito.iris.util.ColorUtils.getColor(Utils.getContext(),R.color.SecondaryContentText));
                    simpleLabel.setBackgroundColor(org.belrito.iris.util.ColorUtils.getColor(Utils.getContext(),R.color.ContentBackground));
                    break;
                case 1:
                    title = (TextView) itemView.findViewById(R.id.title);
                    subtitle = (TextView) itemView.findViewById(R.id.subtitle);

                    check = (ImageView) itemView.findViewById(R.id.check);
                    presenceIcon = (ImageView) itemView.findViewById(R.id.presence_icon);
                    // The listener is read when the holder is created. setOnItemClickListener must
                    // run before rows are created; later calls do not reach existing rows.
                    itemView.setOnClickListener(clickListener);
                    break;
            }
        }
    }
}
