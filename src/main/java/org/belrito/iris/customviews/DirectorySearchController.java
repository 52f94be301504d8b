/*
 * Drives a searchable contact list in a RecyclerView by merging three sources into one shared
 * list, displayedItems: app database matches, device phone contacts read through a CursorLoader,
 * and paged remote directory results delivered through ContactsManager callbacks. Typed queries
 * are debounced on a Handler, and each source marks itself finished in loadedSections before
 * showResults rebuilds the list with spinner, blank, loading or no-results placeholders. The
 * adapter and the sticky-header indexer hold the same displayedItems instance, so the list is
 * always changed in place. Call setClickListener before attach, attach before search, and release
 * last. Presence is requested for database and remote results, and onResponse redraws the rows
 * when it arrives.
 */
package org.belrito.iris.customviews;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.ChatContact;
import com.google.android.gms.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.DirectoryRecyclerAdapter;
import org.belrito.iris.adapter.StickyHeaderAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.NetworkUtils;
import org.belrito.iris.calls.PermissionHelper;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.datamodel.Contact;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.listener.ContactListener;
import org.belrito.iris.listener.SearchResultsListener;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loader callbacks feed device contacts, SearchResultsListener callbacks feed database and remote
 * results, and the retrofit Callback receives presence replies.
 */
public class DirectorySearchController implements LoaderManager.LoaderCallbacks, SearchResultsListener, Callback<PresenceInfoResponse> {
    private static final String LOG_TAG = "DirectorySearchRecyclerView";
    /**
     * Debounce delays picked from the raw query length in search: 2 characters wait 2000 ms, 3
     * wait 1000 ms, longer ones 500 ms, and an empty list waits only 100 ms.
     */
    private static final long DELAY_THRESHOLD_LONG = 2000;
    private static final long DELAY_THRESHOLD_MEDIUM = 1000;
    private static final long DELAY_THRESHOLD_SHORT = 500;
    private static final long DELAY_THRESHOLD_NO_DELAY = 100;
    private static final int LOADER_ID_CONTACT_LOGIC_SEARCH = 9003;
    /**
     * Stride used when paging the locally saved contacts for an empty query, so offsets run 0, 51,
     * 102 and so on.
     */
    private static final int PAGE_SIZE = 51;
    private Context context;
    private Activity activity;
    private String query;
    private RecyclerView recyclerView;
    private View noMatchesBottom;
    private View noMatchesTop;
    /**
     * For an empty query, the start of the last saved page shown. For a remote query, the start
     * index of the page in flight, or 0 once a page has arrived.
     */
    private int pageOffset;
    /**
     * Remote records received so far for the current query. It only grows in enterprise or UCaaS
     * mode and is reset by runSearch.
     */
    private int loadedCount;
    /**
     * Number of records available: the saved contact count for an empty query, or the server total
     * reported by onSearchUpdated.
     */
    private int totalCount;
    /**
     * Last debounced search posted to handler, kept so that a newer keystroke or release can
     * cancel it.
     */
    private Runnable pendingSearch;
    private Handler handler;
    private Fragment fragment;
    private ContactListener resultsListener;
    private View.OnClickListener clickListener;
    private DirectoryRecyclerAdapter adapter;
    private DividerItemDecoration divider;
    private StickyHeaderAdapter indexer;
    private SectionDecoration decoration;
    private io.reactivex.disposables.CompositeDisposable presenceSubscriptions;
    private String loaderUri;
    private ArrayList<ChatContact> searchResults;
    private ArrayList<ChatContact> dbResults;
    private ArrayList<ChatContact> contactResults;
    private ArrayList<ChatContact> displayedItems;
    /**
     * Latest rows per source, keyed 1 for database, 2 for device contacts and 4 for remote.
     * showResults reads all three on every rebuild.
     */
    private Hashtable<Integer, List<ChatContact>> sectionItems;
    /**
     * Keys used: 1 database, 2 device contacts, 3 remote. Each callback checks its key so its
     * section is applied at most once per search.
     */
    private ArrayList<Integer> loadedSections; // sections that have finished loading
    private final String[] contactProjection = new String[]{Phone.CONTACT_ID, Phone._ID, Phone.NUMBER, Phone.TYPE
            , Phone.DISPLAY_NAME, Contacts.PHOTO_THUMBNAIL_URI};

