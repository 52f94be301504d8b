/*
 * Shows the user's contact groups, loaded through ContactsManager.loadGroups with this fragment as
 * the result listener. onResult replaces the contents of the groups list the adapter holds and
 * redraws it. A row tap opens that group's members through HomeScreenActivity. The swipe button
 * deletes the group on the server and, on success, reloads the whole list.
 */
package org.belrito.iris.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.GroupListAdapter;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.listener.QueryResultListener;
import org.belrito.iris.util.ListHelper;

/**
 * The contact groups (menu 1006). A row opens the group's members; its swipe button deletes the
 * group from the contact storage on the server.
 */
public class GroupsFragment extends BaseFragment implements QueryResultListener,
        View.OnClickListener, ListHelper.OnItemClickListener {

    public static final String TAG = "GroupsFragment";

    /**
     * Shared by reference with GroupListAdapter, so it is cleared and refilled rather than
     * replaced.
     */
    private final List<Group> groups = new ArrayList<>();
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new GroupListAdapter(getContext(), groups, this));
        ListHelper.attach(recyclerView).setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar();
        setTitles(getString(R.string.groups), null, null, null, null);
        // The groups are fetched again each time the view is created.
        ContactsManager.getInstance().loadGroups(this);
    }

    @Override
    public void onResult(final List<?> results) {
        // The list and adapter are touched only inside runOnMainThread, whatever thread the result
        // arrives on.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                groups.clear();
                // Null results leave the list empty; each element is cast to Group.
                if (results != null) {
                    for (Object group : results) {
                        groups.add((Group) group);
                    }
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        ((HomeScreenActivity) getActivity()).launchGroupMemberScreen(getFragmentManager(), groups.get(position));
    }

    @Override
    public void onClick(View v) {
        // The swipe button's tag is its group.
        Group group = (Group) v.getTag();
        ContactsManager.getInstance().syncDeleteGroup(group.getId(), status -> runOnMainThread(() -> {
            // On 200 the groups are loaded again rather than one row being removed, so the list
            // matches what the server returns. Otherwise a toast is shown, only while a context is
            // attached.
            if (status == 200) {
                ContactsManager.getInstance().loadGroups(this);
            } else if (getContext() != null) {
                Toast.makeText(getContext(), R.string.unable_to_process, Toast.LENGTH_SHORT).show();
            }
        }));
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment parent, Toolbar.OnMenuItemClickListener itemClickListener) {
        // The toolbar gets a close icon, where the other screens use the back arrow.
        parent.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_close_icon, null);
    }

    /**
     * Unlike the other screens, this passes the given icon id through unchanged.
     */
    @Override
    protected void configureNavigation(boolean visible, int iconId, View.OnClickListener clickListener) {
        ((HomeScreenActivity) getActivity()).setNavigationState(visible, clickListener, iconId);
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }
}
