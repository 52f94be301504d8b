package com.belrito.android.xsilibrary.conference;

/**
 * What a conference call dials: the number (also read as dial, room or UVS number), the call
 * type ("UVS", "Meet-me" or "Other"), the name, user name and PIN.
 */
public class ConferenceData {
    private String number;
    private String callType;
    private String name;
    private String userName;
    private String pinCode;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDialNumber() {
        return number;
    }

    public String getRoomNumber() {
        return number;
    }

    public String getUvsNumber() {
        return number;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }
}
