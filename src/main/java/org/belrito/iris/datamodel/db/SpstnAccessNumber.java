package org.belrito.iris.datamodel.db;

/**
 * greenDAO entity for the UCAA_SPSTN_ACCESS_NUMBER table: a dial-in number of a UCaaS
 * subscriber's meeting room, stored under the subscriber's user id (CONTACT_ID).
 */
public class SpstnAccessNumber {

    private String userId;
    private String description;
    private String number;
    private String locale;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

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
