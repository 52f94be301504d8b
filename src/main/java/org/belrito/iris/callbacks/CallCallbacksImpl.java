/*
 * Answers the calling library's callback interface for this app. It reflects call state changes in
 * the home screen UI, resolves and draws contact avatars for call screens, names room calls,
 * stores call settings through CallSettingsStore, and gives fixed answers for several
 * configuration questions. UI callbacks go through the activity held by CallingModuleManager and
 * run on its UI thread, waiting 200 ms when the home screen is in the middle of a transition.
 * Avatar loading chains a directory search, an optional vCard download and a post to the
 * ImageView, so the image is bound on the view's thread once any needed data has arrived.
 */
package org.belrito.iris.callbacks;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.ImageView;

import ca.bell.btcmobile.R;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.common.mobility.RingSplashNotification;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.xsilibrary.conference.ConferenceData;
import com.belrito.android.xsilibrary.model.ChatContact;
import com.belrito.android.xsilibrary.contact.DirectorySearchListener;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.exception.XsiException;

import com.belrito.android.util.AppLog;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.async.BitmapCache;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.customviews.AvatarImageLoader;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.CallSettingsStore;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import retrofit2.Callback;
import retrofit2.Response;

public class CallCallbacksImpl implements ICallCallbacks {

    private final String tag = "ICallCallbacksImpl";

    /**
     * Used for strings, the bitmap cache and avatar loaders; getMessageCount casts its application
     * context to IrisApp.
     */
    Context context;

    public CallCallbacksImpl(Context context) {
        this.context = context;
    }

    @Override
    public String getCallPushToken() {
        // Null when no token is stored under KEY_GCM_TOKEN.
        return PreferenceUtil.getString("KEY_GCM_TOKEN", null);
    }

    @Override
    public void requestNumber(int source) {
        CallingModuleManager.getInstance().showHomeScreenPanel(source);
    }

    @Override
    public void displayProfileImage(String origNumber, String number, ImageView imageview) {
        displayContactImage(origNumber, number, imageview);
    }

    @Override
    public void displayImage(String origNumber, String number, ImageView imageView) {
        displayContactImage(origNumber, number, imageView);
    }

