/*
 * Builds a one-list dialog whose rows depend on whether a mood listener was set before the view is
 * created. With a listener there is a single row seeded from the "mood" argument. Without one
 * there is a title row, an empty row and one row per recent location from PresenceManager.
 * buildItems refills the items list that the LocationListAdapter shares, and the save button, row
 * taps and swipe-delete all come back through onClick. The adapter's switch comes back through
 * onCheckedChanged, and the dismiss listener is forwarded after the base dismissal.
 */
package org.belrito.iris.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.belrito.iris.adapter.LocationListAdapter;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.datamodel.ListItem;
import org.belrito.iris.datamodel.db.ContactInfo;
import org.belrito.iris.listener.MoodListener;

/**
 * With a mood listener: edits the status message (argument "mood", the current one) and hands
 * the new text to the listener. Without: the published location, either automatic (the switch)
 * or one typed in or picked from the recent ones (swipe deletes one).
 */
public class MoodDialogFragment extends BaseDialogFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    public static final String TAG = "MoodDialogFragment";

    /**
     * Read when the rows and title are built and again on save, so it has to be set before the
     * dialog is shown for both to agree.
     */
    private MoodListener moodListener;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place instead of being
     * replaced.
     */
    private final List<ListItem> items = new ArrayList<>();
    private LocationListAdapter adapter;
    private RecyclerView recyclerView;

    public void setMoodListener(MoodListener moodListener) {
        this.moodListener = moodListener;
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_recyclerview, null, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // This fragment serves as both of the adapter's listeners, for clicks and for the switch.
        adapter = new LocationListAdapter(getContext(), items, this, this);
        recyclerView.setAdapter(adapter);
        // buildItems ends with adapter.notifyDataSetChanged, so it can only run once the adapter
        // exists.
        buildItems();
        return view;
    }

    private void buildItems() {
        items.clear();
        if (moodListener != null) {
            // With no arguments bundle the row starts empty, and a bundle without "mood" gives
            // null from getString.
            items.add(new ListItem(8, getArguments() != null ? getArguments().getString("mood") : ""));
        } else {
            items.add(new ListItem(4, getString(R.string.publish_location)));
            items.add(new ListItem(8, ""));
            // Each row keeps its ContactInfo, so a tap can publish it and a swipe can remove it.
            for (ContactInfo location : PresenceManager.getInstance().getRecentLocations()) {
                ListItem item = new ListItem(6, location.getText());
                item.setContact(location);
                items.add(item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleRes(moodListener != null ? R.string.status_message : R.string.publish_location);
        setActionButtonText(R.string.save);
        setButtonClickListener(2, this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_action_btn) {
            // The text is read back from the adapter because it holds what was typed, which items
            // does not.
            String text = adapter.getMoodText();
            if (moodListener != null) {
                // Mood mode always reports, even with empty text, so a status can be cleared: null
                // becomes "" and "  busy " becomes "busy".
                moodListener.onMoodSelected(text == null ? "" : text.trim());
            } else if (!TextUtils.isEmpty(text)) {
                ContactInfo location = new ContactInfo();
                location.setText(text.trim());
                // A typed location carries the device's current time zone id.
                location.setTimeZoneId(TimeZone.getDefault().getID());
                publish(location);
            }
            dismiss();
        } else if (v.getId() == R.id.swipeDelete) {
            // The swipe control's tag is the row's ListItem, and rebuilding drops the removed
            // location from the list.
            PresenceManager.getInstance().removeRecentLocation(((ListItem) v.getTag()).getContact());
            buildItems();
        } else {
            // Any other click is a row; getChildAdapterPosition gives -1 for a view not bound to a
            // row, and rows without a contact (title, text) do nothing.
            int position = recyclerView.getChildAdapterPosition(v);
            if (position >= 0 && items.get(position).getContact() != null) {
                publish(items.get(position).getContact());
                dismiss();
            }
        }
    }

    private void publish(ContactInfo location) {
        // The location is selected before its text is published.
        PresenceManager.getInstance().selectLocation(location);
        PresenceManager.getInstance().publishLocationText(location, null);
    }

    /** The automatic-location switch. */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PresenceManager presenceManager = PresenceManager.getInstance();
        // Returning when the switch already matches the mode keeps a rebind that sets the switch
        // from fetching or deleting the location again.
        if (isChecked == presenceManager.isLocationMode(PresenceManager.LocationMode.AUTOMATIC_LOCATION)) {
            return;
        }
        if (isChecked) {
            presenceManager.setLocationMode(PresenceManager.LocationMode.AUTOMATIC_LOCATION);
            presenceManager.publishLocation(null);
        } else {
            // Turning it off sets the mode, clears the local location, then deletes the published
            // one.
            presenceManager.setLocationMode(PresenceManager.LocationMode.NO_LOCATION);
            presenceManager.clearLocation();
            presenceManager.deleteLocation(null);
        }
        // Rebinding lets the rows reflect the new mode.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The outside listener runs only after the base class has handled the dismissal.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
