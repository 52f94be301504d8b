package com.belrito.android.xsilibrary.conference;

/**
 * What a conference call dials: the number (also read as room or UVS number), the call type
 * ("UVS", "Meet-me" or "Other"), the name, user name and PIN.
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

    /**
     * The number, then the user name (a room's conference ID) as a ';' group, sent as DTMF once
     * the call is answered; '#' follows a group that ends in a digit, as in the module's other dial
     * strings. Example: "5550177" and "7788" give "5550177;7788#".
     */
    public String getDialNumber() {
        if (userName == null || userName.isEmpty()) {
            return number;
        }
        return number + ";" + userName + (Character.isDigit(userName.charAt(userName.length() - 1)) ? "#" : "");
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
