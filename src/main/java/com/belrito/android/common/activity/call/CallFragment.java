package com.belrito.android.common.activity.call;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.util.AppLog;
import com.belrito.android.common.activity.CallFunctionListener;
import com.belrito.android.common.activity.CallScreenHost;
import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.ui.ListItem;
import com.belrito.android.common.ui.ItemListAdapter;
import com.belrito.android.common.activity.ParticipantAdapter;
import com.belrito.android.common.activity.view.CallItemView;
import com.belrito.android.common.activity.view.DialpadPopup;
import com.belrito.android.common.activity.view.IncallGrid;
import com.belrito.android.common.activity.view.StyledEditText;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CallEventsListener;
import com.belrito.android.common.calls.controller.ParticipantData;
import com.belrito.android.common.feature.CallFunctionManager;
import com.belrito.android.common.feature.CallRecordingManager;
import com.belrito.android.common.sip.VideoUpgradeCallback;
import com.belrito.android.theme.ContactUtils;
import com.belrito.android.theme.PauseHandler;
import com.belrito.android.theme.StateDrawables;
import com.belrito.android.xsilibrary.model.ChatContact;

import org.belrito.android.common.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Handles the display of voice calls with an address book contact.
 *
 */
public class CallFragment extends BaseCallFragment implements View.OnClickListener, CallFunctionListener, AudioSourcesFragment.OnAudioSourceSelectedListener, CallControlFragment.CallControlListener, DialpadPopup.DigitListener, CallEventsListener {

	/** The log tag. */
	protected static final String LOG_TAG = AppLog.getUiTag(CallFragment.class);

	/** Controller handling the call actions. */
	private CallController callController = CallController.getInstance();

	// UI components
	private View voiceCallLayout;
	/**
	 * Handler for UI update messages, paused while the fragment is paused
	 */
	private PauseHandler eventHandler = new PauseHandler() {
		// Dispatches queued UI requests by what and arg1. Pairs outside the table below are
		// dropped silently. what 32 ignores arg1, which sendUpdateSecurityFragmentMessage sends
		// as 0.
		@Override
		protected void processMessage(Message message) {
			AppLog.logDebug(LOG_TAG, "[call-fragment] processMessage() type " + message.arg1 + " what " + message.what);
			// what: 16 video call fragment, 32 security, 4 audio sources, 8 overflow, 1 call control
			// arg1: 1 show, 4 remove, 16 detach
			int action = message.arg1;
			if (16 == message.what) {
				if (1 == action) {
					showVideoCallFragment();
				} else if (4 == action) {
					removeVideoCallFragment();
				}
			} else if (32 == message.what) {
				updateSecurityControls();
			} else if (4 == message.what) {
				if (1 == action) {
					showAudioSourcesFragment();
				} else if (4 == action) {
					removeAudioSourcesFragment();
				}
			} else if (8 == message.what) {
				if (1 == action) {
					showCallOverflow();
				} else if (4 == action) {
					removeCallOverflow();
				}
			} else if (1 == message.what) {
				// what 1 has three actions. 16 detaches the control fragment but keeps it for a
				// later reattach, 4 removes it, and 1 adds, reattaches or updates it.
				if (16 == action) {
					detachCallControl();
				} else if (4 == action) {
					removeCallControl();
				} else if (1 == action) {
					// Auto-hide is on unless the parent reports the call control as hidden.
					showCallControl(!isParentTabletMode());
				}
			}
		}

		// Returns true for every message, so no what or arg1 combination is treated differently
		// here while the handler is paused.
		@Override
		protected boolean storeMessage(Message message) {
			return true;
		}
	};

