package com.belrito.android.umslibrary.request;

/**
 * Joins a room under the user's names; mucKey is the room password of a locked room.
 */
public class MUCJoinRoomRequest {

    private String firstName;
    private String lastName;
    private String phoneId;
    private String mucKey;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }

    public void setMucKey(String mucKey) {
        this.mucKey = mucKey;
    }
}
