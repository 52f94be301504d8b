/*
 * Holds one BroadWorks user's subscriber details as plain fields with getters and setters: the
 * user id, IMP id, activation type, status and a nested GetRoomResponse for the user's own room.
 * GetRoomResponse holds the room's join URL, conference id, name, owner and room JIDs, and a list
 * of dial-in numbers, each an AccessNumber with description, number and locale. No method computes
 * or checks anything; every getter returns the field exactly as it was set or filled.
 */
package com.belrito.android.umslibrary.response;

import java.util.List;

/**
 * Details of a BroadWorks user: IMP id, activation and status, and the user's own room.
 */
public class SubscriberDetailsResponse {

    private String bwuserid;
    private String impid;
    private String activationtype;
    private String status;
    /**
     * The user's own room; it stays null until setMyroom is called or a value is filled in
     * directly, so callers check it before reading its fields.
     */
    private GetRoomResponse myroom;

    public String getBwuserid() {
        return bwuserid;
    }

    public void setBwuserid(String bwuserid) {
        this.bwuserid = bwuserid;
    }

    public String getImpid() {
        return impid;
    }

    public void setImpid(String impid) {
        this.impid = impid;
    }

    /**
     * activationtype and status have getters but no setters here, so only code that writes the
     * fields directly can give them a value.
     */
    public String getActivationtype() {
        return activationtype;
    }

    public String getStatus() {
        return status;
    }

    public GetRoomResponse getMyroom() {
        return myroom;
    }

    public void setMyroom(GetRoomResponse myroom) {
        this.myroom = myroom;
    }

    public static class GetRoomResponse {

        private String joinUrl;
        private String conferenceId;
        private String name;
        private String ownerJID;
        private String mucroomJID;
        /**
         * setPstnAccessNumbers stores the caller's list itself, not a copy, so later changes to
         * that list show through getPstnAccessNumbers.
         */
        private List<AccessNumber> pstnAccessNumbers;

        public String getJoinUrl() {
            return joinUrl;
        }

        public void setJoinUrl(String joinUrl) {
            this.joinUrl = joinUrl;
        }

        public String getConferenceId() {
            return conferenceId;
        }

        public void setConferenceId(String conferenceId) {
            this.conferenceId = conferenceId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getOwnerJID() {
            return ownerJID;
        }

        public void setOwnerJID(String ownerJID) {
            this.ownerJID = ownerJID;
        }

        public String getMucroomJID() {
            return mucroomJID;
        }

        public void setMucroomJID(String mucroomJID) {
            this.mucroomJID = mucroomJID;
        }

        public List<AccessNumber> getPstnAccessNumbers() {
            return pstnAccessNumbers;
        }

        public void setPstnAccessNumbers(List<AccessNumber> pstnAccessNumbers) {
            this.pstnAccessNumbers = pstnAccessNumbers;
        }
    }

    /**
     * One dial-in number of a room with its description and locale, as held in GetRoomResponse's
     * pstnAccessNumbers list.
     */
    public static class AccessNumber {

        private String description;
        private String number;
        private String locale;

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getLocale() {
            return locale;
        }

        public void setLocale(String locale) {
            this.locale = locale;
        }
    }
}
