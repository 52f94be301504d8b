package org.belrito.iris.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is generically designed to process any dialog based on
 * user interaction. This class will act as a queue that holds dialogs
 * until the app is resumed.
 * 
 */
public class DialogQueue {
	/**
	 * Weak, so the queue does not keep a destroyed activity alive. If it has been collected,
	 * resumeDialogs discards the pending dialogs unshown.
	 */
	private WeakReference<Activity> activityRef;
	private List<PendingDialog> pendingDialogs = new ArrayList<PendingDialog>();
	private boolean paused;
	private boolean stateSaved;
	private boolean alwaysShowDialogs;
	private boolean pending;
	private Configuration pendingConfiguration;

	private DialogQueue(Activity activity) {
		activityRef = new WeakReference<Activity>(activity);
	}

	public static DialogQueue forActivity(Activity activity) {
		return new DialogQueue(activity);
	}

	/**
	 * Mark this activity as paused and store any dialog as pending so that they
	 * can be resumed automatically when the app is resumed
	 */
	public void markPaused() {
		// Only a flag; showDialog queues dialogs while it is set.
		paused = true;
	}
	
	/**
	 * Mark this activity as resumed and show any pending dialogs. Note that
	 * this method will be a no-op if markPaused() has not been called before
	 * this method
	 */
	public void resumeDialogs() {
		if (paused) {
			// This is cleared before the replay below. The activity's onConfigurationChanged calls
			// setPendingConfiguration, which then resets the stored value instead of keeping it.
			paused = false;
			Activity activity = activityRef.get();
			if (activity != null) {
				for (PendingDialog dialog : pendingDialogs) {
					Fragment d = dialog.getFragment();
										
					FragmentManager manager = null;
					if(dialog.getManager() == null){
						// A dialog queued without a manager uses the activity's manager, and this
						// cast requires a FragmentBaseActivity.
						manager = ((FragmentBaseActivity) activity).getSupportFragmentManager();
					}else{
						manager = dialog.getManager();						
					}
					
					// Entries that are not a DialogFragment are dropped without being shown.
					if (d instanceof DialogFragment) {
						DialogFragment df = (DialogFragment) d;
						df.show(manager, dialog.getTag());
					}
				}
				
				/*
				 * Replay a configuration change that arrived while paused
				 */
				if (pendingConfiguration != null) {
					activity.onConfigurationChanged(pendingConfiguration);
				}
			}
			// The queue is cleared even when the activity is gone, so nothing is replayed twice.
			pendingDialogs.clear();
		}
	}

	/**
	 * Check if this activity has been resumed or not
	 */
	public boolean isResumed() {
		// True before the first markPaused, so early dialogs are shown immediately.
		return !paused;
	}
	
	/**
	 * Mark the state of the activity as saved
	 */
	public void markStateSaved(Bundle outState) {
		stateSaved = true;
	}
	
	/**
	 * Show the dialog right away if the app is not paused. This dialog will be
	 * saved as pending dialog if the app is paused currently
	 */
	public void showDialog(DialogFragment f, String tag) {
		Activity activity = activityRef.get();
		if (activity instanceof FragmentActivity) {			
			if (isResumed()) {
				f.show(((FragmentActivity) activity).getSupportFragmentManager(), tag);				
			} else {
				pendingDialogs.add(PendingDialog.create(f, tag));
			}
		}
	}

	/**
	 * Show the dialog right away if the app is not paused. This dialog will be
	 * saved as pending dialog if the app is paused currently
	 * 
	 * Using the fragment child or fragment manager
	 */
	public void showDialogWithManager(DialogFragment f, FragmentManager fm, String tag) {
		Activity activity = activityRef.get();
		if (activity instanceof FragmentActivity) {			
			if (isResumed()) {
				f.show(fm, tag);				
			} else {
				// The given manager, e.g. a parent fragment's child manager, is reused on resume.
				pendingDialogs.add(PendingDialog.createWithManager(f, fm,  tag));
			}
		}
	}
	
	
	/**
	 * Keep a configuration change that arrives while paused, so it can be replayed on resume
	 */
	public void setPendingConfiguration(Configuration configuration) {
		final Activity activity = activityRef.get();
		if (activity instanceof FragmentActivity) {
			if (!isResumed()) {
				// Only the last configuration received while paused is kept.
				this.pendingConfiguration = configuration;
			} else {
				this.pendingConfiguration = null;
			}
		}
	}
	
	public boolean hasPendingDialogs() {
		return !pendingDialogs.isEmpty();
	}

	public boolean hasPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	public boolean getAlwaysShowDialogs() {
		return alwaysShowDialogs;
	}

	public void setAlwaysShowDialogs(boolean alwaysShowDialogs) {
		this.alwaysShowDialogs = alwaysShowDialogs;
	}
	
	/**
	 * Holds an encapsulation of the dialog pending to be shown to user
	 * 
	 */
	public static class PendingDialog {
		private Fragment fragment;
		private String tag;
		private FragmentManager manager;

		private PendingDialog(Fragment fragment, String tag) {
			super();
			this.fragment = fragment;
			this.tag = tag;
		}

		private PendingDialog(Fragment fragment, FragmentManager manager,
				String tag) {
			this(fragment, tag);
			this.manager = manager;
		}

		/**
		 * Factory method to create a valid dialog
		 */
		static PendingDialog create(Fragment fragment, String tag) {
			return new PendingDialog(fragment, tag);
		}
		
		/**
		 * Return the tag of the dialog
		 */
		public String getTag() {
			return tag;
		}

		/**
		 * Return a fragment reference for this dialog
		 */
		public Fragment getFragment() {
			return fragment;
		}

		/**
		 * Factory method to create a new PendingDialog with a FragmentManager
		 * used to show dialogs that are embedded in a parent fragment
		 */
		public static PendingDialog createWithManager(Fragment fragment,
				FragmentManager manager, String tag) {
			return new PendingDialog(fragment, manager, tag);
		}

		/**
		 * Return a fragment manager for this dialog
		 */
		public FragmentManager getManager() {
			return manager;
		}
	}
}