    @Override
    public void notifyInCall() {
        Activity activity = CallingModuleManager.getInstance().getActivity();
        // When the current activity is a HomeScreenActivity in mid-transition, the UI work waits
        // 200 ms; otherwise it runs on the next pass of the UI thread's queue.
        final int delay = (activity instanceof HomeScreenActivity && ((HomeScreenActivity) activity).isTransitioning()) ? 200 : 0;
        CallingModuleManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Handler is created inside runOnUiThread, so it binds to the UI thread's
                // looper and the delayed work runs there.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The call-active flag is set first, so the refreshes and the secondary
                        // call dialog that follow run after the state change.
                        CallingModuleManager.getInstance().setCallActive(true);
                        CallingModuleManager.getInstance().refreshFragment();
                        CallingModuleManager.getInstance().showSecondaryCallDialog();
                        CallingModuleManager.getInstance().refreshFragmentTree();
                    }
                }, delay);
            }
        });
    }

    @Override
    public void notifyNoCall() {
        // Unlike notifyInCall, this returns early when the activity has finished, so no UI work is
        // queued onto it.
        if (CallingModuleManager.getInstance().isActivityFinished()) {
            return;
        }
        Activity activity = CallingModuleManager.getInstance().getActivity();
        final int delay = (activity instanceof HomeScreenActivity && ((HomeScreenActivity) activity).isTransitioning()) ? 200 : 0;
        CallingModuleManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before the dialogs are dismissed and the fragment
                        // tree and home screen are refreshed.
                        CallingModuleManager.getInstance().setCallActive(false);
                        CallingModuleManager.getInstance().dismissCallDialogs();
                        CallingModuleManager.getInstance().refreshFragmentTree();
                        CallingModuleManager.getInstance().refreshHomeScreen();
                    }
                }, delay);
            }
        });
    }

    @Override
    public ConferenceData getConferenceData(String confId, String callId, String baseUrl) {
        return CallingModuleManager.getInstance().buildCallParams(confId, callId, baseUrl, null);
    }

    @Override
    public String getRoomCallName(Call call) {
        // Room calls carry the room key after the first semicolon of the dialed number. For a
        // value like 5551234;roomid=abc#, the second part becomes roomid=abc once # is removed,
        // then abc after the first =, and abc is looked up as a contact key. A second part without
        // roomid is used as the key directly. Returns null when there is no such part, no contact,
        // or the contact has an empty IMP id.
        String path = call.getOriginalDialedNumber();
        String[] split = path.split(";");
        if (split.length > 1) {
            String roomid = split[1].replaceAll("#", "");
            if (roomid.contains("roomid")) {
                int index = roomid.indexOf("=");
                roomid = roomid.substring((index + 1));
            }
            ContactRecord contact = ContactsManager.getInstance().lookupContactByKey(roomid);
            if (contact != null && !TextUtils.isEmpty(contact.getImpId())) {
                String impId = XsiSessionManager.getInstance().getUserProfileData().getImpId();
                String contactImpId = contact.getImpId();
                // The room is the user's own when the contact's IMP id matches the signed-in
                // profile's, ignoring case; otherwise others_room is formatted with the contact's
                // stored name.
                if (contactImpId.equalsIgnoreCase(impId)) {
                    return context.getString(R.string.my_room);
                } else {
                    String formattedName = Utils.getFormattedStoredName(contact);
                    String others_room = context.getString(R.string.others_room);
                    return String.format(others_room, formattedName);
                }
            }
        }
        return null;
    }

    @Override
    public boolean hasFunctionChat() {
        return Utils.isFullMode();
    }

    @Override
    public void onForceLogout() {
        ((HomeScreenActivity) CallingModuleManager.getInstance().getActivity()).signOut(false);
    }

    /**
     * Builds conference data for the user's own room from the contact holding the profile's IMP
     * id. Its bridge id, resolved through XsiSessionManager, becomes the conference id and its
     * remote party the call id, with no base URL. An empty ConferenceData is returned when there
     * is no profile, no matching contact, or no contact info.
     */
    @Override
    public ConferenceData getMyRoomInfoData() {
        ConferenceData participantInfoData = new ConferenceData();
        UserProfileData profileData = CallingModuleManager.getInstance().getUserProfile();
        if (profileData == null) {
            AppLog.logDebug(tag, "UserProfileData is Null in ICallCallbacksImpl.getMyRoomInfoData");
            return participantInfoData;
        }
        ContactRecord contact = ContactsManager.getInstance().findContactByImpId(profileData.getImpId());
        ChatContact myInfo = null;
        if (contact != null) {
            myInfo = ContactsManager.getInstance().toContactInfo(contact);
        }
        if (myInfo != null) {
            String confId = XsiSessionManager.resolveBridgeId(myInfo.getBridgeId());
            String remoteParty = myInfo.getRemoteParty();
            participantInfoData = getConferenceData(confId, remoteParty, null);
        }
        return participantInfoData;
    }

    /**
     * Resolves the number to a directory contact and draws its avatar into viewImage
     * asynchronously; the method itself returns at once.
     */
    public void displayContactImage(final String origDisplayString, String number, final ImageView viewImage) {
        AppLog.logDebug(tag, "phone number " + number);
        String phoneNumber = number;
        // Separators are stripped only from numbers that PhoneNumberUtils accepts as global; an
        // empty result stops here and leaves the view untouched.
        if (PhoneNumberUtils.isGlobalPhoneNumber(number)) {
            phoneNumber = PhoneNumberUtils.stripSeparators(number);
        }
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        CallingModuleManager provider = CallingModuleManager.getInstance();
        provider.resolveContact(phoneNumber, new DirectorySearchListener() {

            @Override
            public void onSearchCompleted(ArrayList<ChatContact> contacts, String searchString) {
                if (contacts != null && contacts.size() > 0) {
                    // Only the first search result is used.
                    final ChatContact contact = contacts.get(0);
                    if (contact != null) {
                        boolean isVcard = false;
                        // Local contacts never lead to a vCard request.
                        if (!contact.isLocalContact()) {
                            String id = null;
                            // Id order is primary, then secondary, then fallback, the same order
                            // bindContactImage uses for non-local contacts.
                            if (contact.getPrimaryId() != null) {
                                id = contact.getPrimaryId();
                            } else if (contact.getSecondaryId() != null) {
                                id = contact.getSecondaryId();
                            } else {
                                id = contact.getFallbackId();
                            }
                            if (id != null) {
                                BitmapDrawable d = BitmapCache.getInstance(context).getDrawable(id);
                                // Without a usable cached bitmap for that id, a vCard is requested
                                // and the avatar is drawn from its callback, on success or
                                // failure. isVcard stops the direct draw below from also running,
                                // so the view is bound once.
                                if ((d == null) || (d != null && d.getBitmap() == null)) {
                                    isVcard = true;
                                    AppLog.logDebug(tag, "Request VCard " + id);
                                    HttpManager.getInstance().getVCard(id, new Callback<VCardResponse>() {
                                        @Override
                                        public void onResponse(retrofit2.Call<VCardResponse> call, Response<VCardResponse> response) {
                                            if (response != null && response.body() != null) {
                                                VCardResponse resp = response.body();
                                                // The vCards reach ContactsManager before
                                                // postContactImage is called, so the avatar is drawn
                                                // after the new data is stored.
                                                ContactsManager.getInstance().initializeVCards(resp.getVcards(), false);
                                            }
                                            postContactImage(contact, viewImage);
                                        }

                                        @Override
                                        public void onFailure(retrofit2.Call<VCardResponse> call, Throwable t) {
                                            AppLog.logDebug(tag, "onFailure: set default image");
                                            postContactImage(contact, viewImage);
                                        }
                                    });
                                }
                            }
                        }
                        // Reached directly for local contacts, for contacts with no id, and when a
                        // cached bitmap exists.
                        if (!isVcard) {
                            postContactImage(contact, viewImage);
                        }
                    } else {
                        AppLog.logDebug(tag, "contact Info is null for number : " + searchString);
                    }
                } else {
                    AppLog.logDebug(tag, "Unable to find Contact Info for search string : " + searchString);
                    // With no result, a placeholder is drawn from the original display string
                    // instead of the number.
                    viewImage.post(() -> showPlaceholderImage(viewImage, origDisplayString));
                }
            }

            @Override
            public void onSearchUpdated(ArrayList<ChatContact> contacts, String searchString, DirectoryType pagingInfo, int totalResults) {

            }

            @Override
            public void onSearchFailed(XsiException exception) {
                // A failed search only logs, and the view keeps whatever image it had.
                AppLog.logException(tag, exception.getMessage(), exception);
            }

            private void showPlaceholderImage(ImageView viewImage, String name) {
                AvatarImageLoader loader = new AvatarImageLoader(context);
                loader.loadForNames(null, viewImage, name, null, 2);
            }

            private void postContactImage(final ChatContact con, final ImageView viewImage) {
                // View.post runs the binding on the view's UI thread, whichever thread the search
                // or HTTP callback arrives on.
                viewImage.post(() -> bindContactImage(con, viewImage));
            }

            // Local contacts use their local image id, and non-local ones use the primary, then
            // secondary, then fallback id. With an id, the avatar is loaded for that id; otherwise
            // it is built from the contact itself.
            private void bindContactImage(ChatContact contact, ImageView viewImage) {
                String imageId = null;
                if (contact.isLocalContact()) {
                    imageId = contact.getLocalImageId();
                } else {
                    imageId = contact.getPrimaryId();
                }
                if (imageId == null && !contact.isLocalContact()) {
                    if (contact.getSecondaryId() != null) {
                        imageId = contact.getSecondaryId();
                    } else {
                        imageId = contact.getFallbackId();
                    }
                }
                AvatarImageLoader loader = new AvatarImageLoader(context);
                if (imageId != null) {
                    if (contact.isLocalContact()) {
                        loader.loadForNumber(imageId, viewImage, contact, 0);
                    } else {
                        loader.loadForNumber(imageId, viewImage, contact, 0);
                    }
                } else {
                    if (!contact.isLocalContact()) {
                        loader.loadForContact(contact, viewImage, 0);
                    } else {
                        loader.loadForContact(contact, viewImage, 0);
                    }
                }
            }
        }, false);
    }

    @Override
    public void onCurrentCallDurationChanged(Call call, String duration) {
        CallingModuleManager.getInstance().updateCallBar(duration);
    }

    @Override
    public void onPNForceLogout() {
        ((HomeScreenActivity) CallingModuleManager.getInstance().getActivity()).signOut(false);
    }

    @Override
    public void refreshChatInfoForCall(Call call) {
        // Not currently implemented
    }

    @Override
    public Bitmap getCallNotificationDisplayImage(Call call) {
        // The notification image is looked up in the bitmap cache by the call's display name; null
        // when nothing is cached.
        BitmapDrawable d = BitmapCache.getInstance(Utils.getContext()).getDrawable(call.getDisplayName());
        if (d != null) {
            return d.getBitmap();
        }
        return null;
    }

    @Override
    public void onNewCallPushNotification() {
        // Goes through AnalyticsManager.trackEvent, so it is dropped when analytics sending is
        // turned off.
        AnalyticsManager.getInstance().trackEvent("Calling", "Incoming", "voip");
    }

    @Override
    public String getBusinessPhoneNumber() {
        // Null when the session has no profile data.
        if (XsiSessionManager.getInstance().getUserProfileData() != null) {
            return XsiSessionManager.getInstance().getUserProfileData().getOwnPhoneNumber();
        }
        return null;
    }

    @Override
    public boolean areLogsDisabled() {
        // Reads disable_logging straight from resources, with no default value.
        return Utils.getContext().getResources().getBoolean(R.bool.disable_logging);
    }

    @Override
    public void clearRestoreInfo() {
        CallSettingsStore.clearRestoreInfo();
    }

    @Override
    public void storeCallSettings(CallSettingsData settings) {
        CallSettingsStore.storeCallSettings(settings);
    }

    @Override
    public void storeRestoreInfo(String lineport, CallSettingsData settings) {
        CallSettingsStore.storeRestoreInfo(lineport, settings);
    }

    @Override
    public String getFormFactor() {
        return null;
    }

    @Override
    public boolean areAllHTTPCertificatesAllowed() {
        return false;
    }

    @Override
    public String getScaIncomingLinePort() {
        return CallSettingsStore.getScaIncomingLinePort();
    }

    @Override
    public String getScaOutgoingLinePort() {
        return CallSettingsStore.getScaOutgoingLinePort();
    }

    @Override
    public String getOwnLinePort() {
        return CallSettingsStore.getOwnLinePort();
    }

    @Override
    public void notifyEmergencyNumberDial(String number) {
        // Dialing an emergency number turns off schema launching.
        Utils.setSchemaLaunchEnabled(Utils.getContext(), false);
    }

    @Override
    public void notifyRingSplash(RingSplashNotification notification) {
        Activity activity = CallingModuleManager.getInstance().getActivity();
        // Same delayed UI-thread pattern as notifyInCall, ending in the call history being opened.
        final int delay = (activity instanceof HomeScreenActivity && ((HomeScreenActivity) activity).isTransitioning()) ? 200 : 0;
        CallingModuleManager.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CallingModuleManager.getInstance().openCallHistory();
                    }
                }, delay);
            }
        });
    }

    @Override
    public String getShortNameOrder() {
        return CallSettingsStore.getShortNameOrder();
    }

    @Override
    public String getNameDisplayOrder() {
        return CallSettingsStore.getNameDisplayOrder();
    }

    @Override
    public boolean toShowNumberOnLogin() {
        return false;
    }

    @Override
    public int getMessageCount() {
        // Unread total from the app database, or 0 when no database is available.
        DatabaseManager db = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (db != null) {
            return db.getUnreadTotal();
        }
        return 0;
    }

    @Override
    public String getApplicationName() {
        return Utils.getContext().getString(R.string.app_name);
    }

    @Override
    public boolean isFipsEnabled() {
        return false;
    }

    @Override
    public boolean isOldLoginProcedure() {
        return false;
    }
}
