/*
 * Controls app logging, log sharing and crash reporting from a singleton bound to the application
 * context. initLogging reads the build's force-disable flag and the user's logging preference. It
 * then sets up logcat and file logging, loader and fragment debug logging, HTTP headers and the
 * calling SDK's logging; setLoggingEnabled stores the preference and reruns it. sendLogs checks
 * storage permission, flushes the file log and emails the log archive, falling back to the newest
 * zip in the log directory when the archive is not found. getInstance(Context) must run once
 * before the no-argument getInstance returns anything but null.
 */
package org.belrito.iris.debug;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;

import org.belrito.iris.callbacks.CallingModuleManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.calls.PermissionHelper;
import org.belrito.iris.util.FileProviderAuthorities;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class DebugManager {
    private static DebugManager instance;

    //
    // Public variables
    //
    public static boolean loggingEnabled = true;

    //
    // Private variables
    //
    private Context context;

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever is passed.
     */
    public static DebugManager getInstance(Context pContext) {
        if (instance == null) {
            instance = new DebugManager(pContext);
        }
        return instance;
    }

    public static DebugManager getInstance() {
        return instance;
    }

    //
    // Private constructor
    //
    private DebugManager() {
    }

    private DebugManager(Context pContext) {
        // The application context is kept rather than the passed one, so an activity passed in is
        // not retained.
        context = pContext.getApplicationContext();
    }

    public boolean isLoggingEnabled() {
        // Logging is off when "disable_logging" is set; otherwise the stored "enable_logging" preference decides
        return !context.getResources().getBoolean(R.bool.disable_logging)
                && PreferenceUtil.getBoolean("enable_logging", DebugManager.loggingEnabled);
    }

    public void initLogging(Context pContext) {
        // If "disable_logging" is true, logging is switched off and debug logging stays disabled
        boolean forceDisableLogging = pContext.getResources().getBoolean(R.bool.disable_logging);
        boolean debugLoggingEnabled = false;
        if (!forceDisableLogging) {
            try {
                AppLog.enableLogcat();
                // Supplies the version name for the file log header. A lookup failure lands in the
                // catch below, after logcat was already enabled, and debug logging then stays
                // false.
                PackageInfo packageInfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
                AppLog.initFileLogger(
                        pContext.getString(pContext.getApplicationInfo().labelRes),
                        packageInfo.versionName,
                        "",
                        pContext.getExternalFilesDir(null));
                // Only once the file logger exists: other threads log from the start.
                AppLog.enableFileLogging();
                // Debug logging follows the stored preference, which defaults to the static
                // loggingEnabled flag.
                debugLoggingEnabled = PreferenceUtil.getBoolean("enable_logging", DebugManager.loggingEnabled);
            } catch (Exception pEx) {
                AppLog.logException("DebugUtil", pEx.getMessage(), pEx);
            }
        } else {
            // Both log outputs are switched off and debugLoggingEnabled stays false.
            AppLog.disableLogcat();
            AppLog.disableFileLogging();
        }

        LoaderManager.enableDebugLogging(debugLoggingEnabled);
        FragmentManager.enableDebugLogging(debugLoggingEnabled);
        // These steps run on both branches, even after a caught setup failure.
        HttpManager.getInstance().updateHttpClientHeaders();
        // SDK logging follows only the build flag, not the user preference. Example: build flag
        // off and preference off still passes true.
        updateSdkLogging(!forceDisableLogging);
    }

    public void setLoggingEnabled(boolean pEnabled) {
        PreferenceUtil.setBoolean("enable_logging", pEnabled);
        initLogging(context);
    }

    public void sendLogs(final Activity activity) {
        // Permission state is captured before the request, so the send step knows whether it was
        // just granted.
        boolean storagePermissionsMissing = !(PermissionHelper.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) && PermissionHelper.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        if (storagePermissionsMissing) {
            AppLog.logDebug("DebugUtil","Permission not granted for external storage");
        }
        PermissionHelper.runWithStoragePermission(activity,
                () -> sendLogsAfterPermission(activity, storagePermissionsMissing),
                null
        );
    }
    private void sendLogsAfterPermission(Activity activity, boolean storagePermissionsMissing){
        // Locks on the activity, so overlapping sends from the same activity run one at a time.
        synchronized (activity) {
            if (storagePermissionsMissing) {
                // If permission was only just granted, logging is initialised again now that
                // external storage is available.
                initLogging(context);
                AppLog.logDebug("DebugUtil", "Permission is granted for external storage \n Start logging");
            }
            AppLog.logDebug("DebugUtil", "send logs");
            // Flushed first so that pending log output reaches the file before the archive is
            // read.
            AppLog.flushFileLog();
            String logHeader = null;
            String logContent = null;
            try {
                logHeader = Utils.getLogHeader(activity);
                logContent = Utils.getLogContent(activity);

                final Context applicationContext = activity.getApplicationContext();
                applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
                // The archive is shared as a FileProvider URI under the app's authority rather
                // than as a raw path.
                Uri zipUri = FileProvider.getUriForFile(
                        applicationContext,
                        FileProviderAuthorities.getAuthority(applicationContext),
                        AppLog.getLogArchive());

                Utils.sendZipEmail(
                        activity,
                        logHeader,
                        logContent,
                        activity.getResources().getStringArray(R.array.log_to_list),
                        zipUri);
            } catch (FileNotFoundException fileNotFound) {
                // Fall back to the most recent zipped log, if any
                File zipFile = findLatestLogZip();
                if (zipFile != null) {
                    String filePath = zipFile.getAbsolutePath();
                    Uri zipUri = FileProvider.getUriForFile(
                            context,
                            FileProviderAuthorities.getAuthority(context),
                            new File(filePath.toString().replace("file://", "")));
                    Utils.sendZipEmail(
                            activity,
                            logHeader,
                            logContent,
                            activity.getResources().getStringArray(R.array.log_to_list),
                            zipUri);
                } else {
                    // The email still goes out with the header and content, but without an
                    // attachment.
                    AppLog.logDebug("DebugUtil", "There is no log file to attach");
                    Utils.sendZipEmail(
                            activity,
                            logHeader,
                            logContent,
                            activity.getResources().getStringArray(R.array.log_to_list),
                            null);
                }
            } catch (Exception e) {
                // Any other failure is only logged.
                AppLog.logException("DebugUtil", e.getMessage(), e);
            }
        }
    }

    private File findLatestLogZip() {
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.toLowerCase().endsWith(".zip")) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        File logDirectory = AppLog.getLogDirectory();
        File files[] = logDirectory.listFiles(filenameFilter);

        // A null listing covers a missing or unreadable directory.
        if (files == null || files.length == 0)
            return null;

        // Keeps the file with the latest modification time; on a tie, the earlier-listed file
        // stays.
        File lastModifiedFile = files[0];
        for (int i = 1; i < files.length; i++)
            if (lastModifiedFile.lastModified() < files[i].lastModified())
                lastModifiedFile = files[i];

        return lastModifiedFile;
    }

    public void initCrashReporting(Context pContext, boolean pSdkEnabled) {
        // Crash reporting starts only when the build flag is on and the "crash_reporting"
        // preference, which defaults to true, is set.
        boolean CRASHLYTICS_ENABLE = pContext.getResources().getBoolean(R.bool.ENABLE_CRASHLYTICS);
        AppLog.logDebug("DebugUtil", "==========>false:" + CRASHLYTICS_ENABLE);
        if (CRASHLYTICS_ENABLE) {
            if (PreferenceUtil.getBoolean("crash_reporting", true)) {
                Fabric.with(pContext, new Crashlytics());
            }
        }
    }

    public void updateSdkLogging(boolean pLogggingEnabled) {
        try {
            // The SDK gets the same flag for both of its logging arguments, plus the internal
            // version string; a failure is only logged.
            CallingModuleManager.getInstance().applyLoggingInfo(pLogggingEnabled, pLogggingEnabled, context.getString(R.string.internal_app_version));
        } catch (Exception pEx) {
            AppLog.logException("DebugUtil", pEx.getMessage(), pEx);
        }
    }

}
