package org.belrito.iris.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The crop screen as ImageCropBuilder starts it: a square crop of the picked image lands in the
 * output file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActivityTest {

    @Test
    public void savesASquareCropOfTheImage() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File in = new File(dir, "picked.png");
        File out = new File(dir, "cropped.jpg");
        try (FileOutputStream stream = new FileOutputStream(in)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class)
                .setData(Uri.fromFile(in)).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out))
                .putExtra("aspect_x", 1).putExtra("aspect_y", 1);
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        waitForMainLooper();
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        for (int i = 0; i < 100 && !crop.isFinishing(); i++) {
            waitForMainLooper();
        }

        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Bitmap cropped;
        try (FileInputStream stream = new FileInputStream(out)) {
            cropped = BitmapFactory.decodeStream(stream);
        }
        assertEquals(cropped.getWidth(), cropped.getHeight());
    }

    private static void waitForMainLooper() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
