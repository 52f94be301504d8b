/*
 * Mutable bean for one location, filled through setters; with no constructor, its strings start
 * null and its flags false. Several accessor pairs read and write the same field under the names
 * the screens use, so setting either name changes what both getters return.
 */
package com.belrito.android.xsilibrary.core;

/**
 * One BroadWorks Anywhere location. The screens name some fields differently: name is the
 * description, number the phone number, enabled the active flag.
 */
public class CallLocation {
    /**
     * Read by both getPhoneNumber and getNumber; only setPhoneNumber writes it.
     */
    private String phoneNumber;
    /**
     * Shared by the description and name accessors: setName("Home") makes getDescription return
     * "Home".
     */
    private String description;
    /**
     * Shared by the active and enabled accessors; setEnabled(true) makes isActive return true.
     */
    private boolean active;
    /**
     * Backs both isCallControlEnabled and isCallControl and both of their setters.
     */
    private boolean callControlEnabled;
    /**
     * Backs the diversion inhibitor and prevent-diverting-calls accessors alike.
     */
    private boolean diversionInhibitorUsed;
    /**
     * Backs both answer confirmation getter and setter pairs; either setter overwrites the value
     * the other set.
     */
    private boolean answerConfirmationRequired;
    private boolean isDefault;
    private boolean primary;
    private boolean visible;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getNumber() {
        return phoneNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return description;
    }

    public void setName(String name) {
        description = name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEnabled() {
        return active;
    }

    public void setEnabled(boolean enabled) {
        active = enabled;
    }

    public boolean isCallControlEnabled() {
        return callControlEnabled;
    }

    public void setCallControlEnabled(boolean callControlEnabled) {
        this.callControlEnabled = callControlEnabled;
    }

    public boolean isCallControl() {
        return callControlEnabled;
    }

    public void setCallControl(boolean callControl) {
        callControlEnabled = callControl;
    }

    public boolean isDiversionInhibitorUsed() {
        return diversionInhibitorUsed;
    }

    public void setDiversionInhibitorUsed(boolean diversionInhibitorUsed) {
        this.diversionInhibitorUsed = diversionInhibitorUsed;
    }

    public boolean isPreventDivertingCalls() {
        return diversionInhibitorUsed;
    }

    public void setPreventDivertingCalls(boolean prevent) {
        diversionInhibitorUsed = prevent;
    }

    public boolean isAnswerConfirmationRequired() {
        return answerConfirmationRequired;
    }

    public void setAnswerConfirmationRequired(boolean required) {
        answerConfirmationRequired = required;
    }

    public boolean isAnswerConfirmation() {
        return answerConfirmationRequired;
    }

    public void setAnswerConfirmation(boolean required) {
        answerConfirmationRequired = required;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
