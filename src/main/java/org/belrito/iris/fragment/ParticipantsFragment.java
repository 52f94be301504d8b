/*
 * Shows a room's waiting guests and its participants in one RecyclerView through a ConcatAdapter,
 * guests first. refresh rebuilds the three shared lists from the MUCManager and PresenceManager
 * caches and notifies each part. It runs once at once from the cache, and again on the UI thread
 * when the server's participant-list call answers. Accepting or rejecting a guest calls
 * MUCManager; success starts a new participant fetch that ends in refresh through onResponse, and
 * an error refreshes from the cache.
 */
package org.belrito.iris.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.bell.btcmobile.R;

import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.MUCParticipantList;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.adapter.GuestParticipantsAdapter;
import org.belrito.iris.adapter.ParticipantsAdapter;
import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.calls.PresenceManager;
import org.belrito.iris.datamodel.db.MUCInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The participants of a chat room (argument "roomId"), fetched from the server, and above them
 * the guests waiting to join it, each accepted or rejected with a tap.
 */
public class ParticipantsFragment extends BaseDialogFragment implements View.OnClickListener,
        Callback<MUCParticipantList> {

    public static final String TAG = "ParticipantsFragment";

    private DialogInterface.OnDismissListener dismissListener;
    private String roomId;
    /**
     * These three lists are held by the adapters and are only ever cleared and refilled in place.
     */
    private final List<MUCParticipant> participants = new ArrayList<>();
    /**
     * Holds only participants that have a cached presence, so it can be shorter than participants
     * and is not index-aligned with it.
     */
    private final List<PresenceBean> presences = new ArrayList<>();
    private final List<MUCInfo> guests = new ArrayList<>();
    private ConcatAdapter adapter;

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assumes an arguments bundle; a missing "roomId" leaves roomId null, which later shows no
        // guests.
        roomId = getArguments().getString("roomId");
        View view = inflater.inflate(R.layout.common_recyclerview, null, false);
        GuestParticipantsAdapter guestAdapter = new GuestParticipantsAdapter(getContext(), guests);
        guestAdapter.setItemClickListener(this);
        adapter = new ConcatAdapter(guestAdapter, new ParticipantsAdapter(getContext(), participants, presences, ""));
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // Fills the view from the cache first; the fetch that follows updates it when the server
        // answers.
        refresh();
        MUCManager.getInstance().fetchParticipantList(roomId, this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleRes(R.string.view_participants);
        setActionButtonVisibility(View.GONE);
    }

    private void refresh() {
        participants.clear();
        presences.clear();
        // A null cache leaves participants and presences empty.
        List<MUCParticipant> cached = MUCManager.getInstance().getParticipants(roomId);
        if (cached != null) {
            participants.addAll(cached);
            for (MUCParticipant participant : cached) {
                PresenceBean presence = PresenceManager.getInstance().getCachedPresence(participant.getNickname());
                if (presence != null) {
                    presences.add(presence);
                }
            }
        }
        guests.clear();
        List<MUCInfo> pending = MUCManager.getInstance().getPendingRoomInfos();
        if (pending != null) {
            for (MUCInfo info : pending) {
                // Room ids are compared ignoring case, so "Room@x" matches "room@x".
                if (roomId != null && roomId.equalsIgnoreCase(info.getRoomJid())) {
                    guests.add(info);
                }
            }
        }
        // A concatenated adapter counts the rows of each part as the part itself reports its changes.
        adapter.getAdapters().forEach(RecyclerView.Adapter::notifyDataSetChanged);
    }

    @Override
    public void onResponse(Call<MUCParticipantList> call, Response<MUCParticipantList> response) {
        // The response body is not read, since refresh takes its data from MUCManager's cache; a
        // detached fragment skips it.
        if (getActivity() != null) {
            getActivity().runOnUiThread(this::refresh);
        }
    }

    @Override
    public void onFailure(Call<MUCParticipantList> call, Throwable t) {
    }

    /** Accept or reject of a waiting entry: a web guest's (type 2) as a guest's, a user's join request as a subscriber's. */
    @Override
    public void onClick(View v) {
        // Each accept and reject button is tagged with its row's MUCInfo.
        MUCInfo info = (MUCInfo) v.getTag();
        MUCManager muc = MUCManager.getInstance();
        // Any click that isn't on the accept button counts as a reject.
        boolean accept = v.getId() == R.id.accept;
        (info.getMucInfoType() == 2 ? (accept ? muc.acceptGcRoom(info.getIqId(), info.getRoomJid(), info.getParticipantNick())
                : muc.rejectGcRoom(info.getIqId(), info.getRoomJid(), info.getParticipantNick()))
                : accept ? muc.acceptGuestJoin(info) : muc.rejectGuestJoin(info))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> MUCManager.getInstance().fetchParticipantList(roomId, this), error -> refresh());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            // The outside listener is called only after the base dismissal.
            dismissListener.onDismiss(dialog);
        }
    }
}
