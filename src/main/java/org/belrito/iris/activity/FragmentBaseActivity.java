package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import ca.bell.btcmobile.R;

import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.Utils;

/**
 * Base activity inherited from AppCompatActivity: sets up the window, a main and a
 * background handler, and a queue that holds dialogs while the activity is paused.
 */
public abstract class FragmentBaseActivity extends AppCompatActivity {
	private Handler mainHandler;
	private Handler backgroundHandler;
	private DialogQueue dialogQueue;

	protected void initLayout(int layout, Bundle savedInstanceState) {
		// This must come before setContentView, or the window rejects the feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(layout);

		// Bound to the looper of the calling (main) thread.
		mainHandler = new Handler();
		final HandlerThread thread = new HandlerThread("FragmentBaseActivity-BG-Thread", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		backgroundHandler = new Handler(thread.getLooper());

		/*
		 * Disable screenshot
		 */
		if(getResources().getBoolean(R.bool.disable_screenshot)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	protected void initLayoutChecked(int layout, Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		/*
		 * Do not set up the layout or start the background thread if the launch may not continue
		 */
		if (!canContinueLaunch()) {
			// An early return also skips the hooks and FLAG_SECURE.
			return;
		}

		setContentView(layout);

		mainHandler = new Handler();
		final HandlerThread thread = new HandlerThread("FragmentBaseActivity-BG-Thread", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		backgroundHandler = new Handler(thread.getLooper());

		// Hooks run after the layout is set, in order: getUiControls with a null root,
		// setupToolbar, then onReady.
		getUiControls(null);

		setupToolbar();

		onReady();

		/*
		 * Disable screenshot
		 */
		if(getResources().getBoolean(R.bool.disable_screenshot)) {
			// FLAG_SECURE blocks screenshots and display on non-secure screens.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	/**
	 * Hook for getting UI Controls into class variables after the layout is set
	 */
	public void getUiControls(View rootView) {}

	/**
	 * Setup the toolbar. Subclasses override this method to set up the Toolbar of their activity
	 */
	public void setupToolbar() {}

	/**
	 * Called at the end of initLayoutChecked, after the toolbar is set up.
	 */
	public void onReady() {}

	/**
	 * Template method; subclasses return false to stop initLayoutChecked after super.onCreate
	 * 
	 * @return boolean
	 */
	public boolean canContinueLaunch(){
		return true;
	}

	/**
	 * mainHandler exists only after initLayout, or initLayoutChecked with canContinueLaunch true;
	 * postTask needs one of those to have run.
	 */
	public void postTask(Runnable task){
		if (task != null) {
			mainHandler.post(task);
		}
	}

	public void postTaskDelayed(Runnable task, long delayMs){
		if(task != null){
			mainHandler.postDelayed(task, delayMs);
		}
	}

	public void cancelTask(Runnable task){
		if(task != null){
			mainHandler.removeCallbacks(task);
		}
	}

	public DialogQueue getDialogQueue() {
		// Created lazily, so the lifecycle callbacks work whichever of them runs first.
		if (dialogQueue == null) {
			dialogQueue = DialogQueue.forActivity(this);
		}

		return dialogQueue;
	}

	@Override
	protected void onPause() {
		super.onPause();

		getDialogQueue().markPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Queued dialogs are shown only after super.onResume has completed.
		getDialogQueue().resumeDialogs();
	}

	@Override
	protected void onDestroy() {
		if (backgroundHandler != null) {
			backgroundHandler.getLooper().quit();
		}

		super.onDestroy();
	}

	/**
	 * Show the Dialog if an OK is requires for user to dismiss
	 * 
	 * @param title
	 * @param msg
	 * @return
	 */
	public Dialog showOkDialog(String title, String msg) {
		return Utils.showDialog(this, title, msg, getString(R.string.ok), null, null);
	}

	/**
	 * Show the Dialog dialog
	 * 
	 * @param title
	 * @param msg
	 * @param positiveButton
	 * @param negativeButton
	 * @param handler
	 * @return
	 */
	public Dialog showDialog(String title, String msg, String positiveButton, String negativeButton, DialogInterface.OnClickListener handler) {
		return Utils.showDialog(this, title, msg, positiveButton, negativeButton, handler);
	}

	/**
	 * Set the color for status bar
	 */
	public void applyStatusBarColor(int colorResId) {
		// setStatusBarColor exists from API 21; on older versions this method does nothing. The
		// translucent flag must be cleared for the color to show.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			int colorValue = ColorUtils.resolveColor(this, colorResId);
			window.setStatusBarColor(colorValue);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getDialogQueue().markStateSaved(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		getDialogQueue().markStateSaved(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The configuration is stored only while paused, then replayed by resumeDialogs.
		getDialogQueue().setPendingConfiguration(newConfig);
	}
}
