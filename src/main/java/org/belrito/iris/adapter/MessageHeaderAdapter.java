/*
 * Supplies sticky section headers for a message list, grouping rows by each message's view type.
 * getHeaderId gives the group key that decides where a new header starts. createHeaderHolder
 * inflates the header view, and bindHeader chooses its title or hides it. Headers appear only when
 * a room is available and there are active room ids, and never for an empty list or a lone entry
 * with id -100 or -200.
 */
package org.belrito.iris.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import java.util.List;

import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.calls.RoomManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.Utils;

public class MessageHeaderAdapter implements com.eowise.recyclerview.stickyheaders.StickyHeadersAdapter {

    private List<MessageBean> messages;
    private List<String> roomNames;
    private Context context;

    /**
     * UMS config bean
     */
    private ConfigDetailsBean config = Utils.getConfigBean();

    public MessageHeaderAdapter(Context context, List<MessageBean> data) {
        this.messages = data;
        this.context = context;
    }

    @Override
    public long getHeaderId(int position) {

        // Consecutive messages with the same view type share one header; a null list or a position
        // past the end maps to -1.
        if (messages != null && position < messages.size()) {
            return messages.get(position).getMessageViewType();
        } else {
            return -1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {

        return createHeaderHolder(viewGroup);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindHeader((HeaderViewHolder) holder, position);
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout headerLayout;

        private TextView titleView;

        public HeaderViewHolder(View itemView) {

            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.messages_header);
            titleView.setTextColor(ColorUtils.getColor(Utils.getContext(), R.color.SecondaryContentText));
            titleView.setBackgroundColor(ColorUtils.getColor(Utils.getContext(), R.color.ContentBackground));
            headerLayout = (RelativeLayout) itemView.findViewById(R.id.messages_header_id);
        }
    }

    public HeaderViewHolder createHeaderHolder(ViewGroup viewGroup) {

        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.messages_list_header, viewGroup, false);
        return new HeaderViewHolder(v);
    }

    public void bindHeader(HeaderViewHolder holder, int position) {

        // With at most one entry, the header hides when the list is empty or when its single entry
        // has id -100 or -200.
        if (messages != null && messages.size() <= 1) {
            if (messages.size() == 0) {
                holder.headerLayout.setVisibility(View.GONE);
                return;
            } else if (messages.get(0) != null) {
                if ("-100".equals(messages.get(0).getMsgId())
                        || "-200".equals(messages.get(0).getMsgId())) {
                    holder.headerLayout.setVisibility(View.GONE);
                    return;
                }
            }
        }

        // Active room ids are fetched again on every bind, so the header follows rooms joined or
        // left since the last bind.
        roomNames = MUCManager.getInstance().getActiveRoomIds();
        if (!RoomManager.getInstance().isMyRoomAvailable() || roomNames == null
                || roomNames.size() <= 0) {
            holder.headerLayout.setVisibility(View.GONE);
            return;
        }

        MessageBean message = messages.get(position);

        // Type 1 gets the messages title and type 2 the joined rooms title; types 3 and 4 are
        // hidden with their text cleared.
        if (message.getMessageViewType() == 1) {
            holder.titleView.setText(R.string.messages);
            holder.headerLayout.setVisibility(View.VISIBLE);
        } else if (message.getMessageViewType() == 2) {
            holder.titleView.setText(R.string.joined_rooms);
            holder.headerLayout.setVisibility(View.VISIBLE);
        } else if (message.getMessageViewType() == 3
                || message.getMessageViewType() == 4) {
            holder.titleView.setText("");
            holder.headerLayout.setVisibility(View.GONE);
        }
    }

    public void setMessages(List<MessageBean> data) {
        // Only the list reference changes; nothing is redrawn here.
        this.messages = data;
    }
}
