/*
 * Reads the reply from the RemoteInput results and, if it is not empty, builds and sends a message
 * with sendReply. It then cancels the chat notification, which is tagged with the thread id and
 * uses id 5001. Every start, with or without a reply, ends with stopSelf(startId).
 */
package org.belrito.iris.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.RemoteInput;

import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.request.SendMessageRequest;

import java.util.ArrayList;
import java.util.UUID;

import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.calls.RoomManager;
import org.belrito.iris.datamodel.db.GroupMember2;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.Utils;

/**
 * Sends the text typed into a chat notification's reply field (RemoteInput "KEY_REPLY") to the
 * conversation the notification belongs to, then removes that notification.
 */
public class NotificationReplyService extends Service {

    private static final String TAG = "NotificationReplyService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without RemoteInput results yields no reply, so the service only
        // stops.
        Bundle results = intent != null ? RemoteInput.getResultsFromIntent(intent) : null;
        CharSequence reply = results != null ? results.getCharSequence("KEY_REPLY") : null;
        if (!TextUtils.isEmpty(reply)) {
            String threadId = intent.getStringExtra("threadId");
            sendReply(reply.toString(), threadId, intent.getStringExtra("msgId"),
                    intent.getStringExtra("sender"), intent.getStringExtra("launch-type"));
            // Without a thread id the notification's tag is unknown, so the notification stays.
            // The cancel also runs when sendReply dropped the reply for lack of an address.
            if (threadId != null) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(threadId, 5001);
            }
        }
        // Stopping by startId leaves the service running if a newer start has arrived meanwhile.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Addresses the reply as the chat screen does: to the other party of the stored message, to
     * the room of a group chat, with the member list of alias, alert and broadcast groups. Without
     * a stored message the reply goes to the sender as a chat of the pushed type.
     */
    private void sendReply(String text, String threadId, String msgId, String sender, String type) {
        // An empty msgId skips the history lookup, so the pushed sender and type are used.
        MessageBean stored = TextUtils.isEmpty(msgId) ? null : MessageHistoryManager.getInstance().getMessageById(msgId);
        MessageBean bean = new MessageBean();
        String address = sender;
        if (stored != null) {
            // A stored message overrides the pushed type, address and thread with its own.
            type = stored.getType();
            // Incoming messages reply to their sender and outgoing ones to their recipient, so the
            // reply always goes to the other party.
            address = Utils.isOutgoing(stored) ? stored.getTo() : stored.getFrom();
            threadId = stored.getWindowId();
            bean.setDomain(stored.getDomain());
            if ("groupchat".equalsIgnoreCase(type)) {
                // Falls back to the thread id as the address when no room is known for the stored
                // message's party.
                String roomId = RoomManager.getInstance().getChatRoomId(null, address);
                address = roomId != null ? roomId : threadId;
            } else if ("groupalias".equalsIgnoreCase(type) || "groupalert".equalsIgnoreCase(type)
                    || "groupbroadcast".equalsIgnoreCase(type)) {
                ArrayList<JID> members = new ArrayList<>();
                // A null member list leaves an empty member list on the message rather than none.
                if (stored.getMemberList() != null) {
                    for (GroupMember2 member : stored.getMemberList()) {
                        members.add(new JID(member.getUserId()));
                    }
                }
                bean.setMembers(members);
            }
        }
        // A reply with no address is only logged and never sent.
        if (TextUtils.isEmpty(address)) {
            AppLog.logDebug(TAG, "No address for the reply of thread " + threadId);
            return;
        }
        bean.setTo(address);
        // An empty type, from the push or from the stored message, is sent as "chat".
        bean.setType(TextUtils.isEmpty(type) ? "chat" : type);
        bean.setLang(Utils.getLanguage());
        bean.setBody(text);
        // Each reply gets a fresh random UUID as its message id, unrelated to the id of the
        // message it answers.
        bean.setMsgId(UUID.randomUUID().toString());
        // Without any thread id, the address doubles as the window id.
        bean.setWindowId(threadId != null ? threadId : address);
        bean.setFrom(HttpManager.getInstance().getUserJid());
        // The contact id is always the final address, so for group chats it is the room id or
        // thread id.
        bean.setContactId(address);
        bean.setCreatedTs(System.currentTimeMillis());
        SendMessageRequest request = new SendMessageRequest();
        request.setMessage(bean);
        HttpManager.getInstance().sendMessage(request);
    }
}
