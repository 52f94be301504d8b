/*
 * Lists the members of a contact group or of a conversation, and lets a member be taken out of a
 * group. setGroup or setMembers must fill the members list before onCreateView, which hands that
 * same list and the cached presences to GroupMembersAdapter. Swiping is enabled only when a group
 * was set. A row tap indexes into members to open a profile. The swipe button sends the group's
 * remaining member list to ContactsManager, and the local list changes only after the server
 * answers 200.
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

import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.GroupMembersAdapter;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.util.ListHelper;

/**
 * The members of a contact group (setGroup), or of a conversation (setMembers, read-only). A row
 * opens the member's profile; in a group its swipe button takes the member out of the group on
 * the server.
 */
public class GroupMemberFragment extends BaseFragment implements View.OnClickListener,
        ListHelper.OnItemClickListener {

    public static final String TAG = "GroupMemberFragment";

    private Group group;
    /**
     * The listed members, shared with the adapter by reference, so changes here show after
     * notifyDataSetChanged.
     */
    private final ArrayList<ContactRecord> members = new ArrayList<>();
    /** Members without a stored contact: not listed, but kept in the group when another leaves it. */
    private final ArrayList<ContactRecord> unlisted = new ArrayList<>();
    /**
     * Filled from PresenceManager's cache in onCreateView and shared with the adapter.
     */
    private final List<PresenceBean> presences = new ArrayList<>();
    private GroupMembersAdapter adapter;

    /**
     * Splits the group's members: those with a stored contact are listed, and the rest become bare
     * records holding only their contact id. For example, 4 members with 1 lacking a contact give
     * 3 listed and 1 unlisted.
     */
    public void setGroup(Group group) {
        this.group = group;
        members.clear();
        unlisted.clear();
        // A group with no member list leaves both lists empty.
        if (group.getMembers() != null) {
            for (GroupMember member : group.getMembers()) {
                if (member.getContact() != null) {
                    members.add(member.getContact());
                } else {
                    ContactRecord record = new ContactRecord();
                    record.setContactId(member.getContactId());
                    unlisted.add(record);
                }
            }
        }
    }

    /**
     * Conversation mode leaves group unset, so swiping stays disabled and the title is the
     * participants string.
     */
    public void setMembers(ArrayList<ContactRecord> contacts) {
        members.clear();
        members.addAll(contacts);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        List<PresenceBean> cached = PresenceManager.getInstance().getPresencesForContacts(members, null);
        if (cached != null) {
            presences.addAll(cached);
        }
        adapter = new GroupMembersAdapter(getContext(), members, presences, this);
        // Without a group there is no group id for onClick to sync, so the swipe action is turned
        // off.
        adapter.setSwipeDisabled(group == null);
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        ListHelper.attach(recyclerView).setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar();
        setTitles(group != null ? group.getName() : getString(R.string.view_participants), null, null, null, null);
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        // The position indexes members, the same list the adapter draws.
        FavoritesFragment.showProfile(getActivity(), members.get(position));
    }

    @Override
    public void onClick(View v) {
        // The swipe button carries its member as its tag.
        final ContactRecord member = (ContactRecord) v.getTag();
        // The server takes the whole new member list, not a single removal: all listed members but
        // the tapped one, plus the unlisted ones so they are kept. With 3 listed and 1 unlisted, 3
        // records are sent.
        final ArrayList<ContactRecord> remaining = new ArrayList<>(members);
        remaining.remove(member);
        remaining.addAll(unlisted);
        ContactsManager.getInstance().syncGroupMembers(group.getId(), remaining, status -> runOnMainThread(() -> {
            // Only a 200 status removes the row locally. Any other status leaves the list as it
            // was and shows a toast, if the fragment still has a context.
            if (status == 200) {
                members.remove(member);
                adapter.notifyDataSetChanged();
            } else if (getContext() != null) {
                Toast.makeText(getContext(), R.string.unable_to_process, Toast.LENGTH_SHORT).show();
            }
        }));
    }

    @Override
    protected void configureToolbar(Toolbar toolbar, BaseDialogFragment parent, Toolbar.OnMenuItemClickListener itemClickListener) {
        // Back arrow in the toolbar; the item click listener passed in is not used.
        parent.setToolbarNavigationIcon(toolbar, R.drawable.action_top_nav_arrow, null);
    }

    @Override
    protected void configureNavigation(boolean visible, int iconId, View.OnClickListener clickListener) {
        ((HomeScreenActivity) getActivity()).setNavigationState(visible, clickListener, R.drawable.action_top_nav_arrow);
    }

    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        return onOptionsItemSelected(item);
    }
}
