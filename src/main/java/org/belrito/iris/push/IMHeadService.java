package org.belrito.iris.push;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import ca.bell.btcmobile.R;

import org.belrito.iris.activity.SplashActivity;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.PreferenceUtil;

/**
 * The chat head: a round badge drawn over other apps while the app is in the background. It shows
 * the sender's initials and the unread count of the last pushed message; a tap opens that
 * conversation, a long press removes the head. Started with the push bundle by
 * GCMListenerService, updated with the imhead_update_unreadcount action, stopped by the home
 * screen when it resumes.
 */
public class IMHeadService extends Service {

    private WindowManager windowManager;
    private TextView headView;
    private Bundle message;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        if (getString(R.string.imhead_update_unreadcount).equals(intent.getAction())) {
            // The update carries no count: the head follows the stored total, and goes once all
            // messages are read.
            int unread = PreferenceUtil.getInt("notification_unread_count", 0);
            if (headView != null && unread > 0) {
                showHead(unread);
            } else {
                stopSelf();
            }
        } else if (intent.getExtras() != null) {
            message = intent.getExtras();
            showHead(message.getInt("unreadcount", 1));
        }
        return START_NOT_STICKY;
    }

    private void showHead(int unread) {
        String letters = message != null ? message.getString("display-letters") : null;
        if (headView == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            headView = new TextView(this);
            headView.setGravity(Gravity.CENTER);
            headView.setTextColor(Color.WHITE);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(ColorUtils.getColor(this, R.color.PrimaryButton));
            headView.setBackground(circle);
            headView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openConversation();
                }
            });
            headView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    stopSelf();
                    return true;
                }
            });
            int size = (int) (64 * getResources().getDisplayMetrics().density);
            int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.END;
            windowManager.addView(headView, params);
        }
        headView.setText((TextUtils.isEmpty(letters) ? "" : letters + "\n") + unread);
    }

    /**
     * Opens the conversation the way the chat notification does: through the splash screen with
     * the thread, message and type of the pushed message.
     */
    private void openConversation() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (message != null) {
            String sender = message.getString("sender");
            intent.putExtra("threadId", message.getString("threadId", sender));
            if (message.containsKey("msgId")) {
                intent.putExtra("msgId", message.getString("msgId"));
            }
            if (message.containsKey("msg-type")) {
                intent.putExtra("launch-type", message.getString("msg-type"));
            }
        }
        startActivity(intent);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (headView != null) {
            windowManager.removeView(headView);
            headView = null;
        }
        super.onDestroy();
    }
}
