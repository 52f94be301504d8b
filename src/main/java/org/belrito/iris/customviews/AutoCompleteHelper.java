/*
 * Turns typing into delayed contact searches and merges their answers into one suggestion list for
 * the field's drop-down. search resets the state and schedules ContactsManager.searchContacts
 * after SEARCH_DELAY. The SearchResultsListener callbacks hop onto the main thread, drop answers
 * for an older query, and fill localResults and remoteResults, which showResults joins into
 * contacts. contacts is the same list the SuggestionAdapter was built over, so it is refilled in
 * place and never replaced. init must run before any result can show; release cancels the pending
 * search.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.fragment.app.Fragment;

import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.ChatContact;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.adapter.DirectoryAdapter;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.listener.ContactListener;
import org.belrito.iris.listener.SearchResultsListener;

/**
 * Contact suggestions for a text field: each query (2 characters or more) is searched in the
 * local database and the directory, and the matches fill the field's drop-down, first the local
 * ones, then the directory pages as they come. Reaching the last row asks for the next page.
 */
public class AutoCompleteHelper<T extends AutoCompleteTextView> implements SearchResultsListener {

    /**
     * Milliseconds a query must stay unchanged before it is searched: typing "jo" and then "joh"
     * within 500 ms removes the first post, so only "joh" is sent.
     */
    private static final long SEARCH_DELAY = 500;

    private final Context context;
    private final T textView;
    private final int listMode;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<ChatContact> contacts = new ArrayList<>();
    private final ArrayList<ChatContact> localResults = new ArrayList<>();
    private final ArrayList<ChatContact> remoteResults = new ArrayList<>();
    private ContactListener contactListener;
    private View.OnClickListener clickListener;
    private View.OnTouchListener touchListener;
    private AdapterView.OnItemClickListener itemClickListener;
    private SuggestionAdapter adapter;
    private Runnable pendingSearch;
    private String query = "";
    /**
     * Rows the directory has returned for this query, duplicates included, and the total it
     * reports; loadMore only pages while the first is below the second.
     */
    private int loadedCount;
    private int totalCount;
    /**
     * Set while a page request is out, so loadMore sends one at a time; cleared by the next update
     * or by any failure.
     */
    private boolean loading;

    public AutoCompleteHelper(Context context, T textView, int listMode) {
        this.context = context;
        this.textView = textView;
        this.listMode = listMode;
    }

    public void setContactListener(ContactListener contactListener) {
        this.contactListener = contactListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void init(Fragment fragment, View view) {
        adapter = new SuggestionAdapter();
        adapter.setListMode(listMode);
        adapter.setResultListType(2);
        textView.setAdapter(adapter);
        if (itemClickListener != null) {
            textView.setOnItemClickListener(itemClickListener);
        }
    }

    public List<ChatContact> getContacts() {
        return contacts;
    }

    /**
     * target is a bit mask: 1 or 4 searches the database and the directory.
     */
    public void search(String text, int target) {
        query = text == null ? "" : text.trim();
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
        }
        localResults.clear();
        remoteResults.clear();
        loadedCount = 0;
        totalCount = 0;
        // Fewer than two characters, or a target with neither bit 1 nor bit 4, empties the list
        // and closes the drop-down through showResults, then reports onError instead of searching.
        if (query.length() < 2 || ((target & 1) == 0 && (target & 4) == 0)) {
            showResults();
            if (contactListener != null) {
                contactListener.onError();
            }
            return;
        }
        // The delayed search uses the query as it was when scheduled.
        final String searched = query;
        pendingSearch = () -> ContactsManager.getInstance().searchContacts(searched, this);
        handler.postDelayed(pendingSearch, SEARCH_DELAY);
    }

    /**
     * Asks the directory for the page after the rows loaded so far.
     */
    public void loadMore() {
        // Example: with 25 rows loaded of 60 reported, the request passes 26; at 60 of 60, or
        // before any page arrived, nothing is sent.
        if (!loading && loadedCount > 0 && loadedCount < totalCount) {
            loading = true;
            ContactsManager.getInstance().searchContacts(query, null, this, false, loadedCount + 1);
        }
    }

    public void release() {
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
        }
        // Searches only start for queries of two or more characters, so an empty query makes every
        // later answer fail the match check and be dropped.
        query = "";
        contactListener = null;
    }

    @Override
    public void onDbSearchCompleted(ArrayList<ChatContact> results, String searched) {
        // Posting to the main-looper handler runs every list and view change on the main thread,
        // whatever thread calls back.
        handler.post(() -> {
            if (searched.equalsIgnoreCase(query) && results != null) {
                localResults.clear();
                localResults.addAll(results);
                showResults();
            }
        });
    }

    @Override
    public void onSearchUpdated(ArrayList<ChatContact> results, String searched, DirectoryType source, int total) {
        handler.post(() -> {
            if (!searched.equalsIgnoreCase(query)) {
                return;
            }
            loading = false;
            totalCount = total;
            if (results != null) {
                // Every returned row counts toward the paging offset, even one skipped below as
                // already shown, so the offset follows the directory's rows, not the drop-down's.
                loadedCount += results.size();
                for (ChatContact contact : results) {
                    // A contact already among the local or directory results, by equals, is not
                    // added twice.
                    if (!localResults.contains(contact) && !remoteResults.contains(contact)) {
                        remoteResults.add(contact);
                    }
                }
            }
            showResults();
        });
    }

    @Override
    public void onSearchCompleted(ArrayList<ChatContact> results, String searched) {
        handler.post(() -> {
            if (searched.equalsIgnoreCase(query) && contactListener != null) {
                // Hands over the merged list, not the page in results.
                contactListener.contactsLoaded(contacts);
            }
        });
    }

    @Override
    public void onSearchFailed(XsiException e) {
        handler.post(() -> {
            // Cleared without a query check, so loadMore can ask again after any failure.
            loading = false;
            if (contactListener != null) {
                contactListener.onError();
            }
        });
    }

    private void showResults() {
        contacts.clear();
        contacts.addAll(localResults);
        contacts.addAll(remoteResults);
        // Before init there is no adapter, but the merged list is still kept current for
        // getContacts.
        if (adapter == null) {
            return;
        }
        adapter.setSearchQuery(query);
        adapter.notifyDataSetChanged();
        if (contacts.isEmpty() || TextUtils.isEmpty(query)) {
            textView.dismissDropDown();
        } else {
            // The drop-down is only shown while the field is attached to a window.
            if (textView.getWindowToken() != null) {
                textView.showDropDown();
            }
            if (contactListener != null) {
                contactListener.onRefresh();
            }
        }
    }

    /**
     * The rows are the helper's own results, so its filter passes them through unchanged.
     */
    private class SuggestionAdapter extends DirectoryAdapter implements Filterable {

        SuggestionAdapter() {
            super(context, listMode, contacts, clickListener, touchListener, AutoCompleteHelper.this);
        }

        @Override
        public Filter getFilter() {
            // performFiltering only sets a count and publishResults only notifies, so the field's
            // own filtering on each keystroke leaves the helper's rows untouched.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    results.count = contacts.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    notifyDataSetChanged();
                }
            };
        }
    }
}
