/*
 * Builds a popup menu of the current call's secondary functions and reports the user's choice as
 * an integer function code. onCreateView reads the placement and voice-control flags from the
 * arguments, and onViewCreated asks CallController and CallFunctionManager which functions to list
 * and whether each is enabled in the call's present state. The list is then sized to its rows, and
 * the dialog window is anchored to the right edge, above or below, on every resume and
 * configuration change. A tapped row passes its function code to the item listener, and dismissing
 * the dialog sends code 100 through the same listener.
 */
package com.belrito.android.common.activity.call;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.belrito.android.common.activity.CallFunctionListener;
import com.belrito.android.common.ui.ListItem;
import com.belrito.android.common.activity.OverflowMenuAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.feature.CallFunctionManager;
import com.belrito.android.theme.ContactUtils;

import org.belrito.android.common.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * This is the dialog to show the current call's function list.
 */
public class CallMenuDialogFragment extends DialogFragment {

    /**
     * Receives the chosen function code on a tap and 100 on dismiss; while null, both are dropped.
     */
    private CallFunctionListener itemListener = null;

    /**
     * True anchors the window to the top-right corner, false to the bottom-right, in
     * updateWindowLayout.
     */
    private boolean topLocation;
    /**
     * Vertical offset in pixels from the anchored edge, copied into the window's y attribute.
     */
    private int locationOffset;
    /**
     * On tablets, selects between the row-two and page-two function sets for voice calls.
     */
    private boolean showVoiceControl;

    ListView menuList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME with the dark popup theme lets the layout draw the menu without the
        // standard dialog frame.
        int style = STYLE_NO_FRAME;
        int theme = R.style.Panel_PopupMenu_Dark;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is set, which has not
        // happened yet in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        // get latest call state values from passed bundle
        Bundle callState = getArguments();

        // Without arguments the fields keep false, 0 and false, so the menu sits at the
        // bottom-right with no offset.
        if (callState != null) {
            topLocation = callState.getBoolean("LOC_TOP", false);
            // A missing LOC_OFFSET reads as 0.
            locationOffset = callState.getInt("LOC_OFFSET");
            showVoiceControl = callState.getBoolean("SHOW_VOICE_CONTROL", false);
        }



        View root = inflater.inflate(R.layout.menu_popup_dialog, container);

        menuList = root.findViewById(android.R.id.list);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        CallController controller = CallController.getInstance();
        List<ListItem> menuItems = new ArrayList<>();

        // With no current call the list is given no adapter, so measureListHeight later skips it
        // and the menu shows empty.
        Call currentCall = controller.getCurrentCall();

        if (currentCall == null) {
            super.onViewCreated(view, savedInstanceState);
            return;
        }

        boolean isTestCall = currentCall.isTestCall();
        boolean isVideoCall = currentCall.isVideo();

        Map<Integer, Integer> moreFunctions;

        // Tablet, voice call, voice control shown takes page two; tablet video, or voice control
        // hidden, takes row two; a phone takes the second row for video and page two otherwise.
        if (controller.isTabletSpecific()) {
            if (currentCall.isVideo() || !showVoiceControl) {
                moreFunctions = CallFunctionManager.getInstance().getRowTwo();
            } else {
                moreFunctions = CallFunctionManager.getInstance().getPageTwo();
            }
        } else {
            if (currentCall.isVideo()) {
                moreFunctions = CallFunctionManager.getInstance().getSecondRow();
            } else {
                moreFunctions = CallFunctionManager.getInstance().getPageTwo();
            }
        }

