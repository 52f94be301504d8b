/*
 * Chat attachments are downloaded in three asynchronous steps. First a hub token comes from the
 * session manager; then the attachment server is asked, through a Retrofit service whose base URL
 * comes from the first attachment URL seen, for the actual download location; that location is
 * then handed to Android's DownloadManager. A background thread polls DownloadManager and turns
 * progress, completion and failure into progress updates, stored attachment state and a local
 * broadcast. The shared instance keeps the Retrofit service, a five-thread executor used for the
 * location request and the system DownloadManager.
 */
package org.belrito.iris.attachments;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calls.PermissionHelper;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.http.AttachmentDownloadInterface;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * It acts as its own listener: download passes this, so token and location failures land in
 * onDownloadFailed below.
 */
public class AttachmentDownloadManager extends AttachmentManager implements AttachmentDownloadListener {

    private static AttachmentDownloadManager instance;
    private AttachmentDownloadInterface downloadService;
    private ExecutorService executor;
    private DownloadManager downloadManager;

    private AttachmentDownloadManager(Context context) {
        super(context);

        File dir = Environment.getExternalStoragePublicDirectory(this.context.getString(R.string.app_name));

        if (!dir.exists()) {
            // Creates the app-named folder in the public external storage root; mkdir makes only
            // that one level.
            dir.mkdir();
        }
    }

    /**
     * Lazily creates the shared instance with the context from Utils; after reset the next call
     * builds a fresh one.
     */
    public static AttachmentDownloadManager getInstance() {
        if (instance == null) {
            instance = new AttachmentDownloadManager(Utils.getContext());
        }
        return instance;
    }

    public void initService(String url) {
        // Built once, so every download uses the base URL taken from the first URL passed in,
        // until reset clears the service.
        if (downloadService != null) {
            return;
        }

        String mediaUrl = url;
        // Everything up to and including the last slash becomes Retrofit's base URL, e.g.
        // a/b/file123 becomes a/b/; startDownload sends the tail as the path argument.
        int lastSlashIndex = mediaUrl.lastIndexOf("/");
        if (lastSlashIndex != -1) {
            mediaUrl = mediaUrl.substring(0, lastSlashIndex) + "/";
        }

        OkHttpClient httpClient = Utils.newHttpClientBuilder(HttpManager.getInstance().getHttpClientFactory()).build();

        Retrofit retrofit = (new Retrofit.Builder()).baseUrl(mediaUrl).client(httpClient).build();
        downloadService = retrofit.create(AttachmentDownloadInterface.class);

    }

    public void downloadAttachment(AttachmentBean xmppAttachmentBean, String url, AttachmentDownloadListener downloadAttachmentListener, boolean useMobileData) {

        Observable<String> hubToken = XsiSessionManager.getInstance().authenticateHubUser();
        hubToken = hubToken.subscribeOn(io.reactivex.schedulers.Schedulers.io());
        hubToken = hubToken.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        // Step one runs the token request on the io scheduler and delivers its result on the main
        // thread. An error reports code -1002 to the listener; a token moves on to startDownload.
        hubToken.subscribe(s2 -> resolveAndDownload(xmppAttachmentBean, url, downloadAttachmentListener, useMobileData, s2), e1 -> reportUrlError(downloadAttachmentListener, xmppAttachmentBean, e1));

    }

    private void resolveAndDownload(AttachmentBean xmppAttachmentBean, String url, AttachmentDownloadListener downloadAttachmentListener, boolean useMobileData, String token) throws Exception {
        startDownload(xmppAttachmentBean, url, token, downloadAttachmentListener, useMobileData);
    }

    private static void reportUrlError(AttachmentDownloadListener downloadAttachmentListener, AttachmentBean xmppAttachmentBean, Throwable throwable) throws Exception {
        AppLog.logException("AttachmentDownloadManager", throwable.getMessage(), throwable);
        downloadAttachmentListener.onDownloadFailed(xmppAttachmentBean.getAttachmentId(), -1002, throwable.getMessage());
    }

