package org.belrito.iris.attachments;

import static org.belrito.iris.app.DemoSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import ca.bell.btcmobile.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.belrito.iris.app.DemoSession;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.crop.ImageCropBuilder;
import org.belrito.iris.datamodel.db.AttachmentRecord;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragment.ChatFragment;
import org.belrito.iris.server.DemoServers;
import org.belrito.iris.server.UmsServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A photo sent in a conversation: the attachment server takes the upload, and the other user's
 * app stores the message with the uploaded copy.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTransferTest {

    @Test
    public void aPhotoReachesTheOtherUser() throws Exception {
        DemoServers demo = DemoServers.start();
        DemoSession session = DemoSession.signIn(demo, DemoServers.USER, DemoServers.PASSWORD);
        try {
            ChatFragment chat = session.openChat(UmsServer.PEER_USER);
            // The server's features, which the app reads at the device registration, offer the media picker.
            assertTrue(chat.getView().findViewById(R.id.sendMedia).hasOnClickListeners());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS,
                    Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION);
            ImageCropBuilder.captureImageFromFragment(chat);
            ByteArrayOutputStream photo = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
            Files.write(new File(ImageCropBuilder.getImagePath()).toPath(), photo.toByteArray());
            chat.onActivityResult(1200, Activity.RESULT_OK, null);
            waitFor(() -> received(DemoServers.USER) != null && received(DemoServers.USER).getMsgStatus() == 2);

            session.signOut();
            session = DemoSession.signIn(demo, UmsServer.PEER_USER, UmsServer.PEER_PASSWORD);
            session.push("NewText");
            waitFor(() -> received(DemoServers.USER) != null && received(DemoServers.USER).getAttachments() != null
                    && !received(DemoServers.USER).getAttachments().isEmpty());
            AttachmentRecord got = received(DemoServers.USER).getAttachments().get(0).getOriginal();
            assertTrue(got.getDownloadUrl().startsWith(demo.getServerAddress() + "attachments/"));
            assertEquals("image/jpeg", got.getContentType());
        } finally {
            session.signOut();
            demo.stop();
        }
    }

    private static MessageBean received(String from) {
        return MessageHistoryManager.getInstance().getAllMessages().stream()
                .filter(message -> from.equalsIgnoreCase(message.getFrom())).findFirst().orElse(null);
    }
}
