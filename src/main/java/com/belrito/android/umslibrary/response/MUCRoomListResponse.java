package com.belrito.android.umslibrary.response;

import java.util.List;

/**
 * JIDs of the rooms the user is in.
 */
public class MUCRoomListResponse extends UMSResponse {

    private List<String> roomList;

    public List<String> getRoomList() {
        return roomList;
    }
}
