/*
 * Keeps at most one indeterminate progress dialog, in a static field guarded by the class lock.
 * show creates it on the activity's UI thread, or just updates the message of one already showing.
 * hide clears the field and posts the dismissal to the dialog's window.
 */
package com.belrito.android.theme;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A progress dialog over the screen while a call operation runs (one at a time).
 */
public final class BlockingSpinner {

    private static ProgressDialog dialog;

    private BlockingSpinner() {
    }

    public static void show(final Activity activity, final int textResId, final boolean cancelable) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (BlockingSpinner.class) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.setMessage(activity.getString(textResId));
                        return;
                    }
                    dialog = ProgressDialog.show(activity, null, activity.getString(textResId), true, cancelable);
                }
            }
        });
    }

    public static synchronized void hide() {
        final ProgressDialog shown = dialog;
        // Cleared at once so that a later show builds a new dialog instead of reusing the one
        // being dismissed.
        dialog = null;
        if (shown != null) {
            shown.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    if (shown.isShowing()) {
                        shown.dismiss();
                    }
                }
            });
        }
    }
}
