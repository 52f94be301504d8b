/*
 * A plain serializable bean of nullable String fields, each with a getter and setter and no
 * further logic.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * greenDAO entity for the CONTACT_DETAILS table: the work details of a contact, keyed by the
 * contact's impId.
 */
public class ContactDetails implements Serializable {

    /**
     * Null until setContactId is called, like every field here; it is the value a details row is
     * keyed by.
     */
    private String contactId;
    /**
     * The hiragana first and last names are kept apart from the contact's own name fields and are
     * set independently.
     */
    private String hiraganaFirstName;
    private String hiraganaLastName;
    private String title;
    private String location;
    private String department;
    private String web;
    /**
     * A name of its own, set independently of the contact row's FIRSTNAME, LASTNAME and
     * DISPLAY_NAME.
     */
    private String name;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getHiraganaFirstName() {
        return hiraganaFirstName;
    }

    public void setHiraganaFirstName(String hiraganaFirstName) {
        this.hiraganaFirstName = hiraganaFirstName;
    }

    public String getHiraganaLastName() {
        return hiraganaLastName;
    }

    public void setHiraganaLastName(String hiraganaLastName) {
        this.hiraganaLastName = hiraganaLastName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
