package com.belrito.android.common.activity.call;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belrito.android.common.activity.CallFunctionListener;
import com.belrito.android.common.activity.view.CallControlGridBase;
import com.belrito.android.common.activity.view.CallControlGridButton;
import com.belrito.android.util.AppLog;
import com.belrito.android.theme.StateDrawables;

import org.belrito.android.common.R;

import java.util.List;

/**
 * Base fragment for displaying on-call control buttons.
 */
public abstract class CallControlFragment extends BaseCallFragment implements View.OnClickListener, View.OnKeyListener {
    /**
     * Log tag for this fragment, taken from AppLog.getUiTag.
     */
    private static final String logTag = AppLog.getUiTag(CallControlFragment.class);

    private String clockText;
    protected RelativeLayout swapCameraButton;

    private TextView callClock;
    private ImageView callQualityIcon;
    private RelativeLayout controlContainer;
    protected CallControlGridBase callControlGrid;
    protected boolean hasMoreThanOneCamera;
    protected boolean cameraSwitchEnabled;
    protected CallControlListener callListener;
    private CallFunctionListener actionListener;
    private View securitySpacer;
    /**
     * -1 means no quality known yet. updateCallQuality hides the icon for any value outside 0 to
     * 2.
     */
    private int callQuality = -1;
    private boolean hasCallSecurity;

