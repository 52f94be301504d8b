/*
 * Phone layout of the call controls, which adds a waiting-call row and a chat badge to the shared
 * CallControlFragment behaviour and leaves several of its hooks empty. setWaitingCall replaces the
 * stored waiting-call view, and scheduleAutoHide then rebuilds the waiting_calls_layout container
 * from that map whenever the view exists.
 */
package com.belrito.android.common.activity.call;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.belrito.android.common.activity.view.CallItemView;
import com.belrito.android.common.activity.view.PhoneCallControlGrid;
import com.belrito.android.common.calls.Call;

import org.belrito.android.common.R;

import java.util.HashMap;

public class PhoneCallControlFragment extends CallControlFragment 
	implements View.OnClickListener {

    /**
     * Keyed by call id; it holds at most one entry because setWaitingCall clears it before adding.
     */
    private HashMap<Integer, CallItemView> callViews = new HashMap<Integer, CallItemView>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Here only the number of cameras decides visibility; cameraSwitchEnabled is not
        // consulted.
        swapCameraButton.setVisibility(hasMoreThanOneCamera ? View.VISIBLE : View.GONE);
        
        applyCallState();
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.phone_call_control_fragment;
    }
    
	@Override
	public void applyCallState() {
	    super.applyCallState();
	    Bundle args = getArguments();
		if(args != null) {
    		// A missing count reads as 0 from the Bundle, and it goes to grid entry 18, the same
    		// entry setChatBadgeCount updates.
    		int chatCount = args.getInt("EXTRA_CHAT_MESSAGE_COUNT");
    		callControlGrid.setBadgeCount(18, chatCount);	
		}
    
		scheduleAutoHide();
	}
	
	public void setWaitingCall(Call call) {
	    // Clearing first means that passing null removes the waiting call shown before.
	    callViews.clear();
	    if(call != null) {
	       callViews.put(call.getId(), createCallView(call));
	    }
	    scheduleAutoHide();
	}
	
	@Override
	protected void setTransferEnabled(boolean enabled) {
		((PhoneCallControlGrid) callControlGrid).setTransferTalkFirst(enabled);
	}

    @Override
    protected void setAddVideoEnabled(boolean enabled) {
        ((PhoneCallControlGrid) callControlGrid).setTransferEnabled(enabled);
    }	
	
	@Override
	public void setChatBadgeCount(int count) {  
		callControlGrid.setBadgeCount(18, count);		
	}	
	
    @Override
    public void onDestroyView() {
        View view = getView();
        // The item views stay in callViews after the view is destroyed, and an Android view can
        // have only one parent, so they are detached here to let a later rebuild add them to a new
        // layout.
        LinearLayout waitingCallsLayout = view.findViewById(R.id.waiting_calls_layout);
        if(waitingCallsLayout != null) {
            waitingCallsLayout.removeAllViews(); 
        }
        super.onDestroyView();
    }    
    
    private CallItemView createCallView(Call call) {
        CallItemView cv = new CallItemView(getActivity());
        
        cv.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // Clicks on a waiting call are forwarded with the item view to the shared call
                // listener and ignored when none is set.
                if(callListener != null) {
                    callListener.onControlClick(view);
                }
            }
        });

        cv.setCall(call);
        return cv;
    }    
    
    // Rebuilds the waiting calls layout from the current call views.
    private void scheduleAutoHide() {
        View root = getView();
        if(root != null) {
            ((LinearLayout)getView().findViewById(R.id.waiting_calls_layout)).removeAllViews();
            // Visibility is set only inside the loop, so an empty map clears the layout but leaves
            // its visibility as it was.
            for (int id : callViews.keySet()) {
                CallItemView item = callViews.get(id);
                ((LinearLayout)getView().findViewById(R.id.waiting_calls_layout)).addView(item);
                getView().findViewById(R.id.waiting_calls_layout).setVisibility(View.VISIBLE);
            }
        }
    }  

	/**
	 * The phone layout does not react to video, hold, control refresh or camera-switch changes.
	 */
	@Override
	public void setVideoOn(boolean on) {
	}

	@Override
	public void setHoldState(boolean on) {
	}
	
	@Override
	public void updateControls() {
	}	

    @Override
    protected void refreshCameraSwitch() {
    }
}
