package com.belrito.android.umslibrary.response;

/**
 * The JID of a created room. Errors may come as a status or as a top-level code and message.
 */
public class CreateRoomResponse extends UMSResponse {

    private String roomJid;
    private String code;
    private String message;

    public String getRoomJid() {
        return roomJid;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean isErrorResponse() {
        return super.isErrorResponse() || roomJid == null;
    }
}
