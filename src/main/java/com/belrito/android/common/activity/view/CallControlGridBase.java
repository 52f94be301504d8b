/*
 * Builds and maintains a row of in-call control buttons. populateButtons walks a feature map in
 * key order, resolves each feature number to an icon, a video-control view id, a title and an
 * optional description, and hands them to the subclass's addButton. Later calls find a button by
 * feature, either by scanning the buttons map through getFunction or by view tag, to change its
 * state, enabled flag, selection or badge. Subclasses supply initButtons and addButton.
 */
package com.belrito.android.common.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrito.android.common.calls.controller.CallController;

import org.belrito.android.common.R;

import java.util.Map;
import java.util.TreeMap;

public abstract class CallControlGridBase extends LinearLayout {
    protected ImageButton primaryButton;
    /**
     * Keyed by button index and iterated in ascending key order; updateButton, setBadgeCount and
     * setKeyListenerForEachVisibleButton only reach buttons stored here.
     */
    protected TreeMap<Integer, CallControlGridButton> buttons = new TreeMap<Integer, CallControlGridButton>();
    protected Context context;

    public CallControlGridBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    protected abstract void addButton(int viewIndex, int buttonIndex, int iconRes, int videoControlIconRes,
                                      int feature, boolean toggle, int titleRes, int descriptionRes);


    /**
     * Keys are button indexes and values are feature numbers. TreeMap iterates in ascending key
     * order, so viewIndex counts 1, 2, 3 in that order: keys 4, 7 and 9 give viewIndex 1, 2 and 3
     * with buttonIndex 4, 7 and 9.
     */
    protected void populateButtons(TreeMap<Integer, Integer> cameraOnSelectedButtonsFeatureMap) {

        int viewIndex = 1;
        for (Map.Entry<Integer, Integer> entry : cameraOnSelectedButtonsFeatureMap.entrySet()) {
            int feature = entry.getValue();
            // -1 marks a resource that was not set. Any feature value not matched below still
            // reaches addButton with all four ids at -1 and toggle false. descriptionRes stays -1
            // for every feature except 2 when a Bluetooth device is available.
            int iconRes = -1;
            int videoControlIconRes = -1;
            int titleRes = -1;
            int descriptionRes = -1;
            boolean toggle = false;
            if (feature == 0) {

                iconRes = R.drawable.call_btn_mute;
                videoControlIconRes = R.id.video_call_control_mute;
                titleRes = R.string.btn_call_mute_value;
                toggle = true;
            } else if (feature == 1) {

                iconRes = R.drawable.call_btn_hold;
                videoControlIconRes = R.id.video_call_control_hold;
                titleRes = R.string.btn_call_hold_value;
            } else if (feature == 2) {
                // With a Bluetooth device, the button becomes an audio-source chooser that is not
                // a toggle; its icon and description mirror the current route, checking Bluetooth
                // first and then speaker versus handset. Without a Bluetooth device it is a plain
                // speaker toggle. Both cases share the speaker video-control id.
                CallController callController = CallController.getInstance();
                if (callController.isBluetoothDeviceAvailable()) {
                    titleRes = R.string.btn_call_audio_source;
                    if (callController.isAudioThroughBluetooth()) {
                        iconRes = R.drawable.call_btn_bluetooth;
                        descriptionRes = R.string.btn_call_bluetooth;
                    } else {
                        if (callController.getSpeakerOn()) {
                            iconRes = R.drawable.call_btn_speaker;
                            descriptionRes = R.string.btn_call_speaker_value;
                        } else {
                            iconRes = R.drawable.call_btn_handset;
                            descriptionRes = R.string.btn_call_handset;
                        }
                    }
                } else {
                    iconRes = R.drawable.call_btn_speaker;
                    titleRes = R.string.btn_call_speaker_value;
                    toggle = true;
                }
                videoControlIconRes = R.id.video_call_control_speaker;

            } else if (feature == 3) {

                iconRes = R.drawable.call_btn_addvideo;
                videoControlIconRes = R.id.video_call_control_addvideo;
                titleRes = R.string.btn_call_add_video;
            } else if (feature == 4) {

                iconRes = R.drawable.call_btn_dialpad;
                videoControlIconRes = R.id.video_call_control_dialpad;
                titleRes = R.string.btn_call_keypad_value;
            } else if (feature == 5) {

                iconRes = R.drawable.call_btn_add;
                videoControlIconRes = R.id.video_call_control_newcall;
                titleRes = R.string.new_call;
            } else if (feature == 9) {

                iconRes = R.drawable.call_btn_transfer;
                videoControlIconRes = R.id.video_call_control_transfer;
                titleRes = R.string.transfer;
            } else if (feature == 10) {

                iconRes = R.drawable.call_btn_conference;
                videoControlIconRes = R.id.video_call_control_conference;
                titleRes = R.string.conference;


            } else if (feature == 11) {

                iconRes = R.drawable.call_btn_participants;
                videoControlIconRes = R.id.video_call_control_participants;
                titleRes = R.string.btn_manage_conference_value;

            } else if (feature == 7) {

                iconRes = R.drawable.call_btn_merge;
                videoControlIconRes = R.id.video_call_control_merge;
                titleRes = R.string.btn_call_merge_value;
            } else if (feature == 8) {

                iconRes = R.drawable.call_btn_conference;
                videoControlIconRes = R.id.video_call_control_add_participant;
                titleRes = R.string.btn_call_add_participant;
            } else if (feature == 6) {

                iconRes = R.drawable.call_btn_swapcall;
                videoControlIconRes = R.id.video_call_control_swapcall;
                titleRes = R.string.btn_call_swap_value;
            } else if (feature == 12) {

                iconRes = R.drawable.call_btn_novideo;
                videoControlIconRes = R.id.video_call_control_voiceonly;
                titleRes = R.string.video_menu_title_voiceonly;
            } else if (feature == 18) {

                iconRes = R.drawable.incall_chat;
                videoControlIconRes = R.id.video_call_control_chat;
                titleRes = R.string.accessibility_chatlist;
            } else if (feature == 13) {

                iconRes = R.drawable.incall_overflow;
                videoControlIconRes = R.id.video_call_control_overflow;
                titleRes = R.string.accessibility_moreoptions;
            }
            // entry.getValue() is the same value as feature.
            addButton(viewIndex, entry.getKey(), iconRes, videoControlIconRes, entry.getValue(), toggle, titleRes, descriptionRes);
            ++viewIndex;
        }

    }

