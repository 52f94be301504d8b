/*
 * Whenever a phone-state broadcast arrives, a fresh CallStateListener is registered with the
 * telephony service. When a call rings, and the user has stored credentials and has switched on
 * enterprise call identification, the listener starts a background task. That task fetches the
 * account's current calls from the server and finds the one whose number matches the ringing
 * number. It then takes a display name from the contact cache or from the call detail. On success
 * the name appears in a centered custom toast, which a thread keeps re-showing until the call is
 * answered or ends; a class-wide flag keeps one lookup running at a time, and the idle state
 * unregisters the listener.
 */
package org.belrito.iris.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.xsilibrary.core.CallDetail;
import com.belrito.android.xsilibrary.core.CallList;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import org.belrito.iris.calls.ContactCache;
import org.belrito.iris.calls.XsiSessionManager;

/**
 * Receiver for phone state (calls) changes.
 */

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

    private final String logTag = "PhoneStateBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        AppLog.logDebug(logTag, "onReceive...");

        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        CallStateListener phoneStateListener = new CallStateListener(context);

        // Each broadcast adds a new listener, and each listener removes itself once it sees the
        // idle state. TelephonyManager reports the current call state to a newly registered
        // listener, so a listener registered while the phone is idle removes itself at once.
        telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Phone state listener. This class doesn't handle the call - most Android devices will handle it.
     * Rather, it tells users the calling party.
     *
     */
    public static class CallStateListener extends PhoneStateListener {

        private final String tag = "CustomPhoneStateListener";
        final Handler handler = new Handler();
        private XsiSessionManager sessionManager;
        /**
         * Static, so the guard is shared by every listener instance, since each broadcast creates
         * a new one. It is read and set together under the class lock in the ringing branch, and
         * cleared on off-hook and idle.
         */
        static boolean lookupInProgress = false;
        private CallerLookupTask lookupTask = null;
        Toast toast = null;
        /**
         * Static, and re-inflated by each constructor, so the toast uses whichever view the newest
         * listener inflated.
         */
        static View toastView;
        /**
         * Loop condition of the re-show thread. It is set only when a ringing call starts a lookup
         * and cleared on off-hook and idle, which ends that thread after its current sleep;
         * volatile makes the change visible to that thread.
         */
        volatile boolean toastShowing = false;
        Context context;

        public CallStateListener(Context context) {
            this.context = context;
            // Created up front so the cancel call in the ringing branch never sees null; this
            // first instance is replaced before any execute.
            lookupTask = new CallerLookupTask();
            this.sessionManager = XsiSessionManager.getInstance();
            inflateToastView(context);
        }

        /**
         * Called on the main thread from onLookupResult, and a null or empty name shows nothing.
         * Otherwise it builds a long, centered toast around the shared inflated view and starts a
         * thread that calls show again for as long as toastShowing stays true.
         */
        private void showToast(String name) {

            if (name != null && name.length() > 0) {
                TextView toastTextView = (TextView) toastView.findViewById(R.id.alerttext);
                toastTextView.setText(name);
                toast = new Toast(context);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(toastView);
                toast.setGravity(Gravity.CENTER, 0, 0);

                // keeps re-showing the toast while the call is ringing
                Thread t = new Thread() {
                    public void run() {
                        while (toastShowing) {
                            toast.show();
                            try {
                                // The pause between re-shows comes from an integer resource; an
                                // interrupt only logs, and the loop then checks the flag again.
                                sleep(context.getResources().getInteger(R.integer.IDENTIFY_ENTERPRISECALLS_TIMEOUT));
                            } catch (InterruptedException e) {
                                AppLog.logDebug(tag, e.getLocalizedMessage());
                            }


                        }
                    }
                };
                t.start();

            } else {
                AppLog.logDebug(tag, "Null for toast, no toast displayed.");
            }
        }

        private static void inflateToastView(Context context) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the view can be handed to each new toast as its root.
            toastView = inflater.inflate(R.layout.alerttoast, null);

        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING: {
                    AppLog.logDebug(tag, "Incoming number:" + incomingNumber);

                    // Without stored credentials and the identify option enabled, a ringing call
                    // does nothing here.
                    if (sessionManager.hasLoginCredentials() && sessionManager.isIdentifyEnterpriseCallsEnabled()) {

                        AppLog.logVerbose(tag, "User Logged and opted for identify enterprise call");
                        boolean needBGPoll = false;

                        // check and set the lookupInProgess atomically for only one call.
                        synchronized (CallStateListener.class) {
                            if (!lookupInProgress) {
                                needBGPoll = true;
                                toastShowing = true;
                                lookupInProgress = true;
                            }
                        }

                        // Only the callback that flipped the flag starts a lookup; further ringing
                        // callbacks while one is in progress fall through.
                        if (needBGPoll) {
                            // The value is passed as a string because the task takes String
                            // parameters; lookupCallerName parses it back and acts only on this
                            // value.
                            String requestType = String.valueOf(6);
                            // Any earlier task is cancelled, with interruption if it is running,
                            // before being replaced, since an AsyncTask can be executed only once.
                            lookupTask.cancel(true);
                            lookupTask = new CallerLookupTask();

                            lookupTask.execute(requestType, incomingNumber);
                        }
                    }
                }
                break;
                // Answering stops the toast thread and frees the guard for the next ringing call;
                // the listener stays registered until idle.
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    toastShowing = false;
                    lookupInProgress = false;
                }
                break;
                case TelephonyManager.CALL_STATE_IDLE: {
                    // Hanging up or a missed call does the same as answering, and this listener
                    // then stops listening.
                    toastShowing = false;
                    lookupInProgress = false;
                    TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // Unregistering ends this instance's part; a later broadcast registers a new
                    // one.
                    telManager.listen(this, PhoneStateListener.LISTEN_NONE);


                }
            }
        }

        /**
         * Async task to look up which caller is making an incoming call.
         */
        protected class CallerLookupTask extends AsyncTask<String, Void, Boolean> {

            public String errorMessage = null;
            /**
             * Reset in onPreExecute. Zero means success; negative values mark auth (-2), network
             * (-1) and other XSI (-3) failures, while request errors keep the server's own code.
             */
            public int errorCode = 0;
            int requestType = 0;
            String incomingNumber = null;
            /**
             * Stays null when no current call matches, and showToast then shows nothing.
             */
            String callerName = null;

            @Override
            protected Boolean doInBackground(String... params) {
                // Runs on the background thread; the results go into fields that onPostExecute
                // reads on the main thread.
                return lookupCallerName(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onLookupResult(result);
            }

            @Override
            protected void onPreExecute() {
                errorMessage = null;
                errorCode = 0;
            }

            /**
             * params[0] is the request type and params[1] the ringing number. It returns true
             * whenever no error code was set, even if no call matched.
             */
            protected Boolean lookupCallerName(String... params) {
                requestType = Integer.parseInt(params[0]);
                incomingNumber = params[1];


                try {
                    if (requestType == 6) {
                        AppLog.logVerbose(tag, "Requesting for list of all calls");
                        if (!TextUtils.isEmpty(incomingNumber)) {
                            // The list of current call ids is fetched once; each id is then
                            // resolved with its own request.
                            CallList call_details = sessionManager.ensureXsiRequestManager(sessionManager.getLoginCredentials()).getCalls();

                            // Each id costs one more server request, and the loop stops at the
                            // first call whose number matches.
                            for (int i = 0; i < call_details.getCallIds().size(); i++) {
                                AppLog.logDebug(tag, "Getting the call details from the server");
                                CallDetail callDetail = sessionManager.ensureXsiRequestManager(sessionManager.getLoginCredentials()).getCallDetail(call_details.getCallIds().get(i));

                                if (callDetail != null && !TextUtils.isEmpty(callDetail.getNumber())) {
                                    AppLog.logDebug(tag, String.format("Checking whether incoming call number %s matching with the callDetail number %s", incomingNumber, callDetail.getNumber()));
                                    // PhoneNumberUtils.compare matches loosely, ignoring
                                    // separators such as spaces and dashes.
                                    if (PhoneNumberUtils.compare(incomingNumber, callDetail.getNumber())) {
                                        AppLog.logDebug(tag, "Matching!");
                                        // A name from the contact cache takes priority over the
                                        // name the server reports for the call.
                                        ContactCache.ContactEntry contactDetail = ContactCache.getInstance().lookupContact(incomingNumber);

                                        if (contactDetail.getName() != null) {
                                            callerName = contactDetail.getName();
                                        } else {
                                            callerName = callDetail.getName();
                                        }

                                        // Empty, "Unavailable" or "Unknown" names (any case) fall
                                        // back to the raw number, so a match always yields text
                                        // for the toast.
                                        if (TextUtils.isEmpty(callerName) || "Unavailable".equalsIgnoreCase(callerName) || "Unknown".equalsIgnoreCase(callerName)) {
                                            AppLog.logDebug(tag, "Matched with name unavailable");
                                            callerName = incomingNumber;
                                        }

                                        break;
                                    } else {
                                        AppLog.logDebug(tag, "Not matching!");
                                    }

                                }

                            }
                        }
                    }

                } catch (XsiRequestException e) {
                    // A request error carries the server's error object, whose message and code
                    // are stored as they are.
                    XsiError xsiError = e.getXsiError();
                    errorMessage = xsiError.getErrorMessage();
                    errorCode = xsiError.getErrorCode();
                } catch (UnauthorizedXsiException e) {
                    // No auth
                    errorMessage = e.getMessage();
                    errorCode = -2;
                } catch (MissingCredentialsException e) {
                    // No auth
                    errorMessage = e.getMessage();
                    errorCode = -2;
                } catch (NetworkProblemException e) {
                    errorMessage = e.getMessage();
                    errorCode = -1;
                } catch (XsiException e) {
                    errorMessage = e.getMessage();
                    errorCode = -3;
                }

                if (errorCode != 0) {
                    return false;
                } else {
                    return true;
                }
            }

            protected void onLookupResult(Boolean requestSuccessful) {
                // Do actual work on the UI thread, since we have a context.
                if (!requestSuccessful) {
                    // Only a -2 failure, meaning missing or rejected credentials, is shown to the
                    // user, with a message built by XsiSessionManager; other failures stay silent.
                    if (errorCode == -2) {
                        AppLog.logVerbose(tag, "Error with No Auth");
                        Toast.makeText(context, XsiSessionManager.getErrorMessage(errorMessage, errorCode), Toast.LENGTH_LONG).show();
                    } else {
                        // do not toast anything out, just return
                        return;
                    }
                } else {
                    AppLog.logVerbose(tag, "Updating the UI with Toast message");
                    // On success showToast still decides from the name whether anything appears.
                    showToast(callerName);

                }
            }

        }
    }
}
