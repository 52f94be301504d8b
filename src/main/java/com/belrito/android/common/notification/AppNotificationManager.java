/*
 * Builds and posts the calling module's notifications on one high-importance channel, each kind
 * under its own fixed ID so a newer one replaces the older. Content intents come from open, which
 * gets an intent to the target activity from the controller's intent helper and wraps it as an
 * immutable pending intent. The host activity class may be null: then the ongoing call
 * notification is cancelled, and missed call and voicemail notifications have no tap action.
 * Missed call and voicemail changes are passed to the registered listeners after posting.
 */
package com.belrito.android.common.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.belrito.android.common.activity.IncomingCallActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

import org.belrito.android.common.R;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The calling module's notifications: the ringing call (full screen when the app is in the
 * background), the ongoing call, missed calls and voicemail. Tapping one opens the host activity
 * with the matching action ("action_voice_call", "action_missed_calls", "action_voicemail").
 */
public class AppNotificationManager {

    private static final String CHANNEL_CALLS = "CALLS";
    /**
     * One ID per kind: notify with the same ID replaces the shown notification, and cancel removes
     * it by kind.
     */
    private static final int ID_INCOMING = 7101;
    private static final int ID_CALL = 7102;
    private static final int ID_MISSED = 7103;
    private static final int ID_VOICEMAIL = 7104;

    private final Context context;
    private final CallController controller;
    private final Class<?> activityClass;
    private final NotificationManager manager;
    private final CopyOnWriteArrayList<CallNotificationListener> listeners = new CopyOnWriteArrayList<>();

    public AppNotificationManager(Context context, CallController controller, Class<?> activityClass) {
        this.context = context;
        this.controller = controller;
        this.activityClass = activityClass;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating the same channel ID again does not add a
        // second one.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_CALLS,
                    context.getString(R.string.calls_notification_channel), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public void addListener(CallNotificationListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(CallNotificationListener listener) {
        listeners.remove(listener);
    }

    private PendingIntent open(Class<?> target, String action, int callId) {
        Intent intent = controller.getCallIntentHelper().buildIntent(target, callId);
        intent.setAction(action);
        // The request code mixes call ID and action so pending intents for different calls or
        // actions do not share one; with FLAG_UPDATE_CURRENT a shared code would overwrite the
        // other's extras. Example: missed calls and voicemail both pass -1 and differ only by the
        // action hash.
        return PendingIntent.getActivity(context, callId + action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private NotificationCompat.Builder builder(String title, String text, int icon) {
        return new NotificationCompat.Builder(context, CHANNEL_CALLS).setSmallIcon(icon).setContentTitle(title)
                .setContentText(text);
    }

    public void showIncomingCallNotification(Call call) {
        // The same pending intent serves as tap target and full screen intent; setOngoing keeps
        // the ringing notification from being swiped away.
        PendingIntent screen = open(IncomingCallActivity.class, "action_voice_call", call.getId());
        manager.notify(ID_INCOMING, builder(context.getString(R.string.incoming_call_notification), call.getDisplayName(),
                android.R.drawable.sym_call_incoming).setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH).setOngoing(true).setContentIntent(screen)
                .setFullScreenIntent(screen, true).build());
    }

    public void cancelIncomingCallNotification() {
        manager.cancel(ID_INCOMING);
    }

    /**
     * The ongoing (current) call; the notification goes with the last call.
     */
    public void updateCallNotification(Call call) {
        // a call ringing in alone is not current yet: it has the incoming call notification
        Call current = controller.getCurrentCall();
        // The notification always shows the controller's current call; without one, or without a
        // host activity, the call notification is removed.
        if (activityClass == null || current == null) {
            manager.cancel(ID_CALL);
            return;
        }
        manager.notify(ID_CALL, builder(current.getDisplayName(), current.getDisplayNumber(),
                android.R.drawable.stat_sys_phone_call).setOngoing(true)
                .setContentIntent(open(activityClass, "action_voice_call", current.getId())).build());
    }

    public void cancelCallNotifications() {
        manager.cancel(ID_CALL);
        manager.cancel(ID_INCOMING);
    }

    /**
     * A ring splash tells that the ringing call was taken elsewhere.
     */
    public void clearRingSplashNotification() {
        cancelIncomingCallNotification();
    }

    public void showMissedCallNotification(String name) {
        showMissed(name);
    }

    public void showMissedCallsCountNotification(int count) {
        // A count notification uses the same ID as a single missed call, so it replaces a name
        // shown before.
        showMissed(context.getString(R.string.missed_calls_notification, count));
    }

    private void showMissed(String text) {
        NotificationCompat.Builder builder = builder(context.getString(R.string.missed_call_notification), text,
                android.R.drawable.sym_call_missed).setAutoCancel(true);
        if (activityClass != null) {
            builder.setContentIntent(open(activityClass, "action_missed_calls", -1));
        }
        manager.notify(ID_MISSED, builder.build());
        // Listeners hear of each missed call notification after it is posted; the copy-on-write
        // list lets them unregister during the callback.
        for (CallNotificationListener listener : listeners) {
            listener.onMissedCallArrived();
        }
    }

    public void showVoiceMailNotification(int count) {
        // The count is both the text and the notification number, which launchers may show as a
        // badge.
        NotificationCompat.Builder builder = builder(context.getString(R.string.voicemail_notification), String.valueOf(count),
                android.R.drawable.stat_notify_voicemail).setNumber(count);
        if (activityClass != null) {
            builder.setContentIntent(open(activityClass, "action_voicemail", -1));
        }
        manager.notify(ID_VOICEMAIL, builder.build());
        for (CallNotificationListener listener : listeners) {
            listener.onVoiceMailArrived(count);
        }
    }

    public void cancelVoiceMailNotification() {
        // Cancelling tells every listener the voicemail was read, even when no voicemail
        // notification was shown.
        manager.cancel(ID_VOICEMAIL);
        for (CallNotificationListener listener : listeners) {
            listener.onVoiceMailRead();
        }
    }
}