    private boolean autoHideEnabled;
    private boolean buttonsVisible = true;
    private boolean muteVisible = true;
    /**
     * The audio button shows the speaker image until applyCallState or setCallAudioState chooses
     * another.
     */
    private int selectedAudioButton = R.drawable.call_btn_speaker;
    /**
     * Bound to the looper of the thread that constructs the fragment, so hideRunnable runs on that
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Posted only by scheduleAutoHide and removed by cancelAutoHide. It sends action 0, the same
     * code the back and escape keys send.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (callListener != null) {
                callListener.onCallAction(0);
            }
        }
    };

    /**
     * Function to inflate this fragment's layout root and return it.
     *
     * @param layoutInflater used to inflate views in your fragment.
     * @param container view that the fragment's UI should added into.
     * @param savedInstanceState discarded as this fragment does not save instance state.
     *
     * @return the layout root for this fragment's UI.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.call_control_fragment, container, false);
        return rootView;
    }

    /**
     * Inflate the specific layout for control buttons and add it.
     *
     * @param view The View returned by onCreateView.
     * @param savedInstanceState discarded as this fragment does not save instance state.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent, so addView below gives the root the container's default
        // layout params.
        View controlView = inflater.inflate(getLayoutId(), null, false);

        controlContainer = view.findViewById(R.id.control_container);
        // Clearing first leaves the container holding only this layout, even if the view is
        // created again.
        controlContainer.removeAllViews();
        controlContainer.addView(controlView);

        // The grid is looked up in the whole root after addView, so its id may live in the
        // subclass layout. This lookup must stay after addView.
        callControlGrid = view.findViewById(R.id.callControlGrid);
        callControlGrid.setOnClickListener(this);

        swapCameraButton = view.findViewById(R.id.btn_swap_camera);
        swapCameraButton.setBackground(StateDrawables.roundedDrawable(getContext()));
        swapCameraButton.setOnClickListener(this);

        //Arguments.
        if (getArguments() != null) {
            hasMoreThanOneCamera = getArguments().getBoolean("EXTRA_HAS_MORE_THAN_ONE_CAMERA");
            hasCallSecurity = getArguments().getBoolean("EXTRA_HAS_CALL_SECURITY");
        } else {
            hasMoreThanOneCamera = false;
            hasCallSecurity = false;
        }

        securitySpacer = view.findViewById(R.id.securitySpacer);
        // The clock and the swap camera button lie below the spacer, which takes the row's height.
        new SecurityRowSpacer(securitySpacer);
        // Needs both securitySpacer and hasCallSecurity set above.
        updateSecurityVisibility();

        // autoHideEnabled starts false, so nothing is posted here unless setAutoHideEnabled(true)
        // ran earlier.
        scheduleAutoHide();
        view.setOnKeyListener(this);

        callClock = view.findViewById(R.id.call_clock);
        // Text and quality may arrive before the view exists. setClockText and updateCallQuality
        // store them, and this reapplies the stored values.
        callClock.setText(clockText);
        callQualityIcon = view.findViewById(R.id.call_quality);
        updateCallQuality(callQuality);
    }

    // Sync buttons state with the call properties.
    public void applyCallState() {
        Bundle callState = getArguments();

        if (callState != null) {
            boolean isSpeakerOn = callState.getBoolean("isSpeakerOn");
            boolean hasBluetooth = callState.getBoolean("hasBluetooth");

            // Speaker shows selected only without Bluetooth. With Bluetooth, the audio button's
            // image shows the route instead.
            setSpeakerSelected(!hasBluetooth && isSpeakerOn);

            boolean isBluetooth = callState.getBoolean("isBluetooth");

            // With no Bluetooth the image is speaker. On the Bluetooth route it is bluetooth.
            // Otherwise it is speaker or handset, following isSpeakerOn.
            if (!hasBluetooth) {
                selectedAudioButton = R.drawable.call_btn_speaker;
            } else {
                if (isBluetooth) {
                    selectedAudioButton = R.drawable.call_btn_bluetooth;
                } else {
                    selectedAudioButton = isSpeakerOn ? R.drawable.call_btn_speaker : R.drawable.call_btn_handset;
                }
            }
            // Position 2 is the audio button. Its enabled state follows the muteVisible flag last
            // stored by setCallAudioState.
            callControlGrid.setButtonEnabled(2, muteVisible);
            callControlGrid.updateButton(2, selectedAudioButton, -1, -1, buttonsVisible);


            boolean isTestCall = callState.getBoolean("isTestCall");
            boolean isEarlyMedia = callState.getBoolean("isEarlyMEdia");

            // During early media every control is unselected and disabled.
            if (isEarlyMedia) {
                setMuteSelected(false);
                setHoldSelected(false);
                setTransferEnabled(false);
                setHoldEnabled(false);
                setMuteEnabled(false);
                setSwapCameraEnabled(false);
                setAddVideoEnabled(false);
            } else {
                setMuteSelected(callState.getBoolean("isMuted"));
                setTransferEnabled(callState.getBoolean("hasTransferTalkFirst"));
                boolean isOnHold = callState.getBoolean("isOnHold");
                setHoldSelected(isOnHold);
                // Holding the call disables mute, speaker and camera swap, but not hold itself.
                setMuteEnabled(!isOnHold);
                setSpeakerEnabled(!isOnHold);
                setSwapCameraEnabled(!isOnHold);

                //For test call, hold is disabled.
                if (isTestCall) {
                    setHoldEnabled(false);
                } else {
                    boolean isRemoteHold = callState.getBoolean("isRemoteHold");
                    setHoldEnabled(!isRemoteHold);
                    setAddVideoEnabled(!isOnHold && !isRemoteHold);
                }
            }

            // Enabling can change which buttons are visible, so key listeners are registered
            // again. Any key then reaches onKey.
            callControlGrid.setKeyListenerForEachVisibleButton(this);
        }
    }

    /**
     * Stores the flags so a later applyCallState reuses them. Needs the view created, because
     * callControlGrid is used directly.
     */
    public void setCallAudioState(int selectedButton, boolean buttonsVisible, boolean muteVisible,
                                  int audioIcon, int audioLabel) {

        selectedAudioButton = selectedButton;
        this.buttonsVisible = buttonsVisible;
        this.muteVisible = muteVisible;
        callControlGrid.setButtonEnabled(2, muteVisible);
        callControlGrid.updateButton(2, selectedButton, audioIcon, audioLabel, buttonsVisible);
    }

    /**
     * Update the call clock text.
     */
    protected void refreshClock() {
        if (callClock != null) {
            callClock.setText(clockText);
        }
    }

