package com.belrito.android.umslibrary.model;

import java.io.Serializable;

/**
 * A participant of a room: nickname (the IMP id), names, affiliation ("Owner" or "Member") and
 * whether it joined through the guest client.
 */
public class MUCParticipant implements Serializable {

    private String nickname;
    private String firstName;
    private String lastName;
    private String affiliation;
    private boolean guest;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getAffiliation() {
        return affiliation;
    }

    public boolean isGuest() {
        return guest;
    }
}
