package org.belrito.iris.activity;

/**
 * Crops the image of the intent's data Uri into its MediaStore.EXTRA_OUTPUT Uri, at the ratio of
 * its "aspect_x"/"aspect_y" extras: the served android-crop activity (com.soundcloud.android:
 * android-crop) under the name the app starts. Returns RESULT_OK with the output Uri, or result
 * 404 with the Throwable under "error".
 */
public class CropImageActivity extends com.soundcloud.android.crop.CropImageActivity {
}
