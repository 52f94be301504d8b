package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.FavoriteRecord;

import java.util.List;

/**
 * The user's contact storage as the messaging server keeps it, parsed from its XML: the contacts,
 * the contact groups and the favourites.
 */
public class ContactStorage {

    private List<ContactRecord> contacts;
    private List<Group> groups;
    private List<FavoriteRecord> favourites;

    public List<ContactRecord> getContacts() {
        return contacts;
    }

    public void setContacts(List<ContactRecord> contacts) {
        this.contacts = contacts;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public List<FavoriteRecord> getFavourites() {
        return favourites;
    }

    public void setFavourites(List<FavoriteRecord> favourites) {
        this.favourites = favourites;
    }
}
