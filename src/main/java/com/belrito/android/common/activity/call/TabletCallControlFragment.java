/*
 * Tablet layout of the call controls: it adds a transfer-complete button, enables the hold and
 * video grid buttons from the fragment arguments, and for test calls further requires the
 * configuration's test-call control flag. applyCallState feeds setVideoOn and setHoldState, and
 * both read the "isTestCall" argument.
 */
package com.belrito.android.common.activity.call;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.belrito.android.common.calls.controller.CallController;

import org.belrito.android.common.R;

public class TabletCallControlFragment extends CallControlFragment 
	implements View.OnClickListener {

    private Button transferCompleteButton;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        transferCompleteButton = (Button) view.findViewById(R.id.btn_transfer_complete);
        transferCompleteButton.setTag(9);
        transferCompleteButton.setOnClickListener(this);

        // The swap-camera button here needs more than one camera and the switch enabled;
        // refreshCameraSwitch applies the same rule later but uses INVISIBLE, which keeps the
        // button's space.
        swapCameraButton.setVisibility(hasMoreThanOneCamera && cameraSwitchEnabled ? View.VISIBLE : View.GONE);
        
        applyCallState();
    }    
    
    @Override
    protected int getLayoutId() {
        return R.layout.tablet_call_control_fragment;
    }
    
	@Override
	public void updateControls() {
	    // Posted to the UI thread, and the grid may still be null when this runs before the view
	    // exists.
	    runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callControlGrid != null) {
                    callControlGrid.initButtons();
                }
            }
        });
	}	
	
	@Override
	public void applyCallState() {
	    super.applyCallState();	    
		Bundle args = getArguments();
		if(args != null) {
		    boolean isEarlyMEdia = args.getBoolean("isEarlyMEdia");
		    
			// During early media both video and hold are disabled. Otherwise, for example
			// isOnHold=false with EXTRA_CAN_ADD_VIDEO=true, video and hold are both enabled, while
			// isOnHold=true disables both.
			if(isEarlyMEdia) {
				setVideoOn(false);	
				setHoldState(false);
			} else {
			    boolean canAddVideo = args.getBoolean("EXTRA_CAN_ADD_VIDEO");
			    boolean isOnHold = args.getBoolean("isOnHold");
				setVideoOn(!isOnHold && canAddVideo);
				setHoldState(!isOnHold);		   
			}
		}		
	}
	
	@Override
	public void setHoldState(boolean on) {
	    boolean isTestCall = getArguments().getBoolean("isTestCall");
	    
        // For a test call the requested state is ANDed with the configuration flag, so on=true
        // with the flag off still disables grid button 12.
        if (isTestCall) {
            on = on && CallController.getInstance().getUCConfiguration().isTestCallControlEnabled();
        }
        
		callControlGrid.setButtonEnabled(12, on);
	}
	
	@Override
	public void setVideoOn(boolean on) {
	    boolean isTestCall = getArguments().getBoolean("isTestCall");
	    
        // Same rule as for hold: a test call can enable grid button 3 only when the configuration
        // flag is on.
        if (isTestCall) {
            on = on && CallController.getInstance().getUCConfiguration().isTestCallControlEnabled();
        }
        
		callControlGrid.setButtonEnabled(3, on);
	}
	
    @Override
    protected void setTransferEnabled(boolean enabled) {
        // Transfer availability controls whether the complete button appears at all, while
        // setAddVideoEnabled below only enables or disables it.
        transferCompleteButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
	
    @Override
    protected void setAddVideoEnabled(boolean enabled) {
		transferCompleteButton.setEnabled(enabled);
	}
	
    @Override
    protected void refreshCameraSwitch() {
        boolean showCameraSwitch = hasMoreThanOneCamera && cameraSwitchEnabled;
        if(swapCameraButton != null) {
            swapCameraButton.setVisibility(showCameraSwitch ? View.VISIBLE : View.INVISIBLE);
        }	    
    }
    
	/**
	 * The tablet layout shows no chat badge.
	 */
	@Override
	public void setChatBadgeCount(int count) {		
	}	
}
