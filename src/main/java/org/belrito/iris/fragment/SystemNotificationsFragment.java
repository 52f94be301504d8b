/*
 * Lists SystemNotificationManager's notifications and reloads whenever the manager signals its
 * ContentObserver. The observer is registered together with the view and removed when the view is
 * destroyed. Every clickable view is tagged with a notification code, and onClick branches on the
 * view's id. Clear asks the manager to remove the notification, more toggles a row's expansion in
 * the adapter, and any other button finishes the activity with the code as the result.
 */
package org.belrito.iris.fragment;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import java.util.ArrayList;

import org.belrito.iris.adapter.NotificationAdapter;
import org.belrito.iris.calls.SystemNotificationManager;
import org.belrito.iris.datamodel.ErrorInfo;

/**
 * The system notifications (errors the app raised) of SystemNotificationsActivity. Clear removes
 * one, more expands its text; view and retry (update, for an available upgrade) close the screen
 * and hand the notification's id back to the home screen as the result extra "id".
 */
public class SystemNotificationsFragment extends Fragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = "SystemNotificationsFragment";

    private final ArrayList<ErrorInfo> items = new ArrayList<>();
    private NotificationAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * A Handler made without a Looper uses the creating thread's looper, so onChange and refresh
     * run on that thread.
     */
    private final ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_recyclerview, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Registered before the first load, so a change during loading still triggers a reload.
        SystemNotificationManager.getInstance().registerObserver(observer);
        refresh();
        return rootView;
    }

    private void refresh() {
        items.clear();
        items.addAll(SystemNotificationManager.getInstance().getNotifications());
        // A new adapter on every reload, so rows expanded in the old one come back collapsed.
        adapter = new NotificationAdapter(getContext(), items, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Every clickable view must carry an Integer tag; a null tag throws here.
        int id = (Integer) v.getTag();
        if (v.getId() == R.id.clear) {
            SystemNotificationManager.getInstance().removeNotification(id, true);
        } else if (v.getId() == R.id.more) {
            // Matches by code rather than position, so every row with that code toggles.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getCode() == id) {
                    adapter.toggleExpanded(i);
                    adapter.notifyItemChanged(i);
                }
            }
        } else {
            // View, retry and update all land here and return the same "id" extra.
            getActivity().setResult(android.app.Activity.RESULT_OK, new Intent().putExtra("id", id));
            getActivity().finish();
        }
    }

    @Override
    public void onDestroyView() {
        // Removed before the base teardown, so a late change can't refresh a view that is gone.
        SystemNotificationManager.getInstance().unregisterObserver(observer);
        super.onDestroyView();
    }
}
