/*
 * Shows the app's alert dialogs, chosen by a type string carried in the launching intent, and
 * keeps itself open only while at least one of them is tracked. A static map from dialog type to
 * dialog is shared by every instance, so entries survive when an instance is destroyed. A new
 * instance re-creates each tracked dialog in onCreate before handling its intent. Button and
 * cancel handlers go through dismissDialog, which drops the entry and calls refreshDialogs;
 * refreshDialogs re-shows hidden dialogs or finishes the activity once nothing remains.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.util.AppLog;

import org.belrito.common.ui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DialogActivity extends Activity {

    private static final String logTag = AppLog.getCoreTag(DialogActivity.class);
    private static boolean secureWindow;
    private static HashMap<String, CustomAlertDialog> activeDialogs = 
    		new HashMap<String, CustomAlertDialog>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AppLog.logDebug(logTag, "DialogActivity:onCreate");
        
        // When secureWindow is set, FLAG_SECURE keeps the window's content out of screenshots and
        // non-secure displays, which covers every dialog this instance shows.
        if (secureWindow) {
            getWindow()
                    .setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        
        // Dialogs still tracked from an earlier instance are rebuilt on this one.
        for (String trackedType : new ArrayList<String>(activeDialogs.keySet())) {
            showDialog(trackedType);
        }
        
        // Runs after the rebuild loop, so a type already tracked is built again here and the new
        // dialog replaces the earlier entry.
        handleIntent(getIntent());
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        AppLog.logDebug(logTag, "DialogActivity:onNewIntent");
        
        // Stores the new intent so that a later getIntent() returns it rather than the one the
        // activity was first launched with.
        setIntent(intent);
        handleIntent(intent);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Coming back to the foreground re-shows any tracked dialog that is no longer on screen,
        // or finishes the activity when none is tracked.
        refreshDialogs();
    }
    
    private void handleIntent(Intent intent) {
        
        String intentAction = intent.getAction();
        // The action is compared case-insensitively. An intent with any other action, or with an
        // empty type, only refreshes; if the map is empty, that finishes the activity at once.
        if (!"com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG".equalsIgnoreCase(intentAction)) {
            // Don't create alert dialog for other intents
            refreshDialogs();
            return;
        }
        
        String dialogType = intent.getStringExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE");
        if (!TextUtils.isEmpty(dialogType)) {
            showDialog(dialogType);
        } else {
            refreshDialogs();
        }
    }
    
    private void dismissDialog(final String dialogType, DialogInterface dialog) {
        
        // The entry is removed before refreshDialogs runs, so that pass neither re-shows this
        // dialog nor counts it as still open. Removing the last entry finishes the activity.
        activeDialogs.remove(dialogType);

        // A failed dismiss is swallowed, so the map and the activity state are still refreshed.
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            
            // Dismissing failed, ignore
        }
        
        refreshDialogs();
    }
    
    /**
     * Determine whether dialog Activity be will finished or shown again base on
     * active dialogs count.
     */
    private void refreshDialogs() {
        
        // An empty map is checked first, so the loop below only runs when there is something to
        // re-show.
        if (activeDialogs.isEmpty()) {
            finishActivity();
            return;
        }
        
        // flag for checking if any dialog rendered
        boolean hasOngoingDialog = false;
        Iterator<String> iterator = activeDialogs.keySet().iterator();
        while (iterator.hasNext()) {
            
            String dialogKey = iterator.next();
            CustomAlertDialog dialog = activeDialogs.get(dialogKey);
            
            // skip keys without a dialog
            if (dialog == null) {
                continue;
            }
            
            // dialog is not null
            hasOngoingDialog = true;
            
            // show the dialog again if it isn't shown on screen
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

        // no on-going dialog found, finish dialog activity
        if (!hasOngoingDialog) {
            finishActivity();
        }
    }
    
    private void finishActivity() {
        finish();
    }
    
    @Override
    protected void onDestroy() {
        AppLog.logDebug(logTag, "DialogActivity:onDestroy");
        
        // Showing dialogs are dismissed but their entries stay in the static map, so a new
        // instance rebuilds them in onCreate.
        for (CustomAlertDialog dialog : activeDialogs.values()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        
        super.onDestroy();
    }
    
    /**
     * This method based on dialogType to create a proper AlertDialog at very
     * beginning.
     * 
     * @param dialogType AlertDialog type, which be used for detecting dialog
     *            type at dismiss() method.
     */
    private void showDialog(final String dialogType) {
        
        final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
        
        // The type selects the title and message. For example, "EMERGENCY_DIALOG" gets the
        // emergency title and short warning text with a single OK button. A type that matches none
        // of the branches still gets a dialog, with only the OK button and no text.
        if (dialogType.equals("ANYWHERE DIALOG")) {
            
            // Get the title string;
            String title;
            try {
                // The title resource is formatted with the feature name. If that throws, the plain
                // resource is used instead, and the message below follows the same fallback.
                title = getString(R.string.broadworks_anywhere_reminder_title,
                                  getString(R.string.callsettings_broadworks_anywhere));
            } catch (Exception e) {
                title = getString(R.string.broadworks_anywhere_reminder_title);
            }
            
            // Get the message string;
            String message;
            try {
                message = getString(R.string.broadworks_anywhere_reminder,
                                    getString(R.string.callsettings_broadworks_anywhere));
            } catch (Exception e) {
                message = getString(R.string.broadworks_anywhere_reminder);
            }
            
            builder.setTitle(title)
                   .setMessage(message);
        } else if (dialogType.equals("EMERGENCY_DIALOG")) {
            builder.setMessage(R.string.emergency_warning_text_short)
                   .setTitle(R.string.emergency_warning_title);
        } else if (dialogType.equals("WELCOME_DIALOG")) {
            builder.setMessage(R.string.welcome_text_short)
                   .setTitle(R.string.welcome_title);
        } else if (dialogType.equals("WIFI_DIALOG")) {
            builder.setMessage(R.string.wifi_text_short);
        }

        // Non-WIFI types get a single OK button that only dismisses. The WIFI dialog instead gets
        // call, cancel and back-out handlers.
        if (!dialogType.equals("WIFI_DIALOG")) {
            builder.setPositiveButton(R.string.call_ok, new DialogInterface.OnClickListener() {
    
                @Override
                public void onClick(DialogInterface dialog, int which) {
    
                    dismissDialog(dialogType, dialog);
                }
            });
        } else {
            builder.setPositiveButton(R.string.wifi_btn_ok, new DialogInterface.OnClickListener() {
    
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The stored emergency number is cleared before the call is placed, so no
                    // later dialog reuses it. The call is made only when a number is actually
                    // stored.
                    String number = Call911Manager.getLastEmergencyNumber();
                    if (!TextUtils.isEmpty(number)) {
                        Call911Manager.setLastEmergencyNumber(null);
                        CallHelper helper = new CallHelper(DialogActivity.this);
                        helper.makeVoIPCallBypassEmergencyCheck(number);
                    }
                    dismissDialog(dialogType, dialog);
                }
            });
            
            builder.setNegativeButton(R.string.call_cancel, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Cancel and back-out both clear the stored number without calling, so it
                    // cannot carry over to a later WIFI dialog.
                    Call911Manager.setLastEmergencyNumber(null);
                    dismissDialog(dialogType, dialog);
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {

                    Call911Manager.setLastEmergencyNumber(null);
                    dismissDialog(dialogType, dialog);
                }
            });
        }
        
        CustomAlertDialog dialog = builder.create();
        dialog.show();
        // Stored after show(). A second dialog of the same type replaces the earlier map entry,
        // and the earlier dialog is dismissed.
        CustomAlertDialog previous = activeDialogs.put(dialogType, dialog);
        if (previous != null && previous != dialog && previous.isShowing()) {
            previous.dismiss();
        }
    }

}
