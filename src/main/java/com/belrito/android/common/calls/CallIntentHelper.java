package com.belrito.android.common.calls;

import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.activity.IncomingCallActivity;
import com.belrito.android.common.calls.controller.CallController;

/**
 * Brings a call to the screen: a ringing call to the incoming-call screen, any other call to the
 * host's call screen activity (action "action_voice_call", int extra "EXTRA_CALL_ID").
 */
public class CallIntentHelper {

    public static final String ACTION_VOICE_CALL = "action_voice_call";
    public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    private final Context context;
    private final Class<?> activityClass;

    public CallIntentHelper(Context context, Class<?> activityClass) {
        this.context = context;
        this.activityClass = activityClass;
    }

    public void sendCallIntent(int callId) {
        Call call = CallController.getInstance().getCall(callId);
        boolean ringing = call != null && call.getState() == 2;
        start(ringing ? IncomingCallActivity.class : activityClass, callId);
    }

    /**
     * The call changed (e.g. was answered): the host's call screen shows it.
     */
    public void sendUpdateCallIntent(int callId) {
        start(activityClass, callId);
    }

    public Intent buildIntent(Class<?> target, int callId) {
        Intent intent = new Intent(context, target);
        intent.setAction(ACTION_VOICE_CALL);
        intent.putExtra(EXTRA_CALL_ID, callId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private void start(Class<?> target, int callId) {
        if (target != null) {
            context.startActivity(buildIntent(target, callId));
        }
    }
}
