/*
 * Fetches the user's call history through the call-settings feature system, stores it in the app
 * database and reads it back, alongside a small in-memory map of labelled entries. requestCallLogs
 * dispatches a request for the first enabled call-log feature, preferring enhanced over basic.
 * syncCallLogsToDb later copies that feature's data into the database on a background thread and
 * announces the update through an observer URI. The singleton is built from Utils.getContext() on
 * first use, and release clears both the context and the instance, so the next getInstance builds
 * a new one.
 */
package org.belrito.iris.calls;

import android.content.Context;
import android.net.Uri;

import com.belrito.android.util.AppLog;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.CallLogs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calls.CallSettingsManager.FeatureState;
import org.belrito.iris.datamodel.db.CallLog;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class CallLogManager {
    //
    // Private variables
    //
    private Context context;
    /**
     * Keyed by the label passed to putEntry; cleared whenever loadCallLogs finds stored logs.
     */
    private HashMap<String, CallLogEntry> entries = new HashMap<String, CallLogEntry>();
    private static CallLogManager instance;

    //
    // Constructor
    //
    private CallLogManager(Context pContext) {
        context = pContext;
    }


    //
    // Public types
    //
    public class CallLogEntry {
        private String label;
        private String value;
        private String extra;

        public CallLogEntry(String pLabel, String pValue, String pExtra) {
            label = pLabel;
            value = pValue;
            extra = pExtra;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        public String getExtra() {
            return extra;
        }
    }

    public static CallLogManager getInstance() {
        if (instance == null) {
            instance = new CallLogManager(Utils.getContext());
        }
        return instance;
    }

    /**
     * After release, loadCallLogs on this object returns null because its context is gone.
     */
    public void release() {
        context = null;
        instance = null;
    }


    /**
     * Method to find CallLog feature data
     *
     * @return the first enabled call log feature, or null
     */
    private FeatureState<?> findCallLogFeature() {
        // Enhanced call logs are checked before basic ones. A missing or disabled feature is skipped.
        FeatureState<?> feature = CallSettingsManager.getInstance().getFeature(CallSettingsManager.ENHANCED_CALL_LOGS);
        if (feature != null && feature.isEnabled()) {
            return feature;
        }
        feature = CallSettingsManager.getInstance().getFeature(CallSettingsManager.BASIC_CALL_LOGS);
        if (feature != null && feature.isEnabled()) {
            return feature;
        } else {
            return null;
        }
    }

    /**
     * calllogs obtained by making xsi call in background
     */
    public void requestCallLogs() {
        FeatureState<?> feature = findCallLogFeature();
        if (feature != null) {
            AppLog.logVerbose("CallHistoryManager", "Requesting for Call log data");
            feature.reset();
            CallSettingsManager.getInstance().dispatchFeatureRequest(feature);
        } else {
            AppLog.logVerbose("CallHistoryManager", "CallLog feature data is null");
            // With no enabled feature, observers get the dismiss-progress URI so that a screen
            // waiting on a fetch is released.
            Uri DismissProgress = Uri.parse("observer:dismissprogress");
            CallSettingsManager.getInstance().dispatchChange(false, DismissProgress);
        }
    }

    private File getCallLogFile() {
        // The folder comes from the "VCARD_LOC" preference, and the file inside it is always named
        // call_logs.
        String callLogFolderPath = PreferenceUtil.getCommonString("VCARD_LOC", null);
        return new File(callLogFolderPath, "call_logs");
    }


    /**
     * Delete the call log file from storage.
     */
    public void deleteCallLogFile() {
        File callLogInfoFile = getCallLogFile();
        // Does nothing when the file is absent; the result of delete is not checked.
        if (callLogInfoFile.exists()) {
            AppLog.logDebug("CallHistoryManager", "delete call log file");
            callLogInfoFile.delete();
        }
    }



    public void syncCallLogsToDb() {
        // The context is captured before the thread starts.
        final Context appContext = context;


        // Loading data in thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Get the call log information
                FeatureState<?> feature = findCallLogFeature();
                    CallLogs response = null;
                // Reads whatever data the enabled feature holds at this moment; if there is no
                // feature or no data, response stays null and nothing is written.
                if (feature != null && feature.getData() != null) {
                    //Extract response object from feature data
                    response = (CallLogs) feature.getData();
                }

                if (response != null && response.getCallLogs() != null) {
                    ArrayList<CallLogInfo> callLogs = response.getCallLogs();
                    if (callLogs != null) {
                        DatabaseManager dbManager = ((IrisApp)appContext.getApplicationContext()).getDatabase();
                        if (dbManager != null) {
                            // A non-empty list is saved, while an empty one clears the stored call
                            // logs, so an empty server reply empties the table.
                            if(callLogs.size() > 0) {
                                dbManager.saveCallLogs(callLogs);
                            } else {
                                dbManager.deleteAllCallLogs();
                            }
                        }
                    }
                }
                // Sent whether or not anything was written, so observers hear that the sync pass
                // ended.
                Uri callLogsUpdated = Uri.parse("observer:calllogs_update/write");
                CallSettingsManager.getInstance().dispatchChange(false, callLogsUpdated);
            }
        }).start();

    }

    /**
     * Loads the call logs stored in the database and clears the cached entries when any are found.
     *
     * @return the stored call logs, or null if there are none
     */
    public List<CallLog> loadCallLogs() {
        // Null after release.
        if (context == null) {
            return null;
        }

        DatabaseManager dbManager = ((IrisApp)context.getApplicationContext()).getDatabase();
        if (dbManager != null) {
            List<CallLog> callLogs = dbManager.getCallLogs();
            // An empty result returns null, just like a missing database, and the entry map is
            // left untouched.
            if (callLogs != null && callLogs.size() > 0) {
                entries.clear();
                return callLogs;
            }
        }

        return null;
    }


    public boolean hasEntry(String pLabel) {
        return entries.containsKey(pLabel);
    }

    public void putEntry(String pLabel, String pValue, String pExtra, String pExtra2) {
        // The stored entry takes pValue as its label, pExtra as its value and pExtra2 as its
        // extra; pLabel is used only as the map key.
        entries.put(pLabel, new CallLogEntry(pValue, pExtra, pExtra2));
    }





    public CallLogEntry getEntry(CallLog pCallLog) {
        // Looks up by the call log's number, so it finds only entries whose putEntry label was
        // that number.
        CallLogEntry res = entries.get(pCallLog.getNumber());
        return res;
    }
}