    /**
     * Called when the Fragment is detached; cancels the pending auto hide.
     */
    @Override
    public void onDetach() {
        // Stops hideRunnable from firing after the fragment leaves its activity.
        cancelAutoHide();
        super.onDetach();
    }

    /**
     * Functions called when a button is clicked.
     *
     * @param view the button that was clicked.
     */
    @Override
    public void onClick(View view) {
        // Swap camera restarts the hide timer and sends action 1 to callListener. Grid codes 0 and
        // 1 restart the timer, and 2 and 13 cancel it.
        if (view == swapCameraButton) {
            scheduleAutoHide();
            if (callListener != null ) {
                callListener.onCallAction(1);
            }
        } else if (view instanceof CallControlGridButton) {
            int function = ((CallControlGridButton) view).getFunction();
            switch (function) {
                case 0:
                case 1:
                    scheduleAutoHide();
                    break;
                case 2:
                case 13:
                    cancelAutoHide();
                    break;
            }
            if (actionListener != null) {
                actionListener.onCallFunction(function);
            }
        } else {
            Object tag = view.getTag();
            // The instanceof test also rejects null. Views without an Integer tag are ignored.
            if (tag != null && tag instanceof Integer) {
                int action = ((int) tag);
                // Tag 14 cancels the hide timer. All tagged clicks go to actionListener.
                if (action == 14) {
                    cancelAutoHide();
                }
                if (actionListener != null) {
                    actionListener.onCallFunction(action);
                }
            }
        }
    }

    /**
     * Listens for and consumes the hardware back and escape key events.
     * If the key is used to hide the view or control then return true to consume the event.
     *
     * @param view the ViewGroup that this listener is attached to.
     * @param keyCode value of the key that was pressed
     * @param keyEvent the details about the key event.
     *
     * @return true if the key was used to hide the view or control.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Any key, down or up, cancels a pending hide, and the timer is not restarted here. Only
        // the up event of back or escape is consumed, and it sends action 0.
        cancelAutoHide();
        if (keyEvent.getAction() == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
            if (callListener != null) {
                callListener.onCallAction(0);
            }
            return true;
        }
        return false;
    }

    /**
     * Set the call quality icon and its description based on the call quality.
     *
     * @param quality Integer representing the call quality.
     */
    public void updateCallQuality(int quality) {
        // Stored so onViewCreated can reapply it once the icon exists.
        callQuality = quality;
        int resId;
        int visibility = View.VISIBLE;

        // getString needs the fragment attached. Example: quality 1 shows call_quality_2 and the
        // accessibility_callquality string followed by the medium string.
        String content = this.getString(R.string.accessibility_callquality);

        switch (quality) {
            case 0:
                resId = R.drawable.call_quality_1;
                content += " " + this.getString(R.string.accessibility_callquality_low);
                break;
            case 1:
                resId = R.drawable.call_quality_2;
                content += " " + this.getString(R.string.accessibility_callquality_med);
                break;
            case 2:
                resId = R.drawable.call_quality_3;
                content += " " + this.getString(R.string.accessibility_callquality_hi);
                break;
            default:
                // -1 tells setCallQualityIcon to keep the current image and only hide the icon.
                resId = -1;
                visibility = View.GONE;
        }

        setCallQualityIcon(resId, visibility, content);
    }

    public void setClockText(String text) {
        clockText = text;
        refreshClock();
    }

    public void setAutoHideEnabled(boolean value) {
        autoHideEnabled = value;
        // scheduleAutoHide cancels first, so passing false also drops a pending hide.
        scheduleAutoHide();
    }

    public void setCameraSwitchEnabled(boolean enabled) {
        // Requires the argument flag read in onViewCreated. Before that, hasMoreThanOneCamera is
        // false and the switch stays off.
        cameraSwitchEnabled = enabled && hasMoreThanOneCamera;
        refreshCameraSwitch();
    }

    public void setCallListener(CallControlListener listener) {
        callListener = listener;
    }