    //reusable placeholders
    private ChatContact blankPlaceholder; //shown when the local sections are loaded but empty
    private ChatContact noResultsPlaceholder; //for no results
    private ChatContact spinnerPlaceholder; //for loading spinner
    private ChatContact loadingPlaceholder; //shown while remote results are still loading

    /**
     * Ids already sent to PresenceManager. Nothing in this class clears it, so each id is
     * requested at most once per controller.
     */
    private List<String> requestedIds = new ArrayList<>();

    /**
     * Passed to the adapter. Value 2 also makes the blank placeholder wait for device contacts,
     * and 3 drops id-less results for queries with spaces.
     */
    private int searchMode = 0;

    public DirectorySearchController(final Context context, RecyclerView recyclerView, int searchMode) {
        searchResults = new ArrayList<>();
        dbResults = new ArrayList<>();
        contactResults = new ArrayList<>();
        displayedItems = new ArrayList<>();
        sectionItems = new Hashtable<>();
        loadedSections = new ArrayList<>();
        handler = new Handler();
        presenceSubscriptions = new io.reactivex.disposables.CompositeDisposable();

        blankPlaceholder = new ChatContact();
        // Sentinel ids mark these placeholder rows in displayedItems. The same instances are
        // reused, so remove and contains find them by reference equality unless ChatContact
        // overrides equals.
        blankPlaceholder.setId("-100");
        noResultsPlaceholder = new ChatContact();
        noResultsPlaceholder.setId("-200");
        spinnerPlaceholder = new ChatContact();
        spinnerPlaceholder.setId("-300");
        loadingPlaceholder = new ChatContact();
        loadingPlaceholder.setId("-400");

        pageOffset = 0;
        loadedCount = 0;
        totalCount = 0;

        this.context = context;
        this.recyclerView = recyclerView;
        this.searchMode = searchMode;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        loadContacts(loader, (Cursor) data);
    }

    /**
     * Must run before search, since search dereferences indexer and decoration, which are created
     * here. The adapter takes clickListener now, so setClickListener has to come first.
     */
    public void attach(Fragment fragment, View listScroller) {
        this.fragment = fragment;
        activity = this.fragment.getActivity();
        // Multi-select is possible only inside HomeScreenActivity, and there only when
        // Utils.isMlMode() returns true.
        boolean allowMultiSelect = (activity != null && activity instanceof HomeScreenActivity) ? Utils.isMlMode() : false;
        if (divider == null)
            divider = new DividerItemDecoration(context, R.drawable.list_divider);

        // Seeds the three section slots with empty lists so showResults can read them before any
        // source reports.
        sectionItems.put(1, new ArrayList<ChatContact>());
        sectionItems.put(2, new ArrayList<ChatContact>());
        sectionItems.put(4, new ArrayList<ChatContact>());

        adapter = new DirectoryRecyclerAdapter(context, 0, displayedItems, clickListener);
        adapter.setListMode(searchMode);
        adapter.setHasStableIds(true);
        adapter.setSelectable(allowMultiSelect);

        adapter.setResultListType(1);
        recyclerView.setAdapter(adapter);
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);

        recyclerView.setLayoutManager(layoutManager);
        DecorationBuilder builder = new DecorationBuilder();
        builder.setAdapter(adapter);
        builder.setRecyclerView(recyclerView);
        // The indexer gets the same list instance as the adapter, so headers follow every in-place
        // change.
        indexer = new StickyHeaderAdapter(displayedItems);
        builder.setHeaderAdapter(indexer);
        decoration = builder.build();
        recyclerView.addItemDecoration(decoration);
        // A second, transparent divider is inset by the sticky header height taken from the
        // decoration built just above.
        recyclerView.addItemDecoration(new DividerItemDecoration(context, R.color.transparent, R.dimen.left_right_margin, decoration.getHeaderHeight()));
        // Both views are inflated without a parent and are only hidden here. Nothing in this class
        // attaches them to a layout.
        noMatchesBottom = createNoMatchesView();
        noMatchesTop = createNoMatchesView();

