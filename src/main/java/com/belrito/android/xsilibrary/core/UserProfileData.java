/*
 * Copies the profile map's values into fields once at construction, so later changes to the map
 * are not seen; a missing key leaves its field null. Only impId and passwordExpiresDays can be
 * changed afterwards.
 */
package com.belrito.android.xsilibrary.core;

import java.util.Map;

/**
 * The user's XSI profile. The fac, registrations and portalPasswordChange values are the URIs the
 * profile links to. The app stores it as JSON.
 */
public class UserProfileData {
    private String userId;
    private String firstName;
    private String lastName;
    private String number;
    private String extension;
    private String emailAddress;
    private String impId;
    /**
     * Kept as the server's text, not parsed into a number.
     */
    private String passwordExpiresDays;
    private String fac;
    private String registrations;
    private String portalPasswordChange;

    public UserProfileData(Map<String, String> profile) {
        userId = profile.get("userId");
        firstName = profile.get("firstName");
        lastName = profile.get("lastName");
        number = profile.get("number");
        extension = profile.get("extension");
        emailAddress = profile.get("emailAddress");
        impId = profile.get("impId");
        passwordExpiresDays = profile.get("passwordExpiresDays");
        fac = profile.get("fac");
        registrations = profile.get("registrations");
        portalPasswordChange = profile.get("portalPasswordChange");
    }

    public String getUserId() {
        return userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        // Joins the parts with a space and trims, so a null part drops out: "Ann" and null give
        // "Ann", and both null give an empty string.
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    /**
     * Returns the number field under a different name.
     */
    public String getOwnPhoneNumber() {
        return number;
    }

    public String getExtension() {
        return extension;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getImpId() {
        return impId;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    public String getPasswordExpiresDays() {
        return passwordExpiresDays;
    }

    public void setPasswordExpiresDays(String passwordExpiresDays) {
        this.passwordExpiresDays = passwordExpiresDays;
    }

    public String getFac() {
        return fac;
    }

    public String getRegistrations() {
        return registrations;
    }

    public String getPortalPasswordChange() {
        return portalPasswordChange;
    }
}