    private void startDownload(AttachmentBean xmppAttachmentBean, String url, String token, AttachmentDownloadListener attachmentDownloadListener, boolean useMobileData) {
        String encodedUrl = url;

        initService(encodedUrl);

        // Only the part after the last slash is sent, e.g. a/b/file123 gives file123; a URL
        // without a slash is sent whole.
        int lastSlashIndex = encodedUrl.lastIndexOf("/");
        if (lastSlashIndex != -1) {
            lastSlashIndex += 1;
            encodedUrl = encodedUrl.substring(lastSlashIndex, encodedUrl.length());
        }

        String finalEncodedUrl = encodedUrl;
        // Step two completes this emitter from the Retrofit callback; it is subscribed on io and
        // observed on the main thread, and an error reports code -1003.
        Observable<String> downloadUrl = Observable.create(downloadURLEmitter -> requestDownloadUrl(finalEncodedUrl, token, downloadURLEmitter));

        downloadUrl = downloadUrl.subscribeOn(io.reactivex.schedulers.Schedulers.io());
        downloadUrl = downloadUrl.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        downloadUrl.subscribe(value -> downloadFromUrl(xmppAttachmentBean, useMobileData, value), e -> reportDownloadError(attachmentDownloadListener, xmppAttachmentBean, e));

    }

    /**
     * The request is posted to the executor and this returns at once. The Retrofit call is itself
     * enqueued, so the executor thread only builds and enqueues it. Retrofit invokes one of the
     * two callbacks, so the emitter gets either onNext and onComplete or onError.
     */
    private void requestDownloadUrl(String encodedUrl, String token, ObservableEmitter<String> salDownloadListener) throws Exception {
        ensureExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Callback<ResponseBody> callback = new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        String salDownloadUrl = null;
                        try {
                            // Only a 2xx body is parsed, as JSON with a downloadUrl field. Any
                            // other status, an unreadable body or a missing field leaves the URL
                            // null and ends in the Empty Location error.
                            if (response.code() >= 200 && response.code() < 300) {
                                String responseString = response.body().string();
                                AppLog.logDebug("AttachmentDownloadManager", "AttachmentDownload::log authenticateHubUser onResponse" + responseString);
                                JSONObject jsonObject = new JSONObject(responseString);
                                salDownloadUrl = jsonObject.getString("downloadUrl");
                            }
                        } catch (Exception e) {
                            AppLog.logException("AttachmentDownloadManager", e.getMessage(), e);
                        }

                        if (!TextUtils.isEmpty(salDownloadUrl)) {
                            salDownloadListener.onNext(salDownloadUrl);
                            salDownloadListener.onComplete();
                        } else {
                            AppLog.logDebug("AttachmentDownloadManager", "AttachmentDownload Token is Empty : " + salDownloadUrl);
                            salDownloadListener.onError(new Exception("Empty Location"));
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        AppLog.logException("AttachmentDownloadManager", "AttachmentDownload::log retrieveDownloadUrlLocation Failed ", t);
                        salDownloadListener.onError(t);
                    }
                };

