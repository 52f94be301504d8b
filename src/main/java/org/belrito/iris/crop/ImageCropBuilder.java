/*
 * Builds the intent that starts CropImageActivity on a source image, with an optional output URI
 * and square aspect, and offers static helpers to pick or capture an image. Pickers use request
 * code 9162 below KitKat and 9163 otherwise, the camera uses 1200 and cropping uses 6709, so
 * result handlers must match these codes. Camera launches are wrapped in a Runnable passed to
 * PermissionHelper.runWithPermission and write to a timestamped .jpg under the log directory
 * through a FileProvider URI. That path is kept in the static imagePath for getImagePath.
 */
package org.belrito.iris.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;

import org.belrito.iris.activity.CropImageActivity;
import org.belrito.iris.calls.PermissionHelper;
import org.belrito.iris.util.FileProviderAuthorities;
import org.belrito.iris.util.Utils;

public class ImageCropBuilder {

    /**
     * One intent collects every builder call; createIntent sets its target class and returns this
     * same object.
     */
    private Intent intent;
    /**
     * Static and shared by all callers; each camera launch overwrites it, so getImagePath reflects
     * only the latest launch.
     */
    public static String imagePath;
    public static String defaultPath;

    public ImageCropBuilder(Uri data) {
        intent = new Intent();
        intent.setData(data);
    }

    public ImageCropBuilder setOutput(Uri uri) {
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        return this;
    }

    public ImageCropBuilder setAspectRatioSquare() {
        // Both extras set to 1 give a 1:1 ratio.
        intent.putExtra("aspect_x", 1);
        intent.putExtra("aspect_y", 1);
        return this;
    }

    public void start(Activity activity) {
        // The crop result comes back to the activity's onActivityResult under request code 6709.
        activity.startActivityForResult(createIntent(activity), 6709);
    }

    Intent createIntent(Context context) {
        intent.setClass(context, CropImageActivity.class);
        return intent;
    }

    /**
     * Returns null when the result carries no output extra.
     */
    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    public static Throwable getError(Intent result) {
        // Expects the "error" extra to be a Throwable; returns null when it is absent.
        return (Throwable) result.getSerializableExtra("error");
    }

    public static void pickImage(Activity activity) {
        // Separate request codes let the result handler tell ACTION_GET_CONTENT (9162) from
        // ACTION_OPEN_DOCUMENT (9163).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent filesPicker = new Intent();
            filesPicker.setType("image/*");
            filesPicker.setAction(Intent.ACTION_GET_CONTENT);
            activity.startActivityForResult(filesPicker, 9162);
        } else {
            Intent photoPicker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            photoPicker.addCategory(Intent.CATEGORY_OPENABLE);
            photoPicker.setType("image/*");
            activity.startActivityForResult(photoPicker, 9163);
        }
    }

    /**
     * Same as pickImage, but the result goes to the fragment's onActivityResult.
     */
    public static void pickImageFromFragment(Fragment fragment) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent filesPicker = new Intent();
            filesPicker.setType("image/*");
            filesPicker.setAction(Intent.ACTION_GET_CONTENT);
            fragment.startActivityForResult(filesPicker, 9162);
        } else {
            Intent photoPicker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            photoPicker.addCategory(Intent.CATEGORY_OPENABLE);
            photoPicker.setType("image/*");
            fragment.startActivityForResult(photoPicker, 9163);
        }
    }

    public static void captureImageFromFragment(Fragment fragment) {
        // The camera launch is deferred into a Runnable handed over with the fragment's activity.
        PermissionHelper.runWithPermission(fragment.getActivity(), openCamera(fragment));
    }

    private static Runnable openCamera(final Fragment fragment) {
        return new Runnable() {
            @Override
            public void run() {
                launchCameraForFragment(fragment);
            }
        };
    }

    private static void launchCameraForFragment(Fragment fragment) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Fragment captures go under attachments/sent, while activity captures go under Images.
        imagePath = Utils.getLogDirectory() + File.separator + "attachments" + File.separator + "sent";
        File folder = new File(imagePath);
        if (!folder.exists())
            folder.mkdirs();
        // The file is named from the current time in milliseconds, such as 123456.jpg.
        imagePath = imagePath + File.separator + String.valueOf(System.currentTimeMillis()) + ".jpg";

        // The camera app receives a content URI from the configured FileProvider authority rather
        // than a raw file path.
        Uri mUri = FileProvider.getUriForFile(
                fragment.getContext(),
                FileProviderAuthorities.getAuthority(fragment.getContext()),
                new File(imagePath));

        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
        // The result goes to the fragment under request code 1200, the same code launchCamera
        // uses.
        fragment.startActivityForResult(intent, 1200);
    }

    public static void captureImage(Activity activity) {
        PermissionHelper.runWithPermission(activity, openCamera(activity));
    }

    private static Runnable openCamera(final Activity activity) {
        return new Runnable() {
            @Override
            public void run() {
                launchCamera(activity);
            }
        };
    }

    private static void launchCamera(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Activity captures are kept in a separate Images folder under the log directory.
        imagePath = Utils.getLogDirectory() + File.separator + "Images" + File.separator;
        File folder = new File(imagePath);
        if (!folder.exists())
            folder.mkdirs();
        imagePath = imagePath + File.separator + String.valueOf(System.currentTimeMillis()) + ".jpg";

        Uri mUri = FileProvider.getUriForFile(
                activity,
                FileProviderAuthorities.getAuthority(activity),
                new File(imagePath));

        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
        activity.startActivityForResult(intent, 1200);
    }

    // Path of the file the last camera capture was asked to write to
    public static String getImagePath() {
        return imagePath;
    }
}
