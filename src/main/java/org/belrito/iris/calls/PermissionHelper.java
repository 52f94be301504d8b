package org.belrito.iris.calls;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.belrito.iris.util.Utils;

/**
 * Runtime permissions: asks the user for the ones the app declares and has not been given, then
 * runs the work that needs them, or the work for a refusal.
 */
public class PermissionHelper {

    /**
     * The runtime permissions the app's jobs use; only those the manifest declares are asked for.
     * Shared storage needs a permission only before Android 10.
     */
    private static final String[] APP_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION};
    private static final String[] STORAGE_PERMISSIONS = Build.VERSION.SDK_INT >= 29 ? new String[0]
            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(String... permissions) {
        for (String permission : permissions) {
            if (!hasPermission(Utils.getContext(), permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    public static void runWithPermission(Activity activity, Runnable granted) {
        request(activity, APP_PERMISSIONS, granted, null);
    }

    public static void runWithPermission(Activity activity, Runnable granted, Runnable denied) {
        request(activity, APP_PERMISSIONS, granted, denied);
    }

    public static void runWithPermission(Activity activity, ViewGroup view, Runnable granted) {
        request(activity, APP_PERMISSIONS, granted, null);
    }

    public static void checkPermissions(Activity activity, Runnable granted, Runnable denied) {
        request(activity, APP_PERMISSIONS, granted, denied);
    }

    public static void checkPermissions(Activity activity) {
        request(activity, APP_PERMISSIONS, null, null);
    }

    public static void requestPermissions(Activity activity) {
        request(activity, APP_PERMISSIONS, null, null);
    }

    public static void runWithStoragePermission(Activity activity, Runnable granted, Runnable denied) {
        request(activity, STORAGE_PERMISSIONS, granted, denied);
    }

    public static void requestAudioPermission(Activity activity, Runnable granted) {
        request(activity, new String[]{Manifest.permission.RECORD_AUDIO}, granted, null);
    }

    public static void requestVideoPermission(Activity activity, Runnable granted) {
        request(activity, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, granted, null);
    }

    /**
     * With background data restricted for the app, messages and calls stop while it is not in
     * front; the user is taken to the system page that lifts the restriction.
     */
    public static void updateBackgroundDataState(Activity activity) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= 24 && manager != null
                && manager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) {
            activity.startActivity(new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }

    /**
     * Runs granted at once when nothing is missing. Otherwise the missing permissions are asked
     * for, and granted runs only if the user gives all of them, denied if not.
     */
    private static void request(Activity activity, String[] permissions, Runnable granted, Runnable denied) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (isDeclared(activity, permission) && !hasPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (granted != null) {
                granted.run();
            }
        } else if (activity instanceof FragmentActivity) {
            PermissionRequest fragment = new PermissionRequest();
            fragment.permissions = missing.toArray(new String[0]);
            fragment.granted = granted;
            fragment.denied = denied;
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                    .add(fragment, "PermissionRequest").commitAllowingStateLoss();
        } else if (activity != null) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1);
        }
    }

    private static boolean isDeclared(Context context, String permission) {
        try {
            String[] declared = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            return declared != null && Arrays.asList(declared).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A fragment without a view that asks for the permissions and hands the answer on.
     */
    public static class PermissionRequest extends Fragment {
        private String[] permissions;
        private Runnable granted;
        private Runnable denied;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                // Recreated by the system: the work to run is gone with the old instance.
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            } else {
                requestPermissions(permissions, 1);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] names, @NonNull int[] results) {
            boolean all = results.length > 0;
            for (int result : results) {
                all &= result == PackageManager.PERMISSION_GRANTED;
            }
            Runnable next = all ? granted : denied;
            if (next != null) {
                next.run();
            }
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
