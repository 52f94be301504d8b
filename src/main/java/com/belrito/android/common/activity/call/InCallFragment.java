/*
 * Runs the in-call screen for calls held by the call manager from CallController, and turns grid
 * button presses and the hangup button into requests to that manager. The fragment registers as
 * the manager's UI listener in onCreate and removes itself in onDestroy. The manager's call, hold
 * and clock callbacks are posted to the UI thread, and call updates flow into refreshCalls.
 * refreshCalls redraws the current call, the one background-call row, the grid flags and the hold
 * button, and rebuilds the waiting-call dialog. onResume runs the same refresh from the manager's
 * current state, and at most one waiting-call dialog is tracked at a time.
 */
package com.belrito.android.common.activity.call;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.belrito.android.util.AppLog;
import com.belrito.android.common.activity.CallFunctionListener;
import com.belrito.android.common.activity.CallScreenController;
import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.ui.ListItem;
import com.belrito.android.common.ui.ItemListAdapter;
import com.belrito.android.common.activity.view.CallItemView;
import com.belrito.android.common.activity.view.IncallGrid;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCall;
import com.belrito.android.common.calls.xsi.XsiCallEventsListener;
import com.belrito.android.common.feature.CallFunctionManager2;
import com.belrito.android.theme.ContactUtils;
import com.belrito.android.theme.StateDrawables;

import org.belrito.app.res.R;

import java.util.ArrayList;

/**
 * Plays three listener roles: clicks for the hangup button, CallFunctionListener for grid buttons,
 * and XsiCallEventsListener for call-manager events.
 */
public class InCallFragment extends BaseCallFragment implements View.OnClickListener, CallFunctionListener, XsiCallEventsListener {

	protected static final String	TAG							= AppLog.getUiTag(InCallFragment.class);

	private RelativeLayout			callBar;
	private TextView				displayNameView;
	private TextView				displayMobileView;
	private TextView				clockView;
	private TextView				statusView;
	private TextView				participantCountView;
	private ImageView				avatarView;

	private View					hangupButton;

	private LinearLayout			backgroundCallsLayout;

	/**
	 * Shared singleton that the grid reads its button set from; updateControls writes the call
	 * flags into it before the grid is laid out again.
	 */
	private CallFunctionManager2	callControlState;
	private IncallGrid				controlsGrid;

