/*
 * Tracks the call-recording mode and state and passes recording requests on to CallController. The
 * start, stop, pause and resume methods only forward the request; the recording and paused flags
 * change only in the matching on… callbacks, which then notify the listener if one is set. The
 * mode is held as one of five fixed strings and, together with the configuration flag, decides
 * isRecordingAvailable.
 */
package com.belrito.android.common.feature;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.prefs.UcConfiguration;
import com.belrito.android.util.AppLog;

public class CallRecordingManager
{
	private final static String TAG = AppLog.getCoreTag(CallRecordingManager.class);
	private static CallRecordingManager instance;
	
	private String recordingMode = "never";
	/**
	 * May stay null; each callback checks for null before notifying.
	 */
	private CallRecordingListener listener = null;
	
	private boolean recording = false;
    private boolean paused = false;
	
	private CallRecordingManager()
	{
		AppLog.logCore(TAG, "CallRecordingManager()#");
	}
	
	public static CallRecordingManager getInstance()
	{
		// Created on first use rather than when the class loads.
		if(instance == null)
		{
			instance = new CallRecordingManager();
		}

		return instance;
	}
	
	/**
	 * resets the state variables to false.
	 */
	public void resetState()
	{
	    recording = false;
	    paused = false;
	}
	
	public void setRecordingMode(String mode)
	{
		// Matching ignores case and stores the lowercase form, so "ALWAYS" becomes "always"; an
		// unrecognised non-empty string leaves the current mode unchanged.
		if(TextUtils.isEmpty(mode) || mode.equalsIgnoreCase("never"))
		{
			recordingMode = "never";
		}
		else if(mode.equalsIgnoreCase("always"))
		{
			recordingMode = "always";
		}
        else if(mode.equalsIgnoreCase("always-pause-resume"))
        {
            recordingMode = "always-pause-resume";
        }
		else if(mode.equalsIgnoreCase("on-demand"))
		{
			recordingMode = "on-demand";
		}
		else if(mode.equalsIgnoreCase("on-demand-user-start"))
		{
			recordingMode = "on-demand-user-start";
		}
	}
	
	public String getRecordingMode()
	{
		return recordingMode;
	}

	public void setListener(CallRecordingListener listener)
	{
		this.listener = listener;
	}
	
	public boolean isRecordingAvailable()
	{
	    UcConfiguration config = CallController.getInstance().getUCConfiguration();
	    
        // A missing configuration, or one with recording disabled, gives false whatever the mode.
        if (config == null || !config.isCallRecordingEnabled())
        {
            return false;
        }
        
        if ("never".equals(recordingMode))
        {
            return false;
        }
        
        return true;
	}
	
	public void startRecording()
	{
		AppLog.logDebug(TAG, "[callRecording] startRecording");
		// The recording flag is not set here; it is set only when onRecordingStarted reports
		// success.
		CallController.getInstance().startCallRecording();
	}
	
	public void onRecordingStarted()
	{
		AppLog.logDebug(TAG, "[callRecording] onRecordingStarted");
		// Clears paused as well, so a start after a pause does not report a paused state.
		recording = true;
        paused = false;
		if(listener != null)
		{
			listener.onRecordingStarted();
		}
	}
	
	public void stopRecording()
	{
		AppLog.logDebug(TAG, "[callRecording] stopRecording");
		CallController.getInstance().stopCallRecording();
	}
	
	public void onRecordingStopped()
	{
		AppLog.logDebug(TAG, "[callRecording] onRecordingStopped");
		resetState();
		if(listener != null)
		{
			listener.onRecordingStopped();
		}
	}
	
	public void pauseRecording()
	{
        AppLog.logDebug(TAG, "[callRecording] pauseRecording");
        CallController.getInstance().pauseCallRecording();
	}

	public void onRecordingPaused()
	{
	    AppLog.logDebug(TAG, "[callRecording] onRecordingPause");
	    // A paused recording still counts as recording, so isRecording stays true while isPaused
	    // is true.
	    recording = true;
	    paused = true;
	    if(listener != null)
	    {
	        listener.onRecordingPaused();
	    }
	}
	
	public void resumeRecording()
	{
        AppLog.logDebug(TAG, "[callRecording] resumeRecording");
        CallController.getInstance().resumeCallRecording();
	}
	
    public boolean isRecording()
    {
        return recording;
    }

    public boolean isPaused()
    {
        return paused;
    }

	public void setRecordingModeIndex(int indx)
	{
		// Indexes 0 to 4 map to the same five modes in this order; any other index leaves the mode
		// unchanged.
		switch(indx)
		{
			case 0:
				recordingMode = "never";
				break;
				
			case 1:
				recordingMode = "always";
				break;
                
            case 2:
                recordingMode = "always-pause-resume";
                break;
				
			case 3:
				recordingMode = "on-demand";
				break;
				
			case 4:
				recordingMode = "on-demand-user-start";
				break;
		}
	}
}
