package org.belrito.iris.listener;

import com.belrito.android.xsilibrary.contact.DirectorySearchListener;
import com.belrito.android.xsilibrary.model.ChatContact;

import java.util.ArrayList;

/**
 * A directory search listener that also gets the matches found in the local database.
 */
public interface SearchResultsListener extends DirectorySearchListener {

    void onDbSearchCompleted(ArrayList<ChatContact> contacts, String query);
}
