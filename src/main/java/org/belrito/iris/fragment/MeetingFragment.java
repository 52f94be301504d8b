/*
 * Lists two read-only rows for the user's own meeting room, its invitation text and its guest
 * link, both read from MUCManager when the view is built. Each row is a SettingItem shown by
 * PreferencesAdapter and is enabled only when its text is non-empty. A tap on an enabled row
 * copies that text to the clipboard and confirms with a toast.
 */
package org.belrito.iris.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.SettingItem;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PreferencesAdapter;
import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.util.ListHelper;
import org.belrito.iris.util.Utils;

/**
 * The meeting settings of the user's own room: its invitation and its guest join link. A tap
 * copies the text to the clipboard.
 */
public class MeetingFragment extends BaseFragment implements ListHelper.OnItemClickListener {

    public static final String TAG = "MeetingFragment";

    private PreferencesAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_recyclerview, null, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ArrayList<SettingItem> items = new ArrayList<>();
        // Row 0 holds the invitation and row 1 the guest link. The values are read once, so later
        // changes show only when the view is rebuilt.
        items.add(newItem(R.string.my_room, MUCManager.getInstance().getInviteText()));
        items.add(newItem(R.string.guest_link, MUCManager.getInstance().getGuestLink()));
        adapter = new PreferencesAdapter(getActivity(), items);
        recyclerView.setAdapter(adapter);
        ListHelper.attach(recyclerView).setOnItemClickListener(this);
        return rootView;
    }

    private SettingItem newItem(int titleId, String text) {
        SettingItem item = new SettingItem();
        // Every row gets the same item type, 1792, for PreferencesAdapter.
        item.setType(1792);
        item.setTitle(getString(titleId));
        item.setValue(text);
        // A null or empty value disables the row, and onItemClick then copies nothing.
        item.setEnabled(!TextUtils.isEmpty(text));
        return item;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getToolbar();
        setTitles(getString(R.string.my_room), null, null, null, null);
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        // The adapter's item at the tapped position, cast back to the SettingItem built by
        // newItem.
        SettingItem item = (SettingItem) adapter.getItem(position);
        if (item.isEnabled()) {
            Utils.copyToClipboard(getContext(), item.getValue());
            Toast.makeText(getContext(), R.string.content_copied, Toast.LENGTH_SHORT).show();
        }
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
