/*
 * Dispatches on the start intent's action. Widget move and transfer actions tell the widget it is
 * loading and then run a CallActionHandler. Sign-out tells the widget, cancels the notification
 * and stops the service. Any other "notification_" action marks the widget signed in, posts the
 * notification when enabled, and starts the persona sync for "_call_from" actions. Every
 * CallActionHandler reports back to onResult, which turns the outcome into a widget broadcast. The
 * notificationShown flag ties the posting, the sign-out path and onResult together.
 */
package org.belrito.iris.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ca.bell.btcmobile.R;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.activity.SplashActivity;
import org.belrito.iris.calls.CallActionHandler;
import org.belrito.iris.listener.ResultListener;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.belrito.iris.widget.CallFeatureWidgetProvider;

/**
 * Runs the call-control actions of the home-screen widget and keeps the ongoing call-control
 * notification. Widget buttons send widget_call_move (10001, move the call here) and
 * widget_call_transfer (10002); the app sends notification_signin[_call_from],
 * notification_update_call_from (the "call from" number is synced first, 10003) and
 * notification_signout. Each outcome is handed to the widget as a broadcast.
 */
public class ForegroundNotificationService extends Service implements ResultListener {

    /**
     * One fixed id, so each showNotification replaces the same notification and the sign-out
     * branch can cancel it.
     */
    private static final int NOTIFICATION_ID = 5002;

    /**
     * Set true by showNotification and false at sign-out. onResult redraws after a persona sync
     * only while it is true, so the sync never posts a notification the user has switched off.
     */
    private boolean notificationShown;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart, gives a null action that matches no branch, so
        // the service just returns.
        String action = intent != null ? intent.getAction() : null;
        if ("widget_call_move".equals(action) || "widget_call_transfer".equals(action)) {
            // The code chosen here goes out in the loading broadcast and to the handler, so the
            // widget knows which button is busy.
            int request = "widget_call_move".equals(action) ? 10001 : 10002;
            Intent loading = widgetIntent("connect.widget.UPDATE_LOADING");
            loading.putExtra("connect.widget.REQUEST_TYPE", request);
            // Sent before the action starts, so the widget shows loading until onResult broadcasts
            // the outcome.
            sendBroadcast(loading);
            // The service itself is passed as the ResultListener, so the handler's outcome arrives
            // in onResult.
            new CallActionHandler(this, request, this, false).performAction();
        } else if ("notification_signout".equals(action)) {
            sendBroadcast(widgetIntent("connect.widget.SIGNOUT"));
            NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
            notificationShown = false;
            stopSelf();
        } else if (action != null && action.startsWith("notification_")) {
            sendBroadcast(widgetIntent("connect.widget.SIGNIN"));
            if (Utils.isCallControlNotificationEnabled()) {
                showNotification();
            }
            // True for "notification_signin_call_from" and "notification_update_call_from", false
            // for plain "notification_signin".
            if (action.endsWith("_call_from")) {
                new CallActionHandler(this, 10003, this, true).performAction();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A null message is success: the widget shows its buttons again. Otherwise it shows the
     * message. The persona sync (10003) also refreshes the notification's "call from" line.
     */
    @Override
    public void onResult(int action, boolean resultFlag, String message) {
        // An empty message counts as success, just like null.
        if (TextUtils.isEmpty(message)) {
            sendBroadcast(widgetIntent("connect.widget.REFRESH_VIEW"));
        } else {
            Intent update = widgetIntent("connect.widget.UPDATE_MESSAGE");
            update.putExtra("connect.widget.UPDATE_MESSAGE", message);
            sendBroadcast(update);
        }
        // A sync result arriving after sign-out finds notificationShown false and posts nothing.
        if (action == 10003 && notificationShown) {
            showNotification();
        }
    }

    private Intent widgetIntent(String action) {
        Intent intent = new Intent(action);
        // The explicit class delivers each broadcast to the widget provider only.
        intent.setClass(this, CallFeatureWidgetProvider.class);
        intent.putExtra("connect.app_id", getPackageName());
        return intent;
    }

    private void showNotification() {
        // The content tap opens the splash screen. The transfer action restarts this service with
        // widget_call_transfer, so it runs the same branch as the widget button. The settings
        // action opens the home screen with "widget_settings".
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "WIDGET_NOTIFICATIONS_ONGOING")
                .setSmallIcon(R.drawable.ic_launcher_white)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getPersonaText())
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, SplashActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .addAction(0, getString(R.string.transfer), PendingIntent.getService(this, 0,
                        new Intent(this, ForegroundNotificationService.class).setAction("widget_call_transfer"),
                        PendingIntent.FLAG_IMMUTABLE))
                .addAction(0, getString(R.string.call_settings), PendingIntent.getActivity(this, 0,
                        new Intent(this, HomeScreenActivity.class).setAction("widget_settings")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE));
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, builder.build());
        notificationShown = true;
    }

    /**
     * The persona line of the widget: how calls are presented (1001 hidden, 1002 business, 1003
     * personal) and the number they come from.
     */
    private String getPersonaText() {
        // With nothing stored, the default -1 matches no persona, so label stays 0.
        int type = PreferenceUtil.getInt("KEY_PERSONA_INFORMATION", -1);
        int label = type == 1001 ? R.string.persona_hidden_text : type == 1002 ? R.string.persona_business_text
                : type == 1003 ? R.string.persona_personal_text : 0;
        // Example: type 1002 with number 5550100 formats the business label and "5550100" into the
        // widget text. Type -1 or any unknown value gives just the app name.
        if (label == 0) {
            return getString(R.string.app_name);
        }
        // A missing number is formatted as an empty string, not "null".
        String number = PreferenceUtil.getString("KEY_PERSONA_NUMBER", "");
        return String.format(getString(R.string.persona_widget_default_text), getString(label), number);
    }
}
