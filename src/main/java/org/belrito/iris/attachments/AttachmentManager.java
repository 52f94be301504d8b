/*
 * Shared base for the attachment transfer managers. It keeps per-attachment upload and download
 * progress in two lazily created tables and announces each change as a local broadcast that
 * carries only the attachment id, so receivers read the value back through the public getters. It
 * also checks whether an attachment's file can be reached on the device and builds small Base64
 * PNG thumbnails from image URIs. It looks attachments up in the app database and builds two disk
 * caches on demand. Subclasses drive the transfers and call the protected update methods as work
 * proceeds; the tables and caches are plain fields created on first use without synchronization,
 * though each table is a Hashtable.
 */
package org.belrito.iris.attachments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.util.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.async.DiskCache;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.Utils;

/**
 * Base class that wraps various methods common to Download/Upload/Deletion of Attachments
 */
public abstract class AttachmentManager {

    private static final String TAG = "AttachmentManager";

    /**
     * The code point is above the 16-bit range, so toChars returns a surrogate pair and the string
     * has length two while showing one symbol.
     */
    public static final String
            CAMERA_ICON =
            new String(Character.toChars(128247));// Single char string for Camera unicode symbol.

    /**
     * Both caches stay null until getFullCache or getThumbnailCache first runs, so subclasses
     * should reach them through those getters rather than the fields.
     */
    private DiskCache fullCache;
    private DiskCache thumbnailCache;
    /**
     * Keyed by attachment id; an entry exists only from its first non-negative update until a
     * negative update removes it.
     */
    private Hashtable<String, TransferProgress> downloadProgress;
    private Hashtable<String, TransferProgress> uploadProgress;
    protected final Context context;

    public Context getContext() {
        return context;
    }

    public AttachmentManager(Context context) {
        this.context = context;
    }

    /**
     * Retrieve the current downloded progress of an attachment
     */
    public TransferProgress getDownloadProgress(String key) {
        // Created here too so the getter never throws on a fresh manager; an unknown key,
        // including any key before the first update, returns null.
        if (downloadProgress == null) {
            downloadProgress = new Hashtable<>();
        }
        return downloadProgress.get(key);
    }

    /**
     * Retrieve the current upload progress of an attachment
     */
    public TransferProgress getUploadProgress(String key) {
        if (uploadProgress == null) {
            uploadProgress = new Hashtable<>();
        }
        return uploadProgress.get(key);
    }

    /**
     * Update the download progress for this key; a negative progress removes the entry
     */
    protected final void updateDownloadProgress(String key, int progress) {
        // A null or empty key is ignored outright, with no table change and no broadcast.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (downloadProgress == null) {
            downloadProgress = new Hashtable<>();
        }
        // An entry is created even for a negative progress and then removed below, so a negative
        // update for an unknown key leaves the table unchanged but still broadcasts.
        TransferProgress
                obj =
                getDownloadProgress(key);
        if (obj == null) {
            obj = new TransferProgress(key, false);
            downloadProgress.put(key, obj);
        }
        if (progress >= 0) {
            obj.setProgress(progress);
        } else {
            downloadProgress.remove(key);
        }

