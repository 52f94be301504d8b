/*
 * Tracks multi-user chat room state: push events handled in handleEvent trigger a fetch of the
 * server's MUC queue, whose entries are stored in the local database under numeric types (1 room
 * events, 2 guest client joins, 3 invitations, 4 join requests and their outcomes), then
 * notifications, dialogs and broadcasts are raised from that data. Join, leave, access-request and
 * guest accept/reject calls go through HttpManager callbacks, most of them wrapped in RxJava
 * Observables that send nothing until subscribed. One lazily created instance shares the active
 * room id list (kept as JSON in preferences), the cached own-room configuration, a per-room
 * participant cache and a list of PendingRequest entries that hold back duplicate joins and
 * leaves. The queue and room-list fetches need a live HomeScreenActivity registered through
 * setActivity and return early without one. Observers learn of changes through dispatchChange with
 * URIs built from string resources and through local broadcasts.
 */
package org.belrito.iris.calls;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObservable;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ca.bell.btcmobile.R;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.MUCBaseInfo;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.request.AuthoriseMUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.MUCGuestRequest;
import com.belrito.android.umslibrary.request.MUCJoinRoomRequest;
import com.belrito.android.umslibrary.response.MUCParticipantList;
import com.belrito.android.umslibrary.response.MUCQueueResponse;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomListResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.model.ChatContact;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.activity.FragmentBaseActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.SplashActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.ErrorInfo;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.text.StatusFormatter;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.DateFormatter;
import org.belrito.iris.util.MucParticipantComparator;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Manages the states of Multiple User Chat messages
 */
public class MUCManager extends ContentObservable {

    private static final String TAG = "MUCManager";

    /**
     * Created on the first getInstance call; clearInstance sets it back to null, so the next
     * getInstance builds a fresh manager that reloads the stored room list.
     */
    private static MUCManager instance;

    /**
     * Comes from Utils.getContext() and is cast straight to IrisApp in handleEvent, fetchMucQueue
     * and showNotification, so it has to be the application object itself.
     */
    private final Context context;

    /**
     * Single-shot timer armed by awaitPushMessage; it is non-null only while a 5-second wait for a
     * push is outstanding.
     */
    private Timer timeoutTimer;

    /**
     * Requests in flight, told apart by room jid and event type through PendingRequest.equals. A
     * CopyOnWriteArrayList, so contains and indexOf read a snapshot while network callbacks add or
     * remove entries.
     */
    private List<PendingRequest> pendingRequests;

    /**
     * Configuration of the user's own room, fetched once by fetchRoomConfiguration; while it is
     * null, getRoomConfig falls back to the JSON copy saved under KEY_ROOM_CONFIG.
     */
    private MUCRoomConfigResponse roomConfig;

    /**
     * Room jids the user is in, loaded from the MUC_ACTIVE_ROOM_LIST preference. It stays null
     * until a non-empty value has been stored, so every reader checks for null first.
     */
    private ArrayList<String> activeRoomIds;

    /**
     * First room present in the latest active list but absent from the previous one;
     * refreshActiveRoomList clears it at the start and asks the home screen to open it when it
     * gets set.
     */
    private String pendingRoomJid;

    /**
     * Weak so the long-lived manager does not keep an activity alive; getActivity also treats a
     * finishing activity as absent.
     */
    private WeakReference<FragmentActivity> activityRef;

    /**
     * Non-null from the start of handlePendingIntent until its delayed run one second later, which
     * also clears pendingIntent; while both fields are set, further handlePendingIntent calls
     * return at once.
     */
    private Runnable clearPendingIntentTask;
    /**
     * Holds the list of participants in room with roomJID as key
     */
    private Hashtable<String, List<MUCParticipant>> participantsByRoom = new Hashtable<String, List<MUCParticipant>>();

    /**
     * Cache room name
     */
    private Hashtable<String, String> roomNameCache = new Hashtable<String, String>();

    /**
     * Private so getInstance is the only way to get a manager; the pending list and the stored
     * room list are ready before any caller can use it.
     */
    private MUCManager(Context context) {
        this.context = context;
        this.pendingRequests = new CopyOnWriteArrayList<>();
        // Restores the room ids saved by the last successful refreshActiveRoomList, so
        // isActiveRoom and hasActiveRoomPrefix give answers before the network replies.
        loadActiveRoomList();
    }

    public static MUCManager getInstance() {
        if (instance == null) {
            instance = new MUCManager(Utils.getContext());
        }
        return instance;
    }

    // Removes the singleton instance within the application
    public static void clearInstance() {
        instance = null;
    }

    /**
     * Copy of a launch intent stored by setPendingMucIntent. While it is set, a successful queue
     * fetch replays it through handlePendingIntent in place of the usual room refresh and
     * broadcasts; most handling paths set it back to null when they are done.
     */
    private Intent pendingIntent = null;

    /**
     * Use android broadcast messaging to communicate with activity classes.
     *
     * @param event
     * @param data
     */
    private void broadcastEvent(String event, Bundle data) {
        // Receivers registered for the action named by this resource get a message bundle whose
        // type is the event name and whose data is the given bundle, which callers may pass as
        // null.
        Intent intent = new Intent(context.getString(R.string.gcm_broadcast_event_name));
        Bundle bundle = new Bundle();
        bundle.putString("type", event);
        bundle.putBundle("data", data);
        intent.putExtra("message", bundle);
        // LocalBroadcastManager delivers only to receivers inside this app's process.
        LocalBroadcastManager.getInstance(context).
                sendBroadcast(intent);
    }

