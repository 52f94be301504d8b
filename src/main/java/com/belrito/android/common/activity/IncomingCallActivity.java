/*
 * Shows an incoming-call dialog over the lock screen for the call whose id arrives in the
 * launching intent, and closes once that call is answered, declined or terminated. Every intent
 * passes through onNewIntent, which registers the activity as a CallController listener, sets the
 * screen-on and lock-screen flags, looks up the call and has CallScreenController build and fill
 * the dialog. The fields dialog and currentCall hold the one call being offered. endCall clears
 * both and finishes the activity, while onDestroy unregisters the listener and clears the flags.
 * Controller callbacks refresh the caller's name and number, turn Bluetooth answer and decline
 * into clicks on the dialog, and end the screen when the call goes away.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.AppLog;

import org.belrito.common.ui.R;

public class IncomingCallActivity extends Activity implements ActiveCallsUpdateListener  {

    private static final String logTag = AppLog.getUiTag(IncomingCallActivity.class);
    
    private Dialog dialog;
    private Call currentCall;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incoming_call_layout);
        // The launch intent takes the same path as later intents delivered to a running instance.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Registration happens before the action is checked, so an intent with any action still
        // subscribes the activity. The subscription is removed in onDestroy.
        CallController.getInstance().addActiveCallsUpdateListener(IncomingCallActivity.this);

        String action = intent.getAction();
        if ("action_voice_call".equals(action)) {
            setInCallFlags();

            // -1 marks a missing call id. In that case no dialog is shown and only the
            // incoming-call notification is cancelled.
            int eventOnId = intent.getIntExtra("EXTRA_CALL_ID", -1);
            if (eventOnId != -1) {
                this.setIntent(intent);
                currentCall = CallController.getInstance().getCall(eventOnId);
                if (currentCall != null) {
                    // The call is treated as video only when it is a video call and video is
                    // enabled. A video call arriving while video is disabled is offered as a
                    // non-video call.
                    boolean showVideo = currentCall.isVideo() && CallController.getInstance().isVideoEnabled();
                    showIncomingCall(eventOnId, showVideo, currentCall);
                }
            } else {
                CallController.getInstance().getAppNotificationManager().cancelIncomingCallNotification();
            }
        }
    }

    public void setInCallFlags() {
        AppLog.logDebug(logTag, "setInCallFlags()");
        // From API 27 the activity-level methods replace the turn-screen-on and show-when-locked
        // window flags. Ignoring cheek presses stays a window flag on both paths.
        if (android.os.Build.VERSION.SDK_INT >= 27) {
            // is supported
            setTurnScreenOn(true);
            setShowWhenLocked(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        } else {
            getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        }
    }

    private void clearInCallFlags() {
        AppLog.logDebug(logTag, "clearInCallFlags()");
        if (android.os.Build.VERSION.SDK_INT >= 27) {
            // is supported
            setTurnScreenOn(false);
            setShowWhenLocked(false);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        } else {
            getWindow()
                    .clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        }
    }

    @Override
    public void onDestroy() {
        // Mirrors setInCallFlags, so the lock-screen and screen-on behaviour ends with this
        // activity.
        clearInCallFlags();
        CallController.getInstance().removeActiveCallsUpdateListener(IncomingCallActivity.this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Tablets keep their layout as it is. On phones, landscape lays the call buttons out
        // horizontally and portrait vertically, and any other orientation value leaves them
        // unchanged.
        if (CallController.getInstance().isTablet()) {
            return;
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setDialogOrientation(dialog, LinearLayout.HORIZONTAL);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setDialogOrientation(dialog, LinearLayout.VERTICAL);
        }
    }

    private void setDialogOrientation(Dialog dialog, int orientation) {
        if (dialog != null && dialog.isShowing()) {
            // The cast assumes the view with this id is a LinearLayout.
            LinearLayout call_layout = (LinearLayout) dialog.findViewById(R.id.incomingcall_call_layout);
            call_layout.setOrientation(orientation);
        }
    }

    private void showIncomingCall(final int callId, boolean isVideo, final Call call) {
        final CallController callController = CallController.getInstance();

        
        // Any earlier dialog is dismissed first, so a second call intent replaces the dialog
        // instead of stacking another one.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        final View dialogView = CallScreenController.createIncomingCallView(this);
        
        this.dialog = CallScreenController.buildIncomingCallDialog(this, dialogView);
        
        // If the builder yields no dialog, nothing is shown; the activity stays open with its
        // flags set.
        if(this.dialog == null){
            return;
        }
        
        this.dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-down of a volume key is handed to the controller, and its result
                // decides whether the event is consumed. Key-up and all other keys return false,
                // so the dialog handles them normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        return callController.handleVolumeUpDownButtons();
                    }
                }
                return false;
            }
        });
        
        View.OnClickListener acceptAudioCallListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both accept paths call the controller first and then close this screen. Decline
                // closes the screen first and then tells the controller.
                callController.acceptIncomingAudioCall();
                endCall();
                return;
            }
        };

        View.OnClickListener acceptVideoCallListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callController.acceptIncomingVideoCall();
                endCall();
                return;
            }
        };
        
        View.OnClickListener declineCallListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endCall();
                callController.declineIncomingCall();
                return;
            }
        };
        
        CallScreenController.populateIncomingCallView(isVideo,
                                                      call.getDisplayName(),
                                                      call.getDisplayNumber(),
                                                      dialogView,
                                                      acceptAudioCallListener,
                                                      acceptVideoCallListener,
                                                      declineCallListener);

        if(this.dialog != null){
            this.dialog.show();
        }
    }
    
    private void endCall(){
        // Clearing currentCall means later info updates no longer match any call, so they leave
        // the closing dialog alone.
        this.currentCall = null;
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
        finish();
    }

    @Override
    public void onWaitingCallTerminated() {}

    @Override
    public void onCallInfoUpdated(final Call call) {
        // The dialog is copied to a local before posting, so the runnable updates the dialog that
        // was showing at callback time even if endCall later nulls the field. Updates for any
        // other call are ignored.
        if(dialog != null && dialog.isShowing()){
            final Dialog dialog = this.dialog;
            AppLog.logDebug(logTag, "[surfaces][lookup] onCallInfoUpdated incommingCall is showing ");
            if (call.equals(currentCall)) {
                // runOnUiThread runs the text updates on the main thread, whichever thread the
                // controller calls back on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.logDebug(logTag, "[surfaces][lookup] onCallInfoUpdated onUI displayName: " + call.getDisplayName());
                        ((TextView) dialog.findViewById(R.id.incoming_call_name)).setText(call.getDisplayName());
                        ((TextView) dialog.findViewById(R.id.incoming_call_number)).setText(call.getDisplayNumber());
                    }
                });
            }
        }
    } 

    @Override
    public void onIncomingCallTerminated() {
        endCall();
    }

    @Override
    public void updateCurrentCalls() {
    }

    @Override
    public void showChatTab() {
    }

    @Override
    public void showDialpadTab() {
    }

    @Override
    public void hideDialpadTab() {

    }

    @Override
    public void onAnswerCallViaBluetooth() {
        if(dialog != null && dialog.isShowing()){
            // A Bluetooth answer always clicks the audio answer view, so it goes through the same
            // handler as a tap and never accepts as video.
            performClickOn(dialog.findViewById(R.id.audio_call_answer_layout));
        }
    }

    @Override
    public void onDeclineCallViaBluetooth() {

        if(dialog != null && dialog.isShowing()){
            performClickOn(dialog.findViewById(R.id.call_reject_layout));
        }
    }

    private void performClickOn(final View view) {
        if (view == null) {
            return;
        }
        // Posting defers the click to the view's message queue instead of performing it inside the
        // callback. A missing view is ignored above.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.performClick();
            }
        });
    }
}