        noMatchesTop.setVisibility(View.GONE);
        noMatchesBottom.setVisibility(View.GONE);

        final LinearLayoutManager llm = (LinearLayoutManager) layoutManager;

        final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // This fires when the adapter's item count is at most the last visible position
                // plus the visible child count. For example, with 60 items, the last visible at
                // position 50 and 10 children visible, 60 <= 60 triggers loadMore.
                if (llm.getItemCount() <= (llm.findLastVisibleItemPosition() + llm.getChildCount())) {
                    if (DirectorySearchController.this.query != null) {
                        loadMore();
                    }
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    private View createNoMatchesView() {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return vi.inflate(R.layout.directory_results_nomatches, null);
    }

    /**
     * The target bits pick the sources: 1 or 4 start the ContactsManager search, and 2 starts the
     * device-contacts loader. A target of 6 searches both.
     */
    public void search(final String _query, int target) {
        // Text shorter than 2 characters leaves query empty, and in that state loadMore pages the
        // saved contacts instead of the server.
        query = (!TextUtils.isEmpty(_query) && _query.length() >= 2 ? _query.trim() : "");
        ContactsManager.getInstance().refreshFromServer();
        long delay = 0;
        // Drops the previous debounced search, so only the last keystroke within the delay window
        // actually runs.
        if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
        indexer.setFilterText(_query);
        decoration.reset();
        // Empty text shows the first page of saved contacts straight away, with no debounce and no
        // remote search.
        if (_query.length() == 0) {
            //restore original list of contacts
            if (searchResults == null) return;
            searchResults.clear();
            pageOffset = 0;
            totalCount = ContactsManager.getInstance().getContactCount();
            if (totalCount > 0) {
                searchResults = ContactsManager.getInstance().getSavedContacts(pageOffset);
                // The 4 lets presence be requested for this page, because requestPresence only
                // handles sections 1 and 4.
                requestPresence(searchResults, 4);
            }
            Utils.dismissProgress();
            // An empty saved list takes the error path.
            if (searchResults != null && searchResults.size() > 0) {
                displayedItems.clear();
                loadedSections.clear();
                ChatContact currentUser = ContactsManager.getInstance().getOwnContactInfo();
                // The user's own entry is taken out so the saved list shows only other contacts.
                searchResults.remove(currentUser);

                displayedItems.addAll(searchResults);
                // Marks the remote section as done so a late onSearchFailed for an older query
                // returns early.
                loadedSections.add(3);

                ContactsManager.getInstance().sortContactInfos(displayedItems);
                if (resultsListener != null) resultsListener.onRefresh();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                // The error callback fires only when nothing is already on screen, so an old list
                // stays visible instead.
                if (resultsListener != null && (displayedItems == null || (displayedItems != null && displayedItems.size() == 0)))
                    resultsListener.onError();
                Utils.dismissProgress();
            }
        } else {
            // A 1-character query matches none of these branches. It keeps a delay of 0 (or 100
            // with an empty list), and runSearch then clears the list.
            if (_query.length() == 2) {
                delay = DELAY_THRESHOLD_LONG;
            } else if (_query.length() == 3) {
                delay = DELAY_THRESHOLD_MEDIUM;
            } else if (_query.length() > 3) {
                delay = DELAY_THRESHOLD_SHORT;
            }
            // An empty list has nothing to keep on screen while typing continues, so the search
            // runs almost at once.
            if (displayedItems.size() == 0)
                delay = DELAY_THRESHOLD_NO_DELAY;

            searchResults.clear();
            loadedSections.clear();

            pageOffset = 0;
            totalCount = 0;
            final String query = _query;
            final int searchTarget = target;
            // The lambda captures the untrimmed text. runSearch trims it and compares it again
            // before using it.
            pendingSearch = () -> {
                runSearch(query, searchTarget);
            };

            handler.postDelayed(pendingSearch, delay);
        }
    }

    private void runSearch(final String _query, int target) {
        if (!TextUtils.isEmpty(_query) && _query.length() >= 2) { //now search
            AppLog.logDebug(LOG_TAG, "query" + _query);
            query = _query.trim();
            adapter.setSearchQuery(_query);
            //save a backup of current results

            final ArrayList<ChatContact> results = new ArrayList<ChatContact>(displayedItems);
            loadedSections.clear();
            contactResults.clear();
            dbResults.clear();
            searchResults.clear();
            pageOffset = 0;
            totalCount = 0;
            loadedCount = 0;
            // Section lists are emptied in place so rows from the previous query cannot reappear
            // in the next rebuild.
            for (List<ChatContact> items : sectionItems.values()) items.clear();
            // Removing this placeholder makes showResults pick the loading row rather than
            // no-results for the remote section.
            displayedItems.remove(noResultsPlaceholder);
            // A null list stores nothing. With no sections loaded, this yields the spinner row
            // followed by the loading row.
            showResults(null, -1); //display spinners initially for all searches
            if ((target & 1) == 1 || (target & 4) == 4)
                ContactsManager.getInstance().searchContacts(query, this);
            if ((target & 2) == 2) {
                // The loader starts only through PermissionHelper, so device contacts load only
                // once it runs the action.
                PermissionHelper.runWithPermission(activity, (ViewGroup) fragment.getView(), () -> restartContactLoader(_query));
            }
            AppLog.logDebug(LOG_TAG, "search COMPLETED");
        } else {
            query = "";
            if (adapter != null) {
                adapter.setSearchQuery(_query);
                dbResults.clear();
                searchResults.clear();
                displayedItems.clear();
                loadedSections.clear();
                pageOffset = 0;
                totalCount = 0;
                loadedCount = 0;
                // displayedItems has just been cleared, so this calls onError whenever a listener
                // is set.
                if (resultsListener != null && (displayedItems == null || (displayedItems != null && displayedItems.size() == 0)))
                    resultsListener.onError();
                // Clearing the pool discards views recycled from the previous result set before
                // the full rebind.
                recyclerView.getRecycledViewPool().clear();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A new query id goes through the Bundle, and restartLoader with the same loader id replaces
     * the running load.
     */
    private void restartContactLoader(String _query) {
        final Bundle args = new Bundle();
        args.putString("searchQuery", _query);
        Loader loader = fragment.getLoaderManager().getLoader(LOADER_ID_CONTACT_LOGIC_SEARCH);
        if (loader != null) {
            loader.cancelLoad(); //cancel the previous search query
        }
        fragment.getLoaderManager().restartLoader(LOADER_ID_CONTACT_LOGIC_SEARCH, args, this);
    }

    private void loadMore() {
        // Local paging: offsets 0, 51, 102 and so on continue while they stay below totalCount.
        if (this.query.length() == 0) {
            pageOffset += PAGE_SIZE;
            if (pageOffset < totalCount) {
                ArrayList<ChatContact> results = ContactsManager.getInstance().getSavedContacts(pageOffset);
                requestPresence(results, 4);
                results.remove(ContactsManager.getInstance().getOwnContactInfo());
                displayedItems.addAll(results);
                adapter.notifyDataSetChanged();
            }
        } else {
            // pageOffset equals loadedCount + 1 while a page is in flight, which blocks duplicate
            // requests. onSearchUpdated sets it back to 0.
            if (pageOffset != loadedCount + 1) {
                if (loadedCount > 0) {
                    if (loadedCount < totalCount) {
                        displayedItems.add(loadingPlaceholder);
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyItemInserted(displayedItems.size() - 1);
                            }
                        });
                        // Next remote page starts one past the records received. With 50 loaded of
                        // 120, the request starts at 51 and a loading row is appended.
                        pageOffset = loadedCount + 1;
                        AppLog.logDebug(LOG_TAG, "Load more contacts, StartIndex = " + pageOffset);
                        ContactsManager.getInstance().searchContacts(query, null, this, false, pageOffset);
                    }
                }
            }
        }
    }

    @Override
    public synchronized void onSearchCompleted(ArrayList<ChatContact> result, String query) {
        AppLog.logDebug(LOG_TAG, "onSearchCompleted " + query);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (displayedItems != null && displayedItems.size() > 0) {
                        displayedItems.remove(loadingPlaceholder);
                    }
                    if (searchResults == null || searchResults.size() == 0) {
                        displayedItems.add(noResultsPlaceholder);
                    }
                    showResults(searchResults, 4);
                }
            });
        }
    }

    @Override
    public synchronized void onSearchUpdated(ArrayList<ChatContact> result, String _query, DirectoryType accountType, int totalCount) {
        // Late callbacks are dropped when the fragment is gone or the controller was released.
        if (fragment == null || (fragment != null && fragment.getActivity() == null)) return;
        // Results for a query other than the current one (ignoring case) are stale and discarded.
        if (!_query.equalsIgnoreCase(query)) return;
        if (recyclerView == null) return;
        AppLog.logDebug(LOG_TAG, "onSearchUpdated " + _query);

        // Resetting to 0 ends the in-flight page, so loadMore may request the next one.
        this.pageOffset = 0;
        if ((accountType != null && accountType == DirectoryType.ENTERPRISE) || Utils.isUcaasMode()) {
            //update totals
            this.totalCount = totalCount;
            if (result != null) this.loadedCount += result.size();
            AppLog.logDebug(LOG_TAG, "Total records fetched " + loadedCount);
            AppLog.logDebug(LOG_TAG, "Remaining records to fetch is " + (this.totalCount - this.loadedCount));
        }
        if (!loadedSections.contains(3))
            loadedSections.add(3);

        //nothing fetched in UCaaS mode: finish the search right away
        if (Utils.isUcaasMode() && this.totalCount == 0 && loadedCount == 0) {
            searchResults.clear();
            onSearchCompleted(result, _query);
            return;
        }

        // Rows are appended on the UI thread because applyResults changes displayedItems, which
        // the adapter reads.
        activity.runOnUiThread(() -> applyResults(result));
    }

    private void applyResults(ArrayList result) {
        //remove current user from the results
        if (result != null && !Utils.includeOwnContact && activity != null) {
            ChatContact currentUser = ContactsManager.getInstance().getOwnContactInfo();
            if (currentUser != null) result.remove(currentUser);
        }

        //with whitespace in the query, search mode 3 keeps only results that have an id
        if (query != null && query.indexOf(' ', 0) != -1) {
            if (searchMode == 3) {
                for (ChatContact chatContact : (ArrayList<ChatContact>) result) {
                    if (TextUtils.isEmpty(chatContact.getId())) {
                        continue;
                    }
                    searchResults.add(chatContact);
                }
            } else {
                searchResults.addAll(result);
            }
        } else {
            searchResults.addAll(result);
        }

        // Remote pages accumulate in searchResults, so each page extends the list rather than
        // replacing it.
        showResults(searchResults, 4);
    }

    @Override
    public synchronized void onSearchFailed(XsiException error) {
        if (fragment == null || (fragment != null && fragment.getActivity() == null)
                || activity == null) return;
        if (TextUtils.isEmpty(query)) return;
        if (recyclerView == null) return;

        // The loading row is removed even if the section was already marked done, so no spinner
        // stays at the end of the list.
        activity.runOnUiThread(() -> displayedItems.remove(loadingPlaceholder));
        AppLog.logDebug(LOG_TAG, "onSearchFailed");
        // Key 3 being present means results or an earlier failure already settled this search, so
        // nothing more is shown.
        if (loadedSections.contains(3)) return;
        loadedSections.add(3);

        if (searchResults != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cleared counts and results plus the no-results row make showResults end the
                    // list with that row.
                    loadedCount = 0;
                    searchResults.clear();
                    displayedItems.add(noResultsPlaceholder);
                    showResults(searchResults, 4);
                }
            });
        }
    }

    @Override
    public void onDbSearchCompleted(ArrayList<ChatContact> result, final String s) {
        if (activity == null) return;
        if (!s.equalsIgnoreCase(query)) return;
        if (recyclerView == null) return;

        AppLog.logDebug(LOG_TAG, "onDBSearchCompleted " + s);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check runs on the UI thread, so only the first database result per search is
                // applied.
                if (loadedSections.contains(1)) return;
                loadedSections.add(1);
                dbResults.clear();
                if (result != null) {
                    // The result is sorted before copying, so database rows appear in
                    // ContactsManager's order.
                    ContactsManager.getInstance().sortContactInfos(result);
                    dbResults.addAll(result);
                }
                showResults(dbResults, 1);
            }
        });
    }

    /**
     * The old decoration is removed before the new one is built and added, which keeps a single
     * sticky-header decoration attached.
     */
    private void rebuildDecoration() {
        if (decoration != null) recyclerView.removeItemDecoration(decoration);
        DecorationBuilder builder = new DecorationBuilder();
        builder.setAdapter(adapter);
        builder.setRecyclerView(recyclerView);
        builder.setHeaderAdapter(indexer);
        decoration = builder.build();
        recyclerView.addItemDecoration(decoration);

    }

    /**
     * The list is built in this order: database rows, device-contact rows, then a spinner or blank
     * row if both are empty, then sorted remote rows or a trailing no-results or loading row. A
     * null results argument stores nothing but still rebuilds.
     */
    private void showResults(ArrayList<ChatContact> results, int resultList) {
        if (results != null) sectionItems.put(resultList, new ArrayList<ChatContact>(results));

        List<ChatContact> dbItems;
        List<ChatContact> cursorItems;
        List<ChatContact> searchResults;
        ArrayList<ChatContact> newList;

        newList = new ArrayList<>();
        dbItems = sectionItems.get(1);
        cursorItems = sectionItems.get(2);
        searchResults = sectionItems.get(4);
        // Presence is requested only for the list just delivered. requestPresence ignores sections
        // other than 1 and 4.
        requestPresence(results, resultList);

        if (dbItems != null && !dbItems.isEmpty())
            newList.addAll(dbItems);

        if (cursorItems != null && !cursorItems.isEmpty())
            newList.addAll(cursorItems);

        // the blank placeholder needs the db results, and the device contacts too in search mode 2
        boolean searchSpinnerAvailable = (loadedSections.contains(1) && (loadedSections.contains(2) || searchMode != 2));
        if (searchSpinnerAvailable) {
            if (newList.size() == 0) {
                newList.add(blankPlaceholder);
            }
        } else {
            if (newList.size() == 0)
                newList.add(spinnerPlaceholder);
        }

        if (searchResults != null && !searchResults.isEmpty()) {
            ContactsManager.getInstance().sortContactInfos(searchResults);
            newList.addAll(searchResults);
        } else {
            // The no-results row survives only if it was already in the list, added by
            // onSearchCompleted or onSearchFailed.
            if (displayedItems.contains(noResultsPlaceholder))
                newList.add(noResultsPlaceholder);
            else
                newList.add(loadingPlaceholder);
        }

        // Changed in place because the adapter and the indexer hold this same list instance.
        displayedItems.clear();
        displayedItems.addAll(newList);
        rebuildDecoration();
        adapter.notifyDataSetChanged();
        if (resultsListener != null) resultsListener.onRefresh();
    }

    public void loadContacts(Loader loader, Cursor cursor) {
        if (loadedSections == null) return;
        // Device contacts are applied once per search; runSearch clears the mark.
        if (loadedSections.contains(2)) return;

        if (loaderUri != null && loader != null && loader instanceof CursorLoader) {
            CursorLoader cursorLoader = (CursorLoader) loader;
            Uri uri = cursorLoader.getUri();
            // A cursor whose URI differs from the last one built in onCreateLoader belongs to an
            // older query and is dropped.
            if (uri != null && !loaderUri.equalsIgnoreCase(uri.toString())) return;
        }

        // Marked done before reading, so an unreadable or closed cursor still counts as loaded.
        loadedSections.add(2);

        ArrayList<ChatContact> results = new ArrayList<ChatContact>();
        Hashtable<String, Contact> localContacts = new Hashtable<String, Contact>();

        if (cursor != null && !cursor.isClosed()) {
            try {
                Contact contactInfo;
                String key, name, phoneNumber;
                while (cursor.moveToNext()) {
                    int dataIdIndex = cursor.getColumnIndex(Phone.CONTACT_ID);
                    int dataNumberIndex = cursor.getColumnIndex(Phone.NUMBER);
                    int dataNameIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);

                    key = cursor.getString(dataIdIndex);
                    name = cursor.getString(dataNameIndex);
                    // Separators are stripped first, so a number such as 555-0100 is tested as
                    // 5550100.
                    phoneNumber = PhoneNumberUtils.stripSeparators(cursor.getString(dataNumberIndex));

                    // Rows are kept only for numbers that pass isGlobalPhoneNumber, and only the
                    // first row per contact id, since one contact can have several phone rows.
                    if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber) && localContacts.get(key) == null) {
                        contactInfo = new Contact();
                        contactInfo.setId(key);
                        contactInfo.setName(name);
                        contactInfo.setType(2);
                        contactInfo.setContactUri(contactUri(key));
                        results.add(contactInfo);

                        localContacts.put(key, contactInfo);
                    }
                }
                contactResults.clear();
                contactResults.addAll(results);
                showResults(contactResults, 2);
            } finally {
                // The cursor is closed here after its rows are copied.
                cursor.close();
            }
        }
    }

    /**
     * For id "42", this appends 42 to Contacts.CONTENT_URI. A non-numeric id makes parseLong
     * throw, which is logged, and null is returned.
     */
    private String contactUri(String id) {
        String recordPhotoStr = null;
        try {
            final Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(id));
            if (contactUri != null) recordPhotoStr = contactUri.toString();
        } catch (Exception e) {
            AppLog.logException(LOG_TAG, e.getMessage(), e);
        }
        return recordPhotoStr;
    }

    @Override
    public void onLoaderReset(Loader cursorLoader) {
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        String query = null;
        if (args != null) {
            query = args.getString("searchQuery");
        }
        final Uri mainContentUri = Phone.CONTENT_FILTER_URI;
        // The query is encoded into the filter URI path, and that string becomes loaderUri, which
        // loadContacts uses to spot stale cursors.
        Uri targetUri = Uri.withAppendedPath(mainContentUri, Uri.encode(query));
        if (query != null) loaderUri = targetUri.toString();
        return new CursorLoader(context, targetUri, contactProjection, null, null, null);
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /**
     * This is the last call. It cancels loading, pending search and presence work, then nulls the
     * fields the other methods use.
     */
    public synchronized void release() {
        ContactsManager.getInstance().refreshFromServer();
        if (fragment.getLoaderManager() != null) {
            Loader loader = fragment.getLoaderManager().getLoader(LOADER_ID_CONTACT_LOGIC_SEARCH);
            if (loader != null) {
                loader.cancelLoad();
            }
        }
        if (pendingSearch != null) handler.removeCallbacks(pendingSearch);
        // Disposing ends the pending presence lookups, so their observers no longer run.
        if (presenceSubscriptions != null && !presenceSubscriptions.isDisposed()) {
            presenceSubscriptions.dispose();
        }

        recyclerView = null;
        adapter = null;

        //release lists and results
        searchResults = null;
        dbResults = null;
        loadedSections = null;
        noMatchesTop = null;
        noMatchesBottom = null;
        context = null;
        activity = null;
        query = null;
        fragment = null;
    }

    public void setResultsListener(ContactListener resultsListener) {
        this.resultsListener = resultsListener;
    }

    public ChatContact getItem(int position) {
        // Returns null when no adapter exists, before attach or after release.
        return adapter != null ? (ChatContact) adapter.getItemAt(position) : null;
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }


    /**
     * Forwarded to the adapter, and a no-op once it is gone.
     */
    public void updatePresence(String userName, final HashMap<String, ContactRecord> statusMap) {
        if (this.adapter != null) {
            this.adapter.setSelectedIdAndFavorites(userName, statusMap);
        }
    }

    /**
     * The adapter's favorite check decides the answer. Without an adapter it is false.
     */
    public boolean hasContact(final ChatContact contact) {
        if (this.adapter != null) {
            return this.adapter.isFavorite(contact);
        } else {
            return false;
        }

    }

    public boolean isEmpty() {
        // True when the list is null or has no rows; placeholder rows count as items.
        return displayedItems == null || displayedItems != null && displayedItems.size() <= 0;
    }

    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
        AppLog.logDebug(LOG_TAG, "onResponse");
        // Presence replies that arrive after the activity finishes or after release are ignored.
        if (activity == null || activity.isFinishing()) return;
        if (recyclerView == null) return;
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
        AppLog.logException(LOG_TAG, "onFailure ", t);
    }

    /*
    * requests presence for the given results when presence is enabled and the network is connected
    * */
    private void requestPresence(final ArrayList<ChatContact> results, final int resultList) {
        final boolean bPresenceRequestRequired = Utils.isPresenceEnabled() && NetworkUtils.getInstance().isConnected(context);
        if (bPresenceRequestRequired) {
            // Only database rows (1) and remote rows (4) get presence, and only while presence is
            // enabled and the network is connected.
            if (!CollectionUtils.isEmpty(results) && (resultList == 1 || resultList == 4)) {
                AppLog.logDebug(LOG_TAG, "Check and do the presence request");
                // Contacts with an id are mapped to that id, the ids are turned into presence ids
                // by the database lookup, and the result is delivered on the main thread.
                presenceSubscriptions.add(io.reactivex.Observable.fromIterable(results)
                        .filter(contact -> hasValidName(contact))
                        .map(contact -> getContactNumber(contact))
                        .toList()
                        .map(ids -> lookupPhoneNumbers((List) ids))
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribeWith(new io.reactivex.observers.DisposableSingleObserver() {

                            @Override
                            public void onSuccess(Object idList) {
                                sendPresenceRequest((List) idList);
                            }

                            public void sendPresenceRequest(List<String> idList) {
                                if (!CollectionUtils.isEmpty(idList)) {
                                    // Ids sent earlier are removed first, so repeated pages and
                                    // rebuilds request only new ids.
                                    idList.removeAll(requestedIds);
                                    if (!CollectionUtils.isEmpty(idList)) {
                                        requestedIds.addAll(idList);
                                        AppLog.logDebug(LOG_TAG, "Request for the presence");
                                        // This controller is the callback, so its onResponse
                                        // redraws the list when presences arrive.
                                        PresenceManager.getInstance().fetchPresences(idList, DirectorySearchController.this);
                                    }
                                }

                            }

                            @Override
                            public void onError(Throwable e) {
                                AppLog.logException(LOG_TAG, "onError", e);
                            }
                        }));
            }
        }

    }

    /**
     * The check is on the id, not the name: only non-null contacts with a non-empty id pass.
     */
    private static boolean hasValidName(ChatContact contact) throws Exception {
        return contact != null && !TextUtils.isEmpty(contact.getId());
    }

    private static String getContactNumber(ChatContact contact) throws Exception {
        return contact.getId();
    }

    /**
     * Returns null when ids is empty or no database is available. Under RxJava 2 a null from map
     * ends in onError, which only logs.
     */
    private List lookupPhoneNumbers(final List ids) throws Exception {
        List contactRecords = null;
        if (!CollectionUtils.isEmpty(ids)) {
            final DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabase();
            if (databaseManager != null) {
                contactRecords = databaseManager.getPresenceIds(ids);
            }
        }
        return contactRecords;
    }
}