	/**
	 * Handle deselection of the dialpad button
	 */
	private PopupWindow.OnDismissListener dialpadDismissListener = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			incallGrid.setFunctionSelected(4, false);
			incallGrid.layoutButtons();
		}
	};

	/** Indicates whether this fragment is hidden */
	private boolean hidden;

	private TextView debugText;
	private ImageView avatarImage;
	private TextView displayNameText;
	private TextView displayMobileText;
	private TextView statusText;
	private TextView clockText;

	private TextView participantCountText;
	private ImageView qualityImage;
	private RelativeLayout callBar;

	/** Sliding grid of call control buttons */
	private IncallGrid incallGrid;

	/** Layout containing call control buttons specific to non video calls, like normal transfer */
	private LinearLayout callControls;
	/** Layout containing call control buttons related to transfer */
	private LinearLayout transferCallControls;

	private LinearLayout waitingCallsLayout;

	/** Layout containing chat message button and overflow button */
	private RelativeLayout chatLayout;
	private TextView badgeText;
	private ImageButton overflowButton;

	/** Button to end the call */
	private View hangupButton;
	/** Button to end the call */
	private View transferHangupButton;
	/** Button to complete the call transfer */
	private Button transferCompleteButton;

	/**
	 * Set only when the parent implements CallFragmentListener; the methods below query
	 * getParentFragment directly.
	 */
	CallFragmentListener parentListener;

	/** Dialog to enter mobile number for transfer */
	private CustomAlertDialog transferDialog;

	private CustomAlertDialog transferChoiceDialog;
	/** Dial pad popup window */
	private DialpadPopup dialpadPopup;

	/**
	 * Non-null while the overflow dialog is counted as shown; see showCallOverflow and
	 * removeCallOverflow.
	 */
	private CallMenuDialogFragment callOverflowFragment;
	private AudioSourcesFragment audioSourcesFragment;

	private CustomAlertDialog callDialog;
	private CustomAlertDialog videoAcceptDialog;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppLog.logDebug(LOG_TAG, "[call-fragment] onConfigurationChanged()# " + newConfig.orientation);
		// Dismiss existing dialpad popup and show the new one again in order to
		// reposition it
		if (dialpadPopup != null) {
			// The typed digits are read before dismiss and handed to the new popup, so a rotation
			// keeps what the user entered. Dismissing also runs dialpadDismissListener, which
			// deselects the dialpad button (4).
			if (dialpadPopup.isShowing()) {
				// Dial pad popup showing
				String digits = dialpadPopup.getDigits();
				dialpadPopup.dismiss();
				// Cleared before showDialpad, which would otherwise reuse this popup through
				// show() and update() instead of building a new one against the changed window.
				dialpadPopup = null;
				// Show the dial pad popup again
				showDialpad(digits);
			} else {
				// Dial pad popup not showing
				dialpadPopup = null;
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		AppLog.logDebug(LOG_TAG, "[proximity] CallFragment::onHiddenChanged::handleProximity(" + !hidden + ")");
		// Kept so onStart does not turn proximity handling on while the fragment is hidden.
		this.hidden = hidden;
		callController.handleProximity(!hidden);

		// The video child gets the same hidden flag, so its state follows this fragment.
		VideoCallFragment videoCallFragment = getVideoCallFragment();
		if (videoCallFragment != null) {
			videoCallFragment.onHiddenChanged(hidden);
		}

		super.onHiddenChanged(hidden);
	}

	@Override
	public void onPause() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] onPause");
		// Both dialogs are closed without going through eventHandler, so their removal does not
		// depend on the handler running.
		removeAudioSourcesFragment();
		removeCallOverflow();
		eventHandler.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] onResume");
		super.onResume();
		// On a tablet whose parent reports the control as hidden, the control is put back on every
		// resume while a current or launching call exists. showCallControl still ignores calls
		// that are neither accepted nor in early media.
		if (callController.isTabletSpecific() && isParentTabletMode()) {
			if (getCurrentOrActiveCall() != null) {
				showCallControl(false);
			}
		}
		eventHandler.resume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.logDebug(LOG_TAG, "[call-fragment] onCreate hash: " + this.hashCode());
		// Added in onCreate so getVideoCallFragment finds the child from the start.
		// addVideoCallFragment adds nothing if a fragment is already registered under
		// VIDEO_CALL_FRAGMENT.
		addVideoCallFragment();

	}

	/**
	 * Undoes the registration made by setCallEventsListener in onViewCreated.
	 */
	@Override
	public void onDetach() {
		// Clear the last call events listener
		callController.removeCallEventsListener(this);
		super.onDetach();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.call, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		AppLog.logDebug(LOG_TAG, "[call-fragment] onViewCreated()#started");

		// Stays null when the parent does not implement CallFragmentListener. Every call control
		// path checks the parent again and does nothing in that case.
		if (getParentFragment() instanceof CallFragmentListener) {
			parentListener = (CallFragmentListener) getParentFragment();
		}

		voiceCallLayout = v.findViewById(R.id.ll_voice_call_id);
		waitingCallsLayout = v.findViewById(R.id.waiting_calls_layout);

		debugText = v.findViewById(R.id.debug_txt);
		callBar = v.findViewById(R.id.call_bar);
		callBar.setBackground(StateDrawables.overlayDrawable(getContext()));
		displayNameText = v.findViewById(R.id.tv_call_displayname);
		displayMobileText = v.findViewById(R.id.tv_call_displaymobile);
		participantCountText = v.findViewById(R.id.participant_count);
		statusText = v.findViewById(R.id.tv_call_status);
		clockText = v.findViewById(R.id.tv_call_clock);
		avatarImage = v.findViewById(R.id.icon_avatar);
		qualityImage = v.findViewById(R.id.call_quality);

		incallGrid = v.findViewById(R.id.gridControls);
		incallGrid.setFunctionSet(CallFunctionManager.getInstance());
		incallGrid.setCallFunctionEventListener(this);

		callControls = v.findViewById(R.id.callControls);
		// Handle tablet margin visibility
		final View leftMargin = v.findViewById(R.id.leftMargin);
		final View rightMargin = v.findViewById(R.id.rightMargin);
		final View paddingMobile = v.findViewById(R.id.paddingMobile);
		if (callController.isTabletSpecific()) {
			leftMargin.setVisibility(View.VISIBLE);
			rightMargin.setVisibility(View.VISIBLE);
			paddingMobile.setVisibility(View.GONE);
		} else {
			leftMargin.setVisibility(View.GONE);
			rightMargin.setVisibility(View.GONE);
			paddingMobile.setVisibility(View.VISIBLE);
		}

		chatLayout = v.findViewById(R.id.chat_layout);
		// View tags carry call function ids that onClick forwards to onCallFunction: 18 chat, 13
		// overflow, 14 end call, 9 transfer complete.
		chatLayout.setTag(18);
		chatLayout.setContentDescription(getString(R.string.accessibility_chatlist));
		badgeText = v.findViewById(R.id.badge);
		overflowButton = v.findViewById(R.id.callOverflow);
		overflowButton.setTag(13);
		overflowButton.setContentDescription(getString(R.string.accessibility_moreoptions));

		transferCallControls = v.findViewById(R.id.transferCallControls);

		hangupButton = v.findViewById(R.id.btn_call_hangup);
		hangupButton.setTag(14);
		hangupButton.setContentDescription(getString(R.string.accessibility_endcall));
		transferHangupButton = v.findViewById(R.id.btn_transfer_hangup);
		// Both end call buttons carry 14, so the transfer layout hangs up the same way as the
		// normal one.
		transferHangupButton.setTag(14);
		transferHangupButton.setContentDescription(getString(R.string.accessibility_endcall));
		transferCompleteButton = v.findViewById(R.id.btn_transfer_complete);
		transferCompleteButton.setTag(9);

		// Handle button click events
		chatLayout.setOnClickListener(this);
		overflowButton.setOnClickListener(this);
		hangupButton.setOnClickListener(this);
		transferHangupButton.setOnClickListener(this);
		transferCompleteButton.setOnClickListener(this);

		if (callController.isTabletSpecific()) {
			chatLayout.setVisibility(View.INVISIBLE);
		} else if (!callController.hasFunctionChat()) {
			chatLayout.setVisibility(View.INVISIBLE);
		}

		// Function visibility
		if (!callController.isVideoEnabled()) {
			incallGrid.hideFunction(3);
		}
		// Hide calls must come after this show branch. The checks below for background calls,
		// transfer and conference may hide 5, 9 or 10 again, and would be undone if they ran
		// first.
		if (callController.hasTransferTalkFirstCalls()) {
			// Hide add call and SIP transfer
			incallGrid.hideFunction(5);
			incallGrid.hideFunction(9);
			callControls.setVisibility(View.GONE);
			transferCallControls.setVisibility(View.VISIBLE);
		} else {
			// Show add call and SIP transfer
			incallGrid.showFunction(5);
			incallGrid.showFunction(9);
			callControls.setVisibility(View.VISIBLE);
			transferCallControls.setVisibility(View.GONE);
		}
		// Runs after the branch above, so a background call hides add call (5) even when transfer
		// talk first is off.
		if (callController.hasBackgroundCalls()) {
			// No need for another call
			incallGrid.hideFunction(5);
		}
		if (!callController.isTransferEnabled()) {
			incallGrid.hideFunction(9);
		}
		if (!callController.isConferenceEnabled()) {
			incallGrid.hideFunction(10);
		}

		if (!isOverflowAvailable()) {
			overflowButton.setVisibility(View.INVISIBLE);
		}

		updateSecurityControls();
		updateMessageCount();

		// Register for call events
		callController.setCallEventsListener(this);

		incallGrid.layoutButtons();

		// Start the outgoing call if not already started
		Intent intent = getActivity().getIntent();
		// -1 when the launching intent has no call id; startCall receives the value unchanged. The
		// events listener is set above, so anything startCall reports finds this fragment
		// registered.
		int callId = intent.getIntExtra("EXTRA_CALL_ID", -1);
		callController.startCall(callId);

		AppLog.logDebug(LOG_TAG, "[call-fragment] onViewCreated()#finished");
	}

	@Override
	public void onStart() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] onStart()");
		super.onStart();
		// onHiddenChanged keeps this flag, so a hidden fragment does not turn proximity handling
		// on when it starts.
		if (!hidden) {
			AppLog.logDebug(LOG_TAG, "[proximity] CallFragment::onStart::handleProximity(true)");
			callController.handleProximity(true);
		}
	}

	@Override
	public void onStop() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] onStop()");
		// Closes the overflow and audio source dialogs as onPause does. Both paths set their
		// fields back to null.
		removeAudioSourcesFragment();
		removeCallOverflow();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] onDestroy()");
		AppLog.logDebug(LOG_TAG, "[proximity] CallFragment::onDestroy::handleProximity(false)");
		// Turned off unconditionally, matching the true set in onStart and onHiddenChanged.
		callController.handleProximity(false);
		super.onDestroy();
	}

	/**
	 * Update the display of security controls
	 */
	private void updateSecurityControls() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] updateSecurityControls()");
		boolean show = false;

		// Security controls are wanted when recording is available or security classification is
		// enabled. Otherwise the controller gets updateCallSecurity(false), and any existing
		// security fragment is left as it is.
		if (CallRecordingManager.getInstance().isRecordingAvailable() || callController.getSecurityClassificationManager().isClassificationAvailable()) {
			show = true;
		}
		if (show) {
			// Without an activity, or once detached, this returns without calling
			// updateCallSecurity at all, since the child fragment manager cannot be used then.
			if (getActivity() == null || isDetached()) {
				return;
			}
			// Add the incall security fragment
			FragmentManager fm = getChildFragmentManager();
			Fragment fragment = fm.findFragmentByTag("INCALL_SECURITY_FRAGMENT");
			// A newly added security fragment starts hidden and is shown by the next update. An
			// already visible one is hidden only when there is neither a current nor a background
			// call.
			if (fragment == null) {
				fragment = new CallSecurityFragment();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.incallSecurityFragmentContainer, fragment, "INCALL_SECURITY_FRAGMENT");
				ft.hide(fragment);
				// commitNowAllowingStateLoss runs the transaction at once, even after the activity
				// state was saved, so the next findFragmentByTag sees the result.
				ft.commitNowAllowingStateLoss();
			} else if (fragment.isHidden()) {
				fm.beginTransaction().show(fragment).commitNowAllowingStateLoss();
			} else if (callController.getCurrentCall() == null && !callController.hasBackgroundCalls()) {
				fm.beginTransaction().hide(fragment).commitNowAllowingStateLoss();
			}
			callController.updateCallSecurity(true);
		} else {
			callController.updateCallSecurity(false);
		}
	}

	private boolean isOverflowAvailable() {
		boolean isAvailable = false;
		// The small menu entries do not depend on a call, so the overflow button can show without
		// a current call. The function lists only count when a call exists.
		boolean smallMenu = callController.isCircuitSwitchEnabled() || callController.isCallParkEnabled();
		boolean bigMenu = false;
		Call call = callController.getCurrentCall();
		if (call != null) {
			if (callController.isTabletSpecific()) {
				// The tablet list wins; otherwise the voice or video list is chosen by call type.
				bigMenu = !CallFunctionManager.getInstance().getRowTwo().isEmpty();
			} else if (!call.isVideo()) {
				bigMenu = !CallFunctionManager.getInstance().getPageTwo().isEmpty();
			} else {
				bigMenu = !CallFunctionManager.getInstance().getSecondRow().isEmpty();
			}
		}
		isAvailable = smallMenu || bigMenu;
		return isAvailable;
	}

	/**
	 * Dismiss any existing popup windows, like transfer popup or dialpad.
	 */
	private void dismissAllPopups() {
		dismissPopupWindows(true);
	}

	/**
	 * Dismiss any existing popup windows, like transfer popup or optionally dialpad.
	 *
	 * @param dismissDialpad
	 *            Flag for dismissing dialpad
	 */
	private void dismissPopupWindows(boolean dismissDialpad) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] dismissPopupWindows()");
		sendRemoveOverflowMenu();
		// onCallStatusIncall passes false when isEarlyMedia is set, which leaves the dialpad open.
		// The overflow menu is removed in every case.
		if (dismissDialpad) {
			if (callController.useExternalDialpadImplementation()) {
				callController.hideDialpadTab();
			} else if (dialpadPopup != null && dialpadPopup.isShowing()) {
				dialpadPopup.dismiss();
			}
		}
	}

	/**
	 * Display the dial pad
	 *
	 * @param defaultDigits
	 *            Digits to be displayed by default on the dial pad
	 */
	private void showDialpad(String defaultDigits) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] showDialpad()");
		// Tablets and external dialpad setups show the dialpad tab and never create the popup.
		// defaultDigits is not passed on in that case.
		if (callController.isTabletSpecific() || callController.useExternalDialpadImplementation()) {
			callController.showDialpadTab();
		} else {
			if (dialpadPopup != null) {
				dialpadPopup.show(defaultDigits);
				dialpadPopup.update();
			} else {
				Activity activity = getActivity();
				if (activity == null || isDetached()) {
					return;
				}
				// The popup is anchored to the activity's decor view, so it has to be rebuilt when
				// the window layout changes, as onConfigurationChanged does.
				dialpadPopup = new DialpadPopup(activity, activity.getWindow().getDecorView(), this);
				dialpadPopup.setOnDismissListener(dialpadDismissListener);
				dialpadPopup.show(defaultDigits);
			}
		}
	}

	@Override
	public void onClick(View v) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] onClick() " + v);
		Object tag = v.getTag();
		int callFunctions = 0;
		// Views without an Integer tag, and tags other than the four below, are ignored.
		if (tag != null && tag instanceof Integer) {
			callFunctions = (Integer) tag;
			switch (callFunctions) {

			// Transfer complete
			case 9:
				// Message list
			case 18:
				// Call options
			case 13:
				// End call
			case 14:
				onCallFunction(callFunctions);
				break;
			}
		}
	}

	@Override
	public void onDigit(char c) {
		callController.sendDTMF(c);
	}

	/**
	 * Sets the speakerphone button's enabled flag, and its selected state from the controller. The
	 * call control fragment gets only the enabled flag.
	 */
	private void updateSpeakerphoneControls(boolean enable) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] updateSpeakerphoneControls() " + enable);

		// Main screen controls, video and voice
		incallGrid.setFunctionEnabled(2, enable);
		incallGrid.setFunctionSelected(2, callController.getSpeakerOn());
		// Voice call controls
		CallControlFragment fragment = getCallControlFragment();
		if (fragment != null) {
			fragment.setSpeakerEnabled(enable);
		}
	}

	/**
	 * Update call hold related UI controls
	 *
	 * @param enabledFlag
	 *            Flag to indicate whether to enable that function
	 * @param textId
	 *            The string resource displayed optionally over the button icon
	 * @param setSelected
	 *            Flag to indicate whether to mark as selected the hold button
	 */
	private void updateHoldUiControls(boolean enabledFlag, int textId, boolean setSelected) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] updateHoldUiControls() enabledFlag=" + enabledFlag + " selectedFlag=" + setSelected + " textId=" + textId);
		// Handover disables hold whatever enabledFlag says.
		boolean enable = enabledFlag && !callController.isInHandover();
		Call c = callController.getCurrentCall();
		// Main screen controls, video and voice
		VideoCallFragment videoFragment = getVideoCallFragment();
		if (videoFragment != null) {
			videoFragment.updateHoldStatus(enable, setSelected);
		}

		CallControlFragment phoneFragment = getCallControlFragment();
		if (phoneFragment != null) {
			phoneFragment.setHoldSelected(setSelected);
			// A test call can never be held from the call control. The grid below applies the same
			// rule and also disables hold when there is no current call.
			if (c != null && c.isTestCall()) {
				// Do not allow users to hold test calls
				phoneFragment.setHoldEnabled(false);
			} else {
				phoneFragment.setHoldEnabled(enable);
			}
		}

		incallGrid.setFunctionSelected(1, setSelected);
		incallGrid.setFunctionEnabled(1, enable && c != null && !c.isTestCall());
		// A textId of 0 or -1 keeps the title already shown. Callers pass these when only the
		// enabled and selected state should change.
		if (textId > 0) {
			incallGrid.setFunctionTitle(1, textId);
		}
	}

	/**
	 * Update call functions menu items.
	 *
	 * @param enable
	 *            Flag indicating whether to enable or not this call function
	 */
	private void updateCallFunctionsUi(boolean enable) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] updateCallFunctionsUIControls() " + enable);

		boolean isInHandover = callController.isInHandover();
		// During handover every function gated by enable is off, and enableCall below is forced
		// off too.
		enable = enable && !isInHandover;

		int callState = callController.getCallState();
		// enableCall lets call states 2 and 3 turn on the call handling functions (5, 7, 8, 9, 10)
		// even when enable is false.
		boolean enableCall = !isInHandover && (callState == 2 || callState == 3 || enable);

		// Main menu call functions
		incallGrid.setFunctionEnabled(0, enable);
		// Voice call menu
		Call c = callController.getCurrentCall();
		boolean isTestCall = c != null && c.isTestCall();
		// Add video is turned off for a conference only when UVS audio is on and UVS video is off.
		// isMyRoom turns it off for an outgoing call to the user's own room number, again only
		// without UVS video.
		boolean isConf = c != null && c.isConference() && callController.isUvsAudioEnabled() && !callController.isUvsVideoEnabled();
		boolean isAnswered = c != null && c.isAccepted();
		String myRoomNumber = callController.getMyRoomInfoData().getRoomNumber();
		boolean isMyRoom = c != null && c.isOutgoing() && c.getOriginalDialedNumber().equals(myRoomNumber) && !callController.isUvsVideoEnabled();
		if (isTestCall) {
			// Test calls skip the conference and room checks; only the configuration flag decides.
			incallGrid.setFunctionEnabled(3, enable && callController.getUCConfiguration().isTestCallVideoEnabled());
		} else {
			// Disable add video in case of conference
			incallGrid.setFunctionEnabled(3, enable && !isConf && !isMyRoom);
		}
		// For early media enable the dialpad
		boolean enableDialpad = !isInHandover && (enable || (c != null && c.isEarlyMedia()));
		// The dialpad stays usable in early media even when enable is false, but never during
		// handover.
		incallGrid.setFunctionEnabled(4, enableDialpad);
		// Add call is also allowed in call state 4, except for test calls.
		incallGrid.setFunctionEnabled(5, (callState == 4 || enableCall) && !isTestCall && !isInHandover);
		incallGrid.setFunctionEnabled(7, enableCall);
		incallGrid.setFunctionEnabled(8, enableCall);
		incallGrid.setFunctionEnabled(9, enableCall && !isTestCall);
		incallGrid.setFunctionEnabled(10, enableCall && !isTestCall);
		// Swap is enabled for accepted calls
		incallGrid.setFunctionEnabled(6, isAnswered);
		// Swap (6) above depends only on acceptance, even during handover. Transfer complete also
		// needs transfer talk first calls, no handover, and call state 2 or 3.
		boolean enableCallAfterSwap = callController.hasTransferTalkFirstCalls() && isAnswered && !isInHandover
				&& (callState == 2 || callState == 3);
		transferCompleteButton.setEnabled(enableCallAfterSwap);
		CallControlFragment phoneFragment = getCallControlFragment();
		// A detached call control fragment is skipped here.
		if (phoneFragment != null && !phoneFragment.isDetached()) {
			phoneFragment.setMuteEnabled(enable);
			phoneFragment.setSpeakerEnabled(enable);
			phoneFragment.setAddVideoEnabled(enable && !isConf && !isMyRoom);
			phoneFragment.setTransferEnabled(enable);
			phoneFragment.setSwapCameraEnabled(enable);
			phoneFragment.setVideoCallEnabled(enableCallAfterSwap);
		}
	}

	/**
	 * The fragment child of this fragment handling the video layout and call video operations.
	 *
	 * @return VideoCallFragment
	 */
	private VideoCallFragment getVideoCallFragment() {
		VideoCallFragment videoFragment = null;
		// Any failure of the lookup yields null. This includes a manager that is not available
		// yet, or an entry of another type under the tag.
		try {
			videoFragment = (VideoCallFragment) getChildFragmentManager().findFragmentByTag("VIDEO_CALL_FRAGMENT");
		} catch (Exception e) {
		}
		return videoFragment;
	}

	/**
	 * Add the video call fragment handling the video layout and call video operations.
	 */
	private void addVideoCallFragment() {
		FragmentManager fm = getChildFragmentManager();
		VideoCallFragment videoFragment = getVideoCallFragment();
		if (videoFragment == null) {
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			Fragment fragment = new VideoCallFragment();
			fragmentTransaction.add(R.id.callFragmentContainer, fragment, "VIDEO_CALL_FRAGMENT");
			// Committed now so the getVideoCallFragment call that follows in
			// showVideoCallFragment finds the new child.
			fragmentTransaction.commitNowAllowingStateLoss();
		}
	}

	/**
	 * Show the video call UI on a call fragment
	 */
	private void showVideoCallFragment() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] showVideoCallFragment()");

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Let the user rotate the screen during video, not on tablets
				if (!callController.isTablet()) {
					// removeVideoCallFragment locks phones to portrait; during video the user's
					// rotation setting applies.
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				}
				// Add the video call fragment if missing
				addVideoCallFragment();
				// Set audio layout visibility to gone
				voiceCallLayout.setVisibility(View.GONE);

				VideoCallFragment videoFragment = getVideoCallFragment();
				Call c = callController.getCurrentCall();
				// Streams start only after the voice layout is gone, and only for an accepted or
				// early media call. A ringing video call gets the layout without video.
				if (videoFragment != null && c != null && c.isAcceptedOrEarlyMedia()) {
					// Start video streams after the UI elements are visible
					videoFragment.showVideo();
				}
			}
		});
	}

	/**
	 * Remove the video call UI
	 */
	private void removeVideoCallFragment() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] removeVideoCallFragment()");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Set audio layout visibility to visible
				voiceCallLayout.setVisibility(View.VISIBLE);
				// Not on tablet since they support both orientations
				if (!callController.isTablet()) {
					// Lock back to portrait orientation
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}

				// Remove from container if it exists
				FragmentManager fm = getChildFragmentManager();
				// The child is removed rather than hidden, so the next show goes through
				// addVideoCallFragment and creates a new instance.
				Fragment fragment = fm.findFragmentByTag("VIDEO_CALL_FRAGMENT");
				if (fragment != null) {
					fm.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
				}
			}
		});
	}

	/**
	 * Handle an action requested by the call control fragment.
	 *
	 * @param action
	 *            0 to hide the call control, 1 to swap the camera
	 */
	@Override
	public void onCallAction(int action) {
		switch (action) {
		case 0:
			sendDetachCallControl();
			break;
		case 1:
			callController.swapCamera();
			break;
		}
	}

	@Override
	public void onControlClick(View v) {
		if (v != null) {
			// The tag must hold the call id as an Integer; the call found by that id is passed to
			// swapCalls.
			int callId = (Integer) v.getTag();
			Call c = callController.getCall(callId);
			callController.swapCalls(c);
		}
	}

	/**
	 * Fetch the phone call control fragment.
	 *
	 * @return phone control fragment
	 */
	private CallControlFragment getCallControlFragment() {
		// Uses the manager that holds this fragment, not the child manager, because the call
		// control goes into the parent's container from getCallControlPosition. Returns null when
		// the parent is not a CallFragmentListener.
		FragmentManager fm = getFragmentManager();
		if (!hasParentListener() || fm == null) {
			return null;
		}
		CallControlFragment fragment = null;
		// The tag is assumed to hold a CallControlFragment; the cast fails for any other type.
		Fragment fr = fm.findFragmentByTag("CALL_CONTROL_FRAGMENT");
		if (fr != null) {
			fragment = (CallControlFragment) fr;
		}
		return fragment;
	}

	/**
	 * Update the call control with the given call
	 *
	 * @param call
	 *            Call or null to remove info
	 */
	private void updateBackgroundCalls(Call call) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] updateVideoBackgroundCalls()");
		CallControlFragment callControlFragment = getCallControlFragment();
		if (callControlFragment != null) {
			if (callControlFragment instanceof PhoneCallControlFragment) {
				PhoneCallControlFragment phoneCallControlFragment = (PhoneCallControlFragment) callControlFragment;
				phoneCallControlFragment.setWaitingCall(call);
			}
		}
	}

	@Override
	public void onAudioSourceSelected(int audioSource) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] onAudioSourceSelected() " + audioSource);
		Call c = callController.getCurrentCall();
		if (c == null) {
			return;
		}

		sendRemoveAudioSourcesFragment();
		// In a phone video call the controls are shown with auto-hide before the route changes.
		if (c.isVideo() && !isParentTabletMode()) {
			showCallControl(true);
		}
		// Sources: 0 speaker, 1 handset, 2 Bluetooth. 3 changes no route and only re-shows the
		// controls in video. Other values change nothing, but the audio source UI is still
		// refreshed.
		switch (audioSource) {
		case 0:
			callController.audioThroughSpeaker();
			break;
		case 1:
			callController.audioThroughHandset();
			break;
		case 2:
			callController.audioThroughBluetooth();
			break;
		case 3:
			if (c.isVideo()) {
				sendShowCallControl();
			}
			break;
		}
		updateAudioSourceUI();
	}

	/**
	 * Update the visibility of the call control fragment
	 */
	public void updateCallControlVisibility() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] updateCallControlVisibility() ");
		CallControlFragment callControlFragment = getCallControlFragment();
		// If the fragment is shown then detach it
		if (callControlFragment != null && !callControlFragment.isDetached()) {
			detachCallControl();
		} else {
			// Works as a toggle. A shown control is detached. Otherwise the control is shown for
			// an accepted or early media call, and the parent is asked to refresh its controls
			// either way.
			Call c = getCurrentOrActiveCall();
			if (c != null && c.isAcceptedOrEarlyMedia()) {
				showCallControl(!isParentTabletMode());
			}
			if (getParentFragment() instanceof CallFragmentListener) {
				((CallFragmentListener) getParentFragment()).refreshCallControls();
			}
		}
	}

	/**
	 * Fetch the id of the container for the call control fragment
	 *
	 * @return call control container id
	 */
	private int getCallControlContainerId() {
		// -1 when there is no CallFragmentListener parent. showCallControl checks the parent
		// before it gets here.
		int containerId = -1;
		if (getParentFragment() instanceof CallFragmentListener) {
			containerId = ((CallFragmentListener) getParentFragment()).getCallControlPosition();
		}
		return containerId;
	}

	/**
	 * Check if this fragment is part of a higher level activity including call control fragment
	 *
	 * @return true if this is a proper implementation where call fragment is embedded in another activity, false otherwise
	 */
	private boolean hasParentListener() {
		return getParentFragment() instanceof CallFragmentListener;
	}

	/**
	 * Show the call control buttons on the container. Add/attach/update the call control fragment of the containing activity.
	 *
	 * @param autoHide
	 *            Flag indicating whether the fragment should autohide or not
	 */
	private void showCallControl(final boolean autoHide) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] showCallControl() ");

		final Call call = callController.getCurrentCall();
		// Nothing is shown without a parent listener, or for a call that is neither accepted nor
		// in early media. The call read here is the one the runnable uses.
		if (!hasParentListener() || call == null || !(call.isAcceptedOrEarlyMedia())) {
			return;
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AppLog.logDebug(LOG_TAG, "[call-fragment] showCallControl() on UI");

				if (getParentFragment() instanceof CallFragmentListener) {
					((CallFragmentListener) getParentFragment()).setVideoCallState(call.isVideo());
				}
				// Null once this fragment is no longer added; the runnable then does nothing.
				FragmentManager fm = getFragmentManager();
				if (fm == null) {
					return;
				}
				CallControlFragment fragment = getCallControlFragment();
				if (fragment == null) {
					FragmentTransaction ft = fm.beginTransaction();
					// Tablet or phone type is chosen only at creation; the reattach and update
					// paths keep whatever type is registered.
					if (callController.isTabletSpecific()) {
						fragment = new TabletCallControlFragment();
					} else {
						fragment = new PhoneCallControlFragment();
					}
					Bundle bundle = new Bundle();
					putCallArguments(call, bundle);
					// The camera count is written only at creation. Reattach and update keep the
					// first value, so only a remove followed by a new show refreshes it.
					bundle.putBoolean("EXTRA_HAS_MORE_THAN_ONE_CAMERA", Camera.getNumberOfCameras() > 1);
					fragment.setArguments(bundle);
					fragment.setAutoHideEnabled(autoHide);
					fragment.setActionListener(CallFragment.this);
					fragment.setCallListener(CallFragment.this);
					ft.add(getCallControlContainerId(), fragment, "CALL_CONTROL_FRAGMENT");
					ft.commitNowAllowingStateLoss();
				} else if (fragment.isDetached()) {
					// Attach the fragment and add the listener
					FragmentTransaction ft = fm.beginTransaction();
					// Reattach and update write the call state into the fragment's existing
					// arguments bundle rather than a new one.
					Bundle bundle = fragment.getArguments();
					putCallArguments(call, bundle);
					fragment.setAutoHideEnabled(autoHide);
					fragment.setActionListener(CallFragment.this);
					fragment.setCallListener(CallFragment.this);
					ft.attach(fragment).commitNowAllowingStateLoss();
				} else {
					// Update the existing fragment
					Bundle bundle = fragment.getArguments();
					// Listeners are not set again here; they were set when the fragment was
					// created or reattached.
					putCallArguments(call, bundle);
					fragment.setAutoHideEnabled(autoHide);
					fragment.updateControls();
					fragment.applyCallState();
				}
				// Camera switching is allowed only in a video call, and only when the parent does
				// not report the control as hidden.
				fragment.setCameraSwitchEnabled(call.isVideo() && !isParentTabletMode());
				// Only the phone control shows a waiting call; see updateBackgroundCalls.
				if (!callController.isTabletSpecific()) {
					updateBackgroundCalls(callController.getBackgroundCall());
				}
			}
		});
	}

	/**
	 * Indicates whether the parent is in tablet mode
	 *
	 * @return true if the call control is hidden, false otherwise
	 */
	private boolean isParentTabletMode() {
		// Returns the parent's isCallControlHidden; false when there is no such parent.
		boolean isHidden = false;
		if (getParentFragment() instanceof CallFragmentListener) {
			isHidden = ((CallFragmentListener) getParentFragment()).isCallControlHidden();
		}
		return isHidden;
	}

	/**
	 * Remove the call control fragment completely from the parent container
	 */
	public void removeCallControl() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] removeCallControl() ");
		if (!hasParentListener()) {
			return;
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				FragmentManager fm = getFragmentManager();
				if (fm == null) {
					return;
				}
				// Removal discards the instance, so the next showCallControl builds a new one
				// with fresh arguments. detachCallControl keeps it instead.
				Fragment fragment = fm.findFragmentByTag("CALL_CONTROL_FRAGMENT");
				if (fragment != null) {
					fm.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
				}
			}
		});
	}

	/**
	 * Detach the call control fragment from the parent container
	 */
	private void detachCallControl() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] detachCallControl() ");
		if (!hasParentListener()) {
			return;
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The parent is told to hide the call control even in the tablet case below, where
				// the fragment itself stays attached.
				if (getParentFragment() instanceof CallFragmentListener) {
					((CallFragmentListener) getParentFragment()).hideCallControl();
				}
				FragmentManager fm = getFragmentManager();
				if (fm == null) {
					return;
				}

				// Detach unless a call is shown on a tablet with hidden call control
				Call c = getCurrentOrActiveCall();
				// Detaches unless all three hold: a call exists, the setup is tablet specific, and
				// the parent reports the control as hidden.
				if (c == null || !callController.isTabletSpecific() || !isParentTabletMode()) {
					Fragment fragment = fm.findFragmentByTag("CALL_CONTROL_FRAGMENT");
					if (fragment != null) {
						if (!fragment.isDetached()) {
							fm.beginTransaction().detach(fragment).commitNowAllowingStateLoss();
						}
					}
					return;
				}
			}
		});
	}

	/**
	 * Put call related arguments on the bundle extras
	 *
	 * @param call
	 *            Call object
	 * @param bundle
	 *            Extras bundle
	 */
	private void putCallArguments(Call call, Bundle bundle) {
		// These argument keys must match what the call control fragment reads, letter for letter,
		// including the spelling isEarlyMEdia.
		bundle.putBoolean("isOnHold", call.isOnHold());
		bundle.putBoolean("isRemoteHold", call.isRemoteHold());
		bundle.putBoolean("isMuted", call.isMuted());
		bundle.putBoolean("isSpeakerOn", callController.getSpeakerOn());
		bundle.putBoolean("hasBluetooth", callController.isBluetoothDeviceAvailable());
		bundle.putBoolean("isBluetooth", callController.isAudioThroughBluetooth());
		bundle.putBoolean("hasTransferTalkFirst", callController.hasTransferTalkFirstCalls());
		bundle.putBoolean("isTestCall", call.isTestCall());
		bundle.putBoolean("isEarlyMEdia", call.isEarlyMedia());
		bundle.putBoolean("EXTRA_CAN_ADD_VIDEO", callController.canAddVideo());
		bundle.putBoolean("EXTRA_HAS_CALL_SECURITY", callController.hasCallSecurity());
		// The chat count is put only on phones.
		if (!callController.isTabletSpecific()) {
			bundle.putInt("EXTRA_CHAT_MESSAGE_COUNT", callController.getMessageCount());
		}
	}

	/**
	 * Fetch either the current or active call.
	 *
	 * @return active call, null otherwise
	 */
	private Call getCurrentOrActiveCall() {
		Call c = callController.getCurrentCall();
		// If there is no current call then check for the active call
		if (c == null) {
			Activity activity = getActivity();
			if (activity != null && !activity.isFinishing()) {
				// Falls back to the call id that started the activity (-1 when absent). No lookup
				// happens once the activity is finishing.
				int callId = activity.getIntent().getIntExtra("EXTRA_CALL_ID", -1);
				c = callController.getCall(callId);
			}
		}
		return c;
	}

	/**
	 * Handle the view interactions for the call functions.
	 *
	 * @param callFunctions
	 *            Function ID
	 */
	@Override
	public void onCallFunction(int callFunctions) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] onCallFunctionEvent() " + callFunctions);
		final Call c = callController.getCurrentCall();
		final Activity activity = getActivity();
		// Without a current call every function is ignored, end call included. The same holds once
		// the activity is gone or the fragment is detached.
		if (c == null || activity == null || isDetached()) {
			return;
		}

		// Hide any dialog/popup
		sendRemoveOverflowMenu();
		// Both removals are queued before any function runs, so for 13 the overflow remove message
		// goes ahead of the show message sent below.
		sendRemoveAudioSourcesFragment();

		CallControlFragment mainFragment = getCallControlFragment();

		// Function ids: 0 mute, 1 hold, 2 speaker or audio source, 3 add video, 4 dialpad, 5 new
		// call, 6 swap, 7 merge, 8 and 10 conference, 9 transfer, 11 participants, 12 remove
		// video, 13 overflow, 14 end call, 15 park, 16 circuit switch, 18 chat, 100 show controls
		// again. Unknown ids only close the two dialogs.
		switch (callFunctions) {
		case 0:
			if (c.isVideo()) {
				sendShowCallControl();
			}
			callController.executeMute();
			break;
		case 1:
			callController.toggleHold();
			break;
		case 2:
			// With a Bluetooth device present, the button opens the audio source chooser instead
			// of toggling the speaker.
			if (callController.isBluetoothDeviceAvailable()) {
				sendShowAudioSourcesFragment();
			} else {
				// If in video call show call control
				if (c.isVideo()) {
					sendShowCallControl();
				}
				boolean useSpeakerPhone = !callController.getSpeakerOn();
				callController.switchSpeakerphone(useSpeakerPhone);
			}
			break;
		case 4:
			if (c.isVideo()) {
				sendDetachCallControl();
			}
			showDialpad(null);
			break;
		case 3:
			// Add video and hold are disabled before the request. updateCallHoldAndVideoButtons
			// enables them again for an accepted call.
			incallGrid.setFunctionEnabled(3, false);
			if (mainFragment != null) {
				mainFragment.setAddVideoEnabled(false);
			}
			// Disable hold while adding video
			updateHoldUiControls(false, -1, false);
			// Force a relayout of the buttons
			incallGrid.layoutButtons();
			callController.addVideo();
			break;
		case 5:
			if (c.isVideo()) {
				sendDetachCallControl();
			}
			callController.requestNewSipCall();
			break;
		case 7:
			if (c.isVideo()) {
				sendDetachCallControl();
			}
			callController.mergeCalls(getActivity());
			break;
		case 8:
			if (c.isVideo()) {
				sendDetachCallControl();
			}
			callController.requestSipConference(c.getId());
			break;
		case 10:
			if (c.isVideo()) {
				// Detach the controls
				sendDetachCallControl();
			}
			callController.requestSipConference(c.getId());
			break;
		case 16:
			if (c.isVideo()) {
				sendDetachCallControl();
			}
			handleCircuitSwitch();
			break;
		case 15:
			if (c.isVideo()) {
				sendDetachCallControl();
			}
			// Park runs only when the host activity is a CallScreenHost; otherwise the tap only
			// detaches the video controls.
			if (!isDetached() && activity instanceof CallScreenHost) {
				new CallHelper(activity).handleCallPark();
			}
			break;
		case 9:
			if (c.isVideo()) {
				sendDetachCallControl();
			}
			// With transfer talk first calls, the transfer is finalized toward the background
			// call. Otherwise a conference call is not transferred at all. A background call gets
			// a two item chooser, and anything else starts a blind transfer.
			if (callController.hasTransferTalkFirstCalls()) {
				// In case of transfer talk first call direct transfer to the
				// background call
				callController.finalizeTransferTalkFirst(activity);
			} else {
				// Incall transfer
				if (!c.isConference()) {
					if (callController.hasBackgroundCalls()) {
						// Show chooser in case a background call exists
						// and we are not in conference
						final List<ListItem> items = new ArrayList<ListItem>();
						String title;
						// Falls back to the title without a name if the background call or its
						// name cannot be read.
						try {
							String remoteIdentity = callController.getBackgroundCall().getDisplayName();
							title = getString(R.string.transfer_to_user, remoteIdentity);
						} catch (Exception e) {
							title = getString(R.string.transfer_to_user);
						}
						// Item ids 0 and 1 are matched in the click handler below: 0 transfers to
						// the background call, 1 starts a blind transfer.
						items.add(new ListItem(title, 0));
						title = getString(R.string.transfer_to_new);
						items.add(new ListItem(title, 1));
						final ItemListAdapter adapter = new ItemListAdapter(activity, items);
						ListView listView = new ListView(activity);
						listView.setDivider(ContextCompat.getDrawable(getContext(), R.color.CallSeparators));
						listView.setDividerHeight(1);
						listView.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.CallContentBackground));
						listView.setAdapter(adapter);
						CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
						builder.setTitle(R.string.transfer).setCustomView(listView).setCancelable(true).setCanceledOnTouchOutside(true);
						// A chooser still open from an earlier tap is dismissed through the
						// controller before the field is replaced.
						if (transferChoiceDialog != null) {
							CallController.getInstance().dismissDialogWithProximityChange(transferChoiceDialog);
						}
						transferChoiceDialog = builder.create();
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								if (transferChoiceDialog != null) {
									CallController.getInstance().dismissDialogWithProximityChange(transferChoiceDialog);
								}
								ListItem item = adapter.getEntry(position);
								switch (item.getItemId()) {
								case 0:
									// Transfer to the background call
									callController.startTransferToBackgroundCall(activity);
									break;
								case 1:
									// Start blind transfer
									callController.requestSipTransfer(c.getId());
									break;
								}
							}
						});
						transferChoiceDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								CallController.getInstance().dismissDialogWithProximityChange(dialog);
							}
						});
						CallController.getInstance().showDialogWithProximityChange(transferChoiceDialog);
					} else {
						// Start blind transfer
						callController.requestSipTransfer(c.getId());
					}
				}
			}
			break;
		case 6:
			if (c.isVideo()) {
				sendDetachCallControl();
			}
			callController.swapCalls();
			break;
		case 13:
			sendShowOverflowMenu();
			break;
		case 14:
			callController.endCall();
			break;
		case 11:
			showConferenceParticipants();
			break;
		case 18:
			CallController.getInstance().showChatTab();
			break;
		case 12:
			callController.executeRemoveVideo();
			break;
		// Re-shows the controls only for a video call; other calls only get the dialogs closed.
		case 100:
			if (c.isVideo()) {
				// Show controls again
				sendShowCallControl();
			}
			break;
		}
	}

	/**
	 * Show the participants of the conference
	 */
	private void showConferenceParticipants() {
		FragmentActivity activity = getActivity();
		if (activity == null || isDetached()) {
			return;
		}
		// Uses the controller's conference call, which need not be the current call. No dialog
		// appears without one, or without a participant list.
		Call call = callController.getConfCall();
		if (call == null) {
			return;
		}

		// Fetch the participants
		Vector<ChatContact> remoteContactInfosList = call.getRemoteContactInfosList();
		if (remoteContactInfosList == null) {
			return;
		}
		// Create the adapter and add the participants to the list adapter
		List<ParticipantData> names = new ArrayList<ParticipantData>();
		for (ChatContact ci : remoteContactInfosList) {
			ParticipantData pd = new ParticipantData(ContactUtils.formatDisplayName(ci), ci.getAddress());
			names.add(pd);
		}
		ParticipantAdapter participants = new ParticipantAdapter(activity, names);

		// Create the dialog
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
		builder.setTitle(R.string.btn_manage_conference_value).setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		// Set customview
		ListView listView = new ListView(activity);
		listView.setAdapter(participants);
		builder.setCustomView(listView);
		// The dialog is not kept in a field, so dismissCallDialogs does not close it.
		CustomAlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		return;
	}

	/**
	 * Handle Circuit-Switch request to the user
	 */
	private void handleCircuitSwitch() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] handleCircuitSwitch()");
		CallSettings settings = CallSettings.getInstance();
		String phone = settings.getOwnPhoneNumber();
		// A number starting with 1 gets a plus sign, e.g. "15551234567" becomes "+15551234567".
		// Numbers starting with + or any other digit are left as they are.
		if (!TextUtils.isEmpty(phone) && phone.charAt(0) == '1') {
			// Add the + sign in front of the phone number
			phone = "+" + phone;
		}
		showTransferDialog(phone);
	}

	/**
	 * Request confirmation from user before sending a circuit switch.
	 *
	 * @param defaultPhoneNumber
	 *            The default phone number to use for the transfer
	 */
	private void showTransferDialog(final String defaultPhoneNumber) {
		final Activity activity = getActivity();
		if (activity == null || isDetached()) {
			return;
		}

		// Phone edit text
		final StyledEditText phoneEditText = new StyledEditText(activity);
		phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		phoneEditText.setHint(R.string.phonenumber);
		phoneEditText.setText(defaultPhoneNumber);
		// Parent wrapper with padding
		LinearLayout wrapper = new LinearLayout(activity);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int topOffset = ContactUtils.getDimensionPixelOffset(activity, R.dimen.viewOffsetMedium);
		int sideOffset = ContactUtils.getDimensionPixelOffset(activity, R.dimen.viewOffsetLarge);
		wrapper.setPadding(sideOffset, 0, sideOffset, topOffset);
		wrapper.addView(phoneEditText, layoutParams);

		// Build the dialog
		if (transferDialog != null) {
			// An earlier transfer dialog is dismissed through the controller before the field is
			// replaced.
			CallController.getInstance().dismissDialogWithProximityChange(transferDialog);
		}
		transferDialog = new CustomAlertDialog.Builder(activity).setTitle(R.string.text_transfer_to_mobile).setMessage(R.string.text_call_will_be_transferred_to)
				.setCustomView(wrapper).setCancelable(true).setPositiveButton(R.string.transfer, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Hide soft keyboard
						ContactUtils.hideKeyboard(getActivity(), phoneEditText);
						// Dismiss proximity after hiding keyboard
						CallController.getInstance().dismissDialogWithProximityChange(dialog);
						// Check user input
						String phoneNumber = phoneEditText.getText().toString();
						// Empty input closes the dialog with no transfer. The same plus rule as
						// handleCircuitSwitch applies here, and a prefilled "+1..." starts with
						// +, so it is not prefixed twice.
						if (!TextUtils.isEmpty(phoneNumber)) {
							if (phoneNumber.charAt(0) == '1') {
								// Add the + sign in front of the phone number
								phoneNumber = "+" + phoneNumber;
							}
							callController.startDirectTransfer(activity, phoneNumber);
						}
					}
				}).setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ContactUtils.hideKeyboard(getActivity(), phoneEditText);
						CallController.getInstance().dismissDialogWithProximityChange(dialog);
					}
				}).create();
		transferDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ContactUtils.hideKeyboard(getActivity(), phoneEditText);
				CallController.getInstance().dismissDialogWithProximityChange(dialog);
			}
		});
		// Show the dialog
		CallController.getInstance().showDialogWithProximityChange(transferDialog);

		// Make sure we can receive keyboard events
		showKeyboardDelayed(phoneEditText);

	}

	/**
	 * Interface implementation to handle the change of speakerphone
	 *
	 * @param newState
	 *            on/off
	 */
	@Override
	public void onSpeakerPhoneSwitched(final boolean newState) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] onSpeakerPhoneSwitched()" + newState);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				incallGrid.setFunctionSelected(2, newState);
				incallGrid.layoutButtons();
				CallControlFragment fragment = getCallControlFragment();
				if (fragment != null) {
					fragment.setSpeakerSelected(newState);
				}
			}
		});
	}

	@Override
	public void onTimeChanged(final String time) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Update the incall function fragment call time UI controls
				clockText.setText(time);
				// Update the incall voice call control fragment call time UI
				// controls
				CallControlFragment fragment = getCallControlFragment();
				if (fragment != null) {
					fragment.setClockText(time);
				}
			}
		});

	}

	@Override
	public void onVideoStarted() {
		// do nothing
	}

	@Override
	public void onVideoStopped() {
		// do nothing
	}

	@Override
	public void onVideoRemoved(final Call call) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] onVideoRemoved()" + call.getId());
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				removeVideoLayout();
				updateCallHoldAndVideoButtons(call);
			}
		});

	}

	@Override
	public void removeVideoLayout() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] removeVideoLayout()");

		// Update call functions
		Call c = callController.getCurrentCall();
		sendRemoveOverflowMenu();

		// Tablets keep the call control: its functions are refreshed for the audio call, then it
		// is detached. Phones remove it completely.
		if (callController.isTabletSpecific() && c != null) {
			CallFunctionManager.getInstance().buildSecondaryRows(c, callController.hasBackgroundCalls());
			CallControlFragment fragment = getCallControlFragment();
			if (fragment != null) {
				fragment.updateControls();
				fragment.applyCallState();
			}
			sendDetachCallControl();
		} else {
			// Hide the controls
			sendRemoveCallControlMessage();
		}
		// Hide the video fragment
		sendRemoveVideoCallFragmentMessage();
	}

	@Override
	public void callEstablished(final Call call, final boolean foreground) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] callEstablished()" + call.getId() + " hasBackgroundCalls:" + foreground);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Start the call with video layout
				if (call.isVideo()) {
					sendShowVideoCallFragmentMessage();
					refreshCallFunctions();
				}
				// Security controls are updated only when foreground is false.
				if (!foreground) {
					// Update security controls when no background
					// calls
					sendUpdateSecurityFragmentMessage();
				}
			}
		});
	}

	@Override
	public void updateMuteUIControls(boolean isMuted) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] updateMuteUIControls() isMuted:" + isMuted);
		final boolean muted = isMuted;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				incallGrid.setFunctionSelected(0, muted);
				incallGrid.layoutButtons();

				// Video call controls
				VideoCallFragment fragment = getVideoCallFragment();
				if (fragment != null) {
					fragment.setMuteLightVisible(muted);
				}

				CallControlFragment phoneFragment = getCallControlFragment();
				if (phoneFragment != null) {
					phoneFragment.setMuteSelected(muted);
				}
			}
		});
	}

	@Override
	public void updateCallsUI(final Call call, final boolean isBackground) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] updateCallsUI()" + call.getId() + " isBackground:" + isBackground);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isBackground) {
					rebuildBackgroundCalls(call);
				} else {
					// Skip call ended callbacks
					if (call.getState() != 4) {
						updateCallDisplay(call);
						if (call.isConference()) {
							// Display participants count
							int size = call.getRemoteContactInfosList().size();
							// Example: three participants show "(3)" with the plural description;
							// one participant uses the singular string.
							participantCountText.setVisibility(View.VISIBLE);
							participantCountText.setText("(" + size + ")");
							participantCountText.setContentDescription(size + " " + (size == 1 ? getString(R.string.accessibility_participant) : getString(R.string.accessibility_participants)));
							callBar.setEnabled(true);
							// While a conference is shown, the bar takes the participants id and
							// opens the participant list on tap. After this the bar is never found
							// again by R.id.call_bar; only the callBar field reaches it.
							callBar.setId(R.id.audio_call_control_participants);
							callBar.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									onCallFunction(11);
								}
							});
						} else {
							participantCountText.setVisibility(View.GONE);
							callBar.setEnabled(false);
							callBar.setId(View.NO_ID);
							callBar.setOnClickListener(null);
						}

						// Show the interface for FAC codes
						if (call.isFAC()) {
							String callParkCode = callController.getFacCallPark();
							String callRetrieveCode = callController.getFacCallRetrieve();
							// The dialpad opens only when both codes are configured and the user
							// part of the dialed number equals one of them.
							if (!TextUtils.isEmpty(callParkCode) && !TextUtils.isEmpty(callRetrieveCode)) {
								if (callParkCode.contentEquals(ContactUtils.getUserPart(call.getOriginalDialedNumber()))||
								callRetrieveCode.contentEquals(ContactUtils.getUserPart(call.getOriginalDialedNumber()))) {
									CallFragment.this.showDialpad(null);
								}
							}
						}

					}
				}
			}
		});

	}

	@Override
	public void updateBackgroundView(final Call backgroundCall, final Call foregroundCall) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] updateBackgroundView() bgCall: " + backgroundCall.getId() + " fgCall:" + foregroundCall.getId());
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				rebuildBackgroundCalls(backgroundCall);
				updateVideoLayout(foregroundCall);
			}
		});

	}

	@Override
	public void updateCallQuality(final int callQuality, final boolean isVideo) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] updateCallQuality() level: " + callQuality + " isVideo:" + isVideo);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				CallControlFragment callControlFragment = getCallControlFragment();
				if (callControlFragment != null) {
					callControlFragment.updateCallQuality(callQuality);
				}
				// Levels 0 to 2 map to images 1 to 3. Any other level keeps the previous image but
				// still makes it visible.
				switch (callQuality) {
				case 0:
					qualityImage.setImageResource(R.drawable.call_quality_1);
					break;
				case 1:
					qualityImage.setImageResource(R.drawable.call_quality_2);
					break;
				case 2:
					qualityImage.setImageResource(R.drawable.call_quality_3);
					break;
				}
				qualityImage.setVisibility(View.VISIBLE);
			}
		});

	}

	@Override
	public void updateCallHoldAndVideoButtons(final Call call) {
		boolean isAccepted = call.isAccepted();
		AppLog.logDebug(LOG_TAG, "[call-fragment] updateCallHoldAndVideoButtons() call: " + call.getId() + " isAccepted: " + isAccepted);
		// A call that is not accepted leaves the buttons untouched.
		if (!isAccepted) {
			return;
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Remote hold is checked first, so a call held on both sides shows the remote
				// state with hold disabled.
				if (call.isRemoteHold()) {
					// Connected to held called and on remote hold
					updateHoldUiControls(false, R.string.onhold_uppercase, true);
				} else if (call.isOnHold()) {
					// Connected to hold call but local hold
					updateHoldUiControls(true, R.string.btn_call_resume_value, true);
				} else {
					// Connected call, no hold
					updateHoldUiControls(true, R.string.btn_call_hold_value, false);
				}

				// Add Video is enabled
				incallGrid.setFunctionEnabled(3, !call.isOnHold() && callController.canAddVideo());
				incallGrid.layoutButtons();
				CallControlFragment phoneFragment = getCallControlFragment();
				if (phoneFragment != null) {
					phoneFragment.setAddVideoEnabled(!call.isOnHold() && callController.canAddVideo());
					phoneFragment.setTransferEnabled(!call.isOnHold());
				}
			}
		});
	}

	@Override
	public void updateAudioSourceUI() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] updateAudioSourceUI()");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Update the speaker, speaker+overflow and bluetooth button
				// based on the situation
				boolean enableSpeaker = true;
				int title = -1;
				int icon = -1;
				int iconDescription = -1;
				boolean setSelected = false;
				// With Bluetooth, the button becomes an audio source selector whose icon shows the
				// current route; it is disabled while a route change is pending. Without Bluetooth
				// it is a plain speaker toggle with description -1.
				if (callController.isBluetoothDeviceAvailable()) {
					// Use speaker toggle only when a bluetooth device is
					// available
					enableSpeaker = !callController.isWaitingForAudioRouteChange();
					title = R.string.btn_call_audio_source;
					if (callController.isAudioThroughBluetooth()) {
						icon = R.drawable.call_btn_bluetooth;
						iconDescription = R.string.btn_call_bluetooth;
					} else if (callController.getSpeakerOn()) {
						icon = R.drawable.call_btn_speaker;
						iconDescription = R.string.btn_call_speaker_value;
					} else {
						icon = R.drawable.call_btn_handset;
						iconDescription = R.string.btn_call_handset;
					}
				} else {
					title = R.string.btn_call_speaker_value;
					icon = R.drawable.call_btn_speaker;
					setSelected = true;
				}
				incallGrid.setFunctionIcon(2, icon);
				incallGrid.setFunctionTitle(2, title);
				incallGrid.setFunctionDescription(2, iconDescription);
				incallGrid.setFunctionEnabled(2, enableSpeaker);
				incallGrid.setFunctionToggle(2, setSelected);
				incallGrid.layoutButtons();
				Call c = callController.getCurrentCall();
				// The call control fragment gets the audio state only during a video call.
				if (c != null && c.isVideo()) {
					// Video call controls
					CallControlFragment phoneFragment = getCallControlFragment();
					if (phoneFragment != null) {
						phoneFragment.setCallAudioState(icon, setSelected, enableSpeaker, title, iconDescription);
					}
				}
			}
		});
	}

	@Override
	public void updateDebugText(final String text) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] updateDebugText()");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!TextUtils.isEmpty(text)) {
					// The three argument fromHtml is deprecated; the two nulls mean no image
					// getter and no tag handler. Empty or null text hides the view.
					@SuppressWarnings("deprecation")
					// Use with adding a nullable html tag handler
					Spanned spanned = Html.fromHtml(text, null, null);
					debugText.setText(spanned);
					debugText.setVisibility(View.VISIBLE);
				} else {
					debugText.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onLastCallTerminated(final boolean isRejectedCall) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] onLastCallTerminated() isRejected: " + isRejectedCall);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Remove call controls
				removeCallControl();
				// Hide any dialogs and popups
				dismissAllPopups();
				// Hide video elements
				removeVideoLayout();
				// Reset hold status
				updateHoldUiControls(false, R.string.btn_call_hold_value, false);
				if (isRejectedCall) {
					statusText.setText(R.string.call_rejected);
				} else {
					statusText.setText(R.string.call_ended);
				}
				statusText.setVisibility(View.VISIBLE);
				clockText.setVisibility(View.GONE);
				updateCallFunctionsUi(false);
				updateSpeakerphoneControls(false);
				incallGrid.layoutButtons();
			}
		});

	}

	@Override
	public void createVideoAcceptDialog(final Call c, final VideoUpgradeCallback upgradeCallback) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] createVideoAcceptDialog() " + c.getId());
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Overflow and call control removals are queued before the dialog appears, even
				// when the fragment turns out to be detached below.
				sendRemoveOverflowMenu();
				sendRemoveCallControlMessage();
				Activity activity = getActivity();
				if (activity == null || isDetached()) {
					return;
				}
				final int callId = c.getId();
				// Set the title and message
				CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
				String message;
				try {
					String remoteParty = ContactUtils.getUserPart(c.getDisplayName());
					message = getString(R.string.upgradetovideo, remoteParty);
				} catch (Exception e) {
					message = getString(R.string.upgradetovideo);
				}
				// Not cancelable, so the user has to accept or decline.
				builder.setTitle(getString(R.string.upgradetovideo_title)).setMessage(message).setCancelable(false)
						.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Show the video call fragment
								sendShowVideoCallFragmentMessage();
								// Notify the upgrade callback that an upgrade was accepted
								upgradeCallback.onAccepted();
								// Refresh call functions
								refreshCallFunctions();
								// Accept the upgrade to video
								callController.acceptVideoUpgrade();
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Notify the upgrade callback that an upgrade was rejected
								upgradeCallback.onRejected();
								// Refresh call functions
								final Call c = callController.getCall(callId);
								// The call is looked up again by id. If it no longer exists, the
								// dialog is only dismissed.
								if (c == null) {
									dialog.dismiss();
									return;
								}
								updateCallHoldAndVideoButtons(c);
								dialog.dismiss();
							}
						});
				// Create the dialog and show it
				removeVideoAcceptDialog();
				// Any earlier upgrade dialog was dismissed just above, so only one is tracked at a
				// time.
				videoAcceptDialog = builder.create();
				videoAcceptDialog.show();
			}
		});
	}

	@Override
	public void removeVideoAcceptDialog() {
		if (videoAcceptDialog != null) {
			videoAcceptDialog.dismiss();
			videoAcceptDialog = null;
		}
	}

	@Override
	public void downgradedToAudio() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] downgradedToAudio()");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				refreshCallFunctions();
				removeVideoLayout();
			}
		});
	}

	@Override
	public void refreshCallFunctions() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] refreshCallFunctions()");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Call c = callController.getCurrentCall();
				// Returns early before onViewCreated has set incallGrid, or when there is no
				// current call.
				if (c == null || incallGrid == null) {
					return;
				}
				// Hide add call button when transfer talk first exists
				if (callController.hasTransferTalkFirstCalls()) {
					// Hide add call and sip transfer
					incallGrid.hideFunction(5);
					incallGrid.hideFunction(9);
					callControls.setVisibility(View.GONE);
					transferCallControls.setVisibility(View.VISIBLE);
				} else {
					incallGrid.showFunction(5);

					boolean enabled = !c.isRemoteHold() && !c.isTestCall() && c.isAccepted() && !callController.isInHandover();
					incallGrid.setFunctionEnabled(5, enabled);
					// Transfer (9) is shown only for non conference calls; for a conference it
					// keeps whatever visibility it had.
					if (!c.isConference()) {
						incallGrid.showFunction(9);
					}
					callControls.setVisibility(View.VISIBLE);
					transferCallControls.setVisibility(View.GONE);
				}

				// Update call functions
				CallFunctionManager callFunctionManager = CallFunctionManager.getInstance();
				boolean hasBackgroundCalls = callController.hasBackgroundCalls();
				callFunctionManager.buildCallPages(c, hasBackgroundCalls);
				if (callController.isTabletSpecific()) {
					callFunctionManager.buildSecondaryRows(c, hasBackgroundCalls);
				} else {
					callFunctionManager.buildRows(c, hasBackgroundCalls);
				}
				incallGrid.layoutButtons();
				updateAudioSourceUI();
				if (isOverflowAvailable()) {
					overflowButton.setVisibility(View.VISIBLE);
				} else {
					overflowButton.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@Override
	public void updateVideoLayout(final Call call) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] updateVideoLayout()" + call.getId());
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A video call that is neither accepted nor in early media takes the audio layout
				// path.
				if (call.isVideo() && call.isAcceptedOrEarlyMedia()) {
					// Show the video layout
					sendShowVideoCallFragmentMessage();
				} else {
					// Hide the video layout
					removeVideoLayout();
				}
			}
		});
	}

	@Override
	public void rebuildBackgroundCalls(final Call call) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] rebuildBackgroundCalls()");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!callController.isTabletSpecific()) {
					// Phones show at most one waiting call. The layout is rebuilt each time, and a
					// null call hides it.
					waitingCallsLayout.removeAllViews();
					if (call == null) {
						waitingCallsLayout.setVisibility(View.GONE);
					} else {
						CallItemView layout = new CallItemView(waitingCallsLayout.getContext());
						layout.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The click reads the call id from the item view's tag.
								callController.swapCalls(callController.getCall((Integer) v.getTag()));
							}
						});
						layout.setCall(call);
						waitingCallsLayout.addView(layout);
						waitingCallsLayout.setVisibility(View.VISIBLE);
					}
					// Update the waiting call on the call control
					updateBackgroundCalls(call);
				}
			}
		});

	}

	@Override
	public void videoStarted() {
		// Sends the overflow remove (8, 4) and call control show (1, 1) messages directly.
		AppLog.logDebug(LOG_TAG, "[call-fragment] videoStarted()");
		// Hide overflow dialog
		sendMessage(8, 4);
		// Show the call control
		sendMessage(1, 1);

	}

	/** Send a message to show the call overflow popup */
	private void sendShowOverflowMenu() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] sendShowOverflowMenu()");
		sendMessage(8, 1);
	}

	/** Send a message to remove the call overflow popup */
	private void sendRemoveOverflowMenu() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] sendRemoveOverflowMenu()");
		sendMessage(8, 4);
	}

	/** Send a message to show the audio sources fragment */
	private void sendShowAudioSourcesFragment() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] sendShowAudioSourcesFragment()");
		sendMessage(4, 1);
	}

	/** Send a message to remove the audio source fragment */
	private void sendRemoveAudioSourcesFragment() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] sendRemoveAudioSourcesFragment()");
		sendMessage(4, 4);
	}

	/** Send a message to show the call control fragment */
	public void sendShowCallControl() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] sendShowCallControl()");
		sendMessage(1, 1);
	}

	/** Send a message to detach the call control fragment */
	private void sendDetachCallControl() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] sendDetachCallControl()");
		sendMessage(1, 16);
	}

	/** Send a message to remove the call control fragment */
	private void sendRemoveCallControlMessage() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] sendRemoveCallControlMessage()");
		sendMessage(1, 4);
	}

	/** Send a message to show the video call fragment */
	private void sendShowVideoCallFragmentMessage() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] sendShowVideoCallFragmentMessage()");
		sendMessage(16, 1);
	}

	/** Send a message to remove the video call fragment */
	private void sendRemoveVideoCallFragmentMessage() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] sendRemoveVideoCallFragmentMessage()");
		sendMessage(16, 4);
	}

	/** Send a message to update the call fragment with the needed security controls */
	private void sendUpdateSecurityFragmentMessage() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] sendUpdateSecurityFragmentMessage()");
		sendMessage(32, 0);
	}

	/**
	 * Send a message to the handler
	 *
	 * @param id
	 *            Id of the message
	 * @param action
	 *            arg1 value, describing any action related to the message id
	 */
	private void sendMessage(int id, int action) {
		// Message.obtain reuses a pooled message. what carries the target and arg1 the action, as
		// decoded in processMessage.
		Message msg = Message.obtain();
		msg.what = id;
		msg.arg1 = action;
		eventHandler.sendMessage(msg);
	}

	/** Display the audio sources fragment */
	private void showAudioSourcesFragment() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] showAudioSourcesFragment()");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A non-null field means the dialog is already up, so repeated requests do not
				// stack dialogs.
				if (audioSourcesFragment == null) {
					FragmentManager fm = getChildFragmentManager();
					audioSourcesFragment = AudioSourcesFragment.newInstance(CallFragment.this);
					Bundle args = new Bundle();
					if (CallController.getInstance().isTabletSpecific()) {
						CallControlFragment fragment = getCallControlFragment();
						if (fragment != null && fragment.getView() != null && !fragment.isDetached()) {
							int[] coordinates = new int[2];
							fragment.getView().getLocationInWindow(coordinates);
							args.putBoolean("LOC_TOP", true);
							// On tablets with an attached control view, the dialog is anchored
							// from the top at the control's window y plus half the bottom bar
							// height. For example, y 1800 with a 120 px bar gives 1860. Otherwise
							// the bottom offset dimension is used.
							args.putInt("LOC_OFFSET", coordinates[1] + ContactUtils.getDimensionPixelOffset(getActivity(), R.dimen.bottom_bar_height) / 2);
						} else {
							args.putBoolean("LOC_TOP", false);
							args.putInt("LOC_OFFSET", ContactUtils.getDimensionPixelOffset(getActivity(), R.dimen.bottom_overflow_offset));
						}
					} else {
						args.putBoolean("LOC_TOP", false);
						args.putInt("LOC_OFFSET", ContactUtils.getDimensionPixelOffset(getActivity(), R.dimen.bottom_overflow_offset));
					}
					audioSourcesFragment.setArguments(args);
					audioSourcesFragment.show(fm, "AUDIO_SOURCES_FRAGMENT");
				}
			}
		});
	}

	/** Remove the audio sources fragment */
	private void removeAudioSourcesFragment() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] removeAudioSourcesFragment()");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (audioSourcesFragment != null) {
					audioSourcesFragment.dismiss();
					// Cleared so the next show request builds a new dialog.
					audioSourcesFragment = null;
				}
			}
		});
	}

	/** Display the call overflow fragment */
	private void showCallOverflow() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] showCallOverflow()");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Same one-at-a-time rule as the audio sources dialog. SHOW_VOICE_CONTROL is true
				// only in tablet mode.
				if (callOverflowFragment == null) {
					FragmentManager fm = getChildFragmentManager();
					callOverflowFragment = new CallMenuDialogFragment();
					// Set call function list
					Bundle args = new Bundle();
					boolean isTabletMode = CallController.getInstance().isTabletSpecific();
					args.putBoolean("SHOW_VOICE_CONTROL", isTabletMode);
					if (!isTabletMode) {
						args.putBoolean("LOC_TOP", false);
						args.putInt("LOC_OFFSET", ContactUtils.getDimensionPixelOffset(getActivity(), R.dimen.bottom_overflow_offset));
					} else {
						CallControlFragment fragment = getCallControlFragment();
						if (fragment != null && fragment.getView() != null && !fragment.isDetached()) {
							int[] coordinates = new int[2];
							fragment.getView().getLocationInWindow(coordinates);
							args.putBoolean("LOC_TOP", true);
							args.putInt("LOC_OFFSET", coordinates[1] + ContactUtils.getDimensionPixelOffset(getActivity(), R.dimen.bottom_bar_height) / 2);
						} else {
							args.putBoolean("LOC_TOP", false);
							args.putInt("LOC_OFFSET", ContactUtils.getDimensionPixelOffset(getActivity(), R.dimen.bottom_overflow_offset));
						}
					}
					callOverflowFragment.setArguments(args);
					callOverflowFragment.setItemListener(CallFragment.this);
					callOverflowFragment.show(fm, "CALL_OVERFLOW_FRAGMENT");
				}
			}
		});
	}

	/** Remove the call overflow fragment */
	private void removeCallOverflow() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] removeCallOverflow()");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (callOverflowFragment != null) {
					callOverflowFragment.dismiss();
					callOverflowFragment = null;
				}
			}
		});
	}

	@Override
	public void onCallStatusCallingOrRinging(final boolean isCalling, final Call call) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] onCallStatusCallingOrRinging()" + call.getId());

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Update displayed buttons
				dismissAllPopups();
				refreshCallFunctions();
				displayNameText.setText(call.getDisplayName());
				if (callController.isInHandover()) {
					displayMobileText.setText(String.format(getString(R.string.handover_message), call.getDisplayNumber()));
				} else {
					displayMobileText.setText(call.getDisplayNumber());
				}
				updateHoldUiControls(false, R.string.btn_call_hold_value, false);
				updateCallFunctionsUi(false);
				incallGrid.layoutButtons();
				if (isCalling) {
					statusText.setText(R.string.callingnull);
				} else {
					statusText.setText(R.string.ringing);
				}
				statusText.setVisibility(View.VISIBLE);
				clockText.setVisibility(View.GONE);
			}
		});

	}

	@Override
	public void onCallStatusEarlyMedia(final Call call) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] onCallStatusEarlyMedia()");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateCallFunctionsUi(false);
				incallGrid.layoutButtons();
				// Show the video layout
				if (call.isVideo()) {
					sendShowVideoCallFragmentMessage();
					refreshCallFunctions();
				}
			}
		});
	}

	@Override
	public void onCallStatusIncall(final boolean isEarlyMedia, final boolean firstEstablished) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] onCallStatusIncall()");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The dialpad is kept open when the call is in early media.
				dismissPopupWindows(!isEarlyMedia);
				refreshCallFunctions();
				updateHoldUiControls(true, R.string.btn_call_hold_value, false);
				updateCallFunctionsUi(true);
				updateSpeakerphoneControls(true);
				incallGrid.layoutButtons();
				// Only the first establishment resets the clock and hides the status; later calls
				// leave both as they are.
				if (firstEstablished) {
					statusText.setText("");
					statusText.setVisibility(View.GONE);
					clockText.setVisibility(View.VISIBLE);
					clockText.setText(R.string.call_duration_init);
				}
			}
		});
	}

	@Override
	public void onCallStatusHold(final boolean isRemoteHold) {
		AppLog.logDebug(LOG_TAG, "[call-fragment] onCallStatusHold() isRemote:" + isRemoteHold);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissAllPopups();
				refreshCallFunctions();
				if (isRemoteHold) {
					// Held by the remote party
					updateHoldUiControls(false, R.string.onhold_uppercase, true);
				} else {
					// Held locally, can be resumed
					updateHoldUiControls(true, R.string.btn_call_resume_value, true);
				}

				statusText.setText(R.string.onhold_uppercase);
				statusText.setVisibility(View.VISIBLE);
				clockText.setVisibility(View.GONE);

				updateCallFunctionsUi(false);
				updateSpeakerphoneControls(true);
				incallGrid.layoutButtons();
			}
		});
	}

	@Override
	public void onCallStatusHandover() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] onCallStatusHandover()");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissAllPopups();
				refreshCallFunctions();
				// Reset hold state
				updateHoldUiControls(false, 0, false);
				// Disable audio route while in handover
				updateCallFunctionsUi(false);
				updateSpeakerphoneControls(false);
				incallGrid.layoutButtons();
				// Update call display to indicate handover
				displayMobileText.setText(String.format(getString(R.string.handover_message), displayMobileText.getText().toString()));
			}
		});
	}

	@Override
	public void onCallStatusResume() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] onCallStatusResume()");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissAllPopups();
				refreshCallFunctions();
				// Switched call in UI and connected
				updateHoldUiControls(true, R.string.btn_call_hold_value, false);
				statusText.setText("");
				statusText.setVisibility(View.GONE);
				clockText.setVisibility(View.VISIBLE);
				updateCallFunctionsUi(true);
				updateSpeakerphoneControls(true);
				incallGrid.layoutButtons();
			}
		});
	}

	@Override
	public void onCallStatusEndRequested() {
		AppLog.logDebug(LOG_TAG, "[call-fragment] onCallStatusEndRequested()");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissAllPopups();
				refreshCallFunctions();
				// Reset the buttons
				updateCallFunctionsUi(false);
				updateSpeakerphoneControls(false);
				updateHoldUiControls(false, -1, false);
				incallGrid.layoutButtons();
			}
		});
	}

	/**
	 * Update the call contact information
	 */
	private void updateCallDisplay(Call c) {
		avatarImage.setVisibility(View.VISIBLE);
		displayNameText.setText(c.getDisplayName());
		if (callController.isInHandover()) {
			displayMobileText.setText(String.format(getString(R.string.handover_message), c.getDisplayNumber()));
		} else {
			displayMobileText.setText(c.getDisplayNumber());
		}
		if (c.isConference()) {
			// Set avatar with group image
			avatarImage.setImageDrawable(ContactUtils.tintDrawable(avatarImage.getContext(), R.drawable.avatar_group, CallController.getInstance().getColorProvider().getColor(avatarImage.getContext())));
		} else if (c.isTestCall()) {
			// Set avatar with conference image
			avatarImage.setImageDrawable(ContactUtils.tintDrawable(avatarImage.getContext(), R.drawable.avatar_conference, CallController.getInstance().getColorProvider().getColor(
					avatarImage.getContext())));
		} else {
			// Check custom names
			String displayName = callController.getRoomCallName(c);
			String displayNumber = c.getDisplayNumber();
			// A room call name replaces the display name and hides the avatar. Otherwise the
			// avatar is loaded from the name and number.
			if (!TextUtils.isEmpty(displayName)) {
				displayNameText.setText(displayName);
				avatarImage.setVisibility(View.GONE);
			} else {
				displayName = c.getDisplayName();
				callController.displayImage(displayName, displayNumber, avatarImage);
			}
		}
	}

	/**
	 * Update the messages badge counter
	 */
	public void updateMessageCount() {
		// The count is read on the calling thread, and the runnable uses that value.
		final int messageCount = callController.getMessageCount();
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (badgeText != null) {
					badgeText.setText(String.valueOf(messageCount));
					if (messageCount > 0) {
						badgeText.setVisibility(View.VISIBLE);
					} else {
						badgeText.setVisibility(View.INVISIBLE);
					}
					String title = "";
					// The description gains a line with the unread count, using the plural chat
					// string for counts above 1; 0 leaves only the chat list label.
					if (messageCount >= 1) {
						title += "\n";
						title += getString(R.string.accessibility_count_unread_items, Integer.toString(messageCount), (messageCount == 1 ? getString(R.string.accessibility_chat)
								: getString(R.string.accessibility_chats)));
					}
					chatLayout.setContentDescription(getString(R.string.accessibility_chatlist) + title);
				}

				CallControlFragment controlFragment = getCallControlFragment();
				if (controlFragment != null) {
					controlFragment.setChatBadgeCount(messageCount);
				}
			}
		});

	}

	@Override
	public void dismissCallDialogs() {
		if (callDialog != null) {
			callDialog.dismiss();
			callDialog = null;
		}
		removeVideoAcceptDialog();
		if (transferChoiceDialog != null) {
			transferChoiceDialog.dismiss();
			transferChoiceDialog = null;
		}
		// The keyboard is hidden before the transfer dialog goes away, the same order as in the
		// dialog's own buttons.
		if (transferDialog != null) {
			focusDefault();
			transferDialog.dismiss();
			transferDialog = null;
		}
	}

	@Override
	protected View getFocusableView() {
		return null;
	}

	/**
	 * Implemented by a parent fragment that hosts the call control. Every call control operation
	 * here checks for it and does nothing without it.
	 */
	public interface CallFragmentListener {
		/**
		 * Handle the hiding of the call controls.
		 */
		public void hideCallControl();

		/**
		 * Pass the video state of the current call to the parent.
		 *
		 * @param hasVideo
		 *            True if a video call is on, false otherwise
		 */
		public void setVideoCallState(boolean hasVideo);

		/**
		 * Check the state of the call control fragment on tablets. If the fragment is hidden then return true
		 */
		public boolean isCallControlHidden();

		/**
		 * Refresh the call controls
		 */
		public void refreshCallControls();

		/**
		 * Fetch the parent container id for the call control fragment
		 *
		 * @return container Id for the call control
		 */
		public int getCallControlPosition();

	}
}
