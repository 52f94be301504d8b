/*
 * Carries the one Message that a send-message request holds, with a getter and setter that read
 * and replace it.
 */
package com.belrito.android.umslibrary.request;

import com.belrito.android.umslibrary.model.Message;

/**
 * Sends one message.
 */
public class SendMessageRequest {

    private Message message;

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}
