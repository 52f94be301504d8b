/*
 * A plain serializable bean with a getter and setter pair for each field and no other logic; every
 * field but source may be null, and source defaults to 0.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * greenDAO entity for the CONTACT_ADDRESS table: the postal address of a contact, keyed by the
 * contact's impId. The region carries the directory's location text.
 */
public class ContactAddress implements Serializable {

    /**
     * Null until setContactId is called; the DAO uses it as the key, so a null here leaves the
     * address without a key.
     */
    private String contactId;
    private String street;
    private String street2;
    private String city;
    private String state;
    private String postalCode;
    private String country;
    private String region;
    /**
     * An int rather than an Integer, so it cannot be null; it is written to the NOT NULL SOURCE
     * column as 0 when never set.
     */
    private int source;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }
}
