package org.belrito.iris.fragment;

import static org.belrito.iris.app.DemoSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import ca.bell.btcmobile.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.belrito.iris.activity.CropImageActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.DemoSession;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.server.DemoServers;
import org.belrito.iris.util.FileProviderAuthorities;
import org.belrito.iris.util.PreferenceUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/**
 * The profile picture, as the profile screen sets it: an image picked from the gallery goes
 * through the crop screen (ImageCropBuilder) and becomes the user's square avatar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePictureTest {

    @Test
    public void aPickedImageIsCroppedIntoTheAvatar() throws Exception {
        pickAvatar(300, 200);
    }

    // A crop already of the avatar's size (4/5 of a 320 square) is saved as it is, without a crash.
    @Test
    public void aCropOfTheAvatarsSizeIsSavedAsItIs() throws Exception {
        pickAvatar(320, 320);
    }

    /** Picks an image of the given size, crops it as the crop screen frames it, and checks the saved avatar's size. */
    private void pickAvatar(int width, int height) throws Exception {
        DemoServers demo = DemoServers.start();
        DemoSession session = DemoSession.signIn(demo, DemoServers.USER, DemoServers.PASSWORD);
        try {
            HomeScreenActivity home = session.home;
            File picked = new File(home.getCacheDir(), "picked.png");
            try (FileOutputStream out = new FileOutputStream(picked)) {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The licensed sign-in's last step (LoginHelper.setStoredUserName) gives the user a vCard folder.
            ((IrisApp) home.getApplication()).copyVcardsTo(DemoServers.USER);
            waitFor(() -> PreferenceUtil.getStringPreference("VCARD_LOC", null) != null);
            home.openUserProfile();
            waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(UserProfileFragment.TAG) != null
                    && home.getSupportFragmentManager().findFragmentByTag(UserProfileFragment.TAG).isVisible());
            ((UserProfileFragment) home.getSupportFragmentManager().findFragmentByTag(UserProfileFragment.TAG))
                    .onMenuItemClick(new RoboMenuItem(R.id.gallery));
            ShadowActivity screen = shadowOf(home);
            Intent pick = screen.getNextStartedActivityForResult().intent;
            screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            Intent cropping = screen.getNextStartedActivityForResult().intent;
            Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
            // Done counts once the image is loaded and framed.
            waitFor(() -> crop.isFinishing() || !crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick());
            screen.receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

            File avatar = new File(PreferenceUtil.getStringPreference("VCARD_LOC", null),
                    HttpManager.getInstance().getUserJid().toLowerCase() + ".png");
            waitFor(avatar::exists);
            Bitmap saved;
            try (FileInputStream in = new FileInputStream(avatar)) {
                saved = BitmapFactory.decodeStream(in);
            }
            assertEquals(FileProviderAuthorities.getAvatarSize(), saved.getWidth());
            assertEquals(FileProviderAuthorities.getAvatarSize(), saved.getHeight());
        } finally {
            session.signOut();
            demo.stop();
        }
    }
}
