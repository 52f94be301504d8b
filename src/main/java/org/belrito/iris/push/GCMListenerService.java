package org.belrito.iris.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.SplashActivity;
import org.belrito.iris.analytics.AnalyticsManager;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.customviews.AvatarImageLoader;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.ContactRecord;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.text.StatusFormatter;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.calls.ContactsManager;
import org.belrito.iris.calls.MUCManager;
import org.belrito.iris.calls.PermissionHelper;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.service.NotificationReplyService;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handle Push Notification Messages
 */
public class GCMListenerService extends FirebaseMessagingService {

    /**
     * The executor instance.
     */
    protected ExecutorService executor;


    /**
     * Token registration runs on its own thread so this callback returns without waiting on the
     * network.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        new PushTokenRegistrationThread(s).start();

    }


    /**
     * Method to convert Map to Bundle
     * @param data Map to be converted.
     * @return the bundle holding every entry of the map
     */
    private Bundle toBundle(Map<String, String> data){
       Bundle bundle = new Bundle();
       for(Map.Entry<String, String> entry : data.entrySet()){
            bundle.putString(entry.getKey(), entry.getValue());
       }
       return bundle;
    }



    /**
     * Ensures that the executor has been initialized.
     */
    protected void ensureExecutor() {
        // Lazily created; the pool has 4 threads, so several pushes can be handled at once and may
        // finish out of their arrival order.
        if(executor==null){
            executor = Executors.newFixedThreadPool(4);
        }
    }

    @Override
    public void onMessageReceived(final RemoteMessage message) {

        // The executor must exist before any message is queued, since handling happens off the
        // delivery thread.
        ensureExecutor();

        AppLog.logDebug("GCMListenerService", "onMessageReceived");

        executor.execute(new Runnable() {
            @Override
            public void run() {
                AppLog.logDebug("GCMListenerService", "Run inside executor");
                handleMessage(message);
            }
        });
    }


