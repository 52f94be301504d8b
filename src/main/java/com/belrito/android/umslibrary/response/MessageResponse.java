package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.Message;

import java.util.List;

/**
 * Messages that changed since the asked time; the status carries the latest server time.
 */
public class MessageResponse extends UMSResponse {

    private List<Message> messages;

    public List<Message> getMessages() {
        return messages;
    }
}