        // The same action name is used for uploads and downloads, and the intent holds no progress
        // value, so receivers must query the getters; after a negative update they return null for
        // that id.
        Intent broadcastIntent = new Intent("download_upload_progress");
        broadcastIntent.putExtra("attachmentId", key);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    /**
     * Update the upload progress for this key; a negative progress removes the entry
     */
    protected final void updateUploadProgress(String key, int progress) {

        // Mirrors updateDownloadProgress, but new entries are flagged as uploads and kept in the
        // separate upload table.
        if (TextUtils.isEmpty(key)) {
            return;
        }

        if (uploadProgress == null) {
            uploadProgress = new Hashtable<>();
        }

        TransferProgress
                obj =
                getUploadProgress(key);
        if (obj == null) {
            obj = new TransferProgress(key, true);
            uploadProgress.put(key, obj);
        }
        if (progress >= 0) {
            obj.setProgress(progress);
        } else {
            uploadProgress.remove(key);
        }

        // Same broadcast action as downloads, so a receiver cannot tell from the intent alone
        // which table changed.
        Intent broadcastIntent = new Intent("download_upload_progress");
        broadcastIntent.putExtra("attachmentId", key);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    /**
     * Validates whether the file is available locally or not
     */
    public boolean isFileAvailable(AttachmentBean bean) {
        // A null bean, a provider refusing access or any other exception is logged and ends in
        // false.
        try {
            String value = bean.getFileLocation();
            if (value != null) {
                if (value.startsWith("content://")) {
                    Uri uri = Uri.parse(value);
                    ContentResolver cr = context.getContentResolver();
                    InputStream inputStream = cr.openInputStream(uri);
                    inputStream.close();
                    return true;
                } else {
                    // Other locations are stored URL-encoded, so they are decoded before being
                    // checked as a plain filesystem path.
                    value = Utils.urlDecode(value);
                    File file = new File(value);
                    return file.exists();
                }
            }
        } catch (Exception e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }
        // A null file location also lands here.
        return false;

    }

    /**
     * Utility class used to hold thumbnail metadata
     */
    public static class Thumbnail {

        private int width;
        private int height;
        private float aspectRatio;
        private String data;

        public Thumbnail(int width, int height, String data) {
            setSize(width, height);
            this.data = data;
        }

        /**
         * aspectRatio is width divided by height, for example 128x96 gives about 1.333; with
         * height 0 or below it keeps its old value, which is 0 for a new object.
         */
        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
            if (height > 0) {
                this.aspectRatio = ((float) width / (float) height);
            }
        }

        public float getAspectRatio() {
            return aspectRatio;
        }

        public String getData() {
            return data;
        }

    }


