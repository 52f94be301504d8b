package org.belrito.iris.datamodel;

import com.belrito.android.xsilibrary.model.ChatContact;

/**
 * A contact of the phone's own address book, shown among directory results and call log lookups.
 * Its numbers come from the address book by type: the work and mobile numbers fill the contact's
 * own, the home number is kept apart until a caller copies it over.
 */
public class Contact extends ChatContact {

    private String homeNumber;
    private int viewType;

    /** Contact type 2 marks an address-book contact. */
    public void setType(int type) {
        setContactType(type);
    }

    public void setContactUri(String contactUri) {
        setPhotoUri(contactUri);
    }

    public void setAvatarUrl(String avatarUrl) {
        setPhotoUri(avatarUrl);
    }

    public void setPhoneNumber(String phoneNumber) {
        setNumber(phoneNumber);
    }

    public void setWorkNumber(String workNumber) {
        setWorkPhone(workNumber);
    }

    public void setMobileNumber(String mobileNumber) {
        setMobile(mobileNumber);
    }

    public String getHomeNumber() {
        return homeNumber;
    }

    public void setHomeNumber(String homeNumber) {
        this.homeNumber = homeNumber;
    }

    /** How a profile screen shows the contact (2: an address-book contact found by number). */
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