    /**
     * Receive MUC event notification
     *
     * @param event
     * @param messageData
     * @return true if the event has been handled.
     */
    public boolean handleEvent(String event, Bundle messageData) {
        // Returns false for any event name the switch does not list, so the caller can handle
        // those elsewhere.
        boolean handled = false;
        // Read once, before the switch. The invite, accepted and rejected notifications are shown
        // only when the home screen is hidden; when it is visible, fetchMucQueue broadcasts the
        // same events to it after the queue is saved.
        boolean isHomeScreenVisible = ((IrisApp) context).isHomeScreenVisible();
        switch (event) {
            case "MUC_SELF_JOIN":
            case "MUC_PARTICIPANT_JOIN":
            case "MUC_SELF_LEAVE":
            case "MUC_PARTICIPANT_LEAVE":
            case "MUC_SELF_KICK":
            case "MUC_PARTICIPANT_KICK":
                // A push has arrived, so the 5-second fallback armed by awaitPushMessage is no
                // longer needed, and the queue is fetched directly.
                cancelAwaitPushMessage();
                fetchMucQueue(messageData);
                handled = true;
                break;
            case "MucInvite":
                if (!isHomeScreenVisible) {
                    showRoomInviteNotification(event, messageData);
                }
                cancelAwaitPushMessage();
                fetchMucQueue(messageData);
                handled = true;
                break;
            // Guest join notifications are shown whether or not the home screen is visible.
            case "GcJoin":
                showGcJoinNotification(event, messageData);
                cancelAwaitPushMessage();
                fetchMucQueue(messageData);
                handled = true;
                break;
            // Unlike the other cases, this one leaves any running wait timer in place.
            case "MUC_JOIN_REQUEST":
                showAccessRequestNotification(event, messageData);
                fetchMucQueue(messageData);
                handled = true;
                break;
            case "MUC_JOIN_ACCEPTED":
                cancelAwaitPushMessage();
                if (!isHomeScreenVisible) {
                    showAccessAcceptedNotification(event, messageData);
                }
                fetchMucQueue(messageData);
                handled = true;
                break;
            case "MUC_JOIN_REJECTED":
                cancelAwaitPushMessage();
                if (!isHomeScreenVisible) {
                    showAccessDeclinedNotification(event, messageData);
                }
                handled = true;
                // fetchMucQueue uses its bundle only for the MUC_JOIN_ACCEPTED broadcast, so null
                // is enough here.
                fetchMucQueue((Bundle) null);
                break;
            case "MUC_CREATED":
                cancelAwaitPushMessage();
                fetchMucQueue((Bundle) null);
                AppLog.logDebug(TAG, "[CreateRoom] muc room created");
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Returns true if the room has been loaded into the active room list.
     *
     * @param from
     * @return
     */
    private boolean isActiveRoom(String from) {
        // Case-insensitive linear scan that returns false while the active list has not been
        // loaded yet.
        boolean contains = false;
        if (activeRoomIds != null) {
            for (String id : activeRoomIds) {
                if (id.equalsIgnoreCase(from)) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * Show invitation notification.
     *
     * @param event
     * @param messageData
     */
    private void showRoomInviteNotification(String event, Bundle messageData) {
        // Three intents open SplashActivity: a tap on the body, the Accept action and the Reject
        // action. Each carries the push bundle under its own extra key, and handlePendingIntent
        // later picks its branch by that key.
        Intent actionIntent = new Intent(context, SplashActivity.class);
        actionIntent.putExtra("launch-type", event);
        actionIntent.putExtra("mucinvite", messageData);

        Intent acceptIntent = new Intent(context, SplashActivity.class);
        acceptIntent.putExtra("launch-type", event);
        acceptIntent.putExtra("mucAcceptInviteNotification", messageData);

        Intent rejectIntent = new Intent(context, SplashActivity.class);
        rejectIntent.putExtra("launch-type", event);
        rejectIntent.putExtra("mucRejectInviteNotification", messageData);

        String from = messageData.getString("jid");
        String inviter = messageData.getString("room-inviter");
        String inviterJid = messageData.getString("room-inviter-jid");
        String alert = messageData.getString("silent-alert");
        // Only the exact lowercase text true makes the notification silent; a missing key or any
        // other value leaves the sound on. The other notification builders parse the flag the same
        // way.
        boolean silent = alert != null && "true".equals(alert) ? true : false;

        // Invites for rooms whose jid contains -unique- or that the user has already joined get no
        // notification; processQueueResponse drops such invites from the stored queue with the
        // same test.
        if (!TextUtils.isEmpty(from) && (from.contains("-unique-") || isActiveRoom(from))) {
            AppLog.logDebug(TAG, "Ignore room invite");
        } else {

            // When the push has no inviter name, the stored contact name is tried next, and the
            // raw inviter jid is the last resort in the message.
            if (TextUtils.isEmpty(inviter)) {
                ContactRecord contact = ContactsManager.getInstance().lookupContact(inviterJid);
                if (contact != null) {
                    inviter = Utils.getFormattedStoredName(contact);
                }
            }

            String message = context.getResources().getString(
                    R.string.pn_room_invite_content, TextUtils.isEmpty(inviter) ? inviterJid : inviter);
            String title = context.getResources().getString(R.string.pn_room_invite_title);

            // The room jid becomes the notification tag, so a second invite for the same room
            // replaces the first, and cancelNotification(roomJid) removes it.
            showNotification(actionIntent, acceptIntent, rejectIntent, from, event, title, message,
                    null, silent);
        }
    }

    /**
     * Show notification when guest join the My Room
     *
     * @param event
     * @param messageData
     */
    private void showGcJoinNotification(String event, Bundle messageData) {
        Intent actionIntent = new Intent(context, SplashActivity.class);
        actionIntent.putExtra("launch-type", event);
        actionIntent.putExtra("mucgcjoin", messageData);

        Intent acceptIntent = new Intent(context, SplashActivity.class);
        acceptIntent.putExtra("launch-type", event);
        acceptIntent.putExtra("mucAcceptGcJoinInviteNotification", messageData);

        Intent rejectIntent = new Intent(context, SplashActivity.class);
        rejectIntent.putExtra("launch-type", event);
        rejectIntent.putExtra("mucRejectGcJoinInviteNotification", messageData);

        String displayName = messageData.getString("displayName");
        String sender = messageData.getString("sender");

        String alert = messageData.getString("silent-alert");
        boolean silent = alert != null && "true".equals(alert) ? true : false;

        String message = context.getResources().getString(
                R.string.guest_request_join_message, displayName);
        String title = context.getResources().getString(R.string.guest_request_join_title);

        // Tagged with the guest's sender value; handlePendingIntent and
        // dismissGuestJoinNotification later pass that same value to cancelNotification.
        showNotification(actionIntent, acceptIntent, rejectIntent, sender, event, title, message,
                null, silent);
    }

    /**
     * Show the room request notification
     *
     * @param event       Event type
     * @param messageData The message json
     */
    public void showAccessRequestNotification(String event, Bundle messageData) {

        // Configure pending intent to used when the notification has been clicked.
        Intent actionIntent = new Intent(context, SplashActivity.class);
        actionIntent.putExtra("launch-type", event);
        actionIntent.putExtra("mucAccessRequest", messageData);

        // Notification content
        messageData.getString("display-name");
        String sender = messageData.getString("sender");

        String alert = messageData.getString("silent-alert");
        boolean silent = alert != null && "true".equals(alert) ? true : false;

        String message = context.getResources().getString(
                R.string.subscriber_request_pending);

        // No title and no action buttons. The body tap carries the bundle under mucAccessRequest,
        // and handlePendingIntent tells request, accepted and declined apart by the launch-type
        // extra.
        showNotification(actionIntent, null, null, sender, event, null, message,
                null, silent);
    }

    /**
     * Show a notification the room request has been accepted
     *
     * @param event       Event type
     * @param messageData Json String
     */
    public void showAccessAcceptedNotification(String event, Bundle messageData) {

        // Configure pending intent to used when the notification has been clicked.
        Intent actionIntent = new Intent(context, SplashActivity.class);
        actionIntent.putExtra("launch-type", event);
        // Uses the same extra key as the request and declined notifications; only launch-type
        // separates them.
        actionIntent.putExtra("mucAccessRequest", messageData);

        String sender = messageData.getString("sender");

        String alert = messageData.getString("silent-alert");
        boolean silent = alert != null && "true".equals(alert) ? true : false;

        String message = context.getString(R.string.access_to_room_accepted);

        showNotification(actionIntent, null, null, sender, event, null, message,
                null, silent);
    }

    /**
     * Show a notification the room request has been declined
     *
     * @param event       Event type
     * @param messageData Json String
     */
    public void showAccessDeclinedNotification(String event, Bundle messageData) {

        Intent actionIntent = new Intent(context, SplashActivity.class);
        actionIntent.putExtra("launch-type", event);
        actionIntent.putExtra("mucAccessRequest", messageData);

        String sender = messageData.getString("sender");

        String alert = messageData.getString("silent-alert");
        boolean silent = alert != null && "true".equals(alert) ? true : false;

        String message = context.getString(R.string.access_to_room_declined);

        showNotification(actionIntent, null, null, sender, event, null, message,
                null, silent);
    }

    /**
     * Clean up the stored pending request.
     *
     * @param roomJid         Room JID.
     * @param pendingEvent    pending event
     */
    private void removePendingRequest(String roomJid, String pendingEvent) {
        // The new PendingRequest is just a search key: remove matches through equals, which
        // compares event type and room jid without case and ignores the timestamp. Only the first
        // match is removed.
        PendingRequest pendingRequest = new PendingRequest(roomJid, pendingEvent);
        pendingRequests.remove(pendingRequest);
    }

    /**
     * Add the PendingRequest instance to the internal pending queue.
     *
     * @param roomJid      Room jid
     * @param pendingEvent Pending event
     * @return Returns true if the pending request is added successfully.
     */
    private boolean addPendingRequest(String roomJid, String pendingEvent) {
        // contains uses the same equals, so each room and event pair gets one entry. Unlike
        // tryAddJoinRequest, an existing entry is never replaced, however old it is.
        PendingRequest pendingRequest = new PendingRequest(roomJid, pendingEvent);
        if (pendingRequests.contains(pendingRequest)) {
            return false; // return false indicates the pending request is already in the queue
        }
        pendingRequests.add(pendingRequest);
        return true;
    }

    /**
     * Waits for push message.
     */
    public void awaitPushMessage() {

        // Cancel waiting if necessary
        AppLog.logDebug(TAG, "awaitPushMessage...");
        // Any earlier timer is cancelled first, so at most one fallback fetch is scheduled at a
        // time.
        cancelAwaitPushMessage();

        timeoutTimer = new Timer();
        // If no push cancels the timer through handleEvent within 5000 ms, the queue is fetched
        // anyway. The task runs on the Timer's own background thread, not on the main thread.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                AppLog.logDebug(TAG, "MUC Queue wait time out");
                fetchMucQueue((Bundle) null);
            }
        }, 5000); // wait for 5 seconds
    }

    /**
     * Cancel previously sent request.
     */
    public void cancelAwaitPushMessage() {
        // Timer.cancel also drops the scheduled task. A cancelled Timer cannot schedule again, so
        // the field is cleared and awaitPushMessage creates a new one.
        if (timeoutTimer != null) {
            AppLog.logDebug(TAG, "cancelAwaitPushMessage...");
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Fetch the mucQueue from backend when receiving a push notification.
     */
    public void fetchMucQueue(final Bundle messageData) {

        // Returns without sending a request when no usable activity is registered or the home
        // screen reports itself inactive. The cast expects setActivity to have received a
        // HomeScreenActivity.
        if (getActivity() == null || ((HomeScreenActivity) getActivity()).isInactive()) {
            AppLog.logDebug(TAG, "fetchMUCQueue activity instance not created");
            return;
        }
        AppLog.logDebug(TAG, "fetchMUCQueue");
        HttpManager.getInstance().getMucQueue(new Callback<MUCQueueResponse>() {
            @Override
            public void onResponse(Call<MUCQueueResponse> call, Response<MUCQueueResponse> response) {
                // Checked again because the activity can finish or go inactive while the request
                // is in flight.
                if (getActivity() == null || ((HomeScreenActivity) getActivity()).isInactive()) {
                    return;
                }
                MUCQueueResponse body = response.body();
                if (response.isSuccessful() && body != null) {
                    // The queue is written to the database before any of the reads below, so they
                    // see the new entries.
                    processQueueResponse(body);
                    // A stored launch intent is replayed as a copy, and the room refresh and
                    // broadcasts below are skipped for this fetch.
                    if (pendingIntent != null) {
                        handlePendingIntent(getActivity(), new Intent(pendingIntent));
                    } else {
                        refreshActiveRoomList();
                        if (((IrisApp) context).isHomeScreenVisible()) {
                            // Type 3 is the type processQueueResponse gives invitations, so a
                            // non-empty list means invites are waiting to be shown.
                            List<MUCInfo> pendingList = ((IrisApp) context.getApplicationContext()).getDatabase().getMucInfosByType(
                                    3, null);
                            if (pendingList != null && pendingList.size() > 0) {
                                broadcastEvent("MucInvite", null);
                            }

                            // Shows or removes the pending guest notification, then tells
                            // observers of the gc join URI to reload.
                            getInstance().updatePendingGuestNotification();
                            dispatchChange(false, Uri.parse(context.getString(R.string.mucgcjoinupdate)));

                            // Both lists come from type-4 entries with the given status (see
                            // getMucInfoByStatus). Each broadcast goes out only when such entries
                            // exist, and only the accepted one forwards the push bundle.
                            List<MUCInfo> pendingReject = getMucInfoByStatus("join_rejected");
                            if (pendingReject != null && pendingReject.size() > 0) {
                                broadcastEvent("MUC_JOIN_REJECTED", null);
                            }
                            List<MUCInfo> pendingAccepted = getMucInfoByStatus("join_accepted");
                            if (pendingAccepted != null && pendingAccepted.size() > 0) {
                                broadcastEvent("MUC_JOIN_ACCEPTED", messageData);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<MUCQueueResponse> call, Throwable t) {
                AppLog.logException(TAG, "fetchMUCQueue.onFailure", t);
            }
        });
    }

    /**
     * Wrapper method to join room without access password
     *
     * @param roomId Room Jid
     * @return an observable
     */
    public Observable<String> joinRoom(String roomId) {
        // Passes no activity and no owner, so a locked room cannot reach the access-request
        // dialog; the emitter reports an error in that case.
        return requestJoinRoom(null, null, roomId, null);
    }

    /**
     * Join room
     *
     * @param owner    The room JID of the room owner
     * @param roomJid  To join an open room, the roomJid retrieved from the MUC queue can be used here for parameter «roomId»
     * @param mucKey   Room password
     * @param activity Activity Instance
     */
    public Observable<String> requestJoinRoom(Activity activity, String owner, String roomJid,
                                              String mucKey) {
        // Observable.create defers performJoinRoom until subscribe, so nothing is sent before
        // then, and each subscription sends its own join request.
        return Observable.
                create(emitter -> performJoinRoom(roomJid, activity, mucKey, owner, emitter));
    }

    /**
     * Join room
     *
     * @param activity Context activity instance
     * @param owner    room owner
     * @param mucKey   Room password
     * @param roomJid  Room JID.
     * @param emitter  for async operation to fragment
     */
    private void performJoinRoom(String roomJid, Activity activity, String mucKey, String owner,
                                 ObservableEmitter<String> emitter) {

        // A second join for the same room within 60 seconds of the first is not sent; the
        // subscriber gets processing, and a toast is shown when an activity is given.
        boolean shouldProcess = tryAddJoinRequest(roomJid, false);
        if (!shouldProcess) {
            AppLog.logDebug(TAG, "Join room request is processing");
            if (activity != null) {
                Toast.makeText(activity, activity.getString(R.string.request_processing),
                        Toast.LENGTH_SHORT).show();
            }
            // The duplicate case completes normally with the value processing, so subscribers have
            // to check the value rather than treat any onNext as a successful join.
            emitter.onNext("processing");
            emitter.onComplete();
            return;
        }

        // The request is filled from the signed-in user's profile; mucKey stays null when the room
        // is joined without a password.
        UserProfileData userProfileData = XsiSessionManager.getInstance().getUserProfileData();
        MUCJoinRoomRequest mucJoinRoomRequest = new MUCJoinRoomRequest();
        mucJoinRoomRequest.setFirstName(userProfileData.getFirstName());
        mucJoinRoomRequest.setLastName(userProfileData.getLastName());
        mucJoinRoomRequest.setPhoneId(userProfileData.getOwnPhoneNumber());
        mucJoinRoomRequest.setMucKey(mucKey);

        HttpManager.getInstance().joinRoom(roomJid, mucJoinRoomRequest, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                UMSResponse body = response.body();
                boolean success = false;

                boolean needToRemove = true;
                // The status checks run only when the body holds a non-empty code; otherwise
                // success stays false and the request ends as a failure below.
                if (body != null && body.getStatus() != null && !TextUtils.isEmpty(body.getStatus()
                        .getCode())) {
                    // With code 0000101 a pending MUC_SELF_JOIN is recorded and the 5-second wait
                    // starts, so the queue is fetched by push or by timeout; processQueueResponse
                    // removes that entry when the user's own join appears in the queue.
                    if (body.getStatus().getCode().equalsIgnoreCase("0000101")) {
                        success = true;
                        addPendingRequest(roomJid, "MUC_SELF_JOIN");
                        awaitPushMessage();
                    } else if (body.getStatus().getCode().equalsIgnoreCase("0000102")) {
                        // With code 0000102 the active room list is refreshed at once, without
                        // waiting for a push.
                        success = true;
                        refreshActiveRoomList();
                    } else if ("mucKey Is Missing or empty field".equalsIgnoreCase(body.getStatus().getMessage())) {
                        // Room is locked
                        AppLog.logDebug(TAG, "JoinRoom is locked, request for access");
                        // A locked room is recognised by the status message text, not by a code.
                        // Only with an activity and an owner does fetchRoomConfigAndJoin take over
                        // the emitter; otherwise the request fails below.
                        if (activity != null && !TextUtils.isEmpty(owner)) {
                            needToRemove = false;
                            // Renews the join entry's timestamp so the 60-second duplicate window
                            // counts from the configuration fetch.
                            tryAddJoinRequest(roomJid, true);
                            fetchRoomConfigAndJoin(activity, owner, roomJid, emitter);
                        }
                    }
                }
                // Every other outcome clears the join entry so that a retry is accepted at once,
                // then ends the stream with success or a generic error.
                if (needToRemove) {
                    removePendingRequest(roomJid, "MUC_JOIN_REQUEST");
                    if (success) {
                        emitter.onNext("success");
                        emitter.onComplete();
                    } else {
                        emitter.onError(new Exception("error"));
                    }
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                removePendingRequest(roomJid, "MUC_JOIN_REQUEST");
                emitter.onError(t);
            }
        });
    }

    /**
     * Check if the old request needs cleanup and create a PendingRequest object.
     * Then try to add the PendingRequest object to the queue.
     *
     * @param roomJid      Room Jid
     * @param shouldUpdate Replace an existing request even if it has not expired yet
     * @return true when the request object is added to the queue
     */
    private boolean tryAddJoinRequest(String roomJid, boolean shouldUpdate) {
        // Example: an entry made at t=0 blocks a call at t=30 s (delta 30000 is not over 60000)
        // but is replaced at t=61 s, or at any time when shouldUpdate is true; the replacement
        // takes the current time as its timestamp.
        PendingRequest pendingRequest = new PendingRequest(roomJid, "MUC_JOIN_REQUEST");
        int index = pendingRequests.indexOf(pendingRequest);
        if (index != -1) {
            PendingRequest oldRequest = pendingRequests.get(index);
            long delta = System.currentTimeMillis() - oldRequest.getTimestamp();
            if (delta > TimeUnit.SECONDS.toMillis(60) || shouldUpdate) {
                pendingRequests.remove(index);
            } else {
                return false;
            }
        }
        // Added only after any old entry was removed, so one room keeps a single join entry.
        pendingRequests.add(pendingRequest);
        return true;
    }

    /** Rx Joining room access **/

    /**
     * Fetch room configuration information. The access password will be acquired from this api.
     *
     * @param activity Activity instance
     * @param owner    Account name(real JID) which the room belongs to
     * @param roomJid  Room JID
     * @param emitter  Emitter
     */
    private void fetchRoomConfigAndJoin(Activity activity, String owner, String roomJid, Emitter<String> emitter) {

        // The owner is only logged and handed on to the dialog; the configuration itself is
        // requested for roomJid in the user's own domain.
        AppLog.logDebug(TAG, "Fetch room config " + owner);
        String domain = PreferenceUtil.getInstance()
                .getDomain(HttpManager.getInstance().getUserJid());

        HttpManager.getInstance().fetchRoomConfiguration(domain, roomJid, new Callback<MUCRoomConfigResponse>() {
            @Override
            public void onResponse(Call<MUCRoomConfigResponse> call, Response<MUCRoomConfigResponse> response) {
                boolean success = false;
                if (response.isSuccessful() && response.body() != null) {
                    MUCRoomConfigResponse roomConfigResponse = response.body();
                    if (roomConfigResponse != null && roomConfigResponse.getConfig() != null) {
                        success = true;
                        // With no approval required the room is joined straight away; otherwise
                        // the access dialog asks whether to send an access request.
                        if (!roomConfigResponse.isJoinRequiresApproval()) {
                            // The join entry is cleared first so tryAddJoinRequest accepts the
                            // direct join, whose outcome the emitter reports. For an access
                            // request the emitter below reports "success" as soon as the
                            // configuration is read, before the request has finished.
                            removePendingRequest(roomJid, "MUC_JOIN_REQUEST");
                            // The inner join's onNext, onError and onComplete are passed one to
                            // one to this emitter, so the caller sees the real join outcome.
                            joinRoom(roomJid).subscribe(emitter::onNext, emitter::onError, emitter::onComplete);
                            return;
                        } else {
                            showAccessRequestDialog(activity, owner, roomJid, RoomJoinState.REQUEST);
                        }
                    }
                }
                // update the emitter
                if (success) {
                    emitter.onNext("success");
                    emitter.onComplete();
                } else {
                    // Clearing the join entry on failure lets the user retry immediately instead
                    // of waiting out the 60-second window.
                    removePendingRequest(roomJid, "MUC_JOIN_REQUEST");
                    emitter.onError(new Exception("error"));
                }
            }

            @Override
            public void onFailure(Call<MUCRoomConfigResponse> call, Throwable t) {
                AppLog.logException(TAG, "Failed to fetch others room config", t);
                // update the emitter
                removePendingRequest(roomJid, "MUC_JOIN_REQUEST");
                emitter.onError(new Exception("error"));
            }
        });
    }

    /**
     * Show join room requests dialog.
     *
     * @param activity Activity instance
     * @param owner    Account name(REAL JID) which the room belongs to
     * @param roomJid  Room JID
     */
    private void showAccessRequestDialog(Activity activity, String owner, String roomJid, RoomJoinState state) {
        AppLog.logDebug(TAG, "show confirmation dialog to join room access :: " + owner);

        // Dismisses any progress indicator left from the join attempt before the dialog appears.
        Utils.dismissProgress();

        ContactRecord contact = ContactsManager.getInstance().lookupContact(owner);
        // The title uses the owner's stored contact name, or the raw owner jid when the contact is
        // not known.
        String formattedName = contact != null ? Utils.getFormattedStoredName(contact) : owner;

        String title = context.getString(R.string.access_to_room_title, formattedName);
        String message = null;
        String acceptText = null;
        // DECLINED and TIMEOUT both show a retry button and differ only in their message; REQUEST,
        // which falls to the last branch, offers request access.
        if (state == RoomJoinState.DECLINED) {
            message = context.getString(R.string.access_to_room_declined);
            acceptText = context.getString(R.string.retry);
        } else if (state == RoomJoinState.TIMEOUT) {
            message = context.getString(R.string.access_to_room_time_out);
            acceptText = context.getString(R.string.retry);
        } else {
            message = context.getString(R.string.access_to_room_content);
            acceptText = context.getString(R.string.request_access);
        }
        Utils.showDialog(activity, title, message, acceptText,
                context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positive sends the access request and shows progress until it completes;
                        // negative drops the join entry so a later join attempt is not held back
                        // by the 60-second window.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Observable<String> request = sendAuthoriseJoinRequest(owner, roomJid);
                            Utils.showProgress(activity, "");
                            // The Observable was built before the progress was shown, but the
                            // request is only sent here, on subscribe.
                            request.subscribe(s -> onAccepted(s),
                                    e -> onAcceptFailed(roomJid, e));
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            // Clear
                            removePendingRequest(roomJid, "MUC_JOIN_REQUEST");
                        }
                    }

                    // After the server takes the request, the manager waits up to 5 seconds for a
                    // push; the join entry stays in place until a later step clears it.
                    private void onAccepted(String s) {
                        Utils.dismissProgress();
                        MUCManager.this.awaitPushMessage();
                    }

                    // A failed request removes the join entry so the user can try again at once.
                    private void onAcceptFailed(String roomJid, Throwable e) {
                        removePendingRequest(roomJid, "MUC_JOIN_REQUEST");
                        Utils.dismissProgress();
                    }
                });
    }

    /**
     * Request access to the owner's room.
     *
     * @param owner
     * @param roomJid
     * @return an observable emitting "success" once the request is sent
     */
    private Observable<String> sendAuthoriseJoinRequest(String owner, String roomJid) {
        AppLog.logDebug(TAG, "send request to authorise the join room " + owner);
        tryAddJoinRequest(roomJid, true); // update the timestamp
        AuthoriseMUCJoinRoomRequest authoriseMUCJoinRoomRequest = new AuthoriseMUCJoinRoomRequest();
        authoriseMUCJoinRoomRequest.setOwner(owner);

        // Falls back to the display name when the first name is empty; when the user's own contact
        // is unknown, no names are sent at all.
        ChatContact contactInfo = ContactsManager.getInstance().getOwnContactInfo();
        if (contactInfo != null) {
            String firstName = !TextUtils.isEmpty(contactInfo.getFirstName()) ?
                    contactInfo.getFirstName() : contactInfo.getDisplayName();
            authoriseMUCJoinRoomRequest.setFirstName(firstName);
            authoriseMUCJoinRoomRequest.setLastName(contactInfo.getLastName());
        }
        // Sent as the text 60, the same length as the window tryAddJoinRequest applies locally.
        authoriseMUCJoinRoomRequest.setTimeout("60");

        // The domain is read when the Observable is built, not when it is subscribed.
        String domain = PreferenceUtil.getInstance().getDomain(HttpManager.getInstance().getUserJid());
        return Observable.create(
                emitter -> performAuthoriseJoinRequest(domain, roomJid, authoriseMUCJoinRoomRequest,
                        emitter));
    }

    /**
     * Send the authorise join room request to the backend
     *
     * @param domain
     * @param roomJid
     * @param authoriseMUCJoinRoomRequest
     * @param emitter
     */
    private void performAuthoriseJoinRequest(String domain, String roomJid,
                                             AuthoriseMUCJoinRoomRequest authoriseMUCJoinRoomRequest,
                                             ObservableEmitter<String> emitter) {
        HttpManager.getInstance().authoriseJoinRoom(domain, roomJid, authoriseMUCJoinRoomRequest,
                new Callback<UMSResponse>() {
                    @Override
                    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                        boolean handled = false;
                        // Only status code 0000303 counts as sent. Any other body, or none, is
                        // routed to onFailure with a null throwable, so the log gets no exception
                        // and subscribers get a generic error.
                        if (response.body() != null) {
                            UMSResponse body = response.body();
                            if (body != null && body.getStatus() != null &&
                                    "0000303".equalsIgnoreCase(body.getStatus().getCode())) {
                                handled = true;
                                AppLog.logDebug(TAG, "Muc join room access request sent");
                                emitter.onNext("success");
                                emitter.onComplete();
                            }
                        }
                        if (!handled) {
                            onFailure(call, null);
                        }
                    }

                    @Override
                    public void onFailure(Call<UMSResponse> call, Throwable t) {
                        AppLog.logException(TAG, "Failed to send request to authorise the join room", t);
                        // failed
                        emitter.onError(new Exception("error"));
                    }
                });
    }

    /**
     * Upon receiving the guest request accepted push message, retrieve the details from the push
     * message and perform the join room request again.
     *
     * @param messageData Bundle
     */
    public void acceptSubscriberRequest(Bundle messageData) {
        // Values from the push bundle are only defaults; the stored entries below can replace
        // them.
        String key = null;
        String roomJid = null;
        String sender = null;
        if (messageData != null) {
            key = messageData.getString("muckey");
            roomJid = messageData.getString("mucroom");
            sender = messageData.getString("sender");
            AppLog.logDebug(TAG, "Subscriber request accepted ");
        }
        DatabaseManager db = ((IrisApp) context.getApplicationContext()).getDatabase();
        List<MUCInfo> list = getInstance().getMucInfoByStatus("join_accepted");
        // Each stored join_accepted entry overrides key, nick and room where its own value is
        // non-empty, and the first entry leaving all three set triggers the join. With no such
        // entries stored, nothing is joined even when the bundle has all three values.
        if (list != null && list.size() > 0) {
            for (MUCInfo info : list) {
                if (!TextUtils.isEmpty(info.getMucKey())) {
                    key = info.getMucKey();
                }
                if (!TextUtils.isEmpty(info.getParticipantNick())) {
                    sender = info.getParticipantNick();
                }
                if (!TextUtils.isEmpty(info.getRoomJid())) {
                    roomJid = info.getRoomJid();
                }
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(roomJid) && !TextUtils.isEmpty(sender)) {
                    // To Join the room
                    AppLog.logDebug(TAG, "Join Room " + sender);
                    // Drops the old join entry first, so the duplicate check in performJoinRoom
                    // does not answer processing.
                    removePendingRequest(roomJid, "MUC_JOIN_REQUEST");
                    // The sender goes in as the owner and no activity is given, so if the room
                    // still reports locked the join simply fails; both outcomes are ignored.
                    requestJoinRoom(null, sender, roomJid, key).subscribe(
                            s -> {
                            }, // ignore result
                            e -> {
                            });
                    // Deletes this sender's type-4 entries with status join_accepted; break stops
                    // after the first join.
                    db.deleteMucInfos(sender, 4, "join_accepted");
                    break;
                }
            }
        }
    }

    /**
     * Offer to request the room access again after the request has been rejected.
     */
    public void rejectSubscriberRequest(Activity activity) {
        AppLog.logDebug(TAG, "Subscriber request rejected");
        DatabaseManager db = ((IrisApp) context.getApplicationContext()).getDatabase();
        List<MUCInfo> list = getInstance().getMucInfoByStatus("join_rejected");
        if (list != null && list.size() > 0) {
            // Only the first rejected entry is handled. The dialog opens in the DECLINED state
            // offering a retry, and the entry is deleted right after, so it is not offered again.
            MUCInfo info = list.get(0);
            if (info != null) {
                // Let user can request again
                AppLog.logDebug(TAG, "Subscriber request rejected retry");
                showAccessRequestDialog(activity, info.getParticipantNick(), info.getRoomJid(), RoomJoinState.DECLINED);
                db.deleteMucInfos(info.getParticipantNick(), 4, "join_rejected");
            }
        }
    }


    /**
     * Return the subscriber MUC request objects with the given status.
     */
    public List<MUCInfo> getMucInfoByStatus(String status) {
        // Type 4 is the type processQueueResponse gives join_request, join_accepted and
        // join_rejected entries; returns null when the database is not available.
        DatabaseManager db = ((IrisApp) context.getApplicationContext()).getDatabase();
        return (db != null) ? db.getMucInfosByType(4, status) : null;
    }

    /**
     * Accept the current guest user request
     *
     * @param info MUCInfo instance
     */
    public Observable<String> acceptGuestJoin(MUCInfo info) {
        return Observable.create(
                emitter -> performAcceptGuestJoin(info, emitter));
    }

    /**
     * The guest's nick is used both as the path sender and as the iq id inside the request body.
     */
    private void performAcceptGuestJoin(MUCInfo info, ObservableEmitter<String> emitter) {
        String sender = info.getParticipantNick();
        String roomJid = info.getRoomJid();
        String domain = PreferenceUtil.getInstance()
                .getDomain(HttpManager.getInstance().getUserJid());

        MUCGuestRequest guestRequest = new MUCGuestRequest();
        guestRequest.setIqId(sender);
        HttpManager.getInstance().acceptSubscriber(domain, roomJid, sender, guestRequest, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                boolean handled = false;
                if (response.body() != null) {
                    UMSResponse body = response.body();
                    // Only 0000702 is success: the guest's stored join_request entries are
                    // deleted, its notification is cancelled and observers of the gc join URI are
                    // told to reload. Anything else reaches onFailure.
                    if (body != null && body.getStatus() != null &&
                            "0000702".equalsIgnoreCase(body.getStatus().getCode())) {
                        handled = true;
                        AppLog.logDebug(TAG, "Muc join room accept request sent");
                        ((IrisApp) context.getApplicationContext()).getDatabase()
                                .deleteMucInfos(sender, 4, "join_request");
                        dismissGuestJoinNotification(sender);
                        dispatchChange(false, Uri.parse(context.getString(R.string.mucgcjoinupdate)));
                        emitter.onNext("success");
                        emitter.onComplete();
                    }
                }
                if (!handled) {
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                AppLog.logException(TAG, "Failed to accept the join room", t);
                // failed
                emitter.onError(new Exception("Error in accept room access"));
            }
        });
    }

    /**
     * Reject the current guest user request
     *
     * @param info MUCInfo instance
     */
    public Observable<String> rejectGuestJoin(MUCInfo info) {
        return Observable.create(
                emitter -> performRejectGuestJoin(info, emitter));
    }

    /**
     * update the reject status to server side, then update the app status.
     *
     * @param info
     * @param emitter
     */
    private void performRejectGuestJoin(MUCInfo info, ObservableEmitter<String> emitter) {
        // Follows performAcceptGuestJoin step for step, but calls rejectSubscriber and treats
        // 0000802 as the success code.
        String sender = info.getParticipantNick();
        String roomJid = info.getRoomJid();
        String domain = PreferenceUtil.getInstance()
                .getDomain(HttpManager.getInstance().getUserJid());

        MUCGuestRequest guestRequest = new MUCGuestRequest();
        guestRequest.setIqId(sender);

        HttpManager.getInstance().rejectSubscriber(domain, roomJid, sender, guestRequest, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                boolean handled = false;
                if (response.body() != null) {
                    UMSResponse body = response.body();
                    if (body != null && body.getStatus() != null &&
                            "0000802".equalsIgnoreCase(body.getStatus().getCode())) {
                        handled = true;
                        AppLog.logDebug(TAG, "Muc join room reject request sent");
                        ((IrisApp) context.getApplicationContext()).getDatabase()
                                .deleteMucInfos(sender, 4, "join_request");
                        dismissGuestJoinNotification(sender);
                        dispatchChange(false, Uri.parse(context.getString(R.string.mucgcjoinupdate)));
                        emitter.onNext("success");
                        emitter.onComplete();
                    }
                }
                if (!handled) {
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                AppLog.logException(TAG, "Failed to reject the join room", t);
                // failed
                emitter.onError(new Exception("Error in accept room access"));
            }
        });
    }