        // Each entry's value is the function code that becomes the row id; the key is not read
        // here, and the map's iteration order sets the row order.
        for (Map.Entry<Integer, Integer> item : moreFunctions.entrySet()) {
            boolean enabled;
            int title = -1;
            int icon = -1;

            // Most functions need the call answered and not held locally.
            boolean active = !currentCall.isOnHold() && currentCall.isAccepted();

            switch (item.getValue()) {
                case 0: {
                    enabled = active;
                    title = R.string.btn_call_mute_value;
                    icon = isVideoCall ? R.id.video_call_control_mute : R.id.audio_call_control_mute;
                    break;
                }
                // Hold is never enabled for a test call.
                case 1: {
                    enabled = active && !isTestCall;
                    title = R.string.btn_call_hold_value;
                    icon = isVideoCall ? R.id.video_call_control_hold : R.id.audio_call_control_hold;
                    break;
                }
                case 2: {
                    enabled = active;
                    title = R.string.btn_call_speaker_value;
                    icon = isVideoCall ? R.id.video_call_control_speaker : R.id.audio_call_control_speaker;
                    break;
                }
                // For a real call, add-video is enabled when the call is active and is incoming,
                // or dialed something other than the own room number, or UVS video is enabled.
                case 3: {
                    title = R.string.btn_call_add_video;
                    if (isTestCall) {
                        enabled = active && controller.getUCConfiguration().isVideoCallsEnabled();
                    } else {
                        String roomNumber = controller.getMyRoomInfoData().getRoomNumber();
                        enabled = active  && (!currentCall.isOutgoing() || !currentCall.getOriginalDialedNumber().equals(roomNumber)
                                || controller.isUvsVideoEnabled());
                    }
                    icon = isVideoCall ? R.id.video_call_control_addvideo : R.id.audio_call_control_addvideo;
                    break;
                }
                case 4: {
                    // Keypad also works during early media, unlike the functions gated on active.
                    enabled = !currentCall.isOnHold() && currentCall.isAcceptedOrEarlyMedia();
                    title = R.string.btn_call_keypad_value;
                    icon = isVideoCall ? R.id.video_call_control_dialpad : R.id.audio_call_control_dialpad;
                    break;
                }
                // New call and swap exclude each other: new call needs no background calls, swap
                // needs at least one, so at most one appears.
                case 5: {
                    // Don't add this if in transfer mode.
                    if (currentCall.isTransferTalkFirst() || controller.hasBackgroundCalls()) {
                        // continue skips the row entirely instead of adding it disabled.
                        continue;
                    }
                    enabled = currentCall.isAccepted() && !isTestCall;
                    title = R.string.new_call;
                    icon = isVideoCall ? R.id.video_call_control_newcall : R.id.audio_call_control_newcall;
                    break;
                }
                case 6: {
                    // Don't add this if no background calls.
                    if (!controller.hasBackgroundCalls()) {
                        continue;
                    }
                    enabled = currentCall.isAccepted() && !isTestCall && !currentCall.isFAC();
                    title = R.string.btn_call_swap_value;
                    icon = isVideoCall ? R.id.video_call_control_swapcall : R.id.audio_call_control_swapcall;
                    break;
                }
                case 7: {
                    enabled = currentCall.isAccepted() && !currentCall.isRemoteHold();
                    title = R.string.btn_call_merge_value;
                    icon = isVideoCall ? R.id.video_call_control_merge : R.id.audio_call_control_merge;
                    break;
                }
                case 8: {
                    enabled = active;
                    title = R.string.btn_call_add_participant;
                    icon = isVideoCall ? R.id.video_call_control_add_participant : R.id.audio_call_control_add_participant;
                    break;
                }
                case 9: {
                    enabled = currentCall.isAccepted() && !currentCall.isRemoteHold() && !isTestCall;
                    title = R.string.transfer;
                    icon = isVideoCall ? R.id.video_call_control_transfer : R.id.audio_call_control_transfer;
                    break;
                }
                case 10: {
                    enabled = currentCall.isAccepted() && !currentCall.isRemoteHold() && !isTestCall;
                    title = R.string.conference;
                    icon = isVideoCall ? R.id.video_call_control_conference : R.id.audio_call_control_conference;
                    break;
                }
                case 11: {
                    enabled = currentCall.isAccepted();
                    title = R.string.btn_manage_conference_value;
                    icon = isVideoCall ? R.id.video_call_control_participants : R.id.audio_call_control_participants;
                    break;
                }
                // Voice-only follows the same test-call video rule as add-video.
                case 12: {
                    if (isTestCall) {
                        enabled = active && controller.getUCConfiguration().isVideoCallsEnabled();
                    } else {
                        // Enabled if connected.
                        enabled = active;
                    }
                    title = R.string.video_menu_title_voiceonly;
                    icon = isVideoCall ? R.id.video_call_control_voiceonly : R.id.audio_call_control_voiceonly;
                    break;
                }
                default: {
                    enabled = active;
                }
            }
            menuItems.add(new ListItem(getString(title), item.getValue(), enabled, icon));
        }
        // Park (code 15) and transfer to mobile (code 16) are appended after the map's rows, only
        // for non-conference calls and only when the matching feature is on.
        if (!currentCall.isConference()) {
            boolean available = !currentCall.isOnHold() && currentCall.isAccepted();
            if (controller.isCallParkEnabled()) {
                // Park also needs no background calls and a non-FAC, non-test call.
                boolean isParkEnabled = !controller.hasBackgroundCalls() && !currentCall.isFAC() && available && !isTestCall;
                menuItems.add(new ListItem(getString(R.string.btn_call_park_call_value),
                        15, isParkEnabled,
                        isVideoCall ? R.id.video_call_control_park_call : R.id.audio_call_control_park_call));
            }
            if (controller.getUCConfiguration().isCircuitSwitchEnabled()) {
                menuItems.add(new ListItem(getString(R.string.text_transfer_to_mobile),
                        16, available && !isTestCall,
                        isVideoCall ? R.id.video_call_control_circuit_switch : R.id.audio_call_control_circuit_switch));
            }
        }

