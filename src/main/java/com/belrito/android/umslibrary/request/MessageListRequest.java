package com.belrito.android.umslibrary.request;

import java.util.List;

/**
 * Marks messages read: the listed ids, or every message of the user when from is "all".
 */
public class MessageListRequest {

    private String from;
    private List<MessageId> messages;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public List<MessageId> getMessages() {
        return messages;
    }

    public void setMessages(List<MessageId> messages) {
        this.messages = messages;
    }

    public static class MessageId {

        private String msgId;

        public MessageId(String msgId) {
            this.msgId = msgId;
        }

        public String getMsgId() {
            return msgId;
        }
    }
}
