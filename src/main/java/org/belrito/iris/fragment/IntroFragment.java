/*
 * Lets the user pick an availability and publishes it to the presence server. createContentView
 * builds one PresenceBean per STATES entry for PresenceAdapter. A row tap either deletes the
 * published presence (automatic) or publishes that row's PUBLISHED value, keeping the current
 * status message. The retrofit callbacks on this fragment then refresh HomeScreenActivity's
 * presence and close the dialog, or show a toast. The action button is shown only when a mood
 * listener was set, and it swaps this dialog for the status message editor.
 */
package org.belrito.iris.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapter.PresenceAdapter;
import org.belrito.iris.calls.FeatureFlags;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.listener.MoodListener;
import org.belrito.iris.util.ListHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The availability picker (menu 1031, the presence area of the menu, the profile's availability
 * row): automatic, available, away or busy, published to the presence server. Opened from the
 * profile with a mood listener, its action button also edits the status message.
 */
public class IntroFragment extends BaseDialogFragment implements ListHelper.OnItemClickListener,
        View.OnClickListener, Callback {

    public static final String TAG = "IntroFragment";

    /** The rows, each titled by its value (PresenceAdapter), and what each publishes: Busy as dnd, read as Busy. */
    private static final int[] STATES = {R.string.internal_status_automatic, R.string.internal_status_online,
            R.string.internal_status_away, R.string.internal_status_busy};
    /**
     * Indexed by row position in parallel with STATES. For example, position 3 shows the busy
     * title but publishes the dnd string.
     */
    private static final int[] PUBLISHED = {R.string.internal_status_automatic, R.string.internal_status_online,
            R.string.internal_status_away, R.string.internal_status_dnd};

    private MoodListener moodListener;
    private final List<PresenceBean> beans = new ArrayList<>();

    public void setMoodListener(MoodListener moodListener) {
        this.moodListener = moodListener;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_recyclerview, null, false);
        // Cleared first so that a recreated view does not repeat the rows.
        beans.clear();
        for (int state : STATES) {
            beans.add(new PresenceBean(getString(state)));
        }
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new PresenceAdapter(getContext(), beans));
        ListHelper.attach(recyclerView).setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleRes(R.string.availability);
        setActionButtonVisibility(moodListener != null ? View.VISIBLE : View.GONE);
        setActionButtonText(R.string.status_message);
        setButtonClickListener(2, this);
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {
        // The presence API version follows the aggregation v3 flag: 3 when the flag is set, 2
        // otherwise.
        int version = FeatureFlags.getInstance().isPresenceAggregationV3() ? 3 : 2;
        // Row 0, automatic, removes the published presence instead of publishing a value.
        if (position == 0) {
            PresenceManager.getInstance().deletePresenceRemote(version, this);
        } else {
            // The published presence becomes the own presence, so it keeps the own status message.
            PresenceBean current = PresenceManager.getInstance().getPresence();
            PresenceBean chosen = new PresenceBean(getString(PUBLISHED[position]));
            chosen.setStatus(current != null ? current.getStatus() : null);
            PresenceManager.getInstance().setPresenceRemote(version, chosen, this);
        }
    }

    /** The status message editor, with the mood listener of the profile. */
    @Override
    public void onClick(View v) {
        // The editor gets this dialog's mood listener. When the own presence has a status message,
        // it is passed as the "mood" argument.
        MoodDialogFragment moodDialog = new MoodDialogFragment();
        moodDialog.setMoodListener(moodListener);
        PresenceBean presence = PresenceManager.getInstance().getPresence();
        if (presence != null && presence.getStatus() != null) {
            Bundle args = new Bundle();
            args.putString("mood", presence.getStatus());
            moodDialog.setArguments(args);
        }
        getBaseActivity().getDialogQueue().showDialog(moodDialog, MoodDialogFragment.TAG);
        // This dialog closes once the editor is queued.
        dismiss();
    }

    @Override
    public void onResponse(Call call, Response response) {
        // An unsuccessful HTTP answer is handled like a network failure, with a null throwable, so
        // it only shows a toast and the dialog stays open.
        if (!response.isSuccessful()) {
            onFailure(call, null);
            return;
        }
        // Only HomeScreenActivity refreshes its presence display; with any other host the dialog
        // just closes.
        if (getActivity() instanceof HomeScreenActivity) {
            ((HomeScreenActivity) getActivity()).updatePresence();
        }
        dismiss();
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // The answer can arrive after the dialog has left its activity, so the toast needs a
        // context check.
        if (getContext() != null) {
            Toast.makeText(getContext(), R.string.unable_to_process, Toast.LENGTH_SHORT).show();
        }
    }
}
