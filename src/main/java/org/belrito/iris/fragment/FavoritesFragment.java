/*
 * Lists the favourite contacts with their presence, loading the contacts through ContactsManager
 * and the presences through PresenceManager. The two lists are owned here and shared with
 * FavoriteListAdapter, so each callback refills them on the main thread and then notifies the
 * adapter. Loaded contacts first show whatever presence is cached. PresenceManager's later answer
 * in onResponse rebuilds the presences from the cache. Row taps open a profile, and the swipe
 * buttons chat or call through the static helpers.
 */
package org.belrito.iris.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.FavoriteListAdapter;
import org.belrito.iris.calls.CallLauncher;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.listener.QueryResultListener;
import org.belrito.iris.util.ListHelper;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The favourite contacts (menu 1005) with their presence. A row opens the contact's profile; its
 * swipe buttons chat with or call the contact.
 */
public class FavoritesFragment extends BaseFragment implements QueryResultListener,
        View.OnClickListener, ListHelper.OnItemClickListener, Callback<PresenceInfoResponse> {

    public static final String TAG = "FavoritesFragment";

    /**
     * Shared with the adapter by reference; both lists change only inside runOnMainThread, each
     * time followed by notifyDataSetChanged.
     */
    private final List<ContactRecord> contacts = new ArrayList<>();
    private final List<PresenceBean> presences = new ArrayList<>();
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new FavoriteListAdapter(getContext(), contacts, presences, this));
        ListHelper.attach(recyclerView).setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar();
        setTitles(getString(R.string.menu_favorites), null, null, null, null);
        // Results arrive in onResult, with this fragment as the QueryResultListener.
        ContactsManager.getInstance().loadFavorites(this);
    }

    @Override
    public void onResult(final List<?> results) {
        // The query can answer off the main thread, so the lists are only touched inside
        // runOnMainThread.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                contacts.clear();
                presences.clear();
                // A null result empties the list rather than failing.
                if (results != null) {
                    for (Object record : results) {
                        contacts.add((ContactRecord) record);
                    }
                }
                // Returns what is cached now and passes this fragment as the Retrofit Callback, so
                // fresher presences come back through onResponse; a null return leaves the
                // presences empty.
                List<PresenceBean> cached = PresenceManager.getInstance().getPresencesForContacts(contacts, FavoritesFragment.this);
                if (cached != null) {
                    presences.addAll(cached);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Presences are rebuilt in contact order from the cache rather than from the
                // response body, and contacts with no cached entry are skipped.
                presences.clear();
                for (ContactRecord contact : contacts) {
                    PresenceBean presence = PresenceManager.getInstance().getCachedPresence(contact.getJid());
                    if (presence != null) {
                        presences.add(presence);
                    }
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * On failure, the cached presences already shown stay as they are.
     */
    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        // The position indexes contacts, the same list the adapter shows.
        showProfile(getActivity(), contacts.get(position));
    }

    @Override
    public void onClick(View v) {
        // The swipe buttons carry their contact as the view tag.
        openContact(getActivity(), (ContactRecord) v.getTag(), v.getId());
    }

    /**
     * The contact is handed to the activity under the "contactData" key.
     */
    static void showProfile(Activity activity, ContactRecord contact) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("contactData", contact);
        ((HomeScreenActivity) activity).showContactDetails(bundle);
    }

    /**
     * A row's chat button (swipeChat) opens the conversation with the contact, its call button
     * (swipeCall) calls the contact.
     */
    static void openContact(Activity activity, ContactRecord contact, int viewId) {
        if (viewId == R.id.swipeChat) {
            // The chat address is the IMP id, or the IM address when the IMP id is empty; the
            // window is assigned before the message is opened.
            String buddy = TextUtils.isEmpty(contact.getImpId()) ? contact.getImAddress() : contact.getImpId();
            MessageBean msg = Utils.createChatMessage(buddy, null);
            MessageHistoryManager.getInstance().assignWindow(msg);
            ((HomeScreenActivity) activity).openMessage(msg);
        } else if (viewId == R.id.swipeCall) {
            CallLauncher.getInstance().callContact(activity, contact, 1);
        }
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment parent, Toolbar.OnMenuItemClickListener itemClickListener) {
        parent.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_close_icon, null);
    }

    @Override
    protected void configureNavigation(boolean visible, int iconId, View.OnClickListener clickListener) {
        ((HomeScreenActivity) getActivity()).setNavigationState(visible, clickListener, iconId);
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }
}
