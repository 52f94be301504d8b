/*
 * Tracks the app's SIP calls by id in a CallInfoHolder, with currentCallId naming the foreground
 * call, and turns user actions such as dialling, accepting, hold, swap, transfer, conference,
 * video changes and DTMF into VoIPManager requests. Events from the VoIP layer update the stored
 * Call objects and are passed on to one CallEventListener. Flows that must hold the current call
 * first (a second call, accepting a waiting call, swapping) go through holdCurrentCallThen and
 * continue on a new thread once the hold result arrives. A nested telephony listener rejects or
 * hangs up SIP calls when a mobile call rings or goes off hook, and resets audio when it ends.
 * Many reads and changes of the call list and current id are synchronized on this instance.
 */
package com.belrito.android.common.sip;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrito.android.util.AppLog;
import com.belrito.android.util.ToastHelper;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallInfoHolder;
import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.calls.PhoneCallStateHandler;
import com.belrito.android.common.calls.TelephonyStateListener;
import com.belrito.android.common.calls.VideoViewsAspectRatioListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.feature.CallInfoLoader;
import com.belrito.android.common.feature.CallRecordingManager;
import com.belrito.android.common.feature.SecurityClassificationManager;
import com.belrito.android.common.permissions.PermissionChecker;
import com.belrito.android.common.prefs.KeyValuePair;
import com.belrito.android.theme.ContactUtils;
import com.belrito.android.theme.StringUtils;
import com.belrito.android.xsilibrary.model.ChatContact;
import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPCall.HoldResumeFinish;