    /**
     * Method used to handle the Push notification message received from the GCM Service
     *
     * @param message The received message
     */
    private void handleMessage(RemoteMessage message) {

        // Every payload value is copied as a string, so later typed reads such as getInt find no
        // int entries and fall back to their defaults.
        final Bundle data = toBundle(message.getData());

        // User must be logged in
        if(TextUtils.isEmpty(PreferenceUtil.getLoginToken())){
            return;
        }

        // Call related push notifications are handled by CallPushNotificationsManager
        try {
            CallingModuleManager callingModule =  CallingModuleManager.getInstance();
            // Loads the stored config first, so the call controller can recognise call pushes even
            // when the calling module is not yet set up.
            if (!callingModule.isConfigured()) {
                HttpManager.getInstance().getStoredRawConfig();
            }

            // A copy of the payload, so the call controller works on its own map rather than the
            // message's.
            final HashMap<String, String> massagedData = new HashMap<String, String>(message.getData());

            // A call push that is consumed here never reaches the chat handling below.
            if (CallController.getInstance().onNewPushNotification(massagedData)) {
                AppLog.logDebug("GCMListenerService", "Call Related PN received and processed by CallPushNotificationsManager");
                return;
            }
        } catch (Exception ex) {
            // A failure in the call path is only logged; the push then goes on to chat handling.
            AppLog.logException("GCMListenerService", ex.getMessage(), ex);
        }

        String from = message.getFrom();



        String bundleString = null;
        if (data != null) {
            bundleString = data.toString();

            if (!TextUtils.isEmpty(bundleString)) {
                // Blanks the middle of each content value before logging, e.g. "content=hello,"
                // becomes "content=h...o,".
                bundleString = maskContent(bundleString);
            }
        }


        String notificationStr =  data.getString("badge", null);
        AppLog.logDebug("GCMListenerService", "onMessageReceived updated badge count received " + notificationStr);

        // A missing or unparsable badge gives 0 here.
        final int notificationUnreadCount = Utils.parseIntOr(notificationStr, 0);

        // The stored count is only overwritten when the push carries a badge, so a push without
        // one keeps the previous value.
        if(notificationStr!=null) {
            PreferenceUtil.saveInt("notification_unread_count", notificationUnreadCount);
        }

        AppLog.logVerbose("GCMListenerService", "Received Push message from:" + from + "\t Bundle"+bundleString);

        String type = data.getString("type");
        // Pushes without a type are ignored, even though the badge value above has already been
        // saved.
        if (type == null) {
            AppLog.logDebug("GCMListenerService", "Received Push message without type. Ignoring");
            return;
        }

        // Group-chat events that MUCManager consumes end handling here.
        if(MUCManager.getInstance().handleEvent(type, data)){
            return;
        }

        AppLog.logDebug("GCMListenerService", "Received Push message. Data : " + bundleString);

        final IrisApp app = (IrisApp) getApplication();
        final HttpManager httpManager = HttpManager.getInstance();
        String silentAlert = data.getString("silent-alert");
        // Only a NewText push without a silent-alert value of exactly "true" (case-sensitive)
        // alerts. Any other type, or "silent-alert=true", counts as silent.
        final boolean equals = "NewText".equalsIgnoreCase(type) && (silentAlert == null || !"true".equals(silentAlert));
        final boolean isSilentNotification = !equals;

        AnalyticsManager.getInstance().getLogger().logPushNotification(type, isSilentNotification);

        // NewText is handled whether or not the app is active. The other types below only run
        // while it is.
        if("NewText".equalsIgnoreCase(type)) {
            if(((IrisApp)getApplication()).isHomeScreenVisible()){
                sendLocalBroadcast(data);
            }
            final long lastSyncTime = PreferenceUtil.getLastSyncTime();

            // Falls back to the sender when the push has no threadId.
            final String threadId = data.getString("threadId", data.getString("sender"));
            final boolean silent = isSilentNotification;
            // On success and on failure alike the notification is posted with a message count of
            // -1, which marks it as coming from a fresh fetch, and the stored per-thread count is
            // reset to -1.
            Callback<MessageResponse> callBackObj = new Callback<MessageResponse>(){
                @Override
                public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                    notifyNewMessage(silent, data, threadId, -1, notificationUnreadCount);
                    PreferenceUtil.saveInt("notification_unread_count_"+threadId, -1);
                }

                @Override
                public void onFailure(Call<MessageResponse> call, Throwable t) {
                    notifyNewMessage(silent, data, threadId, -1, notificationUnreadCount);
                    PreferenceUtil.saveInt("notification_unread_count_"+threadId, -1);
                }
            };

            final long timeDiff = System.currentTimeMillis() - lastSyncTime;

            //Need to check if the DatabaseManager is initialized
            String displayName = XsiSessionManager.getInstance().getLoginUserId();
            DatabaseManager databaseManager =  ((IrisApp) getApplication()).getDatabase(); 
            // With no database, no NewText notification is posted at all.
            if(databaseManager == null) 
            {
            	AppLog.logDebug("GCMListenerService", "DatabaseManager is NULL and Logged in UserName : " + displayName); 
            } 
            if(databaseManager != null)
            {
            	AppLog.logDebug("GCMListenerService", "DatabaseManager is NOT NULL and Logged in UserName : " + displayName); 
            	int unreadCount = databaseManager.getUnreadCount(threadId);
            	// Fetches from the server when UMS is ready and either the last sync is over a
            	// minute old or the thread shows no unread messages. Otherwise it notifies from
            	// the stored count to avoid back-to-back fetches.
            	if (httpManager != null && httpManager.isUmsReady() && (timeDiff > TimeUnit.MINUTES.toMillis(1) || unreadCount == 0)) {
            		httpManager.fetchMessagesSince(lastSyncTime, callBackObj);
            	}
            	else
            	{
            		int storedUnreadCount = PreferenceUtil.getInt("notification_unread_count_"+threadId, 0);
            		AppLog.logDebug("GCMListenerService", "Reading notificationUnreadCount from databaseManager"+ storedUnreadCount);
            		// -1 is the marker left after a fetch and counts as 0 unread.
            		if(storedUnreadCount==-1){
            			storedUnreadCount = 0;
            		}
            		// Sets FORCE_MH because the message itself was not fetched.
            		PreferenceUtil.saveBoolean("FORCE_MH", true);
            		notifyNewMessage(silent, data, threadId, storedUnreadCount, notificationUnreadCount);
            	}
            }
        } else if(app.isActive()) {
            if("vCard".equalsIgnoreCase(type)){
                if(httpManager!=null) {
                    httpManager.fetchOwnVCard();
                }
            }else if("ContactStore".equalsIgnoreCase(type)){
            	AppLog.logDebug("GCMListenerService", "SyncIssue::getContactStorage in the GCM Listener");
                if(httpManager!=null) {
                	httpManager.syncContactStorage(PreferenceUtil.getContactStorageTime());
                }
            } else if("SelfPresence".equalsIgnoreCase(type)) {
                if(httpManager!=null) {
                    httpManager.getUserPresence(null);
                }
            } else if("MsgRead".equalsIgnoreCase(type)){
                final long lastSyncTime = PreferenceUtil.getLastSyncTime();
                final long timeDiff = System.currentTimeMillis() - lastSyncTime;
                // Same one-minute rule as NewText: a stale sync triggers a fetch, a recent one
                // only marks the message read in the local database.
                if(timeDiff> TimeUnit.MINUTES.toMillis(1)){
                    if(httpManager!=null) {
                        httpManager.fetchMessagesSince(lastSyncTime, new Callback<MessageResponse>() {
                            @Override
                            public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
                                AppLog.logDebug("GCMListenerService", "Get all messages success");
                            }

                            @Override
                            public void onFailure(Call<MessageResponse> call, Throwable t) {
                                AppLog.logDebug("GCMListenerService", "Get all message failed :" + t.getMessage());
                            }
                        });
                    }
                } else {
                    app.getDatabase().markMessageRead(data.getString("msgId"));
                }
                updateUnreadCount(notificationUnreadCount);
                String msgId = data.getString("msgId");
                if(!TextUtils.isEmpty(msgId)){
                    MessageBean messageBean = app.getDatabase().findMessage(msgId);
                    if(messageBean!=null && !TextUtils.isEmpty(messageBean.getWindowId())){
                        AppLog.logDebug("GCMListenerService", "Remove notification :" + messageBean.getWindowId());
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // The tag is the message's window id and the id is 5001, matching the pair
                        // used when chat notifications are posted.
                        notificationManager.cancel(messageBean.getWindowId(), 5001);
                    }

                }

            }else if("MucInvite".equalsIgnoreCase(type)){

            }else if("VmUpdate".equalsIgnoreCase(type)){

            }
        }
    }

    void updateUnreadCount(int notificationUnreadCount){
        ((IrisApp) getApplication()).setUnreadBadgeCount(notificationUnreadCount);
        updateHeadServiceUnread();
    }
    void notifyNewMessage(boolean silent, Bundle data, String threadId, int messageUnreadCount, int notificationUnreadCount){

        // No notification while the home screen is already showing this thread's window.
        if (((IrisApp) getApplication()).isHomeScreenVisible() && !CallingModuleManager.getInstance().isActivityFinished() && ((HomeScreenActivity) CallingModuleManager.getInstance().getActivity()).isCurrentWindow(threadId))
            return;


        ((IrisApp) getApplication()).setUnreadBadgeCount(notificationUnreadCount);

        if(!silent) {
            // The same notification id as the posted chat notification is passed here.
            int threadUnreadCount = ((IrisApp) getApplication()).incrementUnreadCount(threadId,messageUnreadCount,5001);

            buildChatNotification(data, silent, threadUnreadCount, messageUnreadCount);
            if(PreferenceUtil.getBoolean("IS_HEADSUP",false)) {
                // Share the thread's unread count with the head service
                if (data != null)
                    data.putInt("unreadcount", threadUnreadCount);
                // msgId is kept only when the count came from a fetch (-1), so the head service
                // does not open a message that was never loaded.
                if(messageUnreadCount != -1) {
                    data.remove("msgId");
                }
                startHeadService(data);
            }
        }
        else{
        	 Utils.allowLogging = !silent;
        } 
    }


    /**
     * Sends the message data as a local broadcast
     *
     * @param data The message object
     */
    private void sendLocalBroadcast(Bundle data) {

        Intent intent = new Intent(getString(R.string.gcm_broadcast_event_name));
        intent.putExtra("message", data);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Helper method used to post new message notifications
     *
     * @param data The message object
     */
    private void buildChatNotification(Bundle data, boolean silent, int notificationUnreadCount, int messageUnreadCount) {
        String sender = data.getString("sender");
        String threadId = data.getString("threadId", sender);
        Context context = getApplicationContext();
        NotificationManager notificationManager = ((IrisApp) getApplication()).getNotificationManager();

        // A thread with no unread messages loses its existing notification before the new one is
        // built.
        if (notificationUnreadCount == 0) {
            if(threadId!=null) {
                notificationManager.cancel(threadId, 5001);
            }
        }

        Intent intent = new Intent(this, SplashActivity.class);

        // The message id is attached to the open intent only after a fetch, when the message is
        // expected to be stored locally.
        if(messageUnreadCount==-1){
            String id = data.getString("msgId");
            if(!TextUtils.isEmpty(id)) {
                intent.putExtra("msgId", id);
            }
        }
        if(threadId!=null){
            intent.putExtra("threadId",threadId);
        }
        String msgType = data.getString("msg-type");
        String customType = data.getString("customType");
        if(msgType!=null){
            intent.putExtra("launch-type",msgType);
        }
        SecureRandom rand = new SecureRandom();

        // A random request code gives each notification its own PendingIntent, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of another thread's notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, rand.nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Basic notification construction begins here
        String content = data.getString("body");

        int attachmentsCount = data.getInt("attachments", 0);
        // An attachment label takes precedence over the body text. An empty body falls back to the
        // "content" value.
        if(attachmentsCount>0){
            String[] types = data.getStringArray("attachment-types");
            content = attachmentLabel(types);
        } else if(TextUtils.isEmpty(content)){
            content = data.getString("content");
        } else {
            content = Utils.unescapeHtml(content);
            truncateContent(content);
        }

        boolean isLollipop = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isLollipop = true;
        }

        NotificationCompat.Builder builder;

        // The channel decides whether the notification makes sound.
        if(silent){
            builder = new NotificationCompat.Builder(this, "CHAT_NOTIFICATIONS_SILENT");
        } else {
            builder = new NotificationCompat.Builder(this, "CHAT_NOTIFICATIONS_SOUND");
        }
        ContactRecord record = ContactsManager.getInstance().findContactByImpId(sender);
        String lettersString = null;
        if (record!=null){
        	builder.setContentTitle(Utils.getFormattedStoredName(record));
        	lettersString = Utils.getStoredContactName(record);
        } else {
            String senderName = data.getString("display-name", sender);
            // Without a contact record the title is the display name, then the sender, then a
            // generic string when both are empty.
            builder.setContentTitle(TextUtils.isEmpty(senderName) ? getString(R.string.notification_new_message) : senderName);
            lettersString = (TextUtils.isEmpty(senderName) ? sender : senderName);
            lettersString = Utils.getInitialsForNames(lettersString, null);
            if("groupchat".equalsIgnoreCase(msgType)){

                final String roomName = MUCManager.getInstance().resolveRoomName(sender);
                ContactRecord groupRecord;
                String title;
                // A room owned by the logged-in user gets the "my room" title. Other rooms are
                // titled after their owner's stored name, or the sender.
                if(!TextUtils.isEmpty(roomName) && roomName.equalsIgnoreCase(HttpManager.getInstance().getUserJid())){
                    title = getString(R.string.my_room);
                    groupRecord = ContactsManager.getInstance().findContactByImpId(roomName);
                } else {
                    groupRecord = ContactsManager.getInstance().findContactByImpId(roomName);
                    String roomOwner;
                    if(groupRecord!=null){
                        roomOwner = Utils.getFormattedStoredName(groupRecord);
                    } else {
                        roomOwner = TextUtils.isEmpty(senderName) ? sender : senderName;
                    }
                    title = String.format(getString(R.string.others_room), roomOwner);
                }

                builder.setContentTitle(TextUtils.isEmpty(title)? getString(R.string.notification_new_message): title);

                if(groupRecord!=null) {
                    lettersString = Utils.getStoredContactName(groupRecord);
                }else{
                    lettersString = Utils.getInitialsForNames(title, null);
                }

            }

        }

        // The letters are written back into the bundle so the head service can show the same
        // initials.
        data.putString("display-letters", lettersString);
        builder.setContentText(StatusFormatter.format(content));
        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setLights(Color.WHITE, 500, 500);
        // this is Small Notification icon

        if (isLollipop) {
            // Lollipop and later take the white icon tinted with the primary colour. Earlier
            // versions use the launcher icon.
            builder.setColor(ColorUtils.getColor(getApplicationContext(), R.color.PrimaryBackground));
            builder.setSmallIcon(R.drawable.ic_launcher_white);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        Drawable drawable = null;
        Bitmap bitmap = null;

        if (!TextUtils.isEmpty(msgType)){
            if(msgType.equalsIgnoreCase("groupalias") || msgType.equalsIgnoreCase("groupchatad")){
                AvatarImageLoader avatarImageLoader = new AvatarImageLoader(context);
                drawable = avatarImageLoader.loadResourceAvatar(null, R.drawable.groupconference_12, 3);
                if(drawable!=null) {
                    bitmap = Utils.drawableToBitmapSized(getApplicationContext(), drawable);
                }
            } else if(msgType.equalsIgnoreCase("groupbroadcast") || msgType.equalsIgnoreCase("groupalert")){
                bitmap = loadAvatar(sender, lettersString);
            }else if(!TextUtils.isEmpty(customType) && "SMS".equalsIgnoreCase(customType)){
                // Special case for native SMS
                drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.native_user_icon);
                if(drawable!=null) {
                    // mutate() keeps the tint from changing other users of the shared drawable.
                    drawable = drawable.mutate();
                    Utils.tintDrawable(drawable, R.color.PrimaryBackground);
                    bitmap = Utils.drawableToBitmapSized(getApplicationContext(), drawable);
                }
            } else if ("groupchat".equalsIgnoreCase(msgType)) {
                // Group chats prefer the room's avatar and fall back to the sender's.
                final String roomName = MUCManager.getInstance().resolveRoomName(sender);
                if(!TextUtils.isEmpty(roomName)) {
                    bitmap = loadAvatar(roomName, lettersString);
                } else {
                    bitmap = loadAvatar(sender, lettersString);
                }
            }else{
                bitmap = loadAvatar(sender, lettersString);
            }
        } else {
            bitmap = loadAvatar(sender, lettersString);
        }
        // This is Large Notification icon

        if(bitmap!=null) {
            builder.setLargeIcon(bitmap);
        }

        // Intermediate steps for the notification (ex - Ring, Color etc)
        builder.setVibrate(new long[]{0, 600});

        if (isLollipop) {
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        }

        boolean isN =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        
        // Broadcast and alert messages get no reply action. Inline reply needs Android N or later.
        if(isN && !"groupbroadcast".equalsIgnoreCase(msgType) && !"groupalert".equalsIgnoreCase(msgType)) {
            String replyLabel = getString(R.string.notification_reply);
            RemoteInput remoteInput = new RemoteInput.Builder("KEY_REPLY")
                    .setLabel(replyLabel)
                    .build();

            // Build a PendingIntent for the reply action to trigger.
            Intent quickReplyIntent = new Intent(this, NotificationReplyService.class);
            // Copies the open intent's threadId, msgId and launch-type extras into the reply
            // intent before msgId and sender are set explicitly.
            quickReplyIntent.fillIn(intent, 0);
            quickReplyIntent.putExtra("msgId", data.getString("msgId"));
            quickReplyIntent.putExtra("sender", sender);

            PendingIntent replyPIntent =
                    PendingIntent.getService(this, rand.nextInt(),
                            quickReplyIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);


            // Create the reply action and add the remote input
            NotificationCompat.Action action =
                    new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_share,
                            replyLabel, replyPIntent)
                            .addRemoteInput(remoteInput)
                            .build();

            // Attach the action to the notification.
            builder.addAction(action);
        }

        Notification notification = builder.build();

        // Shows the thread's unread count, not the overall badge count.
        notification.number = notificationUnreadCount;

        if(!silent) {
            String soundName = data.getString("type");
            if (soundName != null) {
                soundName = soundName.toLowerCase();
            }
            boolean defaultAsFallback = true;

            if (soundName != null) {
              final String packageName = getApplicationContext().getPackageName();
              // Looks for a raw sound named after the lowercased type, e.g. "NewText" becomes
              // "newtext". A result of 0 means no such resource, so the default sound is used.
              int resId = getResources().getIdentifier(soundName, "raw", packageName);
              if (resId != 0) {
                  String soundPath = "android.resource://" + packageName + "/" + resId;
                  notification.sound = Uri.parse(soundPath);
                  defaultAsFallback = false;
              }
            }

            if (defaultAsFallback) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }
        // Tapping the notification dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Tagging by thread with the fixed id 5001 keeps one notification per thread; each new
        // message replaces the last.
        notificationManager.notify(threadId, 5001, notification);
    }

    /**
     * Builds the label shown for a message with attachments
     * @param types MIME types of the attachments
     * @return the label for the first attachment type
     */
    private String attachmentLabel(String[] types){
        String label = "\ud83d\udcce ";

        if(types!=null && types.length>0){
            if(types[0].startsWith("image/")){
                label+="Photo";
            } else if(types[0].startsWith("application/pdf")){
                label+="PDF";
            } else if(types[0].startsWith("audio/")){
                label+="Audio";
            } else if(types[0].startsWith("video/")){
                label+="Video";
            }
        }
        return label;
    }

    private Bitmap loadAvatar(String sender, String lettersString) {
        try {
            Bitmap bitmap = Utils.loadContactPhoto(sender);
            // No stored photo gives a letter avatar instead.
            bitmap = bitmap == null ? createLetterAvatar(sender, lettersString) : bitmap;
            return bitmap;
        } catch (Exception ex) {
            // Avatar failures are only logged; the notification is then posted without a large
            // icon.
            AppLog.logException("GCMListenerService", ex.getMessage(), ex);
        }
        return null;
    }

    private Bitmap createLetterAvatar(String address, String lettersString) {
        // Initials are taken from the trimmed address when no letters were given. If the address
        // is empty too, no avatar is drawn.
        if (TextUtils.isEmpty(lettersString)) {
            if (TextUtils.isEmpty(address)) {
                return null;
            }
            lettersString = address.trim();
            lettersString = Utils.getInitialsForNames(lettersString, null);
        }
        final Context context = getApplicationContext();
        final AvatarImageLoader avatarLoader = new AvatarImageLoader(context);
        Drawable image = avatarLoader.applyAvatarImage(null, null, lettersString, 3);
        return Utils.drawableToBitmap(getApplicationContext(), image);
    }

    public void startHeadService(Bundle message) {
        // The head service starts only with overlay permission and the IS_HEADSUP setting on.
        if (PermissionHelper.hasOverlayPermission(getApplicationContext()) &&
                PreferenceUtil.getBoolean("IS_HEADSUP",false)  ) {
            Intent intent = new Intent(this, IMHeadService.class);
            intent.putExtras(message);
            startService(intent);
        }
    }

    public void updateHeadServiceUnread() {

        // Skipped while the home screen is visible. The intent carries only the update action,
        // with an empty bundle.
        if (PermissionHelper.hasOverlayPermission(getApplicationContext()) &&
                PreferenceUtil.getBoolean("IS_HEADSUP",false)
                && !((IrisApp) getApplication()).isHomeScreenVisible()) {
            Intent intent = new Intent(this, IMHeadService.class);
            intent.setAction(getString(R.string.imhead_update_unreadcount));
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            startService(intent);
        }
    }

    /**
     * Replaces the given group of every match of the regex in source with the replacement.
     */
    private String replaceGroup(String regex, String source, int groupToReplace, String replacement) {
        Matcher m = Pattern.compile(regex).matcher(source);
        StringBuffer buffer = new StringBuffer();
        int lastEnd = 0;
        // Only the chosen group of each match is replaced; text outside that group is copied
        // unchanged.
        while (m.find()) {
            buffer.append(source.substring(lastEnd, m.start(groupToReplace)));
            lastEnd = m.end(groupToReplace);
            buffer.append(replacement);
        }
        return buffer.append(source.substring(lastEnd)).toString();
    }

    private String maskContent(String data) {
        return replaceGroup("(?i)(\\s*content\\s*)(\\s*=\\s*)(\\s*.)(.*?)(.,)", data, 4,"...");
    }

    private String truncateContent(String data) {
        // Keeps the first and last character of each line, e.g. "hello" becomes "h...o". Lines
        // shorter than three characters have no match and stay as they are.
        return replaceGroup("(?i)(.)(.*)(.)", data, 2,"...");
    }
}