                // The stored login user name and password go with the hub token; the first
                // argument is the URL tail from startDownload.
                Call<ResponseBody> salDownloadUrlCall = downloadService.getDownloadLocation(encodedUrl, XsiSessionManager.getInstance().getLoginCredentials().getUserName(), XsiSessionManager.getInstance().getLoginCredentials().getPassword(), token);
                salDownloadUrlCall.enqueue(callback);
            }
        });
    }

    private void downloadFromUrl(AttachmentBean FTFileInfoBean, boolean useMobileData, String salDownloadUrlString) throws Exception {
        enqueueSystemDownload(salDownloadUrlString, FTFileInfoBean, useMobileData);
    }

    private static void reportDownloadError(AttachmentDownloadListener downloadAttachmentListener, AttachmentBean xmppAttachmentBean, Throwable throwable) throws Exception {
        AppLog.logException("AttachmentDownloadManager", throwable.getMessage(), throwable);
        downloadAttachmentListener.onDownloadFailed(xmppAttachmentBean.getAttachmentId(), -1003, throwable.getMessage());
    }

    protected void ensureExecutor() {
        if (executor == null) {
            // Five threads, created on first use and kept until reset sets the field to null.
            executor = Executors.newFixedThreadPool(5);
        }
    }

    public void download(AttachmentBean bean, String url, boolean useMobileData) {
        // When either storage permission is missing, nothing happens, and no failure is reported
        // either.
        if (PermissionHelper.hasPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The attachment is marked in progress before any network call, so progress 0 shows
            // while the token and location are fetched.
            onDownloadStarted(bean.getAttachmentId());
            downloadAttachment(bean, url, this, useMobileData);
        }
    }

    /**
     * starts the download of the media item referenced by url
     *
     * @param url
     */
    private void enqueueSystemDownload(String url, final AttachmentBean attachment, boolean useMobileData) {

        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        Uri Download_Uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

        // The system notification is hidden; progress is reported through setProgress instead.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

        // The stored option only matters when useMobileData is true: 2 allows metered networks, 1
        // forbids them, and any other value leaves DownloadManager's default.
        int mobileDataOption = PreferenceUtil.getInt("AUTODOWNLOAD_OPTIONS", 0);

        if (useMobileData) {
            if (2 == mobileDataOption) {
                request.setAllowedOverMetered(true);

            } else if (1 == mobileDataOption) {
                request.setAllowedOverMetered(false);

            }
        }

        //check if the downloaded file is having title containing extension
        boolean containsExtension = false;
        // Only the last path segment of the title is used, so the name holds no directory parts;
        // an empty result is replaced by the current time in milliseconds.
        String originalFileName = fileNameOf(attachment.getTitle());
        String originalExtension = "";
        if (TextUtils.isEmpty(originalFileName)) {
            originalFileName = System.currentTimeMillis() + "";
        }
        // The extension is the one the MIME map gives for the original's content type.
        String extensionMimetype = MimeTypeMap.getSingleton().getExtensionFromMimeType(attachment.getOriginal().getContentType());
        int indexOfExt = originalFileName.lastIndexOf(".");
        String destination = "Downloads" + File.separator + originalFileName;
        // With content type image/png, for example, photo.png stays as it is, photo.jpg becomes
        // photo.png, and photo becomes photo.png.
        if (indexOfExt != -1) {
            //check if title contains extension
            originalExtension = originalFileName.substring(indexOfExt).replace(".", "");
            if (!TextUtils.isEmpty(extensionMimetype) && !originalExtension.equalsIgnoreCase(extensionMimetype)) {

                originalFileName = originalFileName.substring(0, indexOfExt) + "." + extensionMimetype;
                destination = "Downloads" + File.separator + originalFileName;
            } else {
                containsExtension = true;
            }
        } else {
            originalFileName = originalFileName + "." + extensionMimetype;
            destination = "Downloads" + File.separator + originalFileName;
        }

        File dir = Environment.getExternalStoragePublicDirectory(context.getString(R.string.app_name));
        File f = new File(dir, destination);
        // On a name clash a millisecond timestamp goes before the extension, e.g. photo.png
        // becomes photo_<millis>.png. When the title had no dot, baseEnd is taken from the final
        // name.
        if (f.exists()) {
            int baseEnd = indexOfExt != -1 ? indexOfExt : originalFileName.lastIndexOf(".");
            if (containsExtension) {
                originalFileName = originalFileName.substring(0, baseEnd) + "_" + System.currentTimeMillis() +
                        "." + originalExtension;
            } else {
                originalFileName = originalFileName.substring(0, baseEnd) + "_" + System.currentTimeMillis() +
                        "." + extensionMimetype;
            }
            destination = "Downloads" + File.separator + originalFileName;
        }
        request.setDestinationInExternalPublicDir(context.getString(R.string.app_name), destination);

        // The returned id is the only link between this request and the polling thread below.
        final long downloadId = downloadManager.enqueue(request);

        // polls the download manager until the download succeeds or fails
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Polling ends only on SUCCESSFUL or FAILED, or once the download has left the
                // system's list. Progress is reported only when the whole percent changes.
                boolean downloading = true;

                int oldPercent = -1;

                while (downloading) {

                    DownloadManager.Query q = new DownloadManager.Query();

                    q.setFilterById(downloadId);

                    Cursor cursor = downloadManager.query(q);

                    // A download removed from the system's list while polling has no row: it
                    // ends as failed.
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        onDownloadFailed(attachment.getAttachmentId(), DownloadManager.STATUS_FAILED, statusMessage(DownloadManager.STATUS_FAILED));
                        break;
                    }

                    int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                    // Sizes are read as int; the total is -1 while DownloadManager does not yet
                    // know the size.
                    int dl_total_bytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    int dl_state = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    if (dl_state == DownloadManager.STATUS_SUCCESSFUL) {

                        String path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        // Recorded on the main thread, as an upload's end is: the attachment that the lookup
                        // gives may be the chat row's own, which the row refreshes there from the database.
                        new Handler(Looper.getMainLooper()).post(() -> onDownloadComplete(attachment.getAttachmentId(), path));
                        downloading = false;

                    } else if (dl_state == DownloadManager.STATUS_FAILED) {
                        // The failure is reported with the status code itself, not
                        // DownloadManager's reason column.
                        onDownloadFailed(attachment.getAttachmentId(), dl_state, statusMessage(dl_state));
                        downloading = false;
                    }

                    if (downloading) {

                        // The percent is truncated, e.g. 1,500,000 of 4,000,000 bytes gives 37.5,
                        // stored as 37.
                        final int dl_progress = (int) ((bytes_downloaded / (float) dl_total_bytes) * 100f);

                        // Only whole-percent changes are forwarded, so setProgress is not called
                        // on every poll.
                        if (oldPercent != dl_progress) {


                            String valueOfProgress = "Download Progress attachmentId: " + dl_progress + "\t" + attachment.getAttachmentId();

                            AppLog.logVerbose("AttachmentDownloadManager", valueOfProgress);

                            // Called from the polling thread, unlike completion, which is posted
                            // to the main looper.
                            setProgress(attachment.getAttachmentId(), dl_progress);

                            oldPercent = dl_progress;
                        }
                    }
                    cursor.close();
                }
            }
        }).start();
    }

    private static String fileNameOf(String title) {
        if (TextUtils.isEmpty(title)) {
            return title;
        }
        // File.getName keeps only the text after the last separator, e.g. docs/a.pdf gives a.pdf;
        // "." and ".." are turned into an empty name.
        String name = new File(title).getName();
        if (".".equals(name) || "..".equals(name)) {
            return "";
        }
        return name;
    }

    public void setProgress(String attachmentId, int progress) {
        // Within this class the value is 0 at start, the whole percent while running, and -1 when
        // a download completes or fails.
        updateUploadProgress(attachmentId, progress);
    }

    public void onDownloadComplete(String attachmentId, String path) {
        updateUploadProgress(attachmentId, -1);
        AttachmentBean attachment = getAttachmentById(attachmentId);
        if (attachment != null) {
            String filePath = (path != null && path.startsWith("file://")) ? path.substring(7) : path;
            attachment.setFileLocation(filePath);
            attachment.setState(TransferState.STATE_DOWNLOAD_COMPLETED.ordinal());
            DatabaseManager dbInstance = ((IrisApp) context.getApplicationContext()).getDatabase();
            // With no database only the in-memory bean changes, yet the broadcast below still goes
            // out.
            if (dbInstance != null) {
                dbInstance.updateAttachment(attachment);
            }
            // The broadcast carries only the attachment id.
            Intent intent = new Intent("download_upload_progress");
            intent.putExtra("attachmentId", attachmentId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public void onDownloadFailed(String attachmentId, int responseCode, String description) {
        DatabaseManager dbInstance = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (dbInstance != null) {
            dbInstance.updateAttachmentState(attachmentId, AttachmentManager.TransferState.STATE_DOWNLOAD_ERROR);
            updateUploadProgress(attachmentId, -1);
        }

    }

    public void onDownloadStarted(final String attachmentId) {
        updateUploadProgress(attachmentId, 0);
        AttachmentBean attachment = getAttachmentById(attachmentId);
        if (attachment != null) {
            attachment.setState(TransferState.STATE_DOWNLOAD_INPROGRESS.ordinal());
            DatabaseManager dbInstance = ((IrisApp) context.getApplicationContext()).getDatabase();
            if (dbInstance != null) {
                dbInstance.updateAttachment(attachment);
            }
            Intent intent = new Intent("download_upload_progress");
            intent.putExtra("attachmentId", attachmentId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /** Stops the running and waiting downloads (at sign-out). */
    public void cancelDownloads() {
        if (executor != null) {
            // shutdownNow interrupts the executor's threads and drops queued location requests;
            // downloads already handed to DownloadManager and their polling threads go on.
            executor.shutdownNow();
        }
    }

    /**
     * Clears the singleton instance, its executor and its download service
     */
    public void reset() {
        // The next getInstance builds a new instance. Clearing executor here does not stop its
        // threads; cancelDownloads does that.
        instance = null;
        executor = null;
        downloadService = null;
    }

    /**
     * Only STATUS_FAILED values reach this from within this class.
     */
    private String statusMessage(int status) {
        String msg = "";
        switch (status) {
            case DownloadManager.STATUS_FAILED:
                msg = "Download failed!";
                break;

            case DownloadManager.STATUS_PAUSED:
                msg = "Download paused!";
                break;

            case DownloadManager.STATUS_PENDING:
                msg = "Download pending!";
                break;

            case DownloadManager.STATUS_RUNNING:
                msg = "Download in progress!";
                break;

            case DownloadManager.STATUS_SUCCESSFUL:
                msg = "Download complete!";
                break;

            default:
                msg = "Download is nowhere in sight";
                break;
        }
        return msg;
    }
}