import org.belrito.app.core.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SipCallManager
{
    public static final String LOG_TAG = AppLog.getCoreTag(SipCallManager.class);
    /**
     * Id of the foreground call, or -1 when there is none. getCurrentCall looks it up in
     * callInfoHolder, so an id whose call was removed gives null. It is set when a call is
     * accepted, dialled or swapped to, or a conference is created, and selectFallbackCall resets
     * it when the current call ends.
     */
    private int currentCallId = -1;
    private Context context;
    /**
     * The single receiver of call events. Many paths check it for null, but the success and
     * failure threads in acceptWaitingCall and swapToCall, and onIncomingCall, call it directly,
     * so it must be set before those run.
     */
    private CallEventListener listener;
    /**
     * Owns the Call objects by id; every getter that returns calls reads them from here.
     */
    private CallInfoHolder callInfoHolder = new CallInfoHolder();
    private VoIPManager voipManager;
    private AudioManager audioManager;
    private CallController callController;
    /**
     * Set only by markCallEnding and never cleared in this class. While it is true, onCallOffHook
     * hangs up an accepted current call instead of holding it.
     */
    private boolean mediaReleased = false;
    /**
     * True when Build.MODEL is in the fixed model list checked in the constructor; only
     * onMobileCallEnded reads it.
     */
    private boolean isSamsungAudioModel = false;
    /**
     * Loads contact data for a number; its callback fills the ChatContact that lookupCallerInfo
     * passes in and triggers another info-gathered event.
     */
    private CallInfoLoader callInfoLookup;

    /**
     * Receives aspect ratio changes from setLocalVideoAspectRatio and setRemoteVideoAspectRatio;
     * while it is null those changes are dropped.
     */
    private VideoViewsAspectRatioListener videoViewsListener;

    /**
     * True while the dialled DTMF groups are being sent; the user's own DTMF waits for them.
     */
    private volatile boolean sendingDtmfSequence;

    /**
     * Maps the three telephony states onto the manager's mobile-call handlers; any other state
     * value is ignored.
     */
    private class CallStateListener implements TelephonyStateListener
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            switch (state)
            {
                case TelephonyManager.CALL_STATE_RINGING:
                    SipCallManager.this.onRinging();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    SipCallManager.this.onCallOffHook();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    SipCallManager.this.onMobileCallEnded();
                    break;
            }
        }
    }

    /**
     * Registers a new CallStateListener with the handler on every construction, so each instance
     * receives telephony callbacks for as long as the handler keeps it. The AudioManager is
     * fetched once and reused for all mode changes.
     */
    public SipCallManager(final Context context, final CallController controller, final VoIPManager voipManager, final PhoneCallStateHandler phoneCallStateHandler, final CallInfoLoader callInfoLookup)
    {
        this.context = context;
        this.callController = controller;
        this.callInfoLookup = callInfoLookup;
        this.voipManager = voipManager;
        this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        phoneCallStateHandler.addListener(new CallStateListener());
        // List.contains uses equals, so this is an exact, case-sensitive match against the fixed
        // list; any other model string leaves the flag false.
        isSamsungAudioModel = Arrays.asList("SM-G870A","SM-G900A","SM-G900F","SM-G900FD","SM-G900H","SM-G900P","SM-G900T","SM-G900V","SM-G900W8",
                "SM-G900S","SM-G906S","SM-G900K","SM-G906K","SM-G900L","SM-G906L","SM-G903F").contains(Build.MODEL);
    }

    /**
     * Counts every stored call whatever its state, so a call that is only ringing also makes this
     * true.
     */
    public synchronized boolean hasCalls()
    {
        return !callInfoHolder.getCallsList().isEmpty();
    }

    public void setListener(CallEventListener listener)
    {
        this.listener = listener;
    }

    /**
     * The call is removed from the holder in both branches; only a call that is accepted or handed
     * over is marked terminated first. No request goes to the VoIP layer here; callers such as
     * rejectCall and rejectIncomingCall send that themselves.
     */
    public synchronized void endCall(int callId)
    {
        final Call call = getCall(callId);
        if (call != null && call.isAcceptedOrHandover())
        {
            call.terminateCall();
            callInfoHolder.removeCall(callId);
        }
        else
        {
            callInfoHolder.removeCall(callId);
        }

        // Only ending the current call clears the video invite and moves the current id; ending a
        // background call leaves both alone.
        if (currentCallId == callId)
        {
            if (listener != null)
            {
                listener.onClearVideoInvite();
            }

            selectFallbackCall();
        }
    }

    public void transferCurrentCall(final String phoneNumber)
    {
        // currentCallId is passed as it is, so with no current call the id handed on is -1.
        voipManager.transferCall(currentCallId, phoneNumber);
    }

    public void rejectIncomingCall(int callId)
    {
        // Tells the VoIP layer first, then ends the call locally. Unlike rejectCall, no
        // onCallTerminated event is sent to the listener.
        AppLog.logDebug(LOG_TAG, "2call rejectCall");
        voipManager.rejectCall(callId);

        Call call = getCall(callId);
        if (call != null)
        {
            call.terminateCall();
        }
        endCall(callId);
    }

    // add video feature
    public void upgradeToVideo()
    {
        // Only sends the request; the call's video flag changes later in onVideoInviteAccepted or
        // onVideoUpdate.
        Call call = getCurrentCall();
        if (call != null)
        {
            voipManager.addVideo(call.getId());
        }
    }

    // remove video feature
    public void downgradeToAudio()
    {
        Call call = getCurrentCall();
        if (call != null)
        {
            // The local flag is cleared before the VoIP request, so isCurrentCallVideo already
            // reports audio while the request is pending.
            disableVideo(currentCallId);
            voipManager.removeVideo(call.getId());
        }
    }

    public void hangupCurrentCall()
    {
        // Marks the call terminated before the hangup request and skips a call that is already
        // terminated, so a repeated hangup sends nothing. The call is not removed here; endCall,
        // reached from the termination events, does that.
        Call call = getCurrentCall();
        if (call != null && !call.isTerminated())
        {
            call.terminateCall();
            voipManager.hangupCall(call.getId());
        }
    }

    public void hangupCall(int callId)
    {
        // Same steps as hangupCurrentCall for any stored id; an unknown id does nothing.
        final Call call = getCall(callId);
        if (call != null && !call.isTerminated())
        {
            call.terminateCall();
            voipManager.hangupCall(callId);
        }
    }

    public void toggleHold()
    {
        // The choice follows the call's local hold flag; with no current call nothing happens.
        final Call call = getCurrentCall();
        if (call != null)
        {
            if (call.isOnHold())
            {
                resumeCurrentCall();
            }
            else
            {
                holdCurrentCall();
            }
        }
    }

    private void holdCurrentCall()
    {
        // The result code picks the follow-up: 0 and 1 share the success path, 2 the failure path,
        // and any other code does nothing.
        holdCurrentCallThen(new HoldResumeFinish()
        {
            @Override
            public void Complete(int result)
            {
                switch (result)
                {
                    case 0:
                        // do nothing here, fall through to the success handling.
                    case 1:
                        // The follow-up runs on a fresh thread, so Complete returns at once and
                        // the work starts without this object's monitor held.
                        new Thread("ExplicitHoldOperationSuccessThread")
                        {
                             public void run()
                             {
                                 final Call call = getCurrentCall();
                                 if (call != null)
                                 {
                                     // If the far end already holds the call, only the remote hold
                                     // is reported and the local hold flag is left unchanged.
                                     if (call.isRemoteHold())
                                     {
                                         if (listener != null)
                                         {
                                             listener.onRemoteHold();
                                         }
                                     }
                                     else
                                     {
                                         // The local state is marked held only after the hold was
                                         // reported to have succeeded.
                                         call.holdCall();
                                         if (listener != null)
                                         {
                                             listener.onExecuteCurrentCallHold();
                                         }
                                     }
                                 }
                             }
                        }.start();
                        break;
                    case 2:
                        // The hold failed: show the remote hold state if present, otherwise resume the call.
                        new Thread("ExplicitHoldOperationFailedThread")
                        {
                            public void run()
                            {
                                final Call call = getCurrentCall();
                                // if current call was nullified, just ignore it.
                                if (call != null)
                                {
                                    if (call.isRemoteHold())
                                    {
                                        if (listener != null)
                                        {
                                            listener.onRemoteHold();
                                        }
                                    }
                                    else
                                    {
                                        // Puts the local state back to resumed and reports a
                                        // resume, so the UI shows the call as active again.
                                        call.resumeCall();
                                        if (listener != null)
                                        {
                                            listener.onExecuteCurrentCallResume();
                                        }
                                    }
                                }
                            }
                        }.start();
                }
            }
        });
    }

    private void resumeCurrentCall()
    {
        // Resuming is not allowed while a mobile call is in progress.
        if (CallController.getInstance().isNativeCallInProgress())
        {
            ToastHelper.show(this.context, context.getString(R.string.autohold_by_mobile_call_in_progress));
            return;
        }

        // Built before the current call is checked, but handed to the VoIP layer only when a
        // current call exists.
        HoldResumeFinish resumeFinish = new HoldResumeFinish()
        {
            @Override
            public void Complete(int result)
            {
                switch (result)
                {
                    case 0:
                    case 1:
                        new Thread("ExplicitResumeOperationSuccessThread")
                        {
                            public void run()
                            {
                                // The current call is read again on the worker thread, so if it
                                // ended meanwhile the follow-up does nothing.
                                final Call call = getCurrentCall();
                                if (call != null)
                                {
                                    // reset audio mode before resuming
                                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                    call.resumeCall();

                                    if (listener != null)
                                    {
                                        listener.onExecuteCurrentCallResume();
                                    }
                                }
                            }
                        }.start();
                        break;
                    // On failure the call stays held: a remote hold is shown as such, otherwise
                    // the local hold is reported again.
                    case 2:
                        new Thread("ExplicitResumeOperationFailedThread")
                        {
                            public void run()
                            {
                                final Call call = getCurrentCall();
                                // if current call was nullified, just ignore it.
                                if (call != null)
                                {
                                    if (call.isRemoteHold())
                                    {
                                        if (listener != null)
                                        {
                                            listener.onRemoteHold();
                                        }
                                    }
                                    else
                                    {
                                        if (listener != null)
                                        {
                                            listener.onExecuteCurrentCallHold();
                                        }
                                    }
                                }
                            }
                        }.start();
                }
            }
        };

        // With no current call the callback is never passed on, so no follow-up thread starts.
        if (getCurrentCall() != null)
        {
            voipManager.resumeCall(currentCallId, resumeFinish);
        }
    }

    public void muteCurrentCall()
    {
        // The local mute flag changes before the VoIP request; unmuteCurrentCall mirrors these
        // steps.
        Call call = getCurrentCall();
        if (call != null)
        {
            call.muteCall();
            voipManager.muteCall(currentCallId);
        }
    }

    public void unmuteCurrentCall()
    {
        Call call = getCurrentCall();
        if (call != null)
        {
            call.unmuteCall();
            voipManager.unmuteCall(currentCallId);
        }
    }

    public synchronized Call getCurrentCall()
    {
        // Returns null when currentCallId names no stored call, for example -1 after the last call
        // has ended.
        return callInfoHolder.getCall(currentCallId);
    }

    public synchronized boolean hasMultipleCalls()
    {
        return callInfoHolder.getCallsList().size() > 1;
    }

    public synchronized boolean isOtherCall(int callId)
    {
        // A plain id comparison: an id not in the holder also counts as another call.
        return currentCallId != callId;
    }

    public synchronized ArrayList<Call> getCallsList()
    {
        // The lock covers only fetching the list; a caller that iterates it afterwards does so
        // outside the lock.
        return callInfoHolder.getCallsList();
    }

    public ArrayList<Call> getOtherCalls()
    {
        // Builds a new list of every call except the current one; with no current call it holds
        // all calls. Holding the lock keeps the current id and the list in step while filtering.
        synchronized(this)
        {
            ArrayList<Call> calls = new ArrayList<Call>();
            ArrayList<Call> callsList = callInfoHolder.getCallsList();
            Call mainCall = getCurrentCall();

            for(Call call : callsList)
            {
                 if (mainCall == null || mainCall.getId() != call.getId())
                 {
                     calls.add(call);
                 }
            }

            return calls;
        }
    }

    public boolean hasPendingTransferCall()
    {
        // True if the current call is flagged transfer-talk-first, or any other call is when there
        // are two or more. Example: current call 5 unflagged and held call 3 flagged gives true.
        synchronized (this)
        {
            if (getCurrentCall() != null && getCurrentCall().isTransferTalkFirst())
            {
                return true;
            }

            if (hasMultipleCalls())
            {
                ArrayList<Call> callsList = callInfoHolder.getCallsList();
                for (int i = 0, len = callsList.size(); i < len; i++)
                {
                    Call call = callsList.get(i);
                    if (call == null)
                    {
                        continue;
                    }
                    if (call.getId() != currentCallId && call.isTransferTalkFirst())
                    {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    public Call getConferenceCall()
    {
        // Returns the first call in list order that is flagged as a conference, or null when there
        // is none.
        synchronized (this)
        {
            ArrayList<Call> callsList = callInfoHolder.getCallsList();
            for (int i = 0, len = callsList.size(); i < len; i++)
            {
                Call call = callsList.get(i);
                if (call == null)
                {
                    continue;
                }

                if (call.isConference())
                {
                    return call;
                }
            }
        }

        return null;
    }



    public void acceptIncomingCall(int callId)
    {
        // Makes the call current before accepting, so later current-call actions target it. A call
        // flagged video is turned to audio locally because this path accepts with audio only.
        AppLog.logError(LOG_TAG, "[videocall] 2call acceptIncoming " + callId);
        CallController.getInstance().notifyInCall();

        this.currentCallId = callId;
        // Audio mode is switched to communication before the accept is sent.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        Call call = getCurrentCall();
        if (call != null && call.isVideo())
        {
            disableVideo(callId);
        }

        voipManager.acceptIncomingAudioCall(callId);
        AppLog.logError(LOG_TAG, "[videocall] 2call after acceptIncoming ");
    }

    public void acceptIncomingVideoCall(int callId)
    {
        // Same order as acceptIncomingCall, but the call keeps its video flag and is accepted with
        // video.
        AppLog.logDebug(LOG_TAG, "[videocall] acceptIncomingVideoCall");
        CallController.getInstance().notifyInCall();

        this.currentCallId = callId;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        voipManager.acceptIncomingVideoCall(callId);
    }

    public synchronized void sendDtmf(char symbol)
    {
        // The digit is dropped when there is no current call. sendDtmfSequence sends its digits
        // through here one by one.
        final Call call = getCurrentCall();
        if (call == null)
        {
            return;
        }

        voipManager.sendDTMF(call.getId(), symbol);
    }

    // camera rotation for the current call when orientation changes
    public boolean rotateCamera(int rotation)
    {
         // Short-circuits: without a current call no rotation is sent and false is returned;
         // otherwise the VoIP layer's result is returned.
         return hasCurrentCall() && voipManager.rotateCamera(getCurrentCall().getId(), rotation);
    }

    public void acceptWaitingCall(final boolean isVideoAccept, final int waitingCallId)
    {
        // Holds the current call first and accepts the waiting call only after the hold succeeds.
        // With no current call holdCurrentCallThen never calls back, so nothing is accepted.
        AppLog.logDebug(LOG_TAG, "[videocall] acceptWaitingCall " + waitingCallId);

        holdCurrentCallThen(new HoldResumeFinish() {
            @Override
            public void Complete(int result)
            {
               switch (result)
               {
                    // Code 0 marks the still-current call held locally and then falls into the
                    // success path; code 1 skips that, as when holdCurrentCallThen reports a call
                    // already held remotely.
                    case 0:
                        final Call currentCall = getCurrentCall();
                        if (currentCall != null)
                        {
                            currentCall.holdCall();
                        }

                        // then fall-through to operation success code
                    case 1:
                        new Thread("ExplicitHoldOperationSuccessThread") {
                            @Override
                            public void run()
                            {
                                // Captured before the accept, because accepting moves
                                // currentCallId to the waiting call; both calls go to
                                // onAcceptWaitingCallSuccess.
                                final Call oldCurrentCall = getCurrentCall();

                                // PROCEED this accept waiting phone call.
                                AppLog.logDebug(LOG_TAG, "[videocall] operationSuccessed");

                                if (isVideoAccept)
                                {
                                    acceptIncomingVideoCall(waitingCallId);
                                }
                                else
                                {
                                    acceptIncomingCall(waitingCallId);
                                }

                                // Null here means the accepted id is not in the holder, and then
                                // no success event is sent.
                                final Call newCurrentCall = getCurrentCall();
                                if (newCurrentCall != null)
                                {
                                    listener.onAcceptWaitingCallSuccess(oldCurrentCall, newCurrentCall);
                                }
                            }
                        }.start();
                        break;
                    case 2:
                        // if failed, the waiting call can not be accepted because the hold operation failed.
                        new Thread("ExplicitHoldOperationFailedThread") {
                            @Override
                            public void run()
                            {
                                listener.onAcceptWaitingCallFailed();
                            }
                        }.start();
                    }
                }
        });
    }

    private void holdCurrentCallThen(HoldResumeFinish holdResumeFinish)
    {
        // Shared entry point for the hold-then-continue flows. A remotely held call gets
        // Complete(1) at once on the calling thread; otherwise the VoIP layer calls back later.
        // With no current call the callback is dropped, so callers get no result at all.
        Call currentCall = getCurrentCall();
        if (currentCall != null)
        {
            if (currentCall.isRemoteHold())
            {
                // already held remotely, report success directly.
                holdResumeFinish.Complete(1);
            }
            else
            {
                voipManager.holdCallWithListener(currentCallId, holdResumeFinish);
            }
        }
    }

    public void swapToCall(final Call targetCall)
    {
        // Holds the current call, then makes targetCall current and resumes it unless the far end
        // holds it. A failed hold reports onSwapFailed and leaves the current call unchanged.
        holdCurrentCallThen(new HoldResumeFinish() {
            @Override
            public void Complete(int result)
            {
               switch (result)
               {
                    case 0:
                        final Call currentCall = getCurrentCall();
                        if (currentCall != null)
                        {
                            currentCall.holdCall();
                        }

                        // then fall-through to operation success code
                    case 1:
                        new Thread("ExplicitHoldOperationSuccessThread") {
                            @Override
                            public void run()
                            {
                                // PROCEED this swap phone call.
                                AppLog.logDebug(LOG_TAG, "[videocall] operationSuccessed is called holdListener");

                                // Stops if the target was removed while the hold was pending, so
                                // the current id is never moved to an ended call.
                                if (targetCall == null || getCall(targetCall.getId()) == null)
                                {
                                    return;
                                }

                                // Read before the id switch so onSwapSuccess receives the call
                                // that was just held.
                                final Call oldCall = getCurrentCall();
                                currentCallId = targetCall.getId();
                                // A target held by the far end is left as it is; only other
                                // targets get a resume request.
                                if (!getCurrentCall().isRemoteHold())
                                {
                                    resumeCurrentCall();
                                }
                                listener.onSwapSuccess(oldCall, targetCall);
                                // classification level
                                final SecurityClassificationManager level = callController.getSecurityClassificationManager();
                                if (level.isClassificationAvailable())
                                {
                                    level.notifyLevelChanged(targetCall.getSecurityLevel());
                                }
                            }
                        }.start();
                        break;
                    case 2:
                        // if failed, the swap can not continue because the hold operation failed.
                        new Thread("ExplicitHoldOperationFailedThread") {
                            @Override
                            public void run()
                            {
                                AppLog.logDebug(LOG_TAG, "[videocall] onExplicitHoldFail is called");
                                listener.onSwapFailed();
                            }
                        }.start();
                    }
                }
        });
    }

    public void onIncomingCall(IVoIPCall voipCall, boolean isVideo)
    {
        // Without a caller URI the invite is ignored without reply, before anything else is
        // checked.
        IUri uri = voipCall.callUri();
        if (uri == null)
        {
            AppLog.logDebug(LOG_TAG, "[videocall] onIncomingCall uri is null no meaningful info to display");
            return;
        }

        int callId = voipCall.getCallID();
        AppLog.logDebug(LOG_TAG, "[videocall] onIncomingCall " + callId);

        String display_name = uri.getDisplayName();
        String number = uri.getUserName();
        String domain = uri.getDomain();

        // Checked before the busy rules, so while SIP is inactive the call is neither rejected nor
        // stored, only noted as missed.
        if (!CallController.getInstance().isSipActive())
        {
            callController.showMissedCallsNotification(uri);
            return;
        }

        // Rejects and notes as missed when another incoming or waiting SIP call exists, a mobile
        // or XSI call is active, two or more SIP calls exist, or the microphone permission is
        // missing.
        if (hasIncomingCall() || hasWaitingCall() || CallController.getInstance().isNativeCallInProgress()
                || CallController.getInstance().getXsiCallManager().hasCall() || hasTwoOrMoreCalls()
                || !PermissionChecker.hasMicrophonePermission())
        {
            // The permission is checked again only to choose the toast; the reject happens
            // whichever reason applied.
            if (!PermissionChecker.hasMicrophonePermission())
            {
                ToastHelper.show(context, String.format(context.getString(R.string.permission_error), context.getString(R.string.permission_group_audio)));
            }

            rejectIncomingCall(callId);
            callController.showMissedCallsNotification(uri);
            return;
        }

        if (CallController.getInstance().shouldShowVoipCallWarning())
        {
            ToastHelper.show(this.context, context.getString(R.string.voip_over_celluar_warn));
        }

        // Accept incoming call
        ChatContact callerInfo = new ChatContact();
        // The contact starts empty and is filled by lookupCallerInfo after the call is already
        // stored, so the first display uses the PAI name and number set below.
        Call call;

        // A call arriving while another is current gets state 4, otherwise state 2; hasWaitingCall
        // and hasIncomingCall look for exactly these values.
        if (hasCurrentCall())
        {
            call = new Call(callId, callerInfo, 4, isVideo, callController.getSecurityClassificationManager().getCurrentLevel());
        }
        else
        {
            call = new Call(callId, callerInfo, 2, isVideo, callController.getSecurityClassificationManager().getCurrentLevel());
            // Only a call with no current call beside it resets the recording state.
            CallRecordingManager.getInstance().resetState();
        }

        // Only the add is locked; the display fields are then set on the stored object outside the
        // lock.
        synchronized (this)
        {
            callInfoHolder.addCall(call);
        }

        call.setPaiName(display_name);
        call.setPaiNumber(number);
        call.updateDisplayInformation();

        // Example: user name 1001 and domain d give 1001@d for the lookup. With an empty user name
        // no lookup runs and the contact stays empty.
        if (!TextUtils.isEmpty(number))
        {
            if (!TextUtils.isEmpty(domain))
            {
                number += "@" + domain;
            }

            lookupCallerInfo(number, callerInfo, callId);
        }

        // Called without a null check, so a listener must be set before incoming calls arrive.
        listener.onNewIncomingCall(call);

        AppLog.logUi(LOG_TAG, "onIncomingCall()#finished");
    }

    public void updateCallerInfo(int callId, String paiNumber, String paiName)
    {
        // Applies PAI data from the network to a stored call. A non-empty number replaces both
        // name and number; a name alone replaces only the name; with both empty nothing changes
        // and no event is sent.
        Call call = null;
        synchronized (this)
        {
            call = callInfoHolder.getCall(callId);
        }

        if (call == null)
        {
            return;
        }

        boolean updatedCallerName = false;
        boolean updatedPaiNumber = false;
        updatedPaiNumber = !TextUtils.isEmpty(paiNumber);
        updatedCallerName = !TextUtils.isEmpty(paiName);

        if (updatedPaiNumber)
        {
            // The name is passed on even when empty, together with the new number.
            call.setPaiName(paiName);
            call.setPaiNumber(paiNumber);

            ChatContact contactForStateCallContact = null;
            // Only a call with exactly one remote contact has its contact cleared and looked up
            // again; with more contacts they are kept as they are.
            if (call.getRemoteContactInfosList().size() == 1)
            {
                contactForStateCallContact = call.getCallContactInfo();
                // Cleared so the old contact's name is not kept with the new number; the lookup
                // below fills it again.
                contactForStateCallContact.setDisplayName("");
            }
            call.updateDisplayInformation();
            if (listener != null)
            {
                listener.onCallUpdated(call);
                listener.onCallEstablished(call);
            }

            if (contactForStateCallContact != null)
            {
                lookupCallerInfo(paiNumber, contactForStateCallContact, callId);
            }
        }
        else if (updatedCallerName)
        {
            call.setPaiName(paiName);
            call.updateDisplayInformation();

            if (listener != null)
            {
                listener.onCallInfoGathered(call);
            }
        }
    }

    private void lookupCallerInfo(final String number, final ChatContact callerInfo, final int callId)
    {
        // Fills callerInfo from the user part of the number and reports it. An empty user part
        // marks the contact unknown using the resource string; a FAC number gets no lookup; any
        // other number is loaded through callInfoLookup.
        String parsedNumber = ContactUtils.getUserPart(number);
        AppLog.logVerbose(LOG_TAG, "[lookup] extract info for number: " + parsedNumber);

        //For unknown callers fill in with "unknown" string
        final boolean unknown_number = TextUtils.isEmpty(parsedNumber);
        callerInfo.setNumber(parsedNumber);
        if (unknown_number)
        {
            parsedNumber = context.getString(R.string.call_unknown);
            callerInfo.setNumber(parsedNumber);
            callerInfo.setDisplayName(parsedNumber);
        }
        else if(!CallHelper.isFACNumber(parsedNumber))
        {
            CallInfoUpdateListener infoBack = new CallInfoUpdateListener()
            {
                @Override
                public void onCallInfoUpdated(String contactName, String contactStatus, String presenceStatus)
                {
                    callerInfo.setDisplayName(contactName);
                    callerInfo.setContactStatus(contactStatus);
                    callerInfo.setPresenceStatus(presenceStatus);

                    // The callback may arrive after the call has ended; notifyCallInfoGathered
                    // then finds no call and does nothing.
                    notifyCallInfoGathered(callId);
                }
            };

            callInfoLookup.loadCallInfo(parsedNumber, infoBack);
        }

        // Runs on every path, so the listener always hears once at once, and again when a lookup
        // answers.
        notifyCallInfoGathered(callId);
    }

    private void notifyCallInfoGathered(int callId)
    {
        // The display text is refreshed under the lock and the listener is told outside it; a call
        // that was removed is skipped.
        Call call = null;
        synchronized (this)
        {
            call = callInfoHolder.getCall(callId);
            if (call == null)
            {
                return;
            }

            call.updateDisplayInformation();
        }

        if (listener != null)
        {
            listener.onCallInfoGathered(call);
        }
    }

    public synchronized HashMap<Integer, Call> getCallsMap()
    {
        return callInfoHolder.getCallsMap();
    }

    public synchronized Call getCall(int callId)
    {
        return callInfoHolder.getCall(callId);
    }

    public synchronized boolean hasIncomingCall()
    {
        // State 2 is the value onIncomingCall gives a call when no other call is current.
        return hasCallInState(2);
    }

    public synchronized boolean hasWaitingCall()
    {
        // State 4 is the value onIncomingCall gives a call that arrives while another call is
        // current.
        return hasCallInState(4);
    }

    private boolean hasCallInState(int callDirection)
    {
        // Linear scan that skips null entries. The lock is re-entrant, so callers that already
        // hold it, such as the synchronized getters above, do not block.
        synchronized (this)
        {
            ArrayList<Call> callsList = callInfoHolder.getCallsList();
            for (int i = 0, len = callsList.size(); i < len; i++)
            {
                Call call = callsList.get(i);
                if (call == null)
                {
                    continue;
                }

                if (call.getState() == callDirection)
                {
                    return true;
                }
            }

            return false;
        }
    }

    private Call getIncomingCall()
    {
        return findCallInState(2);
    }

    private Call getWaitingCall()
    {
        return findCallInState(4);
    }

    private Call findCallInState(int callDirection)
    {
        // Returns the first match in list order, or null; onRinging and onCallOffHook use it to
        // choose the call to reject.
        synchronized (this)
        {
            ArrayList<Call> callsList = callInfoHolder.getCallsList();
            for (int i = 0, len = callsList.size(); i < len; i++)
            {
                Call call = callsList.get(i);
                if (call == null)
                {
                    continue;
                }

                if (call.getState() == callDirection)
                {
                    return call;
                }
            }
            return null;
        }
    }

    public synchronized boolean hasTwoOrMoreCalls()
    {
        // Same test as hasMultipleCalls.
        return callInfoHolder.getCallsList().size() >= 2;
    }

    private boolean hasCurrentCall()
    {
        return getCurrentCall() != null;
    }

    /**
     * Starts an outgoing call.
     *
     * @param toVideoCall flag for judge whether to initial a video call
     * @param phoneNumber the phone number
     * @param isFAC whether the number is a feature access code (FAC)
     * @param dtmfs dtmfs
     * @param isTestCall whether this is a test call
     * @param originalDialedNumber the number as it was dialled
     */

    public void dialCall(boolean toVideoCall, String phoneNumber, boolean isFAC, ArrayList<String> dtmfs,
            boolean isTestCall, String originalDialedNumber)
    {
        // Passes Call.NO_TRANSFER_ID, so the new call is not linked to any call for transfer.
        placeCall(toVideoCall, phoneNumber, Call.NO_TRANSFER_ID, isFAC, dtmfs, isTestCall, originalDialedNumber);
    }

    /**
     * Starts an outgoing call, putting the current call on hold first if there is one.
     *
     * @param toVideoCall flag for judge whether to initial a video call
     * @param phoneNumber the phone number
     * @param transferTalkFirstCallId the call being transferred, when this is its consult call; else Call.NO_TRANSFER_ID
     * @param isFAC whether the number is a feature access code (FAC)
     * @param dtmfs dtmfs
     * @param isTestCall whether this is a test call
     * @param originalDialedNumber the number as it was dialled
     */

    public void placeCall(final boolean toVideoCall, final String phoneNumber, final int transferTalkFirstCallId, final boolean isFAC,
            final ArrayList<String> dtmfs, final boolean isTestCall, final String originalDialedNumber)
    {
        // The warning is shown first and does not stop the call.
        if (CallController.getInstance().shouldShowVoipCallWarning())
        {
            ToastHelper.show(this.context, context.getString(R.string.voip_over_celluar_warn));
        }

        // With a current call the new call starts only after the hold succeeds, on a worker
        // thread; if the hold fails a toast is shown and no call is placed. Without one the call
        // is placed at once on the calling thread.
        final Call currentCall = getCurrentCall();
        if (currentCall != null)
        {
            holdCurrentCallThen(new HoldResumeFinish() {
                @Override
                public void Complete(int result)
                {
                    switch (result)
                    {
                        case 0:
                        {
                            // Read again, as the current call may have changed while the hold was
                            // pending; the outer currentCall is still the one passed to
                            // placeCallNow.
                            final Call currentCall = getCurrentCall();
                            if (currentCall != null)
                            {
                                currentCall.holdCall();
                            }
                        }

                            // then fall-through to operation success code
                        case 1:
                            new Thread("ExplicitHoldOperationSuccessThread") {
                                @Override
                                public void run() {
                                    AppLog.logDebug(LOG_TAG, "[videocall] operationSuccessed is called holdListener");
                                    // The call captured before the hold is passed as the previous
                                    // call, so onCallAdded pairs the held call with the new one.
                                    placeCallNow(toVideoCall, phoneNumber, currentCall, transferTalkFirstCallId, isFAC, dtmfs, isTestCall, originalDialedNumber);
                                }
                            }.start();
                            break;
                        case 2:
                            new Thread("ExplicitHoldOperationFailedThread") {
                                @Override
                                public void run()
                                {
                                    AppLog.logDebug(LOG_TAG, "[videocall] onExplicitHoldFail is called");
                                    ToastHelper.show(context, context.getString(R.string.call_establish_failure));
                                }
                            }.start();
                    }
                }
        });
        }
        else
        {
            placeCallNow(toVideoCall, phoneNumber, null, transferTalkFirstCallId, isFAC, dtmfs, isTestCall, originalDialedNumber);
        }
    }

    private synchronized void placeCallNow(boolean isVideoCall, String phoneNumber, Call currentCall, int transferTalkFirstCallId, boolean isFAC,
            ArrayList<String> dtmfs, boolean isTestCall, String originalDialedNumber) {

        // Starts the SIP call and stores it as the new current call with state 1. If the VoIP
        // layer returns no call, a toast is shown and the controller is told there is no call only
        // when no other call remains.
        String sipUri = ContactUtils.toSipUri(phoneNumber);
        IVoIPCall voipCall = voipManager.startOutgoingCall(sipUri, isVideoCall);
        if (voipCall == null) // error starting call
        {
            ToastHelper.show(context, context.getString(R.string.call_establish_failure));

            // A held earlier call keeps the controller in call mode after a failed dial.
            if (!hasCurrentCall())
            {
                CallController.getInstance().notifyNoCall();
            }
            return;
        }

        CallController.getInstance().notifyInCall();

        if (listener != null)
        {
            listener.onCallRinging();
        }

        ChatContact callerInfo = new ChatContact();
        int callId = voipCall.getCallID();
        // Set before the Call is stored, so getCurrentCall returns null until addCall runs; the
        // method's lock keeps other synchronized readers out meanwhile.
        currentCallId = callId;
        Call call = new Call(callId, callerInfo, 1, isVideoCall, transferTalkFirstCallId, isFAC, callController.getSecurityClassificationManager()
                .getCurrentLevel(), dtmfs, isTestCall, originalDialedNumber);
        final Call newCall = call;
        final Call finalCall = call;
        callInfoHolder.addCall(call);

        if (currentCall != null)
        {
            // A FAC call placed beside a held call sends no onCallAdded event.
            if (!newCall.isFAC() && listener != null)
            {
                listener.onCallAdded(currentCall, newCall);
            }
        }
        else
        {
            // Audio mode and recording state are reset only for a call with no earlier call beside
            // it, which is then reported as a new outgoing call.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            CallRecordingManager.getInstance().resetState();

            if (listener != null)
            {
                listener.onNewOutgoingCall(finalCall);
            }
        }

        // The full SIP URI is passed in; lookupCallerInfo takes its user part before storing and
        // looking it up.
        lookupCallerInfo(sipUri, callerInfo, callId);
    }

    public void completeTransfer()
    {
        // Completes a consultative transfer between the current call and its linked call. Example:
        // current call 8 has link -1 and held call 3 is flagged with link 8, so the search finds 3
        // and the transfer goes from 3 to 8.
        synchronized (this)
        {
            Call call = getCurrentCall();
            if (call != null)
            {
                int fromNodeID = call.getTransferTalkFirstId();
                int toNodeID = currentCallId;

                if (fromNodeID == -1)
                {
                    // find the call that was talked first(might be on hold)
                    ArrayList<Call> callsList = callInfoHolder.getCallsList();
                    for (int i = 0, len = callsList.size(); i < len; i++)
                    {
                        Call othercall = callsList.get(i);
                        if (othercall == null)
                        {
                            continue;
                        }
                        if (othercall.getId() != currentCallId && othercall.isTransferTalkFirst() && othercall
                                .getTransferTalkFirstId() == currentCallId)
                        {
                            fromNodeID = othercall.getId();
                            break;
                        }
                    }
                }

                // The local Call is marked before the request; when no linked call is found,
                // fromNodeID stays -1 and is passed on as it is.
                call.transferCompleted();
                voipManager.transferCall(fromNodeID, toNodeID);
            }
        }
    }

    public void transferToOtherCall()
    {
        // Transfers between the current call and the first other call in list order, passing the
        // other call's id first. With only one call no request is sent.
        synchronized (this)
        {
             Call call = getCurrentCall();
             if (call != null)
             {
                 int fromNodeID = call.getId();
                 int otherCallId = -1;

                 ArrayList<Call> callsList = callInfoHolder.getCallsList();
                 for (int i = 0, len = callsList.size(); i < len; i++)
                 {
                     Call othercall = callsList.get(i);
                     if (othercall == null)
                     {
                         continue;
                     }

                     if (othercall.getId() != currentCallId)
                     {
                         otherCallId = othercall.getId();;
                         break;
                     }
                 }

                 if (otherCallId != -1)
                 {
                     voipManager.transferCall(otherCallId, fromNodeID);
                 }
             }
        }
    }

    private synchronized void disableVideo(int callId)
    {
        // Changes the local flag only; no VoIP request is sent. enableVideo below is the same with
        // true.
        Call call = callInfoHolder.getCall(callId);
        if (call != null)
        {
            call.setVideo(false);
        }
    }

    private synchronized void enableVideo(int callId)
    {
        Call call = callInfoHolder.getCall(callId);
        if (call != null)
        {
            call.setVideo(true);
        }
    }

    private synchronized boolean isOutgoingCall(int callId)
    {
        Call call = callInfoHolder.getCall(callId);
        return call != null && call.isOutgoing();
    }

    public synchronized boolean isCurrentCallVideo()
    {
        // With no current id the first call in the list is used, so an incoming call not yet
        // accepted still reports its video flag; with no calls the result is false.
        if (currentCallId == -1)
        {
            ArrayList<Call> callsList = callInfoHolder.getCallsList();
            if (callsList.isEmpty())
            {
                return false;
            }

            return callsList.get(0).isVideo();
        }

        return isVideoCall(currentCallId);
    }

    public void addConferenceParticipant(String phoneNumber, boolean isVideo)
    {
        AppLog.logDebug(LOG_TAG, "conf: addConfParticipant");
        // Starts a conference from the current call with one new party given by number. The
        // party's contact is added to the current call before the request; onConferenceCreated or
        // onConferenceCreateFailed handles the result.
        Call currentCall = getCurrentCall();

        if (currentCall != null)
        {
            // build the sip uri type callee.
            String sipUri = ContactUtils.toSipUri(phoneNumber);
            IUri callee = voipManager.createUri(sipUri);
            IUri[] participantArray = {callee};
            ChatContact callerContact = new ChatContact();
            // Only the user part of the number is stored on the new contact.
            callerContact.setNumber(ContactUtils.getUserPart(phoneNumber));

            currentCall.addRemoteContactInfo(callerContact);
            // init conference function
            currentCall.initConference();
            voipManager.startConferenceCallWithUris(currentCallId, participantArray, isVideo);
        }
    }

    public void mergeCallsIntoConference(boolean isVideo)
    {
        // Merges every other call into the current one; needs at least two calls and a current
        // call. Each other call is marked pending and its contact copied onto the current call in
        // list order, matching the order of callIds.
        AppLog.logDebug(LOG_TAG, "conf: addConfParticipant");

        Call currentCall = getCurrentCall();
        if (hasMultipleCalls() && currentCall != null)
        {
            ArrayList<Call> otherCalls = getOtherCalls();
            int[] callIds = new int[otherCalls.size()];

            for(int i = 0, l = callIds.length; i < l; i++)
            {
                Call call = otherCalls.get(i);
                call.setPendingParticipant();
                callIds[i] = call.getId();
                currentCall.addRemoteContactInfo(call.getCallContactInfo());
            }

            currentCall.initConference();
            voipManager.startConferenceCallWithCalls(currentCallId, callIds, isVideo);
        }
    }

    public void addConferenceParticipantByNumber(String phoneNumber)
    {
        AppLog.logDebug(LOG_TAG, "conf: addConfParticipant");

        // The conference call is found by its flag, not by the current id. The contact is added
        // and looked up before the request; onConferenceParticipantFailed removes it again by
        // number on failure.
        Call conferenceCall = getConferenceCall();
        if (conferenceCall == null)
        {
            return;
        }
        ChatContact conferenceContact = new ChatContact();
        conferenceContact.setNumber(ContactUtils.getUserPart(phoneNumber));
        conferenceCall.addRemoteContactInfo(conferenceContact);

        // Reported under the conference call's id, so the gathered info refreshes that call's
        // display.
        lookupCallerInfo(conferenceContact.getNumber(), conferenceContact, conferenceCall.getId());

        String sipUri = ContactUtils.toSipUri(phoneNumber);
        IUri callee = voipManager.createUri(sipUri);
        IUri[] participantArray = { callee };
        AppLog.logDebug(LOG_TAG, "Trying to conference: " + callee);
        voipManager.addParticipantToConferenceWithURI(conferenceCall.getId(), participantArray);
    }

    public void addConferenceParticipantsByIds(int[] participantCallIds)
    {
        AppLog.logDebug(LOG_TAG, "conf: addConfParticipantWithID");

        // Ids not in the holder are skipped for the lookup but are still included in the request
        // sent to the VoIP layer.
        Call conferenceCall = getConferenceCall();
        if (conferenceCall == null)
        {
            return;
        }
        final int conferenceCallId = conferenceCall.getId();

        for (int callId : participantCallIds)
        {
            Call copyCall = getCall(callId);
            if (copyCall == null)
            {
                continue;
            }
            ChatContact copyCallContact = copyCall.getCallContactInfo();
            // Fills the other call's own contact object but reports under the conference call's
            // id.
            lookupCallerInfo(copyCallContact.getNumber(), copyCallContact, conferenceCallId);
        }

        voipManager.addParticipantToConferenceWithID(conferenceCallId, participantCallIds);
    }

    private synchronized boolean isVideoCall(int callId)
    {
        Call call = callInfoHolder.getCall(callId);
        return call != null && call.isVideo();
    }

    private boolean isOutgoingVideoCall(int callId)
    {
        // True only for a call that is both outgoing and video; onOutgoingCallAccepted uses it to
        // see whether video was asked for.
        return isOutgoingCall(callId) && isVideoCall(callId);
    }

    private synchronized void selectFallbackCall()
    {
        // Makes the first call in list order current, or -1 when the list is empty. Example: with
        // calls 3 and 9 left in that order, 3 becomes current.
        ArrayList<Call> callsList = callInfoHolder.getCallsList();
        if (callsList.isEmpty())
        {
            currentCallId = -1;
        }
        else
        {
            currentCallId = callsList.get(0).getId();
        }
    }

    public synchronized void startEarlyMedia(int callId)
    {
        // Only an outgoing call not yet accepted enters early media; the event is ignored for an
        // accepted or incoming call.
        Call call = callInfoHolder.getCall(callId);
        if (call == null)
        {
            return;
        }

        if (call.isOutgoing() && !call.isAccepted())
        {
            call.startEarlyMedia();

            if (listener != null)
            {
                listener.onEarlyMediaReceived(call);
            }
        }
    }

    public synchronized void onCallStarted(IVoIPCall voipCall)
    {
        // Marks a known call started and reports it established; unknown ids are ignored.
        Call call = getCall(voipCall.getCallID());
        if (call == null)
        {
            return;
        }

        call.startCall();

        if (listener != null)
        {
            listener.onCallEstablished(call);
        }
    }

    public synchronized void onOutgoingCallAccepted(IVoIPCall voipCall)
    {
        // Handles the answer to a call placed here. The remote URI updates the PAI data first,
        // then the call is started and reported established.
        final int callId = voipCall.getCallID();
        AppLog.logVerbose(LOG_TAG, "CallEventDispatcher#onOutgoingCallAccepted#");

        final Call outgoingCall = callInfoHolder.getCall(callId);
        if (outgoingCall == null)
        {
            return;
        }

        // The answer's own video flag, compared below with what was dialled.
        boolean isVideoCall = voipCall.isStartedVideo();
        IUri uri = voipCall.callUri();
        if (uri != null)
        {
            updateCallerInfo(callId, uri.getUserName(), uri.getDisplayName());
        }

        outgoingCall.startCall();

        if (listener != null)
        {
            listener.onCallEstablished(outgoingCall);
        }

        // For a call dialled with video, an answer without video turns it to audio locally, and
        // the answer is reported either way.
        if (isOutgoingVideoCall(callId))
        {
            if (!isVideoCall)
            {
                disableVideo(callId);
            }

            if (listener != null)
            {
                listener.onVideoInviteAnswered(outgoingCall,isVideoCall);
            }
        }

        if (outgoingCall.hasWaitingDTMFs())
        {
            final ArrayList<String> dtmfs = outgoingCall.getWaitingDTMFs();

            // A separate thread because sendDtmfSequence sleeps between groups; running it here
            // would keep this synchronized method's lock for the whole sequence.
            new Thread("DialPinsThread")
            {
                @Override
                public void run()
                {
                    sendDtmfSequence(outgoingCall, dtmfs);
                }
            }.start();
        }
    }

    private void sendDtmfSequence(Call call, ArrayList<String> dtmfs)
    {
        // Sends each group after a 3 second pause, one digit at a time through sendDtmf. Example:
        // groups 1234 and 99 give 3 s, 1234, 3 s, 99, about 6 s in all. An interrupted sleep is
        // ignored and the group follows at once.
        sendingDtmfSequence = true;
        // Wait 3 seconds before sending each group of digits
        for (String dtmfPause : dtmfs)
        {
            try
            {
                Thread.sleep(3000);
            }
            catch (InterruptedException e)
            {
            }

            // Checked after each pause, so a swap or hangup during a pause drops the remaining
            // groups and lowers the flag.
            if (getCurrentCall() == null || call.getId() != currentCallId)
            {
                break;
            }

            for (int i = 0, len = dtmfPause.length(); i < len; i++)
            {
                sendDtmf(dtmfPause.charAt(i));
            }
        }
        sendingDtmfSequence = false;
    }

    public boolean isContinuousDtmfBlocked()
    {
        // sendingDtmfSequence is volatile, so other threads see its change here without taking the
        // lock.
        return sendingDtmfSequence;
    }

    public void onOutgoingCallRejected(int callId)
    {
        // Ends the call locally, then reports it with true, the same flag rejectCall and
        // onCallRingSplash pass; unknown ids are ignored.
        AppLog.logVerbose(LOG_TAG, "onOutgoingCallRejected#");
        Call call = getCall(callId);
        if (call == null)
        {
            return;
        }

        endCall(callId);
        if (listener != null)
        {
            listener.onCallTerminated(true, call);
        }
    }

    public void onOutgoingCallBusy(int callId)
    {
        AppLog.logVerbose(LOG_TAG, "onOutgoingCallRejected#");
        // Shows the busy toast, then handles the call as a rejection.
        ToastHelper.show(context, context.getString(R.string.user_busy));
        onOutgoingCallRejected(callId);
    }

    public void onCallCompletedElsewhere(int callId)
    {
        // Like a termination, but the Call is marked completed elsewhere after its removal and a
        // toast follows the listener event.
        AppLog.logVerbose(LOG_TAG, "onCallCompletedElsewhere#");
        Call call = getCall(callId);
        if (call == null)
        {
            return;
        }

        endCall(callId);
        call.completeElsewhere();
        if (listener != null)
        {
            listener.onCallTerminated(false, call);
        }
        ToastHelper.show(context, context.getString(R.string.call_completed_elsewhere));
    }

    public void onCallRingSplash(int callId)
    {
        // Same steps as onCallCompletedElsewhere but reported with true and without a toast.
        AppLog.logVerbose(LOG_TAG, "onCallRingSplash#");
        Call call = getCall(callId);
        if (call == null)
        {
            return;
        }

        endCall(callId);
        call.completeElsewhere();
        if (listener != null)
        {
            listener.onCallTerminated(true, call);
        }
    }

    public synchronized void onCallTerminated(int callId)
    {
        // Holds the lock across endCall and the listener call, so listener code here runs with
        // this object's monitor held.
        AppLog.logVerbose(LOG_TAG, "[videocall] onCallTerminated " + callId);
        Call call = callInfoHolder.getCall(callId);
        if (call == null)
        {
            return;
        }
        endCall(callId);
        if (listener != null)
        {
            listener.onCallTerminated(false, call);
        }
    }

    public void onCallHoldUpdated(int callId)
    {
        // Applies hold again after a hold state change. A background call that is not held is
        // marked held locally only; the current call gets a full hold request, but only while a
        // mobile call is in progress. Example: held background call 4 is resumed remotely while 7
        // is current, so 4 is marked held again.
        AppLog.logDebug(LOG_TAG, "onCallHoldUpdated#" + callId);
        Call call = getCall(callId);
        if (call == null)
        {
            return;
        }

        boolean isGSMCall = CallController.getInstance().isNativeCallInProgress();

        /*
         * A call that is not on hold is put on hold if it is a background call,
         * or if it is the current call while a mobile call is in progress.
         */
        if (!call.isOnHold() && (isGSMCall || callId != currentCallId))
        {
            AppLog.logDebug(LOG_TAG, "onCallHoldUpdated# puts background call on hold if remote resumed or puts current call on hold if gsm call is active");
            AppLog.logDebug(LOG_TAG, "onCallHoldUpdated# currentCall " + currentCallId + " bgCall " + callId);

            if (callId != currentCallId)
            {
                call.holdCall();
            }
            else
            {
                // hold current call
                holdCurrentCall();
            }

            if (isGSMCall)
            {
                ToastHelper.show(context, context.getString(R.string.autohold_by_mobile_call_in_progress));
            }
        }
    }

    private void onRinging()
    {
        // When a mobile call rings, a waiting SIP call is rejected and a current call not accepted
        // or handed over is hung up; an accepted current call is left alone. An incoming SIP call
        // is rejected afterwards.
        if (hasCurrentCall())
        {
            if (hasWaitingCall())
            {
                rejectCall(getWaitingCall());
            }

            if (hasCurrentCall() && !getCurrentCall().isAcceptedOrHandover())
            {
                hangupCurrentCall();
            }
        }
        if (hasIncomingCall())
        {
            rejectCall(getIncomingCall());
        }
    }

    private void onCallOffHook()
    {
        // When the phone goes off hook, a waiting SIP call is rejected. An accepted current call
        // is held, unless markCallEnding was called, in which case it is hung up like one that is
        // not accepted. An incoming SIP call is rejected last.
        if (hasCurrentCall())
        {
            if (hasWaitingCall())
            {
                rejectCall(getWaitingCall());
            }

            final Call currentCall = getCurrentCall();
            if (currentCall != null && currentCall.isAcceptedOrHandover() && !mediaReleased)
            {
                // Set before the hold request, and also for a call that is already held.
                audioManager.setMode(AudioManager.MODE_NORMAL);

                if (!currentCall.isOnHold())
                {
                    holdCurrentCall();
                }
            }
            else
            {
                hangupCurrentCall();
            }
        }
        if (hasIncomingCall())
        {
            rejectCall(getIncomingCall());
        }
    }

    public void markCallEnding()
    {
        // One-way switch read by onCallOffHook; nothing in this class sets it back.
        mediaReleased = true;
    }

    private void rejectCall(Call call)
    {
        // Rejects through the VoIP layer, removes the call and reports it terminated with true; a
        // null call does nothing.
        if (call == null)
        {
            return;
        }

        int callId = call.getId();
        voipManager.rejectCall(callId);

        endCall(callId);

        if (listener != null)
        {
            listener.onCallTerminated(true, call);
        }
    }

    public void onVideoInviteAccepted(int callId)
    {
        // Sets the video flag and reports the answer; onCallUpdated follows only for the current
        // call.
        Call call = getCall(callId);
        if (call == null)
        {
            return;
        }

        enableVideo(callId);

        if (listener != null)
        {
            listener.onVideoInviteAnswered(call, true);
        }

        if (listener != null && callId == currentCallId)
        {
            listener.onCallUpdated(call);
        }
    }

    public void onVideoUpdate(int callId)
    {
        // The update is read through the local flag: a video call becomes audio and a downgrade is
        // reported, while an audio call means a video request was answered without video.
        Call call = getCall(callId);
        if (call == null)
        {
            return;
        }

        if (call.isVideo())
        {
            disableVideo(callId);
            if (listener != null)
            {
                listener.onDowngradedToAudio();
            }
        }
        else
        {
            if (listener != null)
            {
                listener.onVideoInviteAnswered(call, false);
            }
        }

        if (listener != null && callId == currentCallId)
        {
            listener.onCallUpdated(call);
        }
    }

    //on video upgrade request
    public void onVideoUpgradeRequest(final int callId)
    {
        // Rejects at once when video is disabled in the controller; otherwise the listener decides
        // through the callback, which sets the local flag before answering. With no listener the
        // request gets no answer.
        Call call = getCall(callId);
        if (call == null)
        {
            return;
        }

        if (!CallController.getInstance().isVideoEnabled())
        {
            AppLog.logVerbose(SipCallManager.LOG_TAG, "reject upgrade to video");
            voipManager.rejectVideoInvite(callId);
        }
        else
        {
            if (listener != null)
            {
                listener.askForVideoUpgrade(call, new VideoUpgradeCallback()
                {
                    @Override
                    public void onRejected()
                    {
                        disableVideo(callId);
                        voipManager.rejectVideoInvite(callId);
                    }

                    @Override
                    public void onAccepted()
                    {
                        enableVideo(callId);
                        voipManager.acceptVideoInvite(callId);
                    }
                });
            }
        }
    }

    public synchronized void onRemoteHold(int callId)
    {
        // Marks the call held by the far end, reports it, then lets onCallHoldUpdated apply the
        // local hold rules.
        Call call = callInfoHolder.getCall(callId);
        if (call == null)
        {
            return;
        }

        call.remoteHoldCall();

        if (listener != null)
        {
           listener.onRemoteHold();
        }

        onCallHoldUpdated(callId);
    }

    public synchronized void onRemoteResume(int callId)
    {
        // Resumes the call locally; the resume is reported only for the current call and not
        // during a mobile call, where onCallHoldUpdated then holds it again.
        Call call = callInfoHolder.getCall(callId);
        if (call == null)
        {
            return;
        }

        call.resumeCall();
        if (listener != null && callId == currentCallId && !CallController.getInstance().isNativeCallInProgress())
        {
            listener.onRemoteResume();
        }

        onCallHoldUpdated(callId);
    }

    public synchronized void onConferenceCreated(int newCallId)
    {
       AppLog.logDebug(LOG_TAG, "[videocall] onConferenceCreateSuccess()");
       // Re-stores the current call under the conference id: it is removed, passed the new id
       // through startConference and added back, while currentCallId switches to the new id. The
       // call is unmuted and its last added party looked up under the new id.
       Call call = getCurrentCall();
       if (call == null)
       {
           return;
       }
       callInfoHolder.removeCall(call.getId());
       call.startConference(newCallId);
       currentCallId = newCallId;
       callInfoHolder.addCall(call);
       call.unmuteCall();
       lookupCallerInfo(call.getLastConferenceContact().getNumber(), call.getLastConferenceContact(), currentCallId);

       if (listener != null)
       {
           listener.onCreateConferenceSuccess();
       }
    }

    public void onConferenceCreateFailed()
    {
        // Undoes both setup paths: pending flags of the other calls are cleared, the current
        // call's conference setup is reset and a resume is requested, which may be refused during
        // a mobile call.
        synchronized (this)
        {
            // reset the other calls
            for (Call call : getOtherCalls())
            {
                call.resetPendingParticipant();
            }

            Call currentCall = getCurrentCall();
            if (null != currentCall)
            {
                // reset the current call
                currentCall.initConferenceFailed();
                resumeCurrentCall();

                if (listener != null)
                {
                    listener.onCreateConferenceFailed();
                }
            }
        }
    }

    public void onConferenceParticipantAdded()
    {
        // Success is reported only while a conference call still exists.
        Call conferenceCall = getConferenceCall();
        if (null != conferenceCall)
        {
            if (null != listener)
            {
                listener.onAddConferenceParticipantSuccess();
            }
        }
    }

    public void onConferenceParticipantFailed(String conferenceNumber)
    {
        // reset the other calls
        for (Call call : getOtherCalls())
        {
            // Pending flags are cleared even when no conference call remains; after that the
            // failed party is removed by number and the display refreshed.
            call.resetPendingParticipant();
        }

        Call conferenceCall = getConferenceCall();
        if (conferenceCall == null)
        {
            return;
        }
        conferenceCall.removeRemoteContactInfo(conferenceNumber);
        // update call control UI
        conferenceCall.updateDisplayInformation();

        if (listener != null)
        {
            listener.onAddConferenceParticipantFailed();
            listener.onCallInfoGathered(conferenceCall);
        }
    }

    public void onTransferFailed()
    {
        // Reported only while a current call exists.
        if (!hasCurrentCall())
        {
            return;
        }

        if (listener != null)
        {
            listener.onTransferFailed();
        }
    }

    public void onTransferSuccess()
    {
        AppLog.logDebug(LOG_TAG,"transfer is successful");
    }

    public void onVideoDebugText(String text)
    {
        if (listener != null)
        {
            listener.onVideoCallChangeDebugText(text);
        }
    }

    public void setCallSecurityLevel(int callId, String params)
    {
        // The level is stored on the call when it exists; the controller is told only when the id
        // is the current one.
        Call call = getCall(callId);
        if (call != null)
        {
            call.setSecurityLevel(params);
        }

        if (currentCallId == callId)
        {
            final SecurityClassificationManager level  = CallController.getInstance().getSecurityClassificationManager();
            level.notifyLevelChanged(params);
        }
    }

    public void onCallQualityChanged(int quality)
    {
        if (listener != null)
        {
            listener.onCallQualityChanged(quality);
        }
    }

    private void onMobileCallEnded()
    {
        // Only for the listed models with a current SIP call, the mode goes to normal and straight
        // back to communication; every device then reports the end to the listener.
        if (isSamsungAudioModel && hasCurrentCall())
        {
            // quick workaround
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        if (listener != null)
        {
            listener.onMobileCallEnded();
        }
    }

    public boolean matchesUcConfig(String number)
    {
        // True if any UC configuration key matches the number through StringUtils.matches; an
        // empty configuration gives false.
        for (KeyValuePair pair : callController.getUCConfiguration().getEntries())
        {
            if (StringUtils.matches(pair.getKey(), number))
            {
                return true;
            }
        }
        return false;
    }

    public void clearVideoViewsListener()
    {
        this.videoViewsListener = null;
    }

    /**
     * Sets the listener for video view aspect ratio changes and clears the current call's video views.
     *
     * @param videoViewsListener the aspect ratio listener
     */
    public void setVideoViewsListener(VideoViewsAspectRatioListener videoViewsListener)
    {
        // The listener is stored even with no current call; only clearing the views needs one.
        this.videoViewsListener = videoViewsListener;

        Call current = getCurrentCall();
        if (current != null)
        {
            voipManager.clearVideoViews(current.getId());
        }
    }

    /**
     * Sets the video views of the current call.
     *
     * @param localView relative layout
     * @param remoteView relative layout
     */
    public void setVideoViews(RelativeLayout localView, RelativeLayout remoteView, View.OnClickListener onClickListener)
    {
        // Views are attached to the current call only; with none they are ignored.
        final Call current = getCurrentCall();
        if (current == null)
        {
            return;
        }

        voipManager.setVideoViews(current.getId(), localView, remoteView, onClickListener);
    }

    /*--------------------- video view aspect ratio ---------------------*/

    /**
     * changed the aspect ratio for view/frames sending/displayed.
     *
     * @param aspectRatio float
     */
    public void setLocalVideoAspectRatio(float aspectRatio)
    {
        if (videoViewsListener != null)
        {
            videoViewsListener.setLocalVideoViewAspectRatio(aspectRatio);
        }
    }

    /**
     * @see #setLocalVideoAspectRatio(float aspectRatio)
     *
     * @param aspectRatio float
     */
    public void setRemoteVideoAspectRatio(float aspectRatio)
    {
        if (videoViewsListener != null)
        {
            videoViewsListener.setRemoteVideoViewAspectRatio(aspectRatio);
        }
    }

    /*--------------------- push notification method(s) -----------------------------------*/
    public boolean handlePushNotification(HashMap<String, String> userinfo)
    {
        // Returns the VoIP layer's result unchanged.
        return voipManager.onPushNotification(userinfo);
    }

    /*--------------------- Handover Support(s) ---------------------*/
    // start a handover, for current call only.
    public void startHandover()
    {
        // A held current call stops the handover with a toast; other calls only cause a warning
        // toast and the current call is still handed over.
        Call current = getCurrentCall();
        if (current == null)
        {
            return;
        }

        // a held call can not be handed over; background calls only produce a warning.
        if (current.isOnHold())
        {
            ToastHelper.show(context, context.getString(R.string.handover_error_all_calls));
            return;
        }
        else if (hasMultipleCalls())
        {
            ToastHelper.show(context, context.getString(R.string.handover_error_bg_call));
        }

        current.startHandover();

        if (listener != null)
        {
            listener.onStartHandover();
        }
    }

    // handover result.
    public void onHandoverCompleted(boolean isSucc)
    {
        // A failed handover shows a toast; the listener hears of the end in both cases.
        if (!isSucc)
        {
            ToastHelper.show(context, context.getString(R.string.handover_error_failed));
        }

        if (listener != null)
        {
            listener.onHandoverCompleted();
        }
    }
}
