/*
 * Shows every group as a checkable row and saves the contact's group membership. onCreateDialog
 * starts the group load, and onResult builds the rows off the main thread, checking the groups the
 * contact is already in. It then swaps the rows into items and the groups into groups together on
 * the main handler. Both lists keep the same order, so save maps each checked row index to its
 * group, and onStatusChanged reports the sync result on the main thread.
 */
package org.belrito.iris.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.SettingItem;
import com.belrito.android.xsilibrary.model.ChatContact;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.adapter.PreferencesAdapter;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.http.HttpResponseListener;
import org.belrito.iris.listener.ContactSearchListener;
import org.belrito.iris.listener.QueryResultListener;
import org.belrito.iris.util.ListHelper;
import org.belrito.iris.util.Utils;

/**
 * Chooser of the groups the contact of the "contact" argument belongs to: every group, checked
 * when the contact is in it; a tap flips a group. Saving sends the chosen groups to the contact
 * storage (ContactsManager.syncContactGroups) and tells the listener once the server answered.
 */
public class GroupListModel extends DialogFragment implements QueryResultListener,
        ListHelper.OnItemClickListener, HttpResponseListener {

    public static final String TAG = "GroupListModel";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * items and groups are filled in the same order, so index i of one matches index i of the
     * other.
     */
    private final ArrayList<SettingItem> items = new ArrayList<>();
    private final List<Group> groups = new ArrayList<>();
    private ContactSearchListener listener;
    private ChatContact contact;
    private PreferencesAdapter adapter;
    /**
     * Stays false until the rows are in, so Save before then sends nothing.
     */
    private boolean groupsLoaded;

    public void setListener(ContactSearchListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onResult and save both use contact, so the "contact" argument must be set before the
        // dialog is shown.
        contact = (ChatContact) getArguments().getSerializable("contact");
        RecyclerView list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new PreferencesAdapter(requireContext(), items);
        list.setAdapter(adapter);
        ListHelper.attach(list).setOnItemClickListener(this);
        ContactsManager.getInstance().loadGroups(this);
        // The positive button runs save(); as an AlertDialog, it closes after either button while
        // the sync goes on.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.add_to_groups)
                .setView(list)
                .setPositiveButton(R.string.save, (dialog, which) -> save())
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * All groups, on the loading thread; the contact's own are looked up there too.
     */
    @Override
    public void onResult(List<?> results) {
        // The contact is found by JID, or by user id when the JID is empty; with no id or no
        // stored record, no group starts checked.
        String id = !TextUtils.isEmpty(contact.getJid()) ? contact.getJid() : contact.getUserId();
        ContactRecord record = id != null ? ContactsManager.getInstance().lookupContact(id) : null;
        List<Group> memberOf = record != null ? ContactsManager.getInstance().getGroupsForContact(record.getPrivateId()) : null;
        ArrayList<SettingItem> loaded = new ArrayList<>();
        for (Object result : results) {
            Group group = (Group) result;
            SettingItem item = new SettingItem();
            item.setType(64);
            item.setTitle(group.getName());
            item.setEnabled(true);
            item.setChecked(contains(memberOf, group));
            loaded.add(item);
        }
        // Only the finished lists are swapped in on the main thread, so the adapter never sees a
        // half-built list.
        handler.post(() -> {
            groups.clear();
            for (Object result : results) {
                groups.add((Group) result);
            }
            items.clear();
            items.addAll(loaded);
            groupsLoaded = true;
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Groups match by id, not by object identity.
     */
    private static boolean contains(List<Group> list, Group group) {
        if (list != null) {
            for (Group member : list) {
                if (TextUtils.equals(member.getId(), group.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        SettingItem item = items.get(position);
        // A tap only flips the check; nothing is sent until Save.
        item.setChecked(!item.isChecked());
        adapter.notifyItemChanged(position);
    }

    private void save() {
        // Ignored while the groups are still loading.
        if (!groupsLoaded) {
            return;
        }
        List<Group> chosen = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isChecked()) {
                chosen.add(groups.get(i));
            }
        }
        // The progress shown here is dismissed in onStatusChanged.
        Utils.showProgress(getActivity(), "");
        ContactsManager.getInstance().syncContactGroups(contact, chosen, this);
    }

    /**
     * The server's answer to the save, on the sync thread; a failed save is shown.
     */
    @Override
    public void onStatusChanged(int status) {
        // The listener is read before posting; onComplete runs after any answer, and only a status
        // other than 200 shows the failure toast.
        final ContactSearchListener done = listener;
        handler.post(() -> {
            Utils.dismissProgress();
            if (status != 200) {
                Toast.makeText(Utils.getContext(), R.string.unable_to_process, Toast.LENGTH_SHORT).show();
            }
            if (done != null) {
                done.onComplete();
            }
        });
    }
}