        // Built only from the rows collected above, so a function skipped with continue has no
        // row.
        final OverflowMenuAdapter adapter = new OverflowMenuAdapter(getActivity(), menuItems, true);

        // Zero divider height also removes the divider term from measureListHeight's sum.
        menuList.setDividerHeight(0);

        menuList.setAdapter(adapter);

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Sends the row's function code, not its list position; for example, tapping park
                // sends 15 wherever park sits in the list.
                int itemPosition = adapter.getItemAt(position).getItemId();
                if (itemListener != null) {
                    itemListener.onCallFunction(itemPosition);
                }
            }
        });

        adapter.notifyDataSetChanged();

        // The superclass call runs last on both the normal and the early-return path.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Layout runs on resume, after the list and its adapter exist, so the measured height
        // covers the real rows.
        updateWindowLayout();
    }

    /**
     * onConfigurationChanged This method is called whenever the configuration changes.
     * Here the dialog is being layed out in the correct orientation.
     *
     * @param newConfig New orientation configuration parameters.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputing on rotation reapplies the landscape row cap in measureListHeight.
        updateWindowLayout();
    }

    private void updateWindowLayout() {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        Window window = dialog.getWindow();

        // Fixes the list's own height first, so the window's WRAP_CONTENT height wraps the
        // measured rows.
        measureListHeight(menuList);

        WindowManager.LayoutParams lp = window.getAttributes();
        // Zero dim keeps the call screen behind the popup undimmed.
        lp.dimAmount = 0.0f;
        window.getDecorView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Width is fixed at 250 dp, converted to pixels for the current screen density.
        lp.width = ContactUtils.dpToPx(getActivity(), 250.0);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        if (topLocation) {
            window.setGravity(Gravity.TOP | Gravity.RIGHT);
        } else {
            window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        }
        // With top gravity y counts down from the top edge, with bottom gravity up from the bottom
        // edge.
        lp.y = locationOffset;

        window.setAttributes(lp);
    }

    /**
     * Measure each view in the list and set the list height to their total height.
     */
    private void measureListHeight(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // An unset adapter, as after the no-call early return, leaves the list height unchanged.
        if(adapter != null) {
            int size = adapter.getCount();
            Configuration config = getActivity().getResources().getConfiguration();
            // Phone in landscape with more than five rows caps the height at five; for example 8
            // rows measure only the first 5, and the rest are reached by scrolling.
            boolean tooLong = !CallController.getInstance().isTabletSpecific()
                    && (config.orientation == Configuration.ORIENTATION_LANDSCAPE) && (size > 5);
            if (tooLong) {
                size = 5;
            }
            // Gaps between rows number one less than the rows; with the divider set to 0 this adds
            // nothing, and an empty adapter yields total height 0.
            int totalHeight = list.getDividerHeight() * (size - 1);

            /*
             * MeasureSpec is an Inner Class of View that helps with the Layout By Int Measure specification that are passed from parent views to child views during layout. MeasureSpec has various modes which allow
             * us to specify how a child will size itself to fit within the parent.
             */
            int listWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int listHeightMeasureSpec = listWidthMeasureSpec;

            /*
             * Sum the measured height of each view.
             */
            for (int i = 0; i < size; i++) {

                // A null convertView makes the adapter create a fresh row, so measuring does not
                // reuse the list's recycled views.
                View listItem = adapter.getView(i, null, list);
                listItem.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
                // Unspecified specs in both directions give each row its natural height, which is
                // then added to the total.
                listItem.measure(listWidthMeasureSpec, listHeightMeasureSpec);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = list.getLayoutParams();
            // The summed height replaces the list's layout height, so the dialog wraps exactly the
            // counted rows.
            params.height = totalHeight;
            list.setLayoutParams(params);
            list.requestLayout();
        }
    }

    public void setItemListener(CallFunctionListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (itemListener != null) {
            // 100 is sent on every dismissal, including after a row was tapped, so the listener
            // sees both the function code and then 100.
            itemListener.onCallFunction(100);
        }
    }
}
