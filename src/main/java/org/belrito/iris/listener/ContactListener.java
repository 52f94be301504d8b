package org.belrito.iris.listener;

import com.belrito.android.xsilibrary.model.ChatContact;

import java.util.ArrayList;

/**
 * @brief The interface for contact loading callbacks.
 */
public interface ContactListener {

    /**
     * Takes no arguments; the loaded list arrives only through contactsLoaded.
     */
    void onRefresh();

    /**
     * 
     * @param contact ChatContact
     */
    void contactChanged(ChatContact contact);

    /**
     * Carries no details of the failure.
     */
    void onError();

    /**
     * @param contactList ArrayList<ChatContact>
     */
    void contactsLoaded(ArrayList<ChatContact> contactList);
    
}