	/**
	 * The waiting-call dialog now on screen, or null; only dismissWaitingDialog clears it, even
	 * after the dialog's own buttons have dismissed it.
	 */
	private Dialog					waitingCallDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration lasts for the fragment's whole life and is undone in onDestroy.
		CallController.getInstance().getXsiCallManager().setUIListener(this);
		callControlState = CallFunctionManager2.getInstance();

	}

	@Override
	public void onDestroy() {
		// The dialog is closed before the listener is removed, so no waiting-call dialog outlives
		// the fragment.
		dismissWaitingDialog();
		CallController.getInstance().getXsiCallManager().removeUIListener();
		super.onDestroy();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.call, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		AppLog.logDebug(TAG, "[xsi-call-fragment] onViewCreated()#started");
		callBar = (RelativeLayout) view.findViewById(R.id.call_bar);
		callBar.setBackground(StateDrawables.overlayDrawable(getContext()));
		displayNameView = (TextView) view.findViewById(R.id.tv_call_displayname);
		displayMobileView = (TextView) view.findViewById(R.id.tv_call_displaymobile);
		participantCountView = (TextView) view.findViewById(R.id.participant_count);
		statusView = (TextView) view.findViewById(R.id.tv_call_status);
		clockView = (TextView) view.findViewById(R.id.tv_call_clock);
		backgroundCallsLayout = (LinearLayout) view.findViewById(R.id.waiting_calls_layout);
		avatarView = (ImageView) view.findViewById(R.id.icon_avatar);
		hangupButton = view.findViewById(R.id.btn_call_hangup);
		hangupButton.setOnClickListener(this);
		controlsGrid = (IncallGrid) view.findViewById(R.id.gridControls);
		// The function set and listener must be in place before layoutButtons, so the first layout
		// reflects the current call flags.
		controlsGrid.setFunctionSet(callControlState);
		controlsGrid.setCallFunctionEventListener(this);
		controlsGrid.layoutButtons();
		LinearLayout transfer = (LinearLayout) view.findViewById(R.id.transferCallControls);
		// GONE collapses the transfer row, while INVISIBLE keeps the space of the overflow button
		// and chat area in the layout.
		transfer.setVisibility(View.GONE);
		ImageButton overflow = (ImageButton) view.findViewById(R.id.callOverflow);
		overflow.setVisibility(View.INVISIBLE);
		RelativeLayout manageRingingParent = (RelativeLayout) view.findViewById(R.id.chat_layout);
		manageRingingParent.setVisibility(View.INVISIBLE);

		View leftSideMargin = view.findViewById(R.id.leftMargin);
		View rightSideMargin = view.findViewById(R.id.rightMargin);
		View paddingMobile = view.findViewById(R.id.paddingMobile);

		ImageView callQualityIcon = (ImageView) view.findViewById(R.id.call_quality);
		callQualityIcon.setImageDrawable(ContactUtils.tintDrawableByColorRes(callQualityIcon.getContext(), R.drawable.xsi_call, R.color.call_white));
		callQualityIcon.setVisibility(View.VISIBLE);

		// Tablets get side margins and no mobile padding, and phones get the reverse;
		// rebuildBackgroundCalls also skips tablets.
		if (CallController.getInstance().isTabletSpecific()) {
			leftSideMargin.setVisibility(View.VISIBLE);
			rightSideMargin.setVisibility(View.VISIBLE);
			paddingMobile.setVisibility(View.GONE);
		} else {
			leftSideMargin.setVisibility(View.GONE);
			rightSideMargin.setVisibility(View.GONE);
			paddingMobile.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pulls both calls straight from the manager, so the screen matches its state on every
		// resume and not only after a callback.
		refreshCalls(CallController.getInstance().getXsiCallManager().getCurrentCall(), CallController.getInstance().getXsiCallManager().getBackgroundCall());
	}

	@Override
	public void onCallFunction(int function) {
		// Grid codes: 1 hold (the same slot updateHoldUi restyles), 9 transfer, 8 and 10 both
		// request a conference, 7 conference toggle, 6 swap; any other code is ignored.
		switch (function) {
			case 1:
				toggleHold();
				break;
			case 9:
				requestTransfer();
				break;
			case 8:
			case 10:
				CallController.getInstance().requestXsiConference();
				break;
			case 7:
				toggleConference();
				break;
			case 6:
				CallController.getInstance().getXsiCallManager().swap(getActivity());
				break;
			default:
				break;
		}
	}

	private void toggleConference() {
		// With a conference already running a participant is added; otherwise the calls are
		// merged.
		if (CallController.getInstance().getXsiCallManager().hasConference()) {
			CallController.getInstance().getXsiCallManager().addParticipant(getActivity());
		} else {
			CallController.getInstance().getXsiCallManager().merge(getActivity());
		}
	}

	private void requestTransfer() {

		// With no background call, transfer goes straight to requestXsiTransfer; with one, a
		// dialog offers that call or a new target.
		if (CallController.getInstance().getXsiCallManager().hasBackgroundCall()) {

			final ArrayList<ListItem> optionsList = new ArrayList<ListItem>();
			final FragmentActivity activity = getActivity();

			// If the activity is gone or the fragment is detached, the request is dropped with no
			// dialog and no transfer.
			if ((activity != null) && !isDetached()) {

				XsiCall waitingCall = CallController.getInstance().getXsiCallManager().getBackgroundCall();

				// Get Display Name
				String displayName = "";
				// If formatting with the caller's name throws, the title falls back to the string
				// without an argument.
				try {
					displayName = getString(R.string.transfer_to_user, waitingCall.getDisplayName());
				} catch (Exception ignored) {
					displayName = getString(R.string.transfer_to_user);
				}

				// A conference in the background is not offered as a direct target, so only the
				// "new" row with id 1 remains.
				if (waitingCall.isConference() == false) {
					optionsList.add(new ListItem(displayName, 0));
				}
				optionsList.add(new ListItem(getString(R.string.transfer_to_new), 1));

				final ItemListAdapter adapter = new ItemListAdapter(activity, optionsList);
				// Set the custom dialog view
				ListView lv = new ListView(activity);
				lv.setDivider(ContextCompat.getDrawable(this.getContext(), R.color.CallSeparators));
				lv.setDividerHeight(1);
				lv.setCacheColorHint(ContextCompat.getColor(this.getContext(), R.color.CallContentBackground));
				lv.setAdapter(adapter);

				CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
				builder.setTitle(R.string.transfer).setCustomView(lv).setCancelable(true).setCanceledOnTouchOutside(true);
				final CustomAlertDialog dialog = builder.create();

				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
						// The switch uses the item id, not the position. For example, with a
						// conference in the background the single row sits at position 0 but has
						// id 1, so it triggers requestXsiTransfer.
						switch (adapter.getEntry(position).getItemId()) {
							case 0:
								CallController.getInstance().getXsiCallManager().startTransferToBackgroundCall(getActivity());
								break;
							case 1:
								CallController.getInstance().requestXsiTransfer();
								break;
						}
						// The dialog closes after either choice.
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		} else {
			CallController.getInstance().requestXsiTransfer();
		}
	}

	private void toggleHold() {
		// The hold button is disabled at once, so repeat taps are blocked until a later hold-state
		// update runs updateHoldUi.
		controlsGrid.setFunctionEnabled(1, false);
		controlsGrid.layoutButtons();
		CallController.getInstance().getXsiCallManager().toggleHold();
	}

	private void refreshCalls(XsiCall currentCall, XsiCall backgroundCall) {
		// The waiting call is read from the manager rather than passed in by the caller.
		final XsiCall waitingCall = CallController.getInstance().getXsiCallManager().getWaitingCall();

		// A null current call means no call remains, so the dialog is dropped and the call is
		// ended.
		if (currentCall == null) {
			dismissWaitingDialog();
			CallController.getInstance().getXsiCallManager().endCall(getActivity());
		} else {
			showCall(currentCall);
			rebuildBackgroundCalls(backgroundCall);
			updateControls(currentCall);
			onHoldStateChanged(currentCall);
			// The dialog is closed and rebuilt on every refresh, so it always shows the latest
			// waiting call and never stacks.
			dismissWaitingDialog();
			if (waitingCall != null) {
				showWaitingCallDialog(waitingCall.getCallId(), waitingCall);
			}
		}

	}

	private void dismissWaitingDialog() {
		if (waitingCallDialog != null) {
			waitingCallDialog.dismiss();
			waitingCallDialog = null;
		}
	}

	@Override
	protected View getFocusableView() {
		return null;
	}

	private void showCall(XsiCall call) {
		displayNameView.setText(call.getDisplayName());
		displayMobileView.setText(call.getDisplayNumber());
		// Non-conference calls use INVISIBLE, so the avatar's space stays reserved.
		if (call.isConference()) {
			avatarView.setVisibility(View.VISIBLE);
			avatarView.setImageResource(R.drawable.call_btn_participants);
			// a picture of its own: call_btn_participants is the grids' Manage button
			avatarView.setImageResource(R.drawable.conference_avatar);
		} else {
			avatarView.setVisibility(View.INVISIBLE);

		}
		// While the call is alerting, the status text takes the clock's place; the clock text
		// itself comes from onTimeChanged.
		if (call.isAlerting()) {
			statusView.setVisibility(View.VISIBLE);
			statusView.setText(R.string.callingnull);
			clockView.setVisibility(View.GONE);
		} else {
			statusView.setVisibility(View.GONE);
			clockView.setVisibility(View.VISIBLE);
		}
	}

	private void rebuildBackgroundCalls(XsiCall backgroundCall) {
		AppLog.logDebug(TAG, "[xsi-call-fragment] rebuildBackgroundCalls()");
		// On tablets the row is left exactly as inflated.
		if (CallController.getInstance().isTabletSpecific()) {
			return;
		}
		backgroundCallsLayout.removeAllViews();
		if (backgroundCall == null) {
			backgroundCallsLayout.setVisibility(View.GONE);
		} else {
			CallItemView callItemView = new CallItemView(CallController.getInstance().getContext());
			// 1 = ringing, 2 = active, 3 = on hold
			int status = 3;
			// Alerting is checked before active, so a call reporting both shows as ringing, and a
			// call reporting neither shows as on hold (3).
			if (backgroundCall.isAlerting()) {
				status = 1;
			} else if (backgroundCall.isActive()) {
				status = 2;
			}
			// The row is tagged with the call id.
			callItemView.setTag(backgroundCall.getCallId());
			callItemView.setContact(backgroundCall.getDisplayName(), backgroundCall.getDisplayNumber(), status);
			backgroundCallsLayout.addView(callItemView);
			backgroundCallsLayout.setVisibility(View.VISIBLE);
		}
	}

	private void updateControls(final XsiCall call) {
		// The flags are conference present, background call present and call control enabled, in
		// that order.
		callControlState.setCallFlags(CallController.getInstance().getXsiCallManager().hasConference(), CallController.getInstance().getXsiCallManager().hasBackgroundCall(), CallController
				.getInstance().getXsiCallManager().isCallControlEnabled());
		controlsGrid.layoutButtons();
	}

	@Override
	public void onClick(View v) {
		if (v == hangupButton) {
			CallController.getInstance().getXsiCallManager().endCall(getActivity());
		}
	}

	@Override
	public void onHoldStateChanged(final XsiCall call) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Remote hold wins: the button is disabled and selected under the on-hold title. A
				// local hold leaves it enabled and selected with the resume title, and a call not
				// held at all is enabled and unselected with the hold title.
				if (call.isRemotelyHeld()) {
					updateHoldUi(false, R.string.onhold_uppercase, true);
				} else if (call.isHeld()) {
					updateHoldUi(true, R.string.btn_call_resume_value, true);
				} else {
					updateHoldUi(true, R.string.btn_call_hold_value, false);
				}
			}

		});
	}

	private void updateHoldUi(boolean enabledFlag, int textId, boolean selectedFlag) {
		AppLog.logDebug(TAG, "[xsi-call-fragment] [TEST] updateHoldUiControls() enabledFlag=" + enabledFlag + " selectedFlag=" + selectedFlag + " textId=" + textId);

		controlsGrid.setFunctionSelected(1, selectedFlag);
		controlsGrid.setFunctionEnabled(1, enabledFlag);
		// A textId of 0 or less keeps the current title; every caller here passes a resource id.
		if (textId > 0) {
			controlsGrid.setFunctionTitle(1, textId);
		}
		controlsGrid.layoutButtons();
	}

	@Override
	public void onCallsUpdated(final XsiCall currentCall, final XsiCall backgroundCall) {
		// The refresh runs on the UI thread, because it touches views and may open a dialog.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				refreshCalls(currentCall, backgroundCall);
			}

		});

	}

	@Override
	public void onTimeChanged(final String time) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The clock text is updated on every tick, even while it is hidden for an alerting
				// call.
				clockView.setText(time);
			}

		});

	}

	@Override
	public void onWaitingCallTerminated() {
		// Only the dialog is closed; the rest of the screen waits for the next call update.
		dismissWaitingDialog();
	}

	private void showWaitingCallDialog(final String callId, final XsiCall call) {
		View view = CallScreenController.createIncomingCallView(getActivity());
		final CustomAlertDialog alertDialog = CallScreenController.buildIncomingCallDialog(getActivity(), view);
		// The dialog is kept so that a refresh, termination or onDestroy can dismiss it.
		waitingCallDialog = alertDialog;
		View.OnClickListener startCall = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				// Each button dismisses the dialog first, then acts on the call id captured when
				// the dialog was built.
				CallController.getInstance().getXsiCallManager().acceptWaitingCall(getActivity(), callId);
			}
		};
		View.OnClickListener decline = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				CallController.getInstance().getXsiCallManager().declineIncomingCall(callId);
			}
		};
		// Fills the incoming-call view with the waiting caller and wires up accept and decline,
		// with the middle listener slot left null.
		CallScreenController.populateIncomingCallView(false, call.getDisplayName(), call.getDisplayNumber(), view, startCall, null, decline);
		waitingCallDialog.show();
	}

}
