/*
 * Decides which meeting room a contact offers and how to join it. Contact data comes from
 * ContactsManager vCards and, in UCaaS mode, from subscriber rows in the app database. Feature
 * flags come from Utils.getConfigBean and the CallController UC configuration. getRoomType
 * classifies a contact, and getCallType and getCallTypeForCall keep that class only when the
 * matching feature is on. getConfCallString builds a dial-in string whose form depends on whether
 * meet-me or UVS is active, and fetchRoomConfig wraps a Retrofit callback in an RxJava Observable.
 */
package org.belrito.iris.calls;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.util.AppLog;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.prefs.UcConfiguration;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.xsilibrary.model.ChatContact;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.UCaaSSubscriberDetails;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RoomManager {

    /**
     * Lazily created and holds no state; every answer is recomputed from current config and
     * contact data.
     */
    private static RoomManager instance;

    private RoomManager() {}

    public static RoomManager getInstance() {
        if (instance == null) {
            instance = new RoomManager();
        }
        return instance;
    }

    /**
     * Gives a URL only when the vCard's platform selection is "webex", ignoring case, and its
     * meetings URL is non-empty. Otherwise it returns null.
     */
    public String getWebexUrl(String callId, String userJid) {
        String webexUrl = null;
        VCardBean vcard = ContactsManager.getInstance().getVCard(userJid);
        if (vcard != null && "webex".equalsIgnoreCase(vcard.getPlatformSelection())) {
            if (!TextUtils.isEmpty(vcard.getWebexMeetingsUrl())) {
                webexUrl = vcard.getWebexMeetingsUrl();
            }
        }
        return webexUrl;
    }

    /**
     * In UCaaS mode the subscriber is found by name first and by JID only if that fails, and the
     * result is its chat id. Outside UCaaS the vCard chat field is used. Null means no non-empty
     * chat id was found.
     */
    public String getChatRoomId(String contactName, String userJid) {
        String chatId = null;
        if (Utils.isUcaasMode()) {
            IrisApp app = ((IrisApp) Utils.getContext().getApplicationContext());
            DatabaseManager db = app.getDatabase();
            UCaaSSubscriberDetails dbContact = null;
            if (db != null) {
                if (!TextUtils.isEmpty(contactName)) {
                    dbContact = db.getSubscriberByName(contactName);
                }
                if (dbContact == null && !TextUtils.isEmpty(userJid)) {
                    dbContact = db.getSubscriberById(userJid);
                }
                if (dbContact != null) {
                    if (dbContact.getChatId() != null) {
                        chatId = dbContact.getChatId();
                    }
                }
            }
            if (!TextUtils.isEmpty(chatId)) {
                return chatId;
            }
        } else {
            VCardBean vcard = ContactsManager.getInstance().getVCard(userJid);
            if (vcard != null && !TextUtils.isEmpty(vcard.getChat())) {
                chatId = vcard.getChat();
                return chatId;
            }
        }
        return null;
    }

    // 2: webex meeting, 1: own room, -1: none
    private int getRoomType(String callId, String userJid) {
        // In UCaaS mode a webex vCard with a URL is checked first, so it wins over a subscriber
        // chat id. callId is matched against subscriber names, in the same lookup order as
        // getChatRoomId. Outside UCaaS only the vCard chat field counts, so 2 is never returned
        // there.
        VCardBean vcard = ContactsManager.getInstance().getVCard(userJid);
        if (Utils.isUcaasMode()) {
            if (vcard != null && "webex".equalsIgnoreCase(vcard.getPlatformSelection())
                    && !TextUtils.isEmpty(vcard.getWebexMeetingsUrl())) {
                return 2;
            }
            IrisApp app = ((IrisApp) Utils.getContext().getApplicationContext());
            DatabaseManager db = app.getDatabase();
            UCaaSSubscriberDetails dbContact = null;
            String chatId = null;
            if (db != null) {
                if (!TextUtils.isEmpty(callId)) {
                    dbContact = db.getSubscriberByName(callId);
                }
                if (dbContact == null && !TextUtils.isEmpty(userJid)) {
                    dbContact = db.getSubscriberById(userJid);
                }
                if (dbContact != null) {
                    if (dbContact.getChatId() != null) {
                        chatId = dbContact.getChatId();
                    }
                }
            }
            if (!TextUtils.isEmpty(chatId)) {
                return 1;
            }
        } else {
            if (vcard != null && !TextUtils.isEmpty(vcard.getChat())) {
                return 1;
            }
        }
        return -1;
    }

    /**
     * ML mode always allows UVS. Otherwise the configured meeting type must be "uvs", ignoring
     * case, and UVS audio must be available.
     */
    public boolean isUvsEnabled() {
        if (Utils.isMlMode()) {
            return true;
        }
        UcConfiguration config = CallController.getInstance().getUCConfiguration();
        String meetingType = config.getMeetingType();
        return config != null && !TextUtils.isEmpty(meetingType)
                && meetingType.equalsIgnoreCase("uvs")
                && CallingModuleManager.getInstance().isUvsAudioAvailable();
    }

    /**
     * Outside ML mode, a "uvs" meeting type falls back to meet-me when UVS audio is unavailable.
     * For "uvs", exactly one of this method and isUvsEnabled is therefore true.
     */
    public boolean isMeetMeEnabled() {
        if (Utils.isMlMode()) {
            return false;
        }
        UcConfiguration config = CallController.getInstance().getUCConfiguration();
        String meetingType = config.getMeetingType();
        return config != null && !TextUtils.isEmpty(meetingType)
                && (meetingType.equalsIgnoreCase("meet-me")
                || (meetingType.equalsIgnoreCase("uvs") && !CallingModuleManager.getInstance().isUvsAudioAvailable()));
    }

    /**
     * callId is passed as the JID with no name, so the database lookup goes by id only. The room
     * type is kept only when its feature is on. If getRoomType returns 2 while webex cross-launch
     * is off, the result is -1, even when the contact also has a chat room, because type 1 is
     * never checked.
     */
    public int getCallType(String callId) {
        int callType = getRoomType(null, callId);
        if (callType == 2 && isWebexCrossLaunchEnabled()) {
            return callType;
        } else if (callType == 1 && isMyRoomAvailable()) {
            return callType;
        }
        return -1;
    }

    /**
     * Same gating as getCallType, but the contact's name is tried against subscriber names before
     * its JID.
     */
    public int getCallTypeForCall(ChatContact contact) {
        if (contact == null) {
            return -1;
        }
        int callType = getRoomType(contact.getName(), contact.getJid());
        if (callType == 2 && isWebexCrossLaunchEnabled()) {
            return callType;
        } else if (callType == 1 && isMyRoomAvailable()) {
            return callType;
        }
        return -1;
    }

    /**
     * Ownership is a case-insensitive match of callId against the signed-in user's JID. Anyone
     * else's room only needs rooms and the My Room show flag enabled. The owner also needs some
     * call to be available, or meet-me with a conference number in the owner's own vCard.
     */
    public boolean isMyRoomOwner(String callId) {
        String owner = HttpManager.getInstance().getUserJid();
        boolean isOwner = owner.equalsIgnoreCase(callId);
        ConfigDetailsBean configDetailsBean = Utils.getConfigBean();
        boolean roomEnabled = configDetailsBean != null && configDetailsBean.isRoomsEnabled()
                && configDetailsBean.isMyRoomShowEnabled();
        if (isOwner) {
            return roomEnabled && configDetailsBean != null && configDetailsBean.isMyRoomShowEnabled()
                    && (CallingModuleManager.getInstance().isAnyCallAvailable()
                    || (isMeetMeEnabled() && hasConfCall(callId)));
        }
        return roomEnabled;
    }

    /**
     * Same rules as isMyRoomOwner, but a null contact or an empty user JID counts as not the
     * owner.
     */
    public boolean isMyRoomForCall(ChatContact contact) {
        boolean isOwner = contact != null && !TextUtils.isEmpty(HttpManager.getInstance().getUserJid())
                && HttpManager.getInstance().getUserJid().equalsIgnoreCase(contact.getJid());
        ConfigDetailsBean configDetailsBean = Utils.getConfigBean();
        boolean roomEnabled = configDetailsBean != null && configDetailsBean.isRoomsEnabled()
                && configDetailsBean.isMyRoomShowEnabled();
        if (isOwner) {
            return roomEnabled && configDetailsBean != null && configDetailsBean.isMyRoomShowEnabled()
                    && (CallingModuleManager.getInstance().isAnyCallAvailable()
                    || (isMeetMeEnabled() && hasConfCall(contact.getJid())));
        }
        return roomEnabled;
    }

    public boolean hasRoom() {
        return isMyRoomAvailable() || isWebexCrossLaunchEnabled();
    }

    /**
     * Soft-phone mode never has a room. Otherwise rooms, My Room show and My Room enabled must all
     * be true.
     */
    public boolean isMyRoomAvailable() {
        if (Utils.isSoftPhoneMode()) {
            return false;
        }
        ConfigDetailsBean configDetailsBean = Utils.getConfigBean();
        if (configDetailsBean != null && configDetailsBean.isRoomsEnabled()) {
            return configDetailsBean.isMyRoomShowEnabled() && configDetailsBean.isMyRoomEnabled();
        }
        return false;
    }

    /**
     * Only in UCaaS mode, and only when both the My Room show flag and the cross-launch flag are
     * set.
     */
    public boolean isWebexCrossLaunchEnabled() {
        if (Utils.isUcaasMode()) {
            ConfigDetailsBean configDetailsBean = Utils.getConfigBean();
            if (configDetailsBean != null) {
                return configDetailsBean.isMyRoomShowEnabled()
                        && configDetailsBean.getWebexCrossLaunch();
            }
        }
        return false;
    }

    public boolean isWebexMeeting(VCardBean vcard) {
        if (vcard != null && "webex".equalsIgnoreCase(vcard.getPlatformSelection())) {
            if (!TextUtils.isEmpty(vcard.getWebexMeetingsUrl())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs both a phone number and an extension, otherwise null. A number in global form is used
     * as the bridge as is. Any other number is mapped by XsiSessionManager.resolveBridgeId, so a
     * number resolving to "5550001" with extension "42" gives "5550001,42#".
     */
    private String buildDialString(ChatContact contact, VCardBean vcard) {
        if (TextUtils.isEmpty(contact.getPhoneNumber()) || TextUtils.isEmpty(contact.getExtension())) {
            return null;
        }
        String dialString;
        String bridgeId = contact.getPhoneNumber();
        if (!PhoneNumberUtils.isGlobalPhoneNumber(contact.getPhoneNumber())) {
            bridgeId = XsiSessionManager.resolveBridgeId(contact.getPhoneNumber());
            if (bridgeId.equalsIgnoreCase(contact.getPhoneNumber())) {
                if (bridgeId != null) {
                    dialString = bridgeId + "," + contact.getExtension() + "#";
                } else if (vcard != null && !TextUtils.isEmpty(vcard.getConfCall())) {
                    dialString = vcard.getConfCall().replace(';', ',') + "#";
                } else {
                    dialString = null;
                }
                return dialString;
            }
        }
        dialString = bridgeId + "," + contact.getExtension() + "#";
        return dialString;
    }

    public String getDialString(ContactRecord contact) {
        ChatContact chatContact = ContactsManager.getInstance().toContactInfo(contact);
        return getConfCallString(chatContact);
    }

    /**
     * With meet-me on, the vCard conference number is preferred, with semicolons turned into
     * commas and "#" added, so "5550100;777" becomes "5550100,777#". Without one, the string is
     * built from the contact's number and extension. With UVS on, it is always built. If neither
     * mode is on, the result is null.
     */
    public String getConfCallString(ChatContact contact) {
        if (contact == null) {
            return null;
        }
        UcConfiguration ucConfiguration = CallController.getInstance().getUCConfiguration();
        String dialString = null;
        VCardBean vcard = ContactsManager.getInstance().getVCard(contact.getJid());
        if (isMeetMeEnabled()) {
            if (vcard != null && !TextUtils.isEmpty(vcard.getConfCall())) {
                dialString = vcard.getConfCall().replace(';', ',') + "#";
            } else {
               dialString = buildDialString(contact, null);
            }
        } else if (isUvsEnabled()) {
            dialString = buildDialString(contact, vcard);
        }
        return dialString;
    }

    /**
     * True only when the vCard for this id has a non-empty conference number.
     */
    public boolean hasConfCall(String callId) {
        boolean hasConfCall = false;
        VCardBean vcard = ContactsManager.getInstance().getVCard(callId);
        if (vcard != null) {
            hasConfCall = !TextUtils.isEmpty(vcard.getConfCall());
        }
        return hasConfCall;
    }

    public boolean hasDialString(ChatContact contact) {
        if (contact == null) {
            return false;
        }
        return !TextUtils.isEmpty(getConfCallString(contact));
    }

    /**
     * The request starts anew for each subscription, not when this method is called. callId is
     * only logged.
     */
    public io.reactivex.Observable<MUCRoomConfigResponse> fetchRoomConfig(String callId, String roomId) {
        AppLog.logDebug("RoomManager", "Fetch room config " + callId);
        return io.reactivex.Observable.create(emitter -> fetchRoomConfigAsync(roomId, emitter));
    }

    /**
     * The room key is read from preferences for the signed-in user's JID. One response is emitted,
     * followed by completion, only for a successful HTTP response whose body has a config. Every
     * other outcome ends in the same generic Exception("error"), so subscribers cannot tell
     * failure kinds apart.
     */
    private void fetchRoomConfigAsync(String roomId, io.reactivex.ObservableEmitter emitter) throws Exception {
        final String key = PreferenceUtil.getInstance().getStoredRoomKey(HttpManager.getInstance().getUserJid());
        HttpManager.getInstance().fetchRoomConfiguration(key, roomId, new Callback<MUCRoomConfigResponse>() {
            @Override
            public void onResponse(Call<MUCRoomConfigResponse> call, Response<MUCRoomConfigResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    MUCRoomConfigResponse configResponse = response.body();
                    if (configResponse != null && configResponse.getConfig() != null) {
                        emitter.onNext(configResponse);
                        emitter.onComplete();
                    } else {
                        emitter.onError(new Exception("error"));
                    }
                } else {
                    emitter.onError(new Exception("error"));
                }
            }

            @Override
            public void onFailure(Call<MUCRoomConfigResponse> call, Throwable t) {
                AppLog.logException("RoomManager", "Failed to fetch others room config", t);
                emitter.onError(new Exception("error"));
            }
        });
    }

}
