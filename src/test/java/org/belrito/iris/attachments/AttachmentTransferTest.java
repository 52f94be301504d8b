package org.belrito.iris.attachments;

import static org.belrito.iris.app.DemoSession.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;

import ca.bell.btcmobile.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.belrito.iris.app.DemoSession;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.crop.ImageCropBuilder;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragment.AttachmentPreviewFragment;
import org.belrito.iris.fragment.ChatFragment;
import org.belrito.iris.server.DemoServers;
import org.belrito.iris.server.UmsServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A photo and a PDF sent in a conversation: the attachment server takes the uploads; the other
 * user opens the conversation from the list, and each attachment's download icon has the system's
 * download service store it in the app's public folder, from where the attachment opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AttachmentTransferTest.LegacyStorageRequest.class, qualifiers = "w320dp-h1280dp") // both rows shown
public class AttachmentTransferTest {

    /**
     * The host's download request as a device gives it to an app on legacy storage: a file in the
     * app's own public folder (Robolectric refuses all but the standard folders from Android 10 on).
     */
    @Implements(DownloadManager.Request.class)
    public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        @Override
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            return request.setDestinationUri(Uri.fromFile(new File(dir, subPath)));
        }
    }

    @Test
    public void aPhotoAndAPdfAreDownloadedAndOpenedByTheOtherUser() throws Exception {
        // As on a device, the public folders lie in the shared storage that the app's file provider shares.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        DemoServers demo = DemoServers.start();
        DemoSession session = DemoSession.signIn(demo, DemoServers.USER, DemoServers.PASSWORD);
        try {
            ChatFragment chat = session.openChat(UmsServer.PEER_USER);
            // The server's features, which the app reads at the device registration, offer the media picker.
            assertTrue(chat.getView().findViewById(R.id.sendMedia).hasOnClickListeners());
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS,
                    Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ImageCropBuilder.captureImageFromFragment(chat);
            ByteArrayOutputStream photo = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
            Files.write(new File(ImageCropBuilder.getImagePath()).toPath(), photo.toByteArray());
            chat.onActivityResult(1200, Activity.RESULT_OK, null);
            waitFor(() -> sent(1));
            // A document picked from the files, sent from its preview.
            File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "minutes.pdf");
            byte[] document = "%PDF-1.4\n1 0 obj << >> endobj\ntrailer << >>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
            Files.write(pdf.toPath(), document);
            chat.onActivityResult(9162, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
            ChatFragment sender = chat;
            waitFor(() -> sender.getChildFragmentManager().findFragmentByTag(AttachmentPreviewFragment.TAG) != null
                    && sender.getChildFragmentManager().findFragmentByTag(AttachmentPreviewFragment.TAG).getView() != null);
            sender.getChildFragmentManager().findFragmentByTag(AttachmentPreviewFragment.TAG).getView()
                    .findViewById(R.id.done).performClick();
            waitFor(() -> sent(2));

            session.signOut();
            session = DemoSession.signIn(demo, UmsServer.PEER_USER, UmsServer.PEER_PASSWORD);
            session.push("NewText");
            waitFor(() -> attachments().size() == 2);
            chat = session.openConversation("Dana Demo");
            List<AttachmentBean> received = attachments();
            for (int i = 0; i < received.size(); i++) {
                AttachmentBean attachment = received.get(i);
                byte[] file = downloadAndOpen(session, chat, attachment.getAttachmentId(), i);
                if ("application/pdf".equals(attachment.getOriginal().getContentType())) {
                    assertArrayEquals(document, file);
                } else {
                    assertEquals("image/jpeg", attachment.getOriginal().getContentType());
                    assertNotNull(ImageIO.read(new ByteArrayInputStream(file)));
                }
            }
        } finally {
            session.signOut();
            demo.stop();
        }
    }

    /**
     * Taps the attachment's download icon and serves the download as the system's download
     * service does (the file the server holds, which this returns, stored where the request
     * says); the file lies in the app's public folder, and the attachment, tapped, opens it.
     */
    private static byte[] downloadAndOpen(DemoSession session, ChatFragment chat, String attachmentId, int download)
            throws Exception {
        waitFor(() -> attachmentView(chat.getView(), attachmentId, R.id.attachment_download_icon) != null);
        attachmentView(chat.getView(), attachmentId, R.id.attachment_download_icon).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE));
        waitFor(() -> downloads.getRequestCount() > download);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(download));
        byte[] file;
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            file = in.readAllBytes();
        }
        File stored = new File(request.getDestination().getPath());
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), file);
        // Under the lock of the download manager's queries, so that the app's polling thread sees it.
        synchronized (ShadowDownloadManager.class) {
            request.setTotalSize(file.length);
            request.setBytesSoFar(file.length);
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }

        // The row shows the downloaded file, which its image opens.
        waitFor(() -> attachmentView(chat.getView(), attachmentId, R.id.attachment_image) != null
                && attachmentView(chat.getView(), attachmentId, R.id.attachment_image).hasOnClickListeners());
        File folder = new File(Environment.getExternalStoragePublicDirectory(
                RuntimeEnvironment.getApplication().getString(R.string.app_name)), "Downloads");
        assertEquals(folder, stored.getParentFile());
        shadowOf(session.home).clearNextStartedActivities();
        attachmentView(chat.getView(), attachmentId, R.id.attachment_image).performClick();
        Intent opened = shadowOf(session.home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The viewer finds the stored file through the app's file provider.
        try (Cursor shared = RuntimeEnvironment.getApplication().getContentResolver().query(opened.getData(), null, null, null, null)) {
            shared.moveToFirst();
            assertEquals(stored.getName(), shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length, shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
        return file;
    }

    /** The shown view of this id in the row of the attachment (whose image's parent holds its id). */
    private static View attachmentView(View root, String attachmentId, int id) {
        if (attachmentId.equals(root.getTag()) && root.findViewById(id) != null && root.findViewById(id).isShown()) {
            return root.findViewById(id);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = attachmentView(((ViewGroup) root).getChildAt(i), attachmentId, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean sent(int count) {
        return MessageHistoryManager.getInstance().getMessagesForWindow(UmsServer.PEER_USER).stream()
                .filter(message -> message.getAttachments() != null && !message.getAttachments().isEmpty()
                        && message.getMsgStatus() == 2).count() == count;
    }

    /** The received attachments, with their state as stored. */
    private static List<AttachmentBean> attachments() {
        return MessageHistoryManager.getInstance().getMessagesForWindow(DemoServers.USER).stream()
                .map(MessageBean::getAttachments).filter(list -> list != null && !list.isEmpty())
                .map(list -> list.get(0)).collect(Collectors.toList());
    }
}
