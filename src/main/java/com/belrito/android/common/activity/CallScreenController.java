package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallIntentHelper;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;

import org.belrito.common.ui.R;

/**
 * Brings the calls to the host activity's screen: a call intent (from CallIntentHelper) shows the
 * ringing call on the incoming-call screen and any other call on the host's call screen
 * (CallScreenHost); also builds the incoming-call view that both incoming screens use.
 * Intents that arrive while the host is paused are shown when it resumes.
 */
public class CallScreenController implements ActiveCallsUpdateListener {

    private final Activity activity;
    private boolean resumed;
    private Intent pendingIntent;

    public CallScreenController(Activity activity) {
        this.activity = activity;
        CallController.getInstance().addActiveCallsUpdateListener(this);
    }

    public void handleIntent(Intent intent) {
        if (intent == null || !CallIntentHelper.ACTION_VOICE_CALL.equals(intent.getAction())) {
            return;
        }
        if (!resumed) {
            pendingIntent = intent;
            return;
        }
        showCall(intent.getIntExtra(CallIntentHelper.EXTRA_CALL_ID, -1));
    }

    private void showCall(int callId) {
        CallController controller = CallController.getInstance();
        Call call = controller.getCall(callId);
        if (call == null) {
            call = controller.getCurrentCall();
        }
        if (call == null) {
            return;
        }
        if (call.getState() == 2) {
            activity.startActivity(controller.getCallIntentHelper().buildIntent(IncomingCallActivity.class, call.getId()));
        } else if (activity instanceof CallScreenHost) {
            ((CallScreenHost) activity).showCall(call, call.isOutgoing());
        }
    }

    /**
     * Shows whatever call is going on: a SIP call, else a call the XSI server controls.
     */
    public void refresh() {
        CallController controller = CallController.getInstance();
        if (controller.getCurrentCall() != null) {
            showCall(controller.getCurrentCall().getId());
        } else {
            XsiCallManager xsiCalls = controller.getXsiCallManager();
            if (xsiCalls != null && xsiCalls.hasCall() && activity instanceof CallScreenHost) {
                ((CallScreenHost) activity).showXsiCall();
            }
        }
    }

    public void resume() {
        resumed = true;
        Intent intent = pendingIntent;
        pendingIntent = null;
        if (intent != null) {
            handleIntent(intent);
        }
    }

    public void pause() {
        resumed = false;
    }

    public void start() {
        if (CallController.getInstance().isCurrentlyCalling()) {
            refresh();
        }
    }

    /**
     * A mobile call may be one the XSI server controls: its calls are read, then shown.
     */
    public void onPostResume() {
        XsiCallManager xsiCalls = CallController.getInstance().getXsiCallManager();
        if (xsiCalls != null) {
            xsiCalls.refreshCalls();
        }
        refresh();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // the call screens are fragments of the host and follow its configuration
    }

    @Override
    public void showDialpadTab() {
        if (activity instanceof CallScreenHost) {
            ((CallScreenHost) activity).showDialpad();
        }
    }

    @Override
    public void showChatTab() {
        if (activity instanceof CallScreenHost) {
            ((CallScreenHost) activity).showChat();
        }
    }

    @Override
    public void hideDialpadTab() {
    }

    @Override
    public void updateCurrentCalls() {
    }

    @Override
    public void onIncomingCallTerminated() {
    }

    @Override
    public void onWaitingCallTerminated() {
    }

    @Override
    public void onAnswerCallViaBluetooth() {
    }

    @Override
    public void onDeclineCallViaBluetooth() {
    }

    @Override
    public void onCallInfoUpdated(Call call) {
    }

    // ---- the incoming-call view ----

    public static View createIncomingCallView(Activity activity) {
        return LayoutInflater.from(activity).inflate(R.layout.incoming_call_view, null);
    }

    public static CustomAlertDialog buildIncomingCallDialog(Activity activity, View view) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return new CustomAlertDialog.Builder(activity).useIncomingCallTheme().setCustomView(view).setCancelable(false)
                .create();
    }

    /**
     * Fills the view; without a video answer listener the video answer is hidden.
     */
    public static void populateIncomingCallView(boolean isVideo, String name, String number, View view,
            View.OnClickListener acceptAudio, View.OnClickListener acceptVideo, View.OnClickListener decline) {
        ((TextView) view.findViewById(R.id.incoming_call_name)).setText(name);
        ((TextView) view.findViewById(R.id.incoming_call_number)).setText(number);
        view.findViewById(R.id.audio_call_answer_layout).setOnClickListener(acceptAudio);
        View video = view.findViewById(R.id.video_call_answer_layout);
        video.setVisibility(isVideo && acceptVideo != null ? View.VISIBLE : View.GONE);
        video.setOnClickListener(acceptVideo);
        view.findViewById(R.id.call_reject_layout).setOnClickListener(decline);
    }
}
