package org.belrito.iris.calls;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import ca.bell.btcmobile.R;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.util.AppLog;
import com.belrito.android.xsilibrary.conference.UvsSession;
import com.belrito.android.xsilibrary.model.ChatContact;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.Utils;

/**
 * Where the screens place calls: to a number, to a contact's number, or into a contact's room
 * (its conference bridge, UCaaS meeting or Webex meeting). The call type is 1 voice or 2 video;
 * the flag 0x1000 (a long press gives 4097) places it as a call back, the server calling the
 * user's phone first. The calling module then dials over VoIP or the mobile network.
 */
public class CallLauncher {

    private static final String TAG = "CallLauncher";
    private static final int CALL_BACK = 0x1000;

    private static CallLauncher instance;
    private String pullCallNumber;

    public static synchronized CallLauncher getInstance() {
        if (instance == null) {
            instance = new CallLauncher();
        }
        return instance;
    }

    /**
     * True when a call may be voice or video, so the screen offers the choice first.
     */
    public boolean isDialChoiceAvailable() {
        return CallingModuleManager.getInstance().isVideoAvailable();
    }

    public boolean isReady() {
        return isDialChoiceAvailable();
    }

    public boolean hasDialingOptions() {
        return isDialChoiceAvailable();
    }

    public boolean shouldOfferCallChoice() {
        return isDialChoiceAvailable();
    }

    public boolean isCallActive() {
        return isDialChoiceAvailable();
    }

    /**
     * @param audio true asks for voice calls, false for video calls
     */
    public boolean isCallAvailable(boolean audio) {
        return audio ? CallingModuleManager.getInstance().isAudioAvailable() : isDialChoiceAvailable();
    }

    /**
     * The same choice for a call into a room.
     */
    public boolean isRoomDialChoiceAvailable() {
        return CallingModuleManager.getInstance().isUvsVideoAvailable();
    }

    public boolean hasRoomDialingOptions() {
        return isRoomDialChoiceAvailable();
    }

    public boolean shouldOfferRoomCallChoice() {
        return isRoomDialChoiceAvailable();
    }

    public void startCall(Activity activity, String number, int callType) {
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(activity, R.string.number_not_available, Toast.LENGTH_LONG).show();
        } else if ((callType & CALL_BACK) != 0) {
            startCallWithMode(activity, number, callType & ~CALL_BACK, 1);
        } else if (!CallingModuleManager.getInstance().isCallBlocked(number)) {
            AppLog.logDebug(TAG, "Calling " + number + " type " + callType);
            if (callType == 2) {
                CallingModuleManager.getInstance().startVideoCall(number);
            } else {
                CallingModuleManager.getInstance().startVoiceCall(number);
            }
        }
    }

    /**
     * Places the call with the given dialing service: 0 call through, 1 call back, 2 this phone,
     * 3 VoIP.
     */
    public void startCallWithMode(Activity activity, String number, int callType, int mode) {
        if (activity != null && !TextUtils.isEmpty(number)) {
            new CallHelper(activity).makeUrlSchemeCall(number, mode);
        }
    }

    /**
     * @param flags how the call was asked for; the call type carries all that matters here
     */
    public void placeCallWithFlags(Context context, String number, int callType, int flags) {
        placeCall(context, number, callType);
    }

    public void placeCall(Context context, String number, int callType) {
        startCall((Activity) context, number, callType);
    }

    public void launchNumber(Activity activity, String number, int callType) {
        startCall(activity, number, callType);
    }

    public void launchCallToNumber(Activity activity, String number, int callType) {
        startCall(activity, number, callType);
    }

    public void callNumber(Activity activity, String number, int callType) {
        startCall(activity, number, callType);
    }

    public void callAddress(Activity activity, String address, int callType) {
        startCall(activity, address, callType);
    }

    /**
     * Calls the contact's work number, else its extension.
     */
    public void callContact(Activity activity, ChatContact contact, int callType) {
        String number = contact == null ? null
                : !TextUtils.isEmpty(contact.getPhoneNumber()) ? contact.getPhoneNumber() : contact.getExtension();
        startCall(activity, number, callType);
    }

    public void placeCall(Activity activity, ChatContact contact, int callType) {
        callContact(activity, contact, callType);
    }

    public void callContact(Activity activity, ContactRecord contact, int callType) {
        startCall(activity, contact == null ? null : Utils.getPrimaryNumber(contact), callType);
    }

    public void callRecord(Activity activity, ContactRecord contact, int callType) {
        callContact(activity, contact, callType);
    }

    public void placeContactCall(Activity activity, ContactRecord contact, int callType) {
        callContact(activity, contact, callType);
    }

    /**
     * Joins the contact's room: a Webex meeting opens its link, a UCaaS room its meeting through
     * the room service, the user's own Meet-Me room its bridge as the calling module's session
     * holds it ("number;conference id"), any other room is dialled on its bridge.
     */
    public void callRoom(Activity activity, ChatContact contact, int callType) {
        UvsSession meetMe = CallingModuleManager.getInstance().getActiveUvsSession();
        if (meetMe != null && RoomManager.getInstance().isMeetMeEnabled() && contact != null
                && contact.getJid() != null && contact.getJid().equalsIgnoreCase(HttpManager.getInstance().getUserJid())) {
            String[] numbers = meetMe.getConferenceNumbers().split(";");
            String conferenceId = numbers.length > 1 ? numbers[1] : null;
            if (callType == 2) {
                CallingModuleManager.getInstance().startVideoConference(numbers[0], conferenceId, meetMe.getBridgeId());
            } else {
                CallingModuleManager.getInstance().startVoiceConference(numbers[0], conferenceId, meetMe.getBridgeId());
            }
            return;
        }
        int roomType = RoomManager.getInstance().getCallTypeForCall(contact);
        if (roomType == 2) {
            String url = RoomManager.getInstance().getWebexUrl(null, contact.getJid());
            if (!TextUtils.isEmpty(url)) {
                Utils.openUrl(url);
                return;
            }
        } else if (roomType == 1 && activity instanceof HomeScreenActivity) {
            Utils.showProgress(activity, "");
            HttpManager.getInstance().callRoom(contact, ((HomeScreenActivity) activity).createRefreshObserver(true, contact));
            return;
        } else {
            String dialString = RoomManager.getInstance().getConfCallString(contact);
            if (!TextUtils.isEmpty(dialString)) {
                startCall(activity, dialString, callType);
                return;
            }
        }
        Toast.makeText(activity, R.string.room_info_not_available, Toast.LENGTH_LONG).show();
    }

    public void callRoom(Activity activity, ContactRecord contact, int callType) {
        callRoom(activity, ContactsManager.getInstance().toContactInfo(contact), callType);
    }

    public void placeCallToContact(Activity activity, ContactRecord contact, int callType) {
        callRoom(activity, contact, callType);
    }

    public void placeCallToChatContact(Activity activity, ChatContact contact, int callType) {
        callRoom(activity, contact, callType);
    }

    public void placeContactCall(Activity activity, ChatContact contact, int callType) {
        callRoom(activity, contact, callType);
    }

    public void launchCall(Activity activity, ChatContact contact, int callType) {
        callRoom(activity, contact, callType);
    }

    /**
     * The number a pulled call is dialled on, known once call pull is on.
     */
    public void storePullCallNumber(String number) {
        pullCallNumber = number;
    }

    /**
     * The home screen leaves: a room join still waiting shows no progress over the next screen.
     */
    public void stop() {
        Utils.dismissProgress();
    }

    /**
     * Sign-out: nothing of the user stays.
     */
    public void reset() {
        stop();
        pullCallNumber = null;
    }
}
