package com.belrito.android.umslibrary.request;

/**
 * Asks a room owner for access to a locked room; the owner gets a join request that times out.
 */
public class AuthoriseMUCJoinRoomRequest {

    private String owner;
    private String firstName;
    private String lastName;
    private String timeout;

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }
}