    /**
     * Method that generates a thumbnail from the given uri
     */
    public Thumbnail generateThumbnail(Uri uri) {
        // Any exception thrown during decoding, scaling or encoding is caught by the outer handler
        // and turns into a null result.
        try {

            AppLog.logDebug(TAG, "Starting generating thumbnail");

            Bitmap bitmap = null;

            // Starts at 128 pixels for the longest side and shrinks by 20% each pass until the
            // encoded output fits.
            int thumbnailMaxSize = 128;// Max length of the longest side in pixels

            // This limit applies to the bytes of the Base64 string, not to the raw PNG bytes.
            final int THUMBNAIL_MAX_SIZE = 32000;
            ContentResolver cr = context.getContentResolver();
            try {
                // The full-size decode is tried first; only an OutOfMemoryError falls back to a
                // sampled decode aimed at 128x128.
                bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
            } catch (OutOfMemoryError e) {
                AppLog.logException(TAG, e.getMessage(), e);

                bitmap = AttachmentUtils.decodeSampledBitmap(context, uri, 128, 128);

            }
            if (bitmap == null) {
                AppLog.logDebug(TAG, "bitmap is null " + uri.getPath());
                return null;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            String
                    print_size =
                    "[Max size::" + thumbnailMaxSize + "[Thumbnail Max Size in bytes::"
                            + THUMBNAIL_MAX_SIZE + "],[Original Height::" + height
                            + "],[Original Width::" + width;
            AppLog.logDebug(TAG, print_size);

            byte[] byteArray;
            Bitmap extracted = null;
            while (true) {
                // Example: a 1000x500 image has longest 1000 > 128, so height = 128 / (1000/500) =
                // 64 and width = 128. The next pass scales from these reduced sizes, giving
                // 102x51.
                int longest = (height > width) ? height : width;

                //check if the bitmap is larger than the required size
                if (longest > thumbnailMaxSize) {

                    if (longest == width) {
                        height = (int) (thumbnailMaxSize / ((float) longest / height));
                        width = thumbnailMaxSize;
                    } else {
                        width = (int) (thumbnailMaxSize / ((float) longest / width));
                        height = thumbnailMaxSize;
                    }

                    print_size =
                            "[Max size::" + thumbnailMaxSize + "[Longest::" + longest + "],[Height::"
                                    + height + "],[Width::" + width;
                    AppLog.logDebug(TAG, print_size);

                    // Each pass extracts from the original bitmap, not from the previous smaller
                    // result, so quality does not degrade across passes.
                    extracted = ThumbnailUtils.extractThumbnail(bitmap, width, height);
                } else {
                    // When the image already fits, the source bitmap itself is compressed and no
                    // copy is made.
                    extracted = bitmap;
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so Android ignores the quality value of 90 here.
                extracted.compress(Bitmap.CompressFormat.PNG, 90, baos);
                byteArray = baos.toByteArray();

                AppLog.logDebug(TAG, "Before encoding Thumbnail size " + byteArray.length);

                // NO_WRAP keeps the string free of line breaks, so its length is just the encoded
                // size, four characters per three bytes rounded up.
                String base64 = Base64.encodeToString(byteArray, Base64.NO_WRAP);

                AppLog.logDebug(TAG, "Thumbnail size:" + base64.getBytes().length);
                AppLog.logDebug(TAG, "-----------------------------------");

                if (base64 == null) {
                    continue;
                } else if (base64.getBytes().length < THUMBNAIL_MAX_SIZE) {
                    bitmap.recycle();
                    baos.close();
                    extracted.recycle();
                    return new Thumbnail(width, height, base64);
                }

                //reduce the size and try again
                thumbnailMaxSize = (int) (thumbnailMaxSize * 0.8d);

                // Only the scaled copy is freed before retrying; the source bitmap must stay alive
                // because the next pass extracts from it again.
                if (extracted != bitmap) {
                    extracted.recycle();
                }
                baos.close();
            }
        } catch (Exception e) {
            AppLog.logException(TAG, e.getMessage(), e);

        }
        return null;
    }

    /**
     * Method that returns an attachment from the DB given the attachment id
     */
    public AttachmentBean getAttachmentById(String attachmentId) {
        // The application object is cast to IrisApp; when it has no database, the lookup yields
        // null rather than an error.
        IrisApp mApplication = (IrisApp) context.getApplicationContext();
        DatabaseManager dbManager = mApplication.getDatabase();
        if (dbManager != null) {
            return dbManager.getAttachmentByKey(attachmentId);
        }
        return null;
    }

    /**
     * Method that returns an attachment from the DB given the server id
     */
    public AttachmentBean getAttachmentByServerId(String messageId) {
        IrisApp mApplication = (IrisApp) context.getApplicationContext();
        DatabaseManager dbManager = mApplication.getDatabase();
        if (dbManager != null) {
            return dbManager.getAttachmentByMessageId(messageId);
        }
        return null;
    }

    public DiskCache getFullCache() {
        if (fullCache == null) {
            // Built on first request under the "attachments" name with a 0.2 memory fraction; the
            // thumbnail cache uses its own name with the same fraction.
            DiskCache.DiskCacheBuilder builder = (new DiskCache.DiskCacheBuilder(context,
                                                                                 "attachments"));
            builder.setMemoryFraction(0.2f);
            fullCache = new DiskCache(builder);
        }
        return fullCache;
    }

    public DiskCache getThumbnailCache() {
        if (thumbnailCache == null) {
            DiskCache.DiskCacheBuilder builder = (new DiskCache.DiskCacheBuilder(context,
                                                                                 "attachments_thumbnail"));
            builder.setMemoryFraction(0.2f);
            thumbnailCache = new DiskCache(builder);
        }
        return thumbnailCache;
    }

    /**
     * Utility method that decodes a BASE64 encoded image and reads its bounds
     *
     * @param from a base64 encoded image string
     *
     * @return rect with the image size, or null if it could not be decoded
     */
    public Rect decodeImageBounds(Object from) {
        byte[] imageBits = null;
        try {
            // A non-String argument throws ClassCastException and bad Base64 throws
            // IllegalArgumentException; both are logged, leaving imageBits null so the method
            // returns null.
            String str = (String) from;
            imageBits = Base64.decode(str, Base64.DEFAULT);
        } catch (Exception e) {
            AppLog.logException(TAG, e.getMessage(), e);
        }
        if (imageBits != null) {
            // So that we don't load the bitmap in memory
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds fills only outWidth and outHeight, so no pixel memory is
            // allocated for the image.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imageBits, 0, imageBits.length, options);
            return new Rect(0, 0, options.outWidth, options.outHeight);
        }
        return null;
    }

    /**
     * Callers persist the ordinal of these constants as the attachment state, so reordering them
     * would change the meaning of stored values.
     */
    public enum TransferState {
        STATE_UPLOAD_INPROGRESS,
        STATE_DOWNLOAD_INPROGRESS,
        STATE_UPLOAD_ERROR,
        STATE_DOWNLOAD_ERROR,
        STATE_UPLOAD_COMPLETED,
        STATE_DOWNLOAD_COMPLETED
    }


}
