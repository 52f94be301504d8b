package com.belrito.android.xsilibrary.contact;

import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.ChatContact;

import java.util.ArrayList;

/**
 * Results of a directory search: one update per directory page (with the directory's total), then
 * completion with everything found, or a failure.
 */
public interface DirectorySearchListener {

    default void onSearchStarted() {
    }

    void onSearchUpdated(ArrayList<ChatContact> results, String query, DirectoryType source, int total);

    void onSearchCompleted(ArrayList<ChatContact> results, String query);

    void onSearchFailed(XsiException e);
}
