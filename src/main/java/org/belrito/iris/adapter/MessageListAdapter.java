package org.belrito.iris.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.model.VCardBean;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.customviews.AvatarImageLoader;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.GroupMember2;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.DateFormatter;
import org.belrito.iris.util.Utils;

/**
 * The conversation list: one row per conversation with its name, last message, time and unread
 * count, and swipe buttons (call, profile, more, delete) tagged with the row's message. Rows of a
 * contact with a room offer to call or join the room; joined rooms offer to leave. The placeholder
 * message "-200" is the mark-all-read row, "1000" a blank row at the end, and a footer row with a
 * spinner shows while a refresh runs. The filter keeps the conversations whose name or last
 * message holds the text.
 */
public class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private static final int TYPE_MESSAGE = 0;
    private static final int TYPE_MARK_READ = 1;
    private static final int TYPE_SPACE = 2;
    private static final int TYPE_FOOTER = 3;

    private final Activity activity;
    private final View.OnClickListener clickListener;
    private final AvatarImageLoader avatarLoader;
    private final List<MessageBean> messages = new ArrayList<>();
    private final List<MessageBean> filteredMessages = new ArrayList<>();
    private final Map<String, VCardBean> vCards = Collections.synchronizedMap(new HashMap<String, VCardBean>());
    private volatile Map<String, Integer> unreadCounts = new HashMap<>();
    private String filterText;
    private boolean footerVisible;

    /**
     * The row layout is fixed; the int callers pass (0) selects nothing.
     */
    public MessageListAdapter(Activity activity, int layout, List<MessageBean> messages, View.OnClickListener clickListener) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.avatarLoader = new AvatarImageLoader(activity);
        if (messages != null) {
            this.messages.addAll(messages);
        }
        applyFilter();
    }

    public MessageBean getItem(int position) {
        return position < filteredMessages.size() ? filteredMessages.get(position) : null;
    }

    /**
     * The shown rows; the list is updated in place, so a holder of it always sees the rows shown.
     */
    public List<MessageBean> getFilteredMessages() {
        return filteredMessages;
    }

    public List<MessageBean> getMessages() {
        return messages;
    }

    public void clear() {
        messages.clear();
        applyFilter();
    }

    public void appendMessages(List<MessageBean> data) {
        messages.addAll(data);
        applyFilter();
    }

    public void removeMessage(MessageBean message) {
        messages.remove(message);
        applyFilter();
        notifyDataSetChanged();
    }

    public MessageBean findByWindowId(String windowId) {
        for (MessageBean message : messages) {
            if (windowId.equals(message.getWindowId())) {
                return message;
            }
        }
        return null;
    }

    /**
     * The header adapter gets the shown rows, so its headers follow the filter.
     */
    public void setListener(MessageHeaderAdapter headerAdapter) {
        headerAdapter.setMessages(filteredMessages);
    }

    public void showFooter() {
        footerVisible = true;
    }

    public void hideFooter() {
        footerVisible = false;
    }

    public VCardBean getVCard(String windowId) {
        return vCards.get(windowId);
    }

    public void putVCard(String windowId, VCardBean vCard) {
        vCards.put(windowId, vCard);
    }

    public void clearVCards() {
        vCards.clear();
    }

    public void clearUnreadCounts() {
        unreadCounts = new HashMap<>();
    }

    public void setUnreadCounts(Map<String, Integer> counts) {
        unreadCounts = counts != null ? counts : new HashMap<String, Integer>();
    }

    public void openSwipe(RecyclerView recyclerView, int position) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder instanceof MessageViewHolder) {
            ((MessageViewHolder) holder).swipeLayout.open(true);
        }
    }

    public void closeSwipe(RecyclerView recyclerView, int position) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder instanceof MessageViewHolder) {
            ((MessageViewHolder) holder).swipeLayout.close(true);
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filterText = constraint == null ? null : constraint.toString().trim().toLowerCase();
                applyFilter();
                notifyDataSetChanged();
            }
        };
    }

    private void applyFilter() {
        filteredMessages.clear();
        for (MessageBean message : messages) {
            if (TextUtils.isEmpty(filterText) || (isConversation(message)
                    && (contains(getName(message), filterText) || contains(message.getBody(), filterText)))) {
                filteredMessages.add(message);
            }
        }
    }

    private static boolean contains(String text, String part) {
        return text != null && text.toLowerCase().contains(part);
    }

    private static boolean isConversation(MessageBean message) {
        return !"-200".equals(message.getMsgId()) && !"1000".equals(message.getMsgId());
    }

    public static String getName(MessageBean message) {
        if ("groupchat".equalsIgnoreCase(message.getType())) {
            // A room is named after its owner, as its chat is.
            String owner = MUCManager.getInstance().resolveRoomName(message.getWindowId());
            ContactRecord contact = ContactsManager.getInstance().lookupContact(owner);
            return contact != null ? Utils.getFormattedStoredName(contact) : owner;
        }
        if ("groupalias".equalsIgnoreCase(message.getType()) || "groupbroadcast".equalsIgnoreCase(message.getType())
                || "groupalert".equalsIgnoreCase(message.getType())) {
            // A group is named by its members but the user, as its chat's subtitle lists them.
            List<String> names = new ArrayList<>();
            for (String member : getMemberIds(message)) {
                if (!member.equalsIgnoreCase(HttpManager.getInstance().getUserJid())) {
                    ContactRecord contact = ContactsManager.getInstance().lookupContact(member);
                    names.add(contact != null ? Utils.getFormattedStoredName(contact) : member.split("@")[0]); // not stored: as the subtitle, by its address's local part
                }
            }
            return TextUtils.join(", ", names);
        }
        ContactRecord contact = getContact(message);
        return contact != null ? Utils.getFormattedStoredName(contact) : getParty(message);
    }

    /** A group's members: as a message sent from here holds them, else as its window stores them. */
    private static List<String> getMemberIds(MessageBean message) {
        List<String> ids = new ArrayList<>();
        if (message.getMembers() != null) {
            for (JID member : message.getMembers()) {
                ids.add(member.getJid());
            }
        } else if (message.getMemberList() != null) {
            for (GroupMember2 member : message.getMemberList()) {
                ids.add(member.getUserId());
            }
        }
        return ids;
    }

    /**
     * The other party of a one-to-one conversation, whom the user wrote to or who wrote (the contact id of a
     * message sent from New message is the user's own address).
     */
    private static String getParty(MessageBean message) {
        return Utils.isOutgoing(message) ? message.getTo() : message.getFrom();
    }

    private static ContactRecord getContact(MessageBean message) {
        return ContactsManager.getInstance().lookupContact(getParty(message));
    }

    @Override
    public int getItemCount() {
        return filteredMessages.size() + (footerVisible ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        MessageBean message = getItem(position);
        return message != null && message.getWindowId() != null ? message.getWindowId().hashCode() : -position - 1;
    }

    @Override
    public int getItemViewType(int position) {
        MessageBean message = getItem(position);
        if (message == null) {
            return TYPE_FOOTER;
        }
        return "-200".equals(message.getMsgId()) ? TYPE_MARK_READ
                : "1000".equals(message.getMsgId()) ? TYPE_SPACE : TYPE_MESSAGE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_MESSAGE) {
            return new MessageViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.messages_list_item, parent, false));
        }
        View view;
        if (viewType == TYPE_MARK_READ) {
            Button button = new Button(parent.getContext());
            button.setId(R.id.markAllReadButton);
            button.setText(R.string.action_mark);
            button.setOnClickListener(clickListener);
            view = button;
        } else if (viewType == TYPE_FOOTER) {
            view = new ProgressBar(parent.getContext());
        } else {
            view = new View(parent.getContext());
        }
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                viewType == TYPE_SPACE ? (int) parent.getResources().getDimension(R.dimen.message_list_item_height)
                        : ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (!(viewHolder instanceof MessageViewHolder)) {
            return;
        }
        MessageViewHolder holder = (MessageViewHolder) viewHolder;
        MessageBean message = getItem(position);
        String name = getName(message);
        holder.nameView.setText(name);
        holder.bodyView.setText(message.getBody() != null ? Utils.unescapeHtml(message.getBody()) : "");
        holder.timeView.setText(DateFormatter.formatTimestamp(activity, message.getCreatedTs()));

        Integer unread = unreadCounts.get(message.getWindowId());
        boolean hasUnread = unread != null && unread > 0;
        holder.countView.setVisibility(hasUnread ? View.VISIBLE : View.GONE);
        holder.countView.setText(hasUnread ? String.valueOf(unread) : "");
        holder.nameView.setTypeface(null, hasUnread ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemRoot.setBackgroundColor(ColorUtils.getColor(activity,
                message.isSelected() ? R.color.HighlightBackground : R.color.ContentBackground));

        ContactRecord contact = getContact(message);
        if (contact != null) {
            avatarLoader.loadForRecord(contact.getImAddress(), holder.photoView, contact, 2);
        } else {
            avatarLoader.loadForNames(message.getWindowId(), holder.photoView, name, null, 2);
        }

        boolean room = "groupchat".equalsIgnoreCase(message.getType());
        boolean hasRoom = !room && getVCard(message.getWindowId()) != null;
        holder.callButton.setText(hasRoom ? Html.fromHtml(activity.getString(Utils.isSelfActivationRequired()
                ? R.string.btn_join_room : R.string.call_room_swipe_btn)).toString() : activity.getString(R.string.call));
        holder.profileButton.setVisibility(room ? View.GONE : View.VISIBLE);
        holder.joinButton.setVisibility(hasRoom ? View.VISIBLE : View.GONE);
        holder.leaveButton.setVisibility(message.getMessageViewType() == 2 ? View.VISIBLE : View.GONE);
        for (View button : holder.buttons) {
            button.setTag(message);
        }
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {
        final SwipeLayout swipeLayout;
        final View itemRoot;
        final ImageView photoView;
        final TextView nameView;
        final TextView bodyView;
        final TextView timeView;
        final TextView countView;
        final Button callButton;
        final View profileButton;
        final View joinButton;
        final View leaveButton;
        final View[] buttons;

        MessageViewHolder(View view) {
            super(view);
            swipeLayout = view.findViewById(R.id.swipe);
            itemRoot = view.findViewById(R.id.message_item);
            photoView = view.findViewById(R.id.userPhoto);
            nameView = view.findViewById(R.id.full_name);
            bodyView = view.findViewById(R.id.chatMessage);
            timeView = view.findViewById(R.id.timestamp);
            countView = view.findViewById(R.id.messageCount);
            callButton = view.findViewById(R.id.swipeCall);
            profileButton = view.findViewById(R.id.swipeProfile);
            joinButton = view.findViewById(R.id.joinRoom);
            leaveButton = view.findViewById(R.id.leaveRoom);
            buttons = new View[]{callButton, profileButton, view.findViewById(R.id.swipeMore),
                    view.findViewById(R.id.swipeDelete), joinButton, leaveButton};
            for (View button : buttons) {
                button.setOnClickListener(clickListener);
            }
        }
    }
}
