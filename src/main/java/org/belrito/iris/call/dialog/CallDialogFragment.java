/*
 * Shows a full-screen call screen in a dialog and embeds one of two call fragments from
 * CallingModuleManager, chosen by the "CALL_TYPE" argument. Type 1 embeds the service helper and
 * registers this dialog for communication events, and type 2 embeds the UI helper. A local
 * broadcast receiver, live from onCreate to onDestroy, refreshes the UI helper's message count.
 * The back key hides the dialog or marks the selected history message read. When the call ends,
 * the dialog dismisses itself, runs any pending action on the manager and notifies it.
 */
package org.belrito.iris.call.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ca.bell.btcmobile.R;

import com.belrito.android.common.activity.call.BaseCallFragment;
import com.belrito.android.common.activity.call.CallFragment;
import com.belrito.android.common.activity.call.InCallFragment;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;

import java.util.List;
import java.util.Objects;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragment.BaseDialogFragment;
import org.belrito.iris.fragment.CallHistoryFragment;

public class CallDialogFragment extends DialogFragment implements CallFragment.CallFragmentListener, CommunicationEventsListener {

    /**
     * Set only for call type 2 and otherwise stays null, so the receiver skips count updates for
     * type 1.
     */
    private CallFragment callFragment;
    /**
     * Stays -1 until onCreateView reads the argument; only 1 and 2 embed a fragment, and any other
     * value leaves the container empty.
     */
    private int callType = -1;
    /**
     * No-argument Handler, bound to the looper of the thread that constructs the fragment; it
     * defers the child transaction and the flag clearing.
     */
    private Handler handler = new Handler();
    private InCallFragment secondaryFragment;
    /**
     * Captured in onCreate so that onDestroy can unregister the receiver after super.onDestroy()
     * has run.
     */
    private Context appContext;
    private BroadcastReceiver unreadCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // Same action string as the filter registered in onCreate; ignored while no UI
                // helper fragment is embedded.
                if (action.equalsIgnoreCase("connect.message.UPDATE_UNREAD_COUNT")
                        && callFragment != null) {
                    callFragment.updateMessageCount();
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getContext();
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CallAppDialogTheme);
        // Stays registered for the fragment's lifetime; the matching unregister is at the end of
        // onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(unreadCountReceiver,
                new IntentFilter("connect.message.UPDATE_UNREAD_COUNT"));

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_layout, null, false);
        // Requires an arguments bundle; getInt returns 0 when the key is absent, which matches
        // neither branch in onViewCreated.
        callType = getArguments().getInt("CALL_TYPE");
        // Lets the dialog window appear over the lock screen and ignore cheek presses during the
        // call.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        // One second later the same two flags are cleared from the host activity's window; the
        // dialog window keeps the ones added above. Skipped if the fragment has been detached by
        // then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null)
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
            }
        }, 1000);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // On back release the dialog is hidden, not dismissed, so this fragment and its
                // embedded call fragment stay alive; the history selection is cleared first.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (getDialog() != null) {
                        clearMessageState();
                        getDialog().hide();
                    }

                    // Calls show() again on every BaseDialogFragment of the host activity whose
                    // dialog currently reports isShowing.
                    List<Fragment> fragmentList = getActivity().getSupportFragmentManager().getFragments();
                    for (Fragment fragment : fragmentList) {
                        if (fragment instanceof BaseDialogFragment) {
                            BaseDialogFragment dialogFragment = (BaseDialogFragment) fragment;
                            if (dialogFragment.getDialog() != null && dialogFragment.getDialog().isShowing()) {
                                dialogFragment.getDialog().show();
                            }
                        }
                    }
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    markMessageRead();
                    ((HomeScreenActivity) Objects.requireNonNull(getActivity())).setCallScreenVisible(false);
                    return true;
                }

                return false;
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Posted so that the child transaction runs after onViewCreated returns, into the
        // container inflated in onCreateView.
        handler.post(new Runnable() {
            @Override
            public void run() {
                BaseCallFragment fragment = null;
                if (callType == 1) {
                    // Only type 1 registers as an events listener, and onDestroy removes it under
                    // the same condition, so add and remove stay paired.
                    CallingModuleManager.getInstance().addCommunicationEventsListener(CallDialogFragment.this);
                    secondaryFragment = CallingModuleManager.getInstance().getServiceHelper();
                    fragment = secondaryFragment;
                } else if (callType == 2) {
                    callFragment = CallingModuleManager.getInstance().getUiHelper();
                    fragment = callFragment;
                }
                if (fragment != null) {
                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.viewContainerId, fragment, "CallFragment");
                    // Goes on the child back stack and is committed without throwing after state
                    // is saved; executePendingTransactions then applies it at once instead of
                    // later.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                    getChildFragmentManager().executePendingTransactions();
                }
            }
        });
    }

    @Override
    public void onStart() {
        // Fullscreen is reapplied on every start; FLAG_SECURE is added only when the
        // disable_screenshot resource is true.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        if (getResources().getBoolean(R.bool.disable_screenshot))
            getDialog().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        super.onStart();
    }

    @Override
    public void onDestroy() {
        if (callType == 1)
            CallingModuleManager.getInstance().removeCommunicationEventsListener(this);
        clearMessageState();
        super.onDestroy();
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(unreadCountReceiver);
    }

    /**
     * Looks up the call history fragment by tag in the manager that holds this dialog and does
     * nothing if it is absent.
     */
    private void clearMessageState() {
        CallHistoryFragment fragment = (CallHistoryFragment) getFragmentManager().findFragmentByTag(CallHistoryFragment.TAG);
        if (fragment != null) {
            fragment.clearSelection();
        }
    }

    /**
     * Call fragments are told to place their controls in the same container that holds the
     * embedded fragment.
     */
    @Override
    public int getCallControlPosition() {
        return R.id.viewContainerId;
    }

    /**
     * These listener callbacks do nothing, and isCallControlHidden always reports false.
     */
    @Override
    public void setVideoCallState(boolean b) {
    }

    @Override
    public void hideCallControl() {

    }

    @Override
    public boolean isCallControlHidden() {
        return false;
    }

    @Override
    public void refreshCallControls() {

    }

    /**
     * Marks the selected message's window read only when it has unread messages, so an unread
     * count of 3 calls markWindowRead and 0 skips it.
     */
    private void markMessageRead() {
        CallHistoryFragment fragment = (CallHistoryFragment) getFragmentManager().findFragmentByTag(CallHistoryFragment.TAG);
        if (fragment != null) {
            MessageBean messageBean = fragment.getSelectedMessage();
            if (messageBean != null) {
                int unreadCount = MessageHistoryManager.getInstance().getUnreadCountForWindow(messageBean.getWindowId());
                if (messageBean != null && unreadCount > 0) {
                    MessageHistoryManager.getInstance().markWindowRead(messageBean.getWindowId(), 2);
                }
            }
        }
    }

    @Override
    public void onCallEnded() {
        // Dismisses first; the pending action then runs once and its flag is reset, so a later
        // call end does not repeat it.
        dismissAllowingStateLoss();
        if (CallingModuleManager.getInstance().hasPendingAction()) {
            CallingModuleManager.getInstance().runPendingAction();
            CallingModuleManager.getInstance().setPendingAction(false);
        }
        CallingModuleManager.getInstance().onCallDialogDismissed();
    }

    /**
     * True only for call type 1.
     */
    public boolean isIncoming() {
        return callType == 1;
    }

    @Override
    public void onCallsUpdated() {

    }
}