    /**
     * Leave the list of active Rooms see getActiveRoomIds()
     */
    public void leaveAllRooms() {
        if (activeRoomIds == null) {
            return;
        }
        // size counts down per room, so only the last room is left silently. Example: for three
        // rooms --size gives 2, 1, 0, so silent is false, false, true.
        int size = activeRoomIds.size();
        for (String id : activeRoomIds) {
            leaveRoom(id, --size <= 0);
        }
    }

    /**
     * Leave the room
     *
     * @param roomJid Room JID
     * @param silent  Do the job without notify the UI.
     */
    public void leaveRoom(String roomJid, boolean silent) {
        AppLog.logDebug(TAG, "Called leaveRoom method");
        // For a non-silent leave, code 0000201 records a pending MUC_SELF_LEAVE and waits for a
        // push, 0000202 refreshes the room list at once, and any other code is ignored; a silent
        // leave ignores the response entirely.
        HttpManager.getInstance().leaveRoom(roomJid, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                if (!silent) {
                    UMSResponse body = response.body();
                    if (body == null) {
                        return;
                    }
                    if (body.getStatus().getCode().equalsIgnoreCase("0000201")) {
                        addPendingRequest(roomJid, "MUC_SELF_LEAVE");
                        awaitPushMessage();
                    } else if (body.getStatus().getCode().equalsIgnoreCase("0000202")) {
                        refreshActiveRoomList();
                    }
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                AppLog.logException(TAG, "Unable to leave room ", t);
            }
        });
    }

    /**
     * Load the participant list and assign it the MUCInfo object.
     *
     * @param roomJid room JID
     */
    private void loadParticipantSummary(MUCBaseInfo mucInfo, String roomJid) {
        // fetchParticipantList calls this callback only after it has cached and sorted a list with
        // status 0000004 or 1000601, so the status check here repeats that filter.
        fetchParticipantList(roomJid, new Callback<MUCParticipantList>() {
            @Override
            public void onResponse(Call<MUCParticipantList> call, Response<MUCParticipantList> response) {
                MUCParticipantList participantList = response.body();
                if (participantList == null ||
                        !(participantList.getStatus().getCode().equalsIgnoreCase("0000004") ||
                                participantList.getStatus().getCode().equalsIgnoreCase("1000601"))) {
                    return;
                }
                List<MUCParticipant> participants = participantList.getParticipants();
                if (participants != null && participants.size() > 0) {
                    StringBuilder summary = new StringBuilder();
                    for (MUCParticipant participant : participants) {
                        summary.append(participant.getFirstName()).append(", ");
                    }
                    // Example: participants Ann and Bo build the text Ann, Bo, followed by a comma
                    // and space; the two deleteCharAt calls remove that trailing comma and space,
                    // leaving Ann, Bo.
                    summary.deleteCharAt(summary.length() - 1);
                    summary.deleteCharAt(summary.length() - 1);
                    // The summary is written onto the same queue entry, which is saved again, so
                    // getRoomEventText can list who is in the room when showing the user's own
                    // join.
                    mucInfo.setParticipants(summary.toString());
                    List<MUCBaseInfo> list = new ArrayList<>();
                    list.add(mucInfo);
                    ((IrisApp) context.getApplicationContext()).getDatabase().saveMucInfos(list);
                }
            }

            @Override
            public void onFailure(Call<MUCParticipantList> call, Throwable t) {

            }
        });
    }

    /**
     * Maps leave, join and kick, in any case, to the SELF or PARTICIPANT event names; any other or
     * empty action gives an empty string, which matches no pending request.
     */
    private String toMucEventName(boolean self, String action) {
        if (!TextUtils.isEmpty(action)) {
            if (action.equalsIgnoreCase("leave")) {
                return self ? "MUC_SELF_LEAVE" : "MUC_PARTICIPANT_LEAVE";
            } else if (action.equalsIgnoreCase("join")) {
                return self ? "MUC_SELF_JOIN" : "MUC_PARTICIPANT_JOIN";
            } else if (action.equalsIgnoreCase("kick")) {
                return self ? "MUC_SELF_KICK" : "MUC_PARTICIPANT_KICK";
            }
        }
        return "";
    }

    /**
     * Main entry; this method processes the MUC infos.
     *
     * @param mucQueueResponse MUCQueueResponse Object
     */
    private void processQueueResponse(MUCQueueResponse mucQueueResponse) {
        // All entries to keep are gathered into one list and saved once at the end, so an entry
        // skipped with continue is not stored.
        DatabaseManager db = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (mucQueueResponse != null) {
            List<MUCBaseInfo> list = new ArrayList<>();
            // active gc users
            List<MUCBaseInfo> mucGCList = mucQueueResponse.getMucGCInfo();
            if (mucGCList != null) {
                for (MUCBaseInfo mucBaseInfo : mucGCList) {
                    // Guest client entries get type 2, the type acceptGcRoom and rejectGcRoom
                    // delete for a sender.
                    mucBaseInfo.setMucInfoType(2);
                    applyDefaultTimeout(mucBaseInfo);
                    list.add(mucBaseInfo);
                }
            }
            // active room
            List<MUCBaseInfo> mucList = mucQueueResponse.getMucInfo();
            if (mucList != null) {
                for (MUCBaseInfo mucBaseInfo : mucList) {
                    // Action applied to self
                    String event2 = toMucEventName(true, mucBaseInfo.getAction());
                    // Failed entries are logged and dropped; a failed leave also shows a long
                    // toast.
                    if ("failure".equalsIgnoreCase(mucBaseInfo.getStatus())) {
                        AppLog.logDebug(TAG, "Error Code : " + mucBaseInfo.getErrorCode() +
                                "Error Type : " + mucBaseInfo.getErrorType());
                        if (event2.equalsIgnoreCase("MUC_SELF_LEAVE")) {
                            Toast.makeText(context, context.getString(R.string.unable_to_process),
                                    Toast.LENGTH_LONG).show();
                        }
                        continue;
                    }
                    // A created entry only triggers the own-room configuration fetch and is not
                    // stored; fetchRoomConfiguration returns at once when the configuration is
                    // already cached.
                    if ("created".equals(mucBaseInfo.getAction())) {
                        // created room
                        AppLog.logDebug(TAG, "[CreateRoom] Muc Room create action");
                        if (!TextUtils.isEmpty(mucBaseInfo.getRoomJid())) {
                            // Fetch room configuration
                            fetchRoomConfiguration();
                        }
                        continue;
                    } else if ("join_request".equals(mucBaseInfo.getAction()) ||
                            "join_accepted".equals(mucBaseInfo.getAction()) ||
                            "join_rejected".equals(mucBaseInfo.getAction())) {
                        // join room requests
                        if ("join_request".equals(mucBaseInfo.getAction())) {
                            // join_request entries are dropped unless the moderated my-room
                            // feature flag is on; accepted and rejected entries are kept.
                            boolean activeMyRoom = FeatureFlags.getInstance().isModeratedMyRoom();
                            if (!activeMyRoom) {
                                continue;
                            }
                        }
                        mucBaseInfo.setMucInfoType(4);
                    } else { // active group chat rooms
                        mucBaseInfo.setMucInfoType(1);
                        // A kick is handled here only when the room is in the active list and an
                        // activity is available; a dismissal dialog then goes to the owner for the
                        // user's own room, or to the kicked user for any other room.
                        if ("kick".equalsIgnoreCase(mucBaseInfo.getAction()) &&
                                activeRoomIds != null &&
                                activeRoomIds.contains(mucBaseInfo.getRoomJid())) {
                            FragmentActivity fragmentActivity = getActivity();
                            if (fragmentActivity != null) {
                                UserProfileData userInfo = XsiSessionManager.getInstance().getUserProfileData();
                                // The user's own room id, derived from their imp id; when it
                                // equals the kicked room, the user owns that room.
                                String roomJid = RoomManager.getInstance()
                                        .getChatRoomId(null, userInfo.getImpId());
                                String thatRoom = mucBaseInfo.getRoomJid();
                                // find owner
                                String ownerName = null;
                                List<MUCParticipant> participants = getParticipants(thatRoom);
                                if (participants != null) {
                                    for (MUCParticipant participant : participants) {
                                        // The owner name comes from the cached participant list;
                                        // with several Owner entries the last one wins, and with
                                        // no cached list the name stays null.
                                        if ("Owner".equalsIgnoreCase(participant.getAffiliation())) {
                                            ownerName = Utils.joinNameParts(participant.getFirstName(), participant.getLastName());
                                        }
                                    }
                                }
                                // In the own-room case the dialog names the person from the queue
                                // entry's first and last name.
                                if (!TextUtils.isEmpty(roomJid) && roomJid.equalsIgnoreCase(thatRoom)) {
                                    // My room
                                    String ownerDisplayName = Utils.joinNameParts(mucBaseInfo.getFirstName(), mucBaseInfo.getLastName());
                                    String dissMessage = context.getResources().getString(R.string.room_dismissal_content_owner, ownerDisplayName);
                                    Utils.showDialog(fragmentActivity, context.getString(R.string.room_dismissal_title), dissMessage,
                                            context.getString(R.string.ok), null, null);
                                } else {
                                    if (userInfo.getImpId().equalsIgnoreCase(mucBaseInfo.getParticipantNick())) {
                                        String dissMessage = context.getResources().getString(R.string.room_dismissal_content, ownerName);
                                        Utils.showDialog(fragmentActivity, context.getString(R.string.room_dismissal_title), dissMessage,
                                                context.getString(R.string.ok), null, null);
                                    }
                                }
                            }
                        }
                    }

                    // For entries about the user, a self join also loads the participant summary,
                    // and the pending request for this room and event is removed so the duplicate
                    // guards let go.
                    if (XsiSessionManager.getInstance().getUserProfileData().getImpId().equalsIgnoreCase(mucBaseInfo.getParticipantNick())) {
                        if (event2.equalsIgnoreCase("MUC_SELF_JOIN")) {
                            loadParticipantSummary(mucBaseInfo, mucBaseInfo.getRoomJid());
                        }
                        removePendingRequest(mucBaseInfo.getRoomJid(), event2);
                    }
                    applyDefaultTimeout(mucBaseInfo);
                    list.add(mucBaseInfo);
                }
            }

            // invitations
            List<MUCBaseInfo> invite = mucQueueResponse.getMucInviteInfo();
            if (invite != null) {
                for (MUCBaseInfo mucBaseInfo : invite) {
                    // The same filter as showRoomInviteNotification: invites for -unique- rooms or
                    // rooms already joined are not stored.
                    if (!TextUtils.isEmpty(mucBaseInfo.getRoomJid()) &&
                            (mucBaseInfo.getRoomJid().contains("-unique-")
                                    || isActiveRoom(mucBaseInfo.getRoomJid()))) {
                        AppLog.logDebug(TAG, "Ignore room invite " + mucBaseInfo.getRoomJid());
                        continue;
                    }
                    AppLog.logDebug(TAG, mucBaseInfo.getCreatedTs() + "  :   " + System.currentTimeMillis());
                    // Invitations get type 3, the type showNextPendingInvite and
                    // handleInviteAccepted read back.
                    mucBaseInfo.setMucInfoType(3);
                    list.add(mucBaseInfo);
                    applyDefaultTimeout(mucBaseInfo);
                }
            }
            db.saveMucInfos(list);
        }
    }

    /**
     * A null or non-positive timeout becomes 60 * 60 = 3600, while positive values are kept: 0
     * becomes 3600 and 120 stays 120.
     */
    private void applyDefaultTimeout(MUCBaseInfo mucBaseInfo) {
        if (mucBaseInfo != null && (mucBaseInfo.getTimeout() == null ||
                mucBaseInfo.getTimeout() <= 0)) {
            mucBaseInfo.setTimeout(60 * 60L);
        }
    }

    /**
     * Returns true if an active room id starts with or equals the given room jid.
     *
     * @param roomJid RoomJid
     */
    public boolean hasActiveRoomPrefix(String roomJid) {
        // The prefix test is case-sensitive while the equality test is not. Example: active id
        // abc@x matches abc and ABC@X, but not ABC.
        if (activeRoomIds == null || TextUtils.isEmpty(roomJid)) {
            return false;
        }
        // Both branches give the same answer; the stream form needs API 24 (Android N).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return activeRoomIds.stream().anyMatch(r ->
                    r.startsWith(roomJid) || r.equalsIgnoreCase(roomJid));
        } else {
            for (String id : activeRoomIds) {
                if (id.startsWith(roomJid) || id.equalsIgnoreCase(roomJid)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * @return Return the list of roomId that the user has joined.
     */
    public List<String> getActiveRoomIds() {
        // Returns the field itself, or null before any list has been stored; refreshActiveRoomList
        // replaces the field with a new list instead of changing the returned one.
        return activeRoomIds;
    }

    /**
     * An empty or missing preference, or a parse error (which is logged), leaves activeRoomIds as
     * it was.
     */
    private void loadActiveRoomList() {
        try {
            Gson gson = new Gson();
            String storedRoomIds = PreferenceUtil.getString("MUC_ACTIVE_ROOM_LIST", "");
            if (!TextUtils.isEmpty(storedRoomIds)) {
                activeRoomIds = gson.fromJson(storedRoomIds, new TypeToken<ArrayList<String>>() {}.getType());
            }
        } catch (Exception e) {
            AppLog.logException(TAG, "Error while get stored room list", e);
        }
    }

    /**
     * Retrieve the active room ids from the webservice API.
     */
    public void refreshActiveRoomList() {
        // Cleared first, so a jid from an earlier refresh cannot trigger launchRecentJoinedRoom
        // after this one; the own-room configuration fetch also starts here.
        pendingRoomJid = null;
        getInstance().fetchRoomConfiguration();
        HttpManager.getInstance().getActiveRoomList(new Callback<MUCRoomListResponse>() {
            @Override
            public void onResponse(Call<MUCRoomListResponse> call, Response<MUCRoomListResponse> response) {
                if (getActivity() == null || ((HomeScreenActivity) getActivity()).isInactive()) {
                    return;
                }
                MUCRoomListResponse body = response.body();
                if (body == null || body.getStatus() == null ||
                        TextUtils.isEmpty(body.getStatus().getCode())) {
                    return;
                }
                // Only codes 0000004 and 0000005 are accepted; any other reply leaves the stored
                // list untouched.
                if (!(body.getStatus().getCode().equalsIgnoreCase("0000004")
                        || body.getStatus().getCode().equalsIgnoreCase("0000005"))) {
                    return;
                }
                List<String> result = response.body().getRoomList();
                if (result == null) {
                    result = new ArrayList<>();
                }
                // New rooms are looked for only when an earlier list exists, so the very first
                // load opens nothing. Example: old [a, b] and new [a, b, c] give pendingRoomJid c;
                // removeAll compares with equals, so a change of case counts as a new room.
                if (activeRoomIds != null) {
                    // Find the new join room
                    List<String> local = new ArrayList<>(result);
                    local.removeAll(activeRoomIds);
                    if (local.size() > 0) {
                        pendingRoomJid = local.get(0);
                    }
                }
                String value = new Gson().toJson(result);
                // The list is saved as JSON and read back through loadActiveRoomList, so the field
                // and the preference hold the same contents.
                PreferenceUtil.setString("MUC_ACTIVE_ROOM_LIST", value);
                loadActiveRoomList();
                DatabaseManager db = ((IrisApp) context.getApplicationContext()).getDatabase();
                if (db != null) {
                    Uri uri = Uri.parse(context.getString(R.string.mucroomlistupdate));
                    AppLog.logDebug(TAG, "getActiveRoomList->dispatch for mucroomlist update");
                    // Observers of the room list URI are notified through the database's
                    // observable, not through this manager's own dispatchChange.
                    db.dispatchChange(false, uri);
                }
                if (!TextUtils.isEmpty(pendingRoomJid)) {
                    ((HomeScreenActivity) getActivity()).launchRecentJoinedRoom();
                }
            }

            @Override
            public void onFailure(Call<MUCRoomListResponse> call, Throwable t) {
                AppLog.logException(TAG, "getActiveRoomList.onFailure", t);
            }
        });
    }

    public String getPendingRoomJid() {
        return pendingRoomJid;
    }

    public void setPendingRoomJid(String pendingRoomJid) {
        this.pendingRoomJid = pendingRoomJid;
    }

    /**
     * Fetch the room configurations, and keep this on memory for further usage.
     */
    public void fetchRoomConfiguration() {
        // Fetched at most once per instance: after a success roomConfig stays set and later calls
        // return at once, while a failure leaves it null so the next call tries again.
        AppLog.logDebug(TAG, "[CreateRoom]  Calling fetchRoomConfiguration");
        if (roomConfig != null) {
            AppLog.logDebug(TAG, "[CreateRoom]  RoomConfiguration already fetched");
            return;
        }

        // Needs rooms enabled in the UC configuration, a known own contact and a non-empty own
        // room id; when any of these is missing, no request is sent.
        if (CallController.getInstance().getUCConfiguration().isRoomsEnabled()) {
            String domain = PreferenceUtil.getInstance()
                    .getDomain(HttpManager.getInstance().getUserJid());

            ChatContact chatContact = ContactsManager.getInstance().getOwnContactInfo();
            if (chatContact == null) {
                return;
            }
            String myRoomId = RoomManager.getInstance().getChatRoomId(chatContact.getUserId(), chatContact.getImpId());
            if (TextUtils.isEmpty(myRoomId)) {
                return;
            }
            HttpManager.getInstance().fetchRoomConfiguration(domain, myRoomId, new Callback<MUCRoomConfigResponse>() {
                @Override
                public void onResponse(Call<MUCRoomConfigResponse> call, Response<MUCRoomConfigResponse> response) {
                    AppLog.logDebug(TAG, "[CreateRoom]  RoomConfiguration onResponse");
                    if (response.isSuccessful() && response.body() != null) {
                        AppLog.logDebug(TAG, "[CreateRoom]  RoomConfiguration isSuccessful");
                        // Kept both in memory and as JSON in preferences, so getRoomConfig can
                        // answer after a restart before this fetch completes.
                        roomConfig = response.body();
                        String responseString = new Gson().toJson(response.body());
                        PreferenceUtil.setString("KEY_ROOM_CONFIG", responseString);

                    }
                }

                @Override
                public void onFailure(Call<MUCRoomConfigResponse> call, Throwable t) {
                    AppLog.logException(TAG, "[CreateRoom]  getActiveRoomList.onFailure", t);
                }
            });
        } else {
            AppLog.logDebug(TAG, "[CreateRoom]  fetchRoomConfiguration.roomsEnabled = false or Guest link is empty");
        }
    }

    /**
     * Construct the invitation text;
     */
    public String getInviteText() {
        // Builds plain text from up to three HTML string resources: a greeting, a guest link part
        // and a dial-in part. Returns null when no room configuration is available or any step
        // throws.
        try {
            MUCRoomConfigResponse roomConfiguration = getRoomConfig();
            if (roomConfiguration == null) {
                AppLog.logDebug(TAG, "roomConfiguration is null");
                return null;
            }

            // Retrieve the audio conference number from MUCRoomConfigResponse
            String conferenceNumber = null;
            String guestLink = getGuestLink();
            // The dial-in text is the main number followed by a comma, the conference id and #,
            // when an id exists, or otherwise the alternate number. Example: number 100 with id 42
            // gives 100,42#.
            if (TextUtils.isEmpty(roomConfiguration.getDialInNumber())) {
                conferenceNumber = roomConfiguration.getAltDialInNumber();
            } else {
                conferenceNumber = roomConfiguration.getDialInNumber() +
                        (!TextUtils.isEmpty(roomConfiguration.getConferenceId()) ?
                                ("," + roomConfiguration.getConferenceId() + "#") : "");
            }

            UserProfileData userProfileData = XsiSessionManager.getInstance()
                    .getUserProfileData();

            String firstName = Utils.joinNameParts(
                    userProfileData.getFirstName(), userProfileData.getLastName());

            StringBuilder mailContent = new StringBuilder();
            String greeting = String.format(context.getString(R.string.myroom_invitation), firstName);
            // Html.fromHtml turns the greeting's markup into styled text; appending it to a
            // StringBuilder keeps only its characters.
            mailContent.append(Html.fromHtml(greeting.toString()));
            if (TextUtils.isEmpty(conferenceNumber)) {
                AppLog.logDebug(TAG, "Bridgedetails in roomConfig is null");
                // Used when the configuration gives no number: the bridge details of the user's
                // own contact are resolved, and the contact's conference id is appended in the
                // same way.
                ChatContact ownInfo = ContactsManager.getInstance().getOwnContactInfo();
                String bridgeDetails = ownInfo.getBridgeDetails();
                if (bridgeDetails != null) {
                    conferenceNumber = XsiSessionManager.getInstance().resolveBridgeId(bridgeDetails);
                    if (conferenceNumber != null && !TextUtils.isEmpty(ownInfo.getConferenceId())) {
                        conferenceNumber = conferenceNumber + "," + ownInfo.getConferenceId() + "#";
                    }
                } else {
                    AppLog.logDebug(TAG, "bridgeDetails in ContactInfo is null");
                }
            }

            if (!TextUtils.isEmpty(guestLink)) {
                String gcInvite = String.format(context.getString(R.string.myroom_invitation_gc), guestLink);
                mailContent.append(Html.fromHtml(gcInvite).toString());
            }
            // The guest link and dial-in parts are added only when present, so the result may hold
            // the greeting alone.
            if (conferenceNumber != null) {
                String callInvite = String.format(context.getString(R.string.myroom_invitation_audio), conferenceNumber);
                mailContent.append(Html.fromHtml(callInvite).toString());
            }
            return mailContent.toString();
        } catch (Exception e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * While roomConfig is null, the saved JSON is parsed again on each call, and the result is not
     * stored in the field.
     */
    private MUCRoomConfigResponse getRoomConfig() {
        if (roomConfig == null) {
            String responseString = PreferenceUtil.getString("KEY_ROOM_CONFIG", null);
            if (responseString != null) {
                return new Gson().fromJson(responseString, MUCRoomConfigResponse.class);
            }
        }
        return roomConfig;
    }

    /**
     * Returns null without a room configuration or a configured guest client URL; when
     * Utils.isUcaasMode() is true the base URL is returned unchanged.
     */
    public String getGuestLink() {
        try {
            MUCRoomConfigResponse roomConfiguration = getRoomConfig();
            if (roomConfiguration != null) {
                UserProfileData userProfileData = XsiSessionManager.getInstance()
                        .getUserProfileData();
                StringBuilder sb = new StringBuilder();
                String base = Utils.getConfigBean().getGuestClientUrl();
                if (base == null) {
                    AppLog.logDebug(TAG, "Guest Link not found in Config");
                    return null;
                }

                if (Utils.isUcaasMode()) {
                    return base;
                }

                // Makes the base end in a join parameter: a base with no ? gets ?join= added, one
                // with ? but no join gets join= added directly, one already containing join gets
                // only =, and one already ending in = is kept as it is.
                if (!base.endsWith("=")) {
                    //check and append url
                    if (!base.contains("?")) {
                        base = base + "?join=";
                    } else if (!base.contains("join")) {
                        base = base + "join=";
                    } else {
                        base = base + "=";
                    }
                }
                sb.append(base);

                StringBuilder configs = new StringBuilder();
                // The payload is the first and last name separated by a space, then the user id
                // (or the imp id when the user id is empty), the room's seed and its hashed room
                // name, all joined by commas.
                configs.append(userProfileData.getFirstName()).append(" ")
                        .append(userProfileData.getLastName()).append(",")
                        .append(TextUtils.isEmpty(userProfileData.getUserId()) ?
                                userProfileData.getImpId() : userProfileData.getUserId()).append(",")
                        .append(roomConfiguration.getMucSeed()).append(",")
                        .append(roomConfiguration.getHashedRoomName());
                // URL-safe Base64 with no line breaks, so the payload can follow the join
                // parameter directly; getBytes uses the platform default charset, which is UTF-8
                // on Android.
                sb.append(new String(Base64.encode(
                        configs.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)));

                return sb.toString();
            } else {
                AppLog.logDebug(TAG, "Room Configuration is null");
            }
        } catch (Exception e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }
        return null;
    }


    /**
     * Retrieve the list of participants from the back end.
     *
     * @param roomId                   room id/JID
     * @param participantCallback      callback to be notified when participant list is received
     */
    public void fetchParticipantList(final String roomId, final Callback<MUCParticipantList> participantCallback) {
        HttpManager.getInstance().
                getParticipantList(roomId, new Callback<MUCParticipantList>() {
                    @Override
                    public void onResponse(Call<MUCParticipantList> call,
                                           Response<MUCParticipantList> response) {
                        MUCParticipantList participantList = response.body();
                        // A null body or any status other than 0000004 or 1000601 returns
                        // silently: the cache is left as it is and the caller's callback gets
                        // neither onResponse nor onFailure.
                        if (participantList == null ||
                                !(participantList.getStatus().getCode().equalsIgnoreCase("0000004") ||
                                        participantList.getStatus().getCode().equalsIgnoreCase("1000601"))) {
                            return;
                        }
                        List<MUCParticipant> participants = response.body().getParticipants();
                        // The list is sorted in place before caching, so getParticipants and the
                        // caller's callback both see the sorted order.
                        if (participants != null) {
                            // Sort participants
                            Collections.sort(participants, new MucParticipantComparator());
                        }
                        if (participants != null) {
                            // Replaces the whole cached list for this room.
                            participantsByRoom.put(roomId, participants);
                            Uri uri = Uri.parse(context.getString(R.string.mucparticipantlistupdate));
                            AppLog.logDebug(TAG, "getParticipantList->dispatch for mucparticipantlist update");
                            dispatchChange(false, uri);
                            if (participantCallback != null) {
                                // The caller receives the same response object, whose participant
                                // list is now sorted.
                                participantCallback.
                                        onResponse(call, response);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<MUCParticipantList> call, Throwable t) {
                        AppLog.logDebug(TAG, "Failed to receive response");
                        if (participantCallback != null) {
                            participantCallback.
                                    onFailure(call, t);
                        }
                    }
                });
    }

    /**
     * Return list of participants from the cache
     *
     * @param roomId
     * @return
     */
    public List<MUCParticipant> getParticipants(String roomId) {
        // Returns null for a room whose participants were never fetched.
        if (participantsByRoom.containsKey(roomId)) {
            return participantsByRoom.get(roomId);
        }

        return null;
    }

    public void setPendingMucIntent(Intent intent) {
        AppLog.logDebug(TAG, "setPendingMucIntent");
        // Stored as a copy; fetchMucQueue replays it after the next successful queue fetch.
        this.pendingIntent = new Intent(intent);
    }

    /**
     * Routes a launch intent by the extra key it carries, the keys set by the notification
     * builders above; most branches clear pendingIntent when done, and a one-second task clears it
     * in any case.
     */
    public void handlePendingIntent(Activity activityInstance, Intent currentIntent) {
        boolean etcRequest = false;
        boolean refreshRooms = true;
        boolean nextInvite = true;
        // Re-entry guard: while a stored intent is being handled, further calls return at once.
        if (pendingIntent != null && clearPendingIntentTask != null) {
            return;
        }
        // Created before any branch runs, so the guard above is already in force while the
        // branches work.
        clearPendingIntentTask = new Runnable() {
            @Override
            public void run() {
                pendingIntent = null;
                clearPendingIntentTask = null;
            }
        };

        if (currentIntent != null) {
            // A tap on an invite's body shows the first stored invite dialog rather than one tied
            // to this notification.
            if (currentIntent.hasExtra("mucinvite")) {
                nextInvite = false;
                showNextPendingInvite(activityInstance);
                pendingIntent = null;
            } else if (currentIntent.hasExtra("mucAcceptInviteNotification")) {
                nextInvite = false;
                // The invite branches set nextInvite false so the delayed next-invite dialog
                // further down is skipped.
                getInstance().handleInviteAccepted(activityInstance,
                        currentIntent.getBundleExtra("mucAcceptInviteNotification"));
            } else if (currentIntent.hasExtra("mucRejectInviteNotification")) {
                nextInvite = false;
                getInstance().handleInviteRejected(activityInstance,
                        currentIntent.getBundleExtra("mucRejectInviteNotification"));
                pendingIntent = null;
            } else if (currentIntent.hasExtra("mucgcjoin")) {
                // A guest-join tap opens the default screen only when pending room infos exist.
                List<MUCInfo> pendingList = getPendingRoomInfos();
                if (pendingList != null && pendingList.size() > 0) {
                    ((HomeScreenActivity) activityInstance).launchDefaultScreen();
                }
                pendingIntent = null;
            } else if (currentIntent.hasExtra("mucAccessRequest")) {
                etcRequest = true;
                String state = currentIntent.getStringExtra("launch-type");
                // Accepted and rejected outcomes run after 500 ms through postTaskDelayed, which
                // needs the activity to be a FragmentBaseActivity.
                if ("MUC_JOIN_REQUEST".equals(state)) {
                    List<MUCInfo> pendingList = getPendingRoomInfos();
                    if (pendingList != null && pendingList.size() > 0) {
                        ((HomeScreenActivity) activityInstance).launchDefaultScreen();
                    }
                } else if ("MUC_JOIN_ACCEPTED".equals(state)) {
                    ((FragmentBaseActivity) activityInstance).postTaskDelayed(
                            () -> handleAccessRequestIntent(currentIntent), 500);
                } else if ("MUC_JOIN_REJECTED".equals(state)) {
                    ((FragmentBaseActivity) activityInstance).postTaskDelayed(
                            () -> handleJoinRejected(activityInstance), 500);
                }
                pendingIntent = null;
            } else if (currentIntent.hasExtra("mucAcceptGcJoinInviteNotification")) {
                refreshRooms = true;
                Bundle bundle = currentIntent.getBundleExtra("mucAcceptGcJoinInviteNotification");
                // The sender value is the tag showGcJoinNotification used, so this removes that
                // notification; acceptOrRejectGcJoin clears pendingIntent when its call finishes.
                cancelNotification(bundle.getString("sender"));
                acceptOrRejectGcJoin(bundle, true);
            } else if (currentIntent.hasExtra("mucRejectGcJoinInviteNotification")) {
                refreshRooms = true;
                Bundle bundle = currentIntent.getBundleExtra("mucRejectGcJoinInviteNotification");
                cancelNotification(bundle.getString("sender"));
                acceptOrRejectGcJoin(bundle, false);
            }
        }

        // Every branch that leaves nextInvite true also shows the next stored invite after 500 ms.
        if (nextInvite) {
            ((FragmentBaseActivity) activityInstance).postTaskDelayed(
                    () -> showNextPendingInviteOnInstance(activityInstance), 500);
        }
        // refreshRooms starts true and no branch sets it false, so the pending guest notification
        // update is posted after 500 ms on every call that gets past the guard.
        if (refreshRooms || etcRequest) {// All
            ((FragmentBaseActivity) activityInstance).postTaskDelayed(
                    () -> updatePendingRequestNotificationStatic(), 500);
        }
        // The no-argument Handler posts to the calling thread's looper; after 1000 ms the task
        // clears pendingIntent and itself, which ends the guard at the top.
        if (clearPendingIntentTask != null) {
            new Handler().postDelayed(clearPendingIntentTask, 1000);
        }
    }

    /**
     * Handle the access request from the pending intent.
     *
     * @param currentIntent
     */
    private void handleAccessRequestIntent(Intent currentIntent) {
        // Reads the bundle the accepted notification stored under mucAccessRequest.
        Bundle bundle = currentIntent.getBundleExtra("mucAccessRequest");
        acceptSubscriberRequest(bundle);
    }

    private void handleJoinRejected(Activity activityInstance) {
        rejectSubscriberRequest(activityInstance);
    }

    /**
     * Static so the delayed task looks up the instance when it runs, not when it is posted.
     */
    private static void showNextPendingInviteOnInstance(Activity activityInstance) {
        getInstance().showNextPendingInvite(activityInstance);
    }

    private static void updatePendingRequestNotificationStatic() {
        getInstance().updatePendingGuestNotification();
    }

    /**
     * Show the notification.
     *
     * @param actionIntent
     * @param acceptIntent
     * @param rejectIntent
     * @param threadJid
     * @param event
     * @param senderName
     * @param message
     * @param photo
     * @param showSilent
     */
    private void showNotification(Intent actionIntent, Intent acceptIntent, Intent rejectIntent,
                                  String threadJid, String event, String senderName,
                                  String message, Bitmap photo, boolean showSilent) {
        // Each PendingIntent gets a random request code, so notifications whose intents differ
        // only in extras do not share one PendingIntent and overwrite each other's extras under
        // FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                new SecureRandom().nextInt(), actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The channel follows showSilent; on Android 8 and later these channel ids must already
        // exist for the notification to appear.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                showSilent ? "CHAT_NOTIFICATIONS_SILENT" : "CHAT_NOTIFICATIONS_SOUND");

        // senderName is used as the title; the access notifications pass null and so show no
        // title.
        builder.setContentTitle(senderName);
        builder.setContentText(StatusFormatter.format(message));
        builder.setContentIntent(pendingIntent);
        builder.setLights(Color.WHITE, 500, 500);

        if (acceptIntent != null) {
            PendingIntent acceptPendingIntent = PendingIntent.getActivity(context,
                    new SecureRandom().nextInt(), acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0, context.getString(R.string.accept), acceptPendingIntent);
        }

        if (rejectIntent != null) {
            PendingIntent rejectPendingIntent = PendingIntent.getActivity(context,
                    new SecureRandom().nextInt(), rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(0, context.getString(R.string.reject), rejectPendingIntent);
        }
        // From API 21 on, a tinted white icon and the message category are used; older versions
        // get the launcher icon.
        boolean lollipop = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (lollipop) {
            builder.setColor(ColorUtils.resolveColor(context, R.color.PrimaryBackground));
            builder.setSmallIcon(R.drawable.ic_launcher_white);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        if (photo != null) {
            builder.setLargeIcon(photo);
        }
        builder.setVibrate(new long[]{0, 600});
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        if (lollipop) {
            builder.setCategory(Notification.CATEGORY_MESSAGE);
        }
        Notification notification = builder.build();
        // For a sounded notification, a raw resource named after the lowercase event is used when
        // it exists: MucInvite looks up mucinvite. Otherwise the default sound flag is set.
        if (!showSilent) {
            String strippedText = event != null ? event.toLowerCase() : null;
            String packageName = null;
            if (strippedText != null) {
                packageName = context.getPackageName();
                int soundResourceId = context.getResources().getIdentifier(strippedText,
                        "raw", packageName);
                if (soundResourceId == 0) {
                    packageName = null;
                } else {
                    notification.sound = Uri.parse("android.resource://" +
                            packageName + "/" + soundResourceId);
                }
            }
            if (packageName == null) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }
        // Auto-cancel removes the notification once tapped; the tag threadJid with id 0 is the
        // pair cancelNotification later uses.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        ((IrisApp) context).getNotificationManager().notify(threadJid, 0, notification);
    }

    /**
     * Nothing is shown when the home screen already shows a dialog it tracks, so invites wait
     * instead of stacking.
     */
    public void showRoomInviteDialog(final Activity activity, final MUCInfo info) {
        if (info == null) {
            return;
        }
        AppLog.logDebug(TAG, "Invite Room :: " + info.getInviterJid());

        Dialog dialog = null;
        boolean isHomeScreen = activity instanceof HomeScreenActivity;
        if (isHomeScreen) {
            dialog = ((HomeScreenActivity) activity).getDialog();
        }
        if (dialog != null) {
            if (dialog.isShowing()) {
                AppLog.logDebug(TAG, "Dialog is already shown ");
                return;
            }
        }

        // The inviter text is first and last name when both exist, else whichever exists, else the
        // stored contact name, else the inviter jid.
        String inviter = info.getFirstName();

        if (!TextUtils.isEmpty(inviter) && !TextUtils.isEmpty(info.getLastName())) {
            inviter += " " + info.getLastName();
        } else if (!TextUtils.isEmpty(info.getLastName())) {
            inviter = info.getLastName();
        }

        if (TextUtils.isEmpty(inviter)) {
            ContactRecord contact = ContactsManager.getInstance().lookupContact(info.getInviterJid());
            if (contact != null) {
                inviter = Utils.getFormattedStoredName(contact);
            }
        }

        String message = context.getString(R.string.pn_room_invite_content,
                TextUtils.isEmpty(inviter) ? info.getInviterJid() : inviter);

        Dialog finalDialog = Utils.showDialog(activity,
                context.getString(R.string.pn_room_invite_title),
                message,
                context.getString(R.string.eula_accept),
                context.getString(R.string.ignore),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tracked dialog is released on any button so the next invite can be
                        // shown.
                        if (activity instanceof HomeScreenActivity) {
                            ((HomeScreenActivity) activity).setDialog(null);
                        }
                        // Accept joins through requestJoinRoom with no activity and on success
                        // saves the invite through saveMucInfo and shows the next stored invite;
                        // Ignore saves it the same way and moves on at once.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Utils.showProgress(activity, "");
                            requestJoinRoom(null, info.getInviterJid(), info.getRoomJid(), info.getMucKey()).subscribe(
                                    s -> finishAcceptInvite(info, activity, s),
                                    e -> onAcceptError(e));
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            ((IrisApp) context.getApplicationContext()).getDatabase().saveMucInfo(info);
                            showNextPendingInvite(activity);
                        }
                    }

                    private void finishAcceptInvite(MUCInfo info, Activity activity, String s) {
                        ((IrisApp) context.getApplicationContext()).getDatabase().saveMucInfo(info);
                        Utils.dismissProgress();
                        showNextPendingInvite(activity);
                    }

                    // An error only dismisses the progress; the next invite is not shown.
                    private void onAcceptError(Throwable e) {
                        Utils.dismissProgress();
                    }
                });
        // The home screen tracks the dialog for the check at the top, and the invite's
        // notification, tagged with the room jid, is cancelled.
        if (isHomeScreen) {
            ((HomeScreenActivity) activity).setDialog(finalDialog);
        }
        // remove the notification
        cancelNotification(info.getRoomJid());
    }

    /**
     * @return the pending room infos from the database, or null if there is no database
     */
    public List<MUCInfo> getPendingRoomInfos() {
        DatabaseManager db = ((IrisApp) context.getApplicationContext()).getDatabase();
        return (db != null) ? db.getMucPendingList() : null;
    }

    /**
     * @param bundle
     * @param joinState true if yes, false if no.
     */
    public void acceptOrRejectGcJoin(Bundle bundle, boolean joinState) {
        // Reads sender, iqid and mucroom from the guest-join notification bundle; a null bundle
        // does nothing and leaves pendingIntent as it was.
        if (bundle != null) {
            // yes/no
            String sender = bundle.getString("sender");
            String iqId = bundle.getString("iqid");
            String roomJid = bundle.getString("mucroom");
            Observable<String> lr = (joinState) ?
                    getInstance().acceptGcRoom(iqId, roomJid, sender) :
                    getInstance().rejectGcRoom(iqId, roomJid, sender);
            lr.subscribe(
                    s -> clearPendingIntentOnSuccess(s),
                    e -> clearPendingIntentOnError(e));
        }
    }

    /**
     * Both outcomes clear pendingIntent, so a guest decision is not replayed whether it worked or
     * not.
     */
    private void clearPendingIntentOnSuccess(String s) {
        pendingIntent = null;
    }

    private void clearPendingIntentOnError(Throwable e) {
        pendingIntent = null;
    }

    /**
     * The in-app notification with id 1012, the one updatePendingGuestNotification adds, is
     * removed once no pending room infos remain.
     */
    private void dismissGuestJoinNotification(String sender) {
        cancelNotification(sender);
        // update notification
        List<MUCInfo> list = getPendingRoomInfos();

        if (list == null || list.size() <= 0) {
            SystemNotificationManager.getInstance().removeNotification(1012, true);
        }
    }

    /**
     * @param iqId
     * @param roomJid
     * @param sender
     * @return
     */
    public Observable<String> acceptGcRoom(String iqId, String roomJid, String sender) {
        return Observable.create(
                emitter -> performAcceptGcRoom(iqId, roomJid, sender, emitter));
    }

    /**
     * Call backend to accept room
     *
     * @param iqId
     * @param roomJid  Room JID.
     * @param sender
     * @param emitter
     */
    private void performAcceptGcRoom(String iqId, String roomJid, String sender, ObservableEmitter<String> emitter) {
        // Success is judged by the HTTP status alone, unlike the subscriber calls that check a
        // status code in the body; type-2 entries for the sender are then deleted.
        MUCGuestRequest requestBody = new MUCGuestRequest();
        requestBody.setIqId(iqId);
        HttpManager.getInstance().acceptGuestUser(roomJid, sender, requestBody, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                // A null or non-2xx response is turned into onFailure with a new exception, so
                // subscribers get onError.
                if (response == null || !response.isSuccessful()) {
                    onFailure(call, new Exception("Error while accept gust room request"));
                } else {
                    ((IrisApp) context.getApplicationContext()).getDatabase().
                            deleteMucInfos(sender, 2, null);
                    dismissGuestJoinNotification(sender);
                    Uri uri = Uri.parse(context.getString(R.string.mucgcjoinupdate));
                    AppLog.logDebug(TAG, "acceptGCRoom->dispatch for mucgcjoinupdate update");
                    dispatchChange(false, uri);
                    // emit
                    emitter.onNext("success");
                    emitter.onComplete();
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                emitter.onError(t);
            }
        });
    }

    /**
     * Reject current waiting gc request
     *
     * @param iqId
     * @param roomJid
     * @param sender
     * @return
     */
    public Observable<String> rejectGcRoom(String iqId, String roomJid, String sender) {
        return Observable.create(
                emitter -> performRejectGcRoom(iqId, roomJid, sender, emitter));
    }

    /**
     * Call backend to reject room
     *
     * @param iqId
     * @param roomJid  Room JID.
     * @param sender
     * @param emitter
     */
    private void performRejectGcRoom(String iqId, String roomJid, String sender, ObservableEmitter<String> emitter) {
        // Matches performAcceptGcRoom step for step, but calls rejectGuestUser.
        MUCGuestRequest requestBody = new MUCGuestRequest();
        requestBody.setIqId(iqId);
        HttpManager.getInstance().rejectGuestUser(roomJid, sender, requestBody, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                if (response == null || !response.isSuccessful()) {
                    onFailure(call, new Exception("Error while reject gust room request"));
                } else {
                    ((IrisApp) context.getApplicationContext()).getDatabase().
                            deleteMucInfos(sender, 2, null);

                    dismissGuestJoinNotification(sender);

                    Uri uri = Uri.parse(context.getString(R.string.mucgcjoinupdate));
                    AppLog.logDebug(TAG, "rejectGCRoom->dispatch for mucgcjoinupdate update");
                    dispatchChange(false, uri);
                    // emit
                    emitter.onNext("success");
                    emitter.onComplete();
                }

            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                emitter.onError(t);
            }
        });
    }

    /**
     * Handle the pending invite and the action
     *
     * @param activityInstance
     * @param bundle
     */
    public void handleInviteAccepted(final Activity activityInstance, Bundle bundle) {
        // Queries stored type-3 entries with the jid from the bundle and joins the first match;
        // with no match pendingIntent is cleared at once, and the room's notification is cancelled
        // either way.
        if (bundle != null) {
            String from = bundle.getString("jid");
            bundle.getString("room-inviter-jid");

            DatabaseManager db = ((IrisApp) context.getApplicationContext()).getDatabase();
            if (db != null) {
                List<MUCInfo> list = db.queryMucInfos(3,
                        null, from);
                if (list != null && list.size() > 0) {
                    MUCInfo info = list.get(0);
                    if (info != null) {
                        Utils.showProgress(activityInstance, "");
                        // accept
                        requestJoinRoom(null, info.getInviterJid(), info.getRoomJid(), info.getMucKey())
                                .subscribe(
                                        s -> completeAcceptInvite(db, info, s),
                                        e -> onAcceptInviteError(e));
                    } else {
                        this.pendingIntent = null;
                    }
                } else {
                    this.pendingIntent = null;
                }
            }
            // remove the notification
            cancelNotification(from);
        }
    }

    /**
     * Runs on a successful join: the invite is saved again, the progress is dismissed and
     * pendingIntent is cleared so it is not replayed.
     */
    private void completeAcceptInvite(DatabaseManager db, MUCInfo info, String s) {
        db.saveMucInfo(info);
        Utils.dismissProgress();
        pendingIntent = null;
    }

    private void onAcceptInviteError(Throwable e) {
        Utils.dismissProgress();
        pendingIntent = null;
    }

    /**
     * Deletes type-3 entries keyed by the inviter jid rather than the room jid, then cancels the
     * room's notification and shows the next stored invite.
     */
    public void handleInviteRejected(final Activity activityInstance, Bundle bundle) {
        if (bundle != null) {
            String from = bundle.getString("jid");
            String inviter = bundle.getString("room-inviter-jid");

            DatabaseManager db = ((IrisApp) context.getApplicationContext()).getDatabase();
            if (db != null) {
                db.deleteMucInfos(inviter, 3, null);
            }

            // remove the notification
            cancelNotification(from);
            showNextPendingInvite(activityInstance);
        }
    }

    /**
     * Uses the tag and id 0 that showNotification passed to notify.
     */
    public void cancelNotification(String from) {
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(from, 0);
    }

    /**
     * Show the next one invitation.
     */
    public void showNextPendingInvite(Activity activityInstance) {
        // Shows only the first stored invite; the dialog's buttons call back here, so the invites
        // are walked one at a time.
        DatabaseManager db = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (db != null) {
            List<MUCInfo> list = db.getMucInfosByType(3, null);
            MUCInfo info = null;
            if (list != null && list.size() > 0) {
                info = list.get(0);
                if (info != null) {
                    showRoomInviteDialog(activityInstance, info);
                }
            }
        }
    }

    /**
     * Show or remove the pending guest request notification.
     */
    public void updatePendingGuestNotification() {
        // Can be called repeatedly: the notification with id 1012 is added only when none tagged
        // 1012 is already listed, and removed once no pending room infos remain.
        List<MUCInfo> list = getInstance().getPendingRoomInfos();

        if (list == null || list.size() == 0) {
            SystemNotificationManager.getInstance().removeNotification(1012, true);
        } else {
            boolean shownRequest = false;
            // check if the notification has been shown
            ErrorInfo errorInfo = SystemNotificationManager.getInstance().findNotification(1012);
            if (errorInfo != null) {
                if (!TextUtils.isEmpty(errorInfo.getTag()) && errorInfo.getTag().
                        equals(Integer.toString(1012))) {
                    shownRequest = true; // already displayed
                }
            }

            if (!shownRequest) {
                ErrorInfo info = new ErrorInfo(1012,
                        context.getString(R.string.guest_pending_request), System.currentTimeMillis());
                info.setTag(Integer.toString(1012));
                SystemNotificationManager.getInstance().addNotification(info);
            }
        }
    }

    /**
     * @param roomJid
     * @return
     */
    public String resolveRoomName(String roomJid) {
        // Takes the text between -myroom- and the next @, converts it with Utils.hexToString and
        // caches the result per hex text. Example: x-myroom-HEX@host gives hexToString(HEX); jids
        // without that shape are returned unchanged.
        if (!TextUtils.isEmpty(roomJid)) {
            String roomHexName = null;
            int from = roomJid.indexOf("-myroom-");
            if (from != -1) {
                // 8 is the length of -myroom-, so from now points at the first character after it.
                from += 8; // skip
                int to = roomJid.indexOf("@", from);
                if (to != -1) {
                    roomHexName = roomJid.substring(from, to);
                }
            }
            if (roomHexName != null) {
                String decodedRoomName = roomNameCache.get(roomHexName);
                if (decodedRoomName == null) {
                    // Parse hex
                    decodedRoomName = Utils.hexToString(roomHexName);
                    roomNameCache.put(roomHexName, decodedRoomName);
                }
                return decodedRoomName;
            }
        }
        return roomJid;
    }

    /**
     * Format the join/leave history message
     *
     * @param info
     * @return
     */
    public String getJoinMessage(MUCInfo info) {
        // Any action other than join, kick included, gets the leave text; a null info gives an
        // empty string.
        if (info == null) {
            return "";
        }
        StringBuilder infoText = new StringBuilder();
        if (info.getAction().equalsIgnoreCase("join")) {
            String joinName = info.isParticiantSelf() ?
                    context.getString(R.string.you) : info.getFirstName();

            String message = String.format(context.getString(R.string.user_joinroom_message_history), joinName);
            infoText.append(message);

        } else {
            String joinName = info.isParticiantSelf() ?
                    context.getString(R.string.you) : info.getFirstName();
            String message = String.format(context.getString(R.string.user_leaveroom_message_history), joinName);
            infoText.append(message);
        }
        return infoText.toString();
    }

    /**
     * Format the gc channel's invite/join/leave message
     *
     * @param info
     * @return
     */
    public String getRoomEventText(MUCInfo info) {
        // Returns HTML: a self join adds a <br/> and the participant summary when one was saved,
        // and a self leave adds a <br/> and the join-room hint.
        if (info == null) {
            return "";
        }
        StringBuilder infoText = new StringBuilder();
        if (info.getAction().equalsIgnoreCase("join")) {
            if (info.isParticiantSelf()) {
                String message = String.format(context.getString(R.string.user_joinroom_message),
                        context.getString(R.string.you),
                        DateFormatter.formatDate(context, info.getTimeStamp()));
                infoText.append(message);
                if (!TextUtils.isEmpty(info.getParticipants())) {
                    infoText.append("<br/>");
                    infoText.append(
                            String.format(context.getString(R.string.user_inroom_message),
                                    info.getParticipants()));
                }

            } else {
                String message = String.format(context.getString(R.string.user_joinroom_message),
                        info.getFirstName(), DateFormatter.formatDate(context, info.getTimeStamp()));
                infoText.append(message);
            }
        } else {
            String message = String.format(context.getString(R.string.user_leftroom_message),
                    info.isParticiantSelf() ? context.getString(R.string.you) : info.getFirstName(),
                    DateFormatter.formatDate(context, info.getTimeStamp()));
            infoText.append(message);
            if (info.isParticiantSelf()) {
                infoText.append("<br/>");
                infoText.append(context.getString(R.string.join_room_message));
            }
        }
        return infoText.toString();
    }

    /**
     * Keep a weak reference to the current activity.
     *
     * @param activity
     */
    public void setActivity(FragmentActivity activity) {
        // fetchMucQueue and refreshActiveRoomList cast the stored activity to HomeScreenActivity,
        // so they expect that type here.
        this.activityRef = new WeakReference<FragmentActivity>(activity);
    }

    /**
     * @return the current activity, or null if it is gone or finishing
     */
    private FragmentActivity getActivity() {
        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
            return activityRef.get();
        }
        return null;
    }

    /**
     * True when some active room jid resolves through resolveRoomName to the user's own jid,
     * ignoring case; a jid without the -myroom- shape is compared whole.
     */
    public boolean isMyRoomActive() {
        AppLog.logDebug(TAG, "Check for MyRoom is active");
        if (activeRoomIds != null && activeRoomIds.size() > 0) {
            for (String roomJid : activeRoomIds) {
                if (!TextUtils.isEmpty(roomJid)) {
                    String roomName = resolveRoomName(roomJid);
                    if (!TextUtils.isEmpty(roomName) && roomName.equalsIgnoreCase(HttpManager.getInstance().getUserJid())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * State of a join room access request dialog.
     */
    public static enum RoomJoinState {
        REQUEST,
        DECLINED,
        TIMEOUT
    }


    /**
     * Entry in pendingRequests; the timestamp is set when it is built and read only by
     * tryAddJoinRequest's 60-second check.
     */
    public static class PendingRequest {
        private String roomJid;
        private String eventType;
        private Long timestamp;

        /**
         * Initialise the PendingRequest instance for the request tracking, the instance is used for
         * filtering out the request upon multiple request.
         *
         * @param roomJid
         * @param eventType
         */
        public PendingRequest(String roomJid, String eventType) {
            this.roomJid = roomJid;
            this.eventType = eventType;
            this.timestamp = System.currentTimeMillis();
        }

        public String getRoomJid() {
            return roomJid;
        }

        public String getEventType() {
            return eventType;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        /**
         * @param obj
         * @return
         */
        @Override
        public boolean equals(Object obj) {
            // Identity is the event type plus the room jid, both compared without case; the
            // timestamp is left out so a freshly built key finds an older entry.
            PendingRequest p = (PendingRequest) obj;
            return (p.getEventType().equalsIgnoreCase(this.eventType) && p.getRoomJid().equalsIgnoreCase(this.roomJid));
        }
    }
}
