/*
 * Shows the current call's security classification level and the call-recording buttons, and keeps
 * both in step with the managers that own that state. onViewCreated binds the views, draws their
 * starting state and only then registers the fragment as listener with
 * SecurityClassificationManager and CallRecordingManager. onDestroy dismisses the dialog and
 * unregisters both listeners. Every manager callback checks that the activity is still live and
 * posts its view changes through runOnUiThread, so the managers can call in from any thread. User
 * clicks send requests to the managers and show a processing state; the result then arrives
 * through those callbacks, which set the final button state.
 */
package com.belrito.android.common.activity.call;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belrito.android.common.activity.ChoiceAdapter;
import com.belrito.android.common.activity.ChoiceItem;
import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.feature.CallRecordingListener;
import com.belrito.android.common.feature.CallRecordingManager;
import com.belrito.android.common.feature.SecurityClassificationManager;
import com.belrito.android.common.feature.SecurityListener;

import org.belrito.android.common.R;

import java.util.ArrayList;

public class CallSecurityFragment extends Fragment 
	implements View.OnClickListener, CallRecordingListener, SecurityListener {
    
    private LinearLayout securityControls;
    private ImageView securityOverrideSpinner;
    private TextView securityLevelText;
    
    private ImageButton recordButton;
    private ImageButton stopButton;
    private LinearLayout recordingInfo;
    private TextView recordingInfoMessage;
    
    /**
     * The level-picker dialog from the most recent click on the level spinner; null until the
     * first click, and replaced by a new dialog on each later click.
     */
    private CustomAlertDialog dialog = null;
    
    /**
     * Taken from the CallController singleton when the fragment is constructed and used for its
     * whole life, including unregistering in onDestroy.
     */
    private SecurityClassificationManager securityManager = CallController.getInstance().getSecurityClassificationManager();
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.incall_security_layout, container, false);
        return rootView;
    }

    /**
     * The dialog is closed so it does not outlive the fragment. The listeners are cleared so the
     * managers stop calling back into a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        dismissDialog();
        securityManager.clearListener();
        CallRecordingManager.getInstance().setListener(null);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        initSecurityViews(view);
        initRecordingControls(view);
        super.onViewCreated(view, savedInstanceState);
    }
    
    private void initSecurityViews(View view) {
        securityControls = (LinearLayout) view.findViewById(R.id.securityControls);
        securityOverrideSpinner = (ImageView) view.findViewById(R.id.securityOverrideSpinner);
        securityOverrideSpinner.setOnClickListener(this);
        securityLevelText = (TextView) view.findViewById(R.id.callSecurityLevelText);
        updateSecurityLevel();
        // Registered only after the view fields are assigned, because the callbacks write to those
        // fields.
        securityManager.setListener(this);
        
        // The whole classification block stays hidden until onClassified makes it visible again.
        if (!securityManager.isClassificationAvailable()) {
            securityControls.setVisibility(View.GONE);
        }
    }
    
    /**
     * Prefers the level carried by the active call and falls back to the manager's last known
     * level only when there is no current call, then recolours the text to match.
     */
    private void updateSecurityLevel() {
        String lastLevel = securityManager.getLastLevel();
        Call currentCall = CallController.getInstance().getCurrentCall();
        String levelText;
        if (currentCall != null) {
            levelText = currentCall.getSecurityLevel();
        } else {
            levelText =  lastLevel;
        }
        securityLevelText.setText(levelText);
        updateSecurityTextColor();
    }

    @Override
    public void onLevelChanged(final String level) {
        final Activity activity = getActivity();
        // Checked once here to avoid posting to a finishing activity, and again inside the
        // runnable because the fragment can be detached before the runnable runs.
        if (!isActivityActive(activity)) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (!isActivityActive(activity)) return;

                // A confirmed level change closes any picker the user still has open.
                dismissDialog();
                securityLevelText.setText(level);
                updateSecurityTextColor();
            }
        });
    }

    @Override
    public void onReset() {
        final Activity activity = getActivity();
        if (!isActivityActive(activity)) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (!isActivityActive(activity)) return;

                dismissDialog();
                // Reports that the requested level change did not take effect; the shown level
                // text is left as it was.
                Toast.makeText(getActivity(), R.string.security_classification_change_failed,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    @Override
    public void onClassified() {
        final Activity activity = getActivity();
        if (!isActivityActive(activity)) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (!isActivityActive(activity)) return;

                // The toast appears only while a picker dialog is open, so a classification that
                // arrives without a pending user choice just shows the controls and refreshes the
                // level.
                if (dialog != null && dialog.isShowing()) {
                    dismissDialog();
                    Toast.makeText(getActivity(), R.string.security_classification_updated,
                            Toast.LENGTH_SHORT).show();
                }
                securityControls.setVisibility(View.VISIBLE);
                updateSecurityLevel();
            }
        });
    }

    @Override
    public void onUnclassified() {
        final Activity activity = getActivity();
        if (!isActivityActive(activity)) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (!isActivityActive(activity)) return;

                dismissDialog();
                Toast.makeText(getActivity(), R.string.security_classification_disabled,
                        Toast.LENGTH_SHORT).show();
                // Classification turned off removes the whole block, spinner included, so no new
                // level can be picked.
                securityControls.setVisibility(View.GONE);
            }
        });
    }
    
    /**
     * Does nothing when no dialog has been built yet or it is already closed, so callbacks can
     * call it unconditionally.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    
    private void updateSecurityTextColor() {
        Context context = getContext();
        // With no context the fragment is detached and no colour resource can be resolved, so the
        // colour is left unchanged.
        if (context == null) return;

        // The manager's first level is drawn in the secondary text colour and every other level in
        // red; the comparison is case-sensitive, so with a first level "LEVEL1" the text "level1"
        // would still turn red.
        if (securityManager.getFirstLevel().contentEquals(securityLevelText.getText())) {
            securityLevelText.setTextColor(ContextCompat.getColor(context, R.color.CallSecondaryText));
        } else {
            securityLevelText.setTextColor(ContextCompat.getColor(context, R.color.CallSymbolicRed));
        }
    }
    
    private void initRecordingControls(View view) {
        
    	View recordingControls = view.findViewById(R.id.recordingControls);
    	recordingInfo = (LinearLayout) view.findViewById(R.id.recordingInfo);
    	recordingInfoMessage = (TextView) view.findViewById(R.id.recordingInfoMessage);

        recordButton = (ImageButton) view.findViewById(R.id.recBtn);
        recordButton.setOnClickListener(this);
        // Both buttons start disabled and unfocusable; only the recording callbacks enable them.
        recordButton.setSelected(false);
        recordButton.setEnabled(false);
        recordButton.setFocusable(false);
    	
        stopButton = (ImageButton) view.findViewById(R.id.stopBtn);
        stopButton.setOnClickListener(this);
        stopButton.setEnabled(false);
        stopButton.setFocusable(false);

    	// INVISIBLE keeps the space of the control row in the layout, while the info row is
    	// removed entirely.
    	if(!CallRecordingManager.getInstance().isRecordingAvailable()) {
    		recordingControls.setVisibility(View.INVISIBLE);
    		recordingInfo.setVisibility(View.GONE);
    		recordingInfoMessage.setVisibility(View.GONE);
    	} else {
            recordButton.setBackgroundResource(R.drawable.call_button_security_record_stopped);
            recordButton.setSelected(false);
            recordButton.setFocusable(false);
            
    		String recordingMode = CallRecordingManager.getInstance().getRecordingMode();
    		
    		// Mode decides which buttons exist: "always" hides the whole row,
    		// "always-pause-resume" and "on-demand" keep only the record button,
    		// "on-demand-user-start" shows the stop button too, and an unknown mode leaves the
    		// stop button as the layout defines it.
    		if("always".equals(recordingMode)) {
    		    recordingControls.setVisibility(View.GONE);    			
    		} else if("always-pause-resume".equals(recordingMode)) {
    		    stopButton.setVisibility(View.GONE);
    		} else if("on-demand".equals(recordingMode)) {
    		    stopButton.setVisibility(View.GONE);
    		} else if("on-demand-user-start".equals(recordingMode)) {
    		    stopButton.setVisibility(View.VISIBLE);
    		}
    		
    		// A recording already running when the view is built is drawn straight away instead of
    		// waiting for the next callback.
    		if(CallRecordingManager.getInstance().isRecording()) {
    		    onRecordingStarted();
    		}
    		
    		// The recording listener is registered only when recording is available, so in the
    		// other case no recording callback reaches this fragment.
    		CallRecordingManager.getInstance().setListener(this);
    	}
    }
    
    /**
     * Restores the idle state so the user can start again; only the two on-demand modes change
     * anything here, and any other mode leaves the views untouched.
     */
    private void showRecordingReady() {
        final Activity activity = getActivity();
        if (!isActivityActive(activity)) return;
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (!isActivityActive(activity)) return;

                String recordingMode = CallRecordingManager.getInstance().getRecordingMode();
                
                if("on-demand".equals(recordingMode)) {
                    // In "on-demand" the idle button uses the started drawable, while
                    // "on-demand-user-start" below uses the stopped drawable and shows a disabled
                    // stop button.
                    recordButton.setBackgroundResource(R.drawable.call_button_security_record_started);
                    recordButton.setEnabled(true);
                    recordButton.setFocusable(true);
                    recordButton.setContentDescription(getString(R.string.accessibility_callrecording_start));
                    stopButton.setVisibility(View.GONE);
                    recordingInfo.setVisibility(View.GONE);
                    recordingInfoMessage.setVisibility(View.GONE);

                } else if("on-demand-user-start".equals(recordingMode)) {
                    recordButton.setBackgroundResource(R.drawable.call_button_security_record_stopped);
                    recordButton.setEnabled(true);
                    recordButton.setFocusable(true);
                    recordButton.setContentDescription(getString(R.string.accessibility_callrecording_start));
                    stopButton.setVisibility(View.VISIBLE);
                    stopButton.setEnabled(false);
                    stopButton.setFocusable(false);
                    recordingInfo.setVisibility(View.GONE);
                    recordingInfoMessage.setVisibility(View.GONE);
                }
            }
        });
    }
    
    @Override
    public void onRecordingStarted() {  
        final Activity activity = getActivity();
        if (!isActivityActive(activity)) return;
        
    	activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (!isActivityActive(activity)) return;

                // Selected=true marks the record button as active in every mode that shows it. Its
                // description reads "pause" where a click pauses and "recording" in "on-demand",
                // and only "on-demand-user-start" enables the stop button.
                String recordingMode = CallRecordingManager.getInstance().getRecordingMode();
                
                if("always".equals(recordingMode)) {
                    recordButton.setVisibility(View.GONE);
                    stopButton.setVisibility(View.GONE);
                } else if("always-pause-resume".equals(recordingMode)) {
                    recordButton.setBackgroundResource(R.drawable.call_button_security_record_started);
                    recordButton.setEnabled(true);
                    recordButton.setFocusable(true);
                    recordButton.setSelected(true);
                    recordButton.setContentDescription(getString(R.string.accessibility_callrecording_pause));
                    stopButton.setVisibility(View.GONE);
                    
                } else if("on-demand".equals(recordingMode)) {
                    recordButton.setBackgroundResource(R.drawable.call_button_security_record_started);
                    recordButton.setEnabled(true);
                    recordButton.setFocusable(true);
                    recordButton.setSelected(true);
                    recordButton.setContentDescription(getString(R.string.accessibility_callrecording_recording));
                    stopButton.setVisibility(View.GONE);
                    
                } else if("on-demand-user-start".equals(recordingMode)) {
                    recordButton.setBackgroundResource(R.drawable.call_button_security_record_started);
                    recordButton.setEnabled(true);
                    recordButton.setFocusable(true);
                    recordButton.setSelected(true);
                    recordButton.setContentDescription(getString(R.string.accessibility_callrecording_pause));
                    stopButton.setVisibility(View.VISIBLE);
                    stopButton.setEnabled(true);
                    stopButton.setFocusable(true);
                }
                         
                // The recording notice is shown for every mode, including "always", where the
                // buttons are hidden.
                recordingInfo.setVisibility(View.VISIBLE);
                recordingInfoMessage.setVisibility(View.VISIBLE);
                recordingInfoMessage.setText(R.string.call_recording_recording);
            }
        });
    }
    
    @Override
    public void onRecordingStopped() {
        // Posts nothing itself; both helpers do their own activity check and UI-thread posting.
        // The "always" modes end in the unavailable state, and other modes return to the ready
        // state.
        String recordingMode = CallRecordingManager.getInstance().getRecordingMode();
        
        if("always-pause-resume".equals(recordingMode) || "always".equals(recordingMode)) {
            showRecordingUnavailable();
        } else {
            showRecordingReady();
        }
    }
    
    @Override
    public void onRecordingPaused() {
        final Activity activity = getActivity();
        if (!isActivityActive(activity)) return;
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (!isActivityActive(activity)) return;

                // Clearing selected switches the record button back to its inactive look, and the
                // stop button is enabled so a paused recording can still be ended.
                recordButton.setSelected(false);
                recordButton.setEnabled(true);
                recordButton.setFocusable(true);
                recordButton.setContentDescription(getString(R.string.accessibility_callrecording_resume));
                stopButton.setEnabled(true);
                stopButton.setFocusable(true);
                
                recordingInfo.setVisibility(View.VISIBLE);
                recordingInfoMessage.setVisibility(View.VISIBLE);
                recordingInfoMessage.setText(R.string.call_recording_paused);
            }
        });
    }
    
    private void showRecordingUnavailable() {
        final Activity activity = getActivity();
        if (!isActivityActive(activity)) return;
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (!isActivityActive(activity)) return;

                // Both buttons are disabled and only the info message remains, telling the user
                // that recording cannot be used.
                recordButton.setEnabled(false);
                recordButton.setFocusable(false);
                recordButton.setContentDescription(getString(R.string.accessibility_callrecording_start));
                stopButton.setEnabled(false);
                stopButton.setFocusable(false);
                
                recordingInfo.setVisibility(View.VISIBLE);
                recordingInfoMessage.setVisibility(View.VISIBLE);
                recordingInfoMessage.setText(R.string.call_recording_unavailable);    
            }
        });
    }
    
	@Override
	public void onClick(View v) {
	    if (v == securityOverrideSpinner) {
            // No dialog is shown when the manager offers no levels.
            final ArrayList<String> levels = securityManager.getLevels();
            if (levels == null || levels.isEmpty()) return;

            final ArrayList<ChoiceItem> choiceItems = new ArrayList<>();
            for (String level : levels) {
                ChoiceItem item = new ChoiceItem(level);
                // The current level is matched case-insensitively, so a current level "level2"
                // checks the item "LEVEL2".
                if (securityManager.getCurrentLevel().equalsIgnoreCase(level)) {
                    item.setChecked(true);
                }
                choiceItems.add(item);
            }
            
            final Activity activity = getActivity();
            // Checked after the items are built; a finishing activity gets no dialog.
            if (!isActivityActive(activity)) return;

            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
            ListView listView = new ListView(activity);
            listView.setDivider(ContextCompat.getDrawable(activity, R.color.CallSeparators));
            listView.setDividerHeight(1);
            listView.setCacheColorHint(ContextCompat.getColor(activity, R.color.CallContentBackground));
            listView.setAdapter(new ChoiceAdapter(activity, choiceItems));
            
            builder.setTitle(R.string.change_my_classification_level)
                   .setCustomView(listView)
                   .setNegativeButton(R.string.call_cancel, null);
            dialog = builder.create();
            
            // The position indexes levels directly because the adapter was built from the same
            // list in the same order. The picker closes before the request is sent, and the
            // outcome arrives later through onLevelChanged or onReset.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dismissDialog();
                    securityManager.sendSecurityLevel(levels.get(position));
                }
            });
            dialog.show();
            
	    } else if (v == recordButton) {
            // The record button stays disabled while the request is processed, so repeated taps
            // send nothing more until a callback enables it again.
            recordButton.setEnabled(false);
            recordButton.setFocusable(false);
            
            recordingInfo.setVisibility(View.VISIBLE);
            recordingInfoMessage.setVisibility(View.VISIBLE);
            recordingInfoMessage.setText(R.string.call_recording_processing);
            // Not recording starts a recording; an active recording is resumed if paused and
            // otherwise paused.
            if(!CallRecordingManager.getInstance().isRecording()) {
            	CallRecordingManager.getInstance().startRecording();
            } else {
                if(CallRecordingManager.getInstance().isPaused()) {
                    CallRecordingManager.getInstance().resumeRecording();
                } else {
                    CallRecordingManager.getInstance().pauseRecording();
                }
            }   
        } else if (v == stopButton) {
            // Only the record button is disabled here; the stop button stays as it was until a
            // callback updates it.
            recordButton.setEnabled(false);
            recordButton.setFocusable(false);
            
            recordingInfo.setVisibility(View.VISIBLE);
            recordingInfoMessage.setVisibility(View.VISIBLE);
            recordingInfoMessage.setText(R.string.call_recording_processing);
        	CallRecordingManager.getInstance().stopRecording();
        }
	}

	private boolean isActivityActive(Activity activity) {
	    // Null means the fragment is no longer attached, and isFinishing means the activity is
	    // closing, so views must not be touched in either case.
	    return activity != null && !activity.isFinishing();
    }

}
