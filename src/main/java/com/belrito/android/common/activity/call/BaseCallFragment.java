package com.belrito.android.common.activity.call;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.belrito.android.theme.ContactUtils;

/**
 * The base class for call framework fragments.
 */
public abstract class BaseCallFragment extends Fragment {
	
	
	protected void runOnUiThread(Runnable runnable) {
		
		final Activity activity = getActivity();
		
		// The runnable is silently dropped when the fragment has no activity or is detached.
		if (activity == null || isDetached()) {
			
			return;
		}
		
		activity.runOnUiThread(runnable);
	}
	
	
	protected void focusDefault() {
		
		final Activity activity = getActivity();
		final View view = getFocusableView();
		
		if (view != null) {
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					view.requestFocus();
					ContactUtils.hideKeyboard(activity, view);
				}
			});
		}
		else if (activity != null) {
			
			// With no default view, the keyboard is hidden for whichever view currently holds
			// focus in the activity.
			final View activityView = activity.getCurrentFocus();
			
			if (activityView != null) {
				
				ContactUtils.hideKeyboard(activity, activityView);
			}
		}
	}
	
	
	/**
	 * Override this to return the view that should receive focus by default.
	 * 
	 * @return the view that should have focus, or null.
	 */
	abstract protected View getFocusableView();
	
    /**
     * The handler binds to the looper of the thread that constructs the fragment. It rechecks
     * attachment because the message arrives later.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the view to have focus.
        	if (getActivity() == null || isDetached()) {
            	return;
            }
        	
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput((View) msg.obj, InputMethodManager.SHOW_FORCED);
        }
    };

	/**
	 * Requests focus on the given view on the UI thread.
	 * 
	 * @param view the view that should receive focus.
	 */
	protected void focusView(final View view) {
		
		if (view != null) {
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					view.requestFocus();
					ContactUtils.hideKeyboard(getActivity(), view);
				}
			});
		}
	}
	
    protected void showKeyboardDelayed(final View view) {
        if (view == null) {
        	
            return;
        }
        
        // Focus is requested at once, but the keyboard is shown 200 ms later, when the handler
        // checks again that the fragment is still attached.
        view.requestFocus();
        final Message msg = new Message();
        msg.obj = view;
        handler.sendMessageDelayed(msg, 200);
    }
	
}