    /**
     * Updates only the first button whose getFunction equals feature; if no button matches,
     * nothing changes.
     */
    public void updateButton(int feature, int iconRes,
                             int titleRes, int descriptionRes,
                             boolean toggle) {
        for (Map.Entry<Integer, CallControlGridButton> entry : buttons.entrySet()) {
            if (feature == entry.getValue().getFunction()) {
                entry.getValue().updateState(iconRes, toggle, titleRes, descriptionRes);
                break;
            }
        }
    }

    /**
     * findViewWithTag compares the boxed feature with equals, so this only finds a button tagged
     * with that Integer; a missing button is ignored. Focusability follows enabled, so a disabled
     * button cannot take key focus.
     */
    public void setButtonEnabled(int feature, boolean enabled) {
        CallControlGridButton button = null;
        button = ((CallControlGridButton) findViewWithTag(feature));
        if (button != null) {
            button.setEnabled(enabled);
            button.setFocusable(enabled);
        }
    }

    public void setButtonSelected(int feature, boolean selected) {
        CallControlGridButton button = null;
        button = ((CallControlGridButton) findViewWithTag(feature));
        if (button != null) {
            button.setSelected(selected);
        }
    }

    /**
     * Uses the same first-match scan as updateButton, and does nothing when no button matches.
     */
    public void setBadgeCount(int feature, int badgeCount) {
        for (Map.Entry<Integer, CallControlGridButton> entry : buttons.entrySet()) {
            if (feature == entry.getValue().getFunction()) {
                entry.getValue().setBadgeCount(badgeCount);
                break;
            }
        }
    }

    public abstract void initButtons();

    /**
     * primaryButton is dereferenced without a null check, so it must be assigned before this call.
     * Every button in the map gets the listener, whether visible or not.
     */
    public void setKeyListenerForEachVisibleButton(View.OnKeyListener keyListener) {
        primaryButton.setOnKeyListener(keyListener);

        for (Integer index : buttons.keySet()) {
            buttons.get(index).setOnKeyListener(keyListener);
        }

    }
}