    public void setActionListener(CallFunctionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Control the selected and enabled state of buttons.
     * Grid button positions: 0 mute, 1 hold, 2 audio.
     */

    public void setHoldSelected(boolean value) {
        callControlGrid.setButtonSelected(1, value);
    }

    public void setHoldEnabled(boolean value) {
        callControlGrid.setButtonEnabled(1, value);
    }


    public void setMuteSelected(boolean value) {
        callControlGrid.setButtonSelected(0, value);
    }

    public void setMuteEnabled(boolean value) {
        callControlGrid.setButtonEnabled(0, value);
    }

    public void setSpeakerSelected(boolean value) {
        callControlGrid.setButtonSelected(2, value);
    }

    public void setSpeakerEnabled(boolean value) {
        callControlGrid.setButtonEnabled(2, value);
    }

    public void setSwapCameraEnabled(boolean value) {
        // setViewEnabled also registers this fragment as the click and key listener again.
        setViewEnabled(swapCameraButton, value);
    }

    protected abstract void refreshCameraSwitch();

    protected abstract void setAddVideoEnabled(boolean visible);

    public void setVideoCallEnabled(boolean value) {
        setAddVideoEnabled(value);
    }

    protected abstract void setTransferEnabled(boolean value);

    private void setCallQualityIcon(int resId, int visibility, String content) {
        if (callQualityIcon == null) {
            return;
        }
        if (resId != -1) {
            callQualityIcon.setImageResource(resId);
        }
        callQualityIcon.setVisibility(visibility);
        callQualityIcon.setContentDescription(content);
    }

    protected abstract int getLayoutId();

    @Override
    protected View getFocusableView() {
        return null;
    }

    public abstract void setVideoOn(boolean isVideo);

    public abstract void setHoldState(boolean isHold);

    public abstract void updateControls();

    public abstract void setChatBadgeCount(int count);

    /**
     * Schedule a delay before calling hideRunnable to hide the control container.
     * The controls may be hidden only if no spoken feedback accessibility services are running.
     */
    private void scheduleAutoHide() {
        // Cancelling first keeps at most one hideRunnable pending, so each call restarts the full
        // delay.
        cancelAutoHide();
        if (getActivity() != null) {
            AccessibilityManager manager = (AccessibilityManager) getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE);
            List<AccessibilityServiceInfo> serviceList = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
            // Controls are never hidden while a spoken feedback service is enabled, or while no
            // activity is attached.
            if (autoHideEnabled && serviceList.isEmpty()) {
                // The controls hide 4000 ms, that is 4 s, after the last restart.
                handler.postDelayed(hideRunnable, 4000);
            }
        }
    }

    /**
     * Cancel the pending operation which hides the control container.
     */
    private void cancelAutoHide() {
        handler.removeCallbacks(hideRunnable);
    }

    /**
     * Control the visibility of the security spacer.
     */
    private void updateSecurityVisibility() {
        securitySpacer.setVisibility(hasCallSecurity ? View.VISIBLE: View.GONE);
    }

    /**
     * Enable or disable a view and its direct children.
     *
     * @param parent view to enable.
     * @param isEnabled true to enable the view or false to disable.
     */
    private void setViewEnabled(View parent, boolean isEnabled) {
        // Null is ignored. Only direct children change, not deeper descendants. Children get the
        // key listener but not the click listener.
        if (parent != null) {
            parent.setEnabled(isEnabled);
            parent.setFocusable(isEnabled);
            parent.setOnClickListener(this);
            parent.setOnKeyListener(this);

            if (parent instanceof  ViewGroup) {
                ViewGroup group = ((ViewGroup) parent);
                for (int i = 0; i < group.getChildCount(); ++i) {
                    View view = group.getChildAt(i);
                    // Children whose state already matches are left untouched.
                    if (isEnabled != view.isEnabled()) {
                        view.setEnabled(isEnabled);
                    }
                    if (isEnabled != view.isFocusable()) {
                        view.setFocusable(isEnabled);
                    }
                    view.setOnKeyListener(this);
                }
            }
        }
    }

    /**
     * Listener used to relay user interactions with the control container to the call activity.
     */
    public interface CallControlListener {

        void onControlClick(View view);

        void onCallAction(int function);
    }
}
