package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * greenDAO entity for the CONTACT_NUMBER table: one communication entry of a contact (CONTACT_ID
 * is the contact's impId; the number is stored as ADDRESS). Type codes are those of the contact
 * storage XML: 0 home_phone, 1 jid, 2 work_phone, 3 conference_number, 4 extension_number,
 * 5 bw_userid, 7 sip, 8 mobile_phone, 9 pager.
 */
public class ContactNumber implements Serializable {

    private static final String[] TYPE_NAMES = {"home_phone", "jid", "work_phone", "conference_number",
            "extension_number", "bw_userid", null, "sip", "mobile_phone", "pager"};

    private String contactId;
    private String number;
    private int type;
    private String pin1;
    private String pin2;
    private String code;
    private boolean primary;
    private int source;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** The storage XML name of the type, or null for an unknown type. */
    public String getTypeName() {
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : null;
    }

    public String getPin1() {
        return pin1;
    }

    public void setPin1(String pin1) {
        this.pin1 = pin1;
    }

    public String getPin2() {
        return pin2;
    }

    public void setPin2(String pin2) {
        this.pin2 = pin2;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }
}
