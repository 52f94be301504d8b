/*
 * Runs the send-with-attachment flow as a lazily created process-wide instance. sendAttachment
 * saves the file record, posts the message to history and stores a pending entry. upload obtains a
 * session token on an IO thread, then on the main thread asks the attachment service for an upload
 * slot through Retrofit, and hands the response to a background AttachmentUploadTask. The manager
 * passes itself as the listener, so task progress, errors and completion come back into its own
 * callback methods. Those methods update progress broadcasts and database state, and on completion
 * send the original message with the finished attachment. The endpoint and Retrofit service are
 * built once from configuration and login credentials, and reset clears them.
 */
package org.belrito.iris.attachments;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import ca.bell.btcmobile.R;

import com.belrito.android.util.AppLog;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.request.SendMessageRequest;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import okhttp3.OkHttpClient;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calls.MessageHistoryManager;
import org.belrito.iris.calls.SystemNotificationManager;
import org.belrito.iris.calls.XsiSessionManager;
import org.belrito.iris.datamodel.ErrorInfo;
import org.belrito.iris.datamodel.db.AttachmentBean;
import org.belrito.iris.datamodel.db.AttachmentRecord;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.http.HttpManager;
import org.belrito.iris.util.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Entrypoint method that brokers all Upload attachment requests and implements the logic for
 * orchestrating the various tasks required for an upload request
 */
public class AttachmentUploadManager extends AttachmentManager implements AttachmentListener {

    private static final String TAG = "AttachmentUploadManager";

    /**
     * Created by the first getInstance call using the context from Utils; creation is not
     * synchronized.
     */
    private static AttachmentUploadManager instance;

    /**
     * Null until ensureEndpoint runs; onServiceUrlReady, requestUploadUrl, startUploadTask and
     * buildService all read its fields, so it must be set before any request.
     */
    private AttachmentData endpoint;

    private AttachmentService service;

    /**
     * Keyed by attachment id, each entry holds the message to send once that attachment finishes
     * uploading; created by sendAttachment.
     */
    private Hashtable<String, PendingUpload> pendingUploads;
    /**
     * Held weakly so the table does not keep finished tasks alive; entries are removed on
     * completion and on error when a database is present.
     */
    private Hashtable<String, WeakReference<AttachmentUploadTask>>
            taskRefs =
            new Hashtable<>();

    /**
     * Only the most recent call and task are kept, so with several uploads in flight cancelUpload
     * reaches just the last task started.
     */
    public Call<AttachmentUploadResponse> currentCall;
    AttachmentUploadTask currentTask;

    private AttachmentUploadManager(Context context) {
        super(context);
    }

    public static AttachmentUploadManager getInstance() {
        if (instance == null) {
            instance = new AttachmentUploadManager(Utils.getContext());
        }
        return instance;
    }

    private void initEndpoint(AttachmentData endpoints) {
        if (endpoints == null) {
            ConfigDetailsBean.AttachmentDetail
                    config =
                    HttpManager.getInstance().getConfigDetails().getAttachmentDetail();
            String
                    baseUrl =
                    (config.isSecure() ? "https://" : "http://") + config.getHost();
            // A port of 0 leaves the port out of the URL, so the scheme's default port applies.
            if (config.getPort() != 0) {
                baseUrl = baseUrl + (":" + config.getPort());
            }

            boolean endsWithSlash = baseUrl.endsWith("/");
            String path = config.getPath();
            if (!TextUtils.isEmpty(path)) {

                boolean startsWithSlash = path.startsWith("/");
                if (endsWithSlash && startsWithSlash) {
                    path = path.substring(1);
                } else if (!endsWithSlash && !startsWithSlash) {
                    baseUrl = baseUrl + "/";
                }
                baseUrl = baseUrl + path;

            }

            // Need to add the endsWithSlash incase the path is null
            if (!baseUrl.endsWith("/")) {
                baseUrl = baseUrl + "/";
            }
            // The instance is built from the session's xsp URL, the base URL built here and the
            // user id; buildService later reads endpoint.mimeType as the Retrofit base URL.
            endpoints =
                    new AttachmentData(XsiSessionManager.getInstance().getLoginCredentials().getXspUrl(),
                                       baseUrl, XsiSessionManager.getInstance()
                                               .getLoginCredentials()
                                               .getUserId());
        }
        this.endpoint = endpoints;

        // The service is rebuilt every time an endpoint is set, so it always matches the current
        // endpoint.
        buildService();
    }

    /**
     * Once built, the endpoint is not refreshed for later configuration changes until reset clears
     * it.
     */
    private void ensureEndpoint() {
        if (endpoint == null) {
            initEndpoint(null);
        }
    }

    //TODO Check on whether the call mst be non-reentrant. Atm users can kick off more than one request and causes a race condition
    /**
     * Method that kicks off a new upload request. Before we can upload an image we need to retrieve
     * an upload url from the server
     *
     * @param listener   that will receive all progress events, errors and completed events
     */
    public void upload(final String transId, final UploadRequest uploadItem,
                             final AttachmentListener listener) {
        // The callbacks read the endpoint, so callers must set it first, as sendAttachment does
        // through ensureEndpoint before calling here.
        Observable<String> observable = XsiSessionManager.getInstance().authenticateHubUser();
        observable = observable.subscribeOn(io.reactivex.schedulers.Schedulers.io());
        observable = observable.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        // A token failure goes to reportError, which passes the error to the listener with code
        // -1001.
        observable.subscribe(
                (Consumer<String>) token -> onServiceUrlReady(uploadItem, transId, listener,
                                                              token),
                (Consumer<Throwable>) e -> reportError(listener, transId, e));
    }

    /**
     * This method will be triggered when the token becomes available
     */
    private void onServiceUrlReady(UploadRequest uploadItem, String mediaId,
                                         AttachmentListener listener, String token)
            throws Exception {
        // The token and the endpoint's fileName and url fields are copied into the request body
        // before the REST call; requestUploadUrl assigns the same two fields again.
        uploadItem.xspUrl = endpoint.fileName;
        uploadItem.userId = endpoint.url;
        uploadItem.setToken(token);
        requestUploadUrl(mediaId, uploadItem, listener);
    }

    /**
     * The code -1001 marks failures that have no HTTP status; onFailure below uses it as well.
     */
    private static void reportError(AttachmentListener listener, String mediaId, Throwable e)
            throws Exception {
        AppLog.logException(TAG, e.getMessage(), e);
        listener.onUploadError(mediaId, -1001, e.getMessage());
    }

    /**
     * Method that kicks off sending a message with an attachment
     */
    public void sendAttachment(AttachmentBean attachmentBean, final SendMessageRequest sendMessageRequest,
                                     final String fileName, final Uri fileUri,
                                     final List<String> allowedUsers, final String mimeType) {
        // Add message to DB if DB is enabled
        AttachmentRecord item = new AttachmentRecord();
        // The record and the history message are written before the configuration check, so a
        // missing configuration leaves both in place but creates no pending entry and starts no
        // upload.
        item.setFileUri(fileUri.toString());
        item.setAttachmentId(attachmentBean.getAttachmentId());
        item.setMimeType(mimeType);
        IrisApp mApplication = (IrisApp) context.getApplicationContext();
        DatabaseManager dbManager = mApplication.getDatabase();
        if (dbManager != null) {
            dbManager.saveAttachmentRecord(item);
        }
        MessageHistoryManager.getInstance().sendAttachmentMessage(sendMessageRequest.getMessage(),
                                                                  attachmentBean);
        final UploadRequest
                request =
                new UploadRequest(fileName, fileUri, null, mimeType);
        request.setAllowedUsers(allowedUsers);

        // The error text is the config_file_error string formatted with the app name and is raised
        // as notification code 1011.
        String msg = String.format(context.getResources().getString(R.string.config_file_error),
                                   context.getResources().getString(R.string.app_name));
        ConfigDetailsBean configDetails = HttpManager.getInstance().getConfigDetails();
        if (configDetails == null) {
            SystemNotificationManager.getInstance().addNotification(new ErrorInfo(1011, msg, System.currentTimeMillis()));
            return;
        }
        // Must come before upload, because the token callback reads the endpoint's fields.
        ensureEndpoint();
        upload(attachmentBean.getAttachmentId(), request, this);

        if (pendingUploads == null) {
            pendingUploads = new Hashtable<>();
        }

        // upload returns at once, and its callbacks are posted to the main thread. When this
        // method runs on the main thread, the pending entry and state below are therefore stored
        // before any callback can run.
        pendingUploads
                .put(attachmentBean.getAttachmentId(),
                     new PendingUpload(sendMessageRequest, attachmentBean));
        // Upload progress in this class is kept in the download progress table, so readers use
        // getDownloadProgress for these ids.
        updateDownloadProgress(attachmentBean.getAttachmentId(), 0);
        // The state is stored as the enum ordinal, then persisted when a database is present.
        attachmentBean.setState(TransferState.STATE_UPLOAD_INPROGRESS.ordinal());
        if (dbManager != null) {
            dbManager.updateAttachment(attachmentBean);
        }
    }

    /**
     * Method that kicks off a network call to the upload service. The url is returned from here which
     * in turn used to upload the data
     */
    void requestUploadUrl(final String mediaId, final UploadRequest item,
                                final AttachmentListener listener) {

        item.xspUrl = endpoint.fileName;
        item.userId = endpoint.url;

        // enqueue runs the request asynchronously, and on Android Retrofit delivers these
        // callbacks on the main thread.
        currentCall = service.startUpload(item);
        currentCall.enqueue(new Callback<AttachmentUploadResponse>() {

            @Override
            public void onResponse(Call<AttachmentUploadResponse> call,
                                   Response<AttachmentUploadResponse> response) {
                AppLog.logDebug(TAG, String.valueOf(response.isSuccessful()));
                // On success, the listener is told the upload has started and the response body,
                // which carries the id and upload URL, is handed to a new background task.
                if (response.isSuccessful()) {
                    AttachmentUploadResponse body = response.body();
                    listener.onUploadStart(mediaId);
                    AppLog.logDebug(TAG, "ID fetched : " + body.getId());
                    AppLog.logDebug(TAG, "Upload URL : " + body.getUploadUrl());
                    startUploadTask(mediaId, item, body);
                } else {
                    String bodyDetails = null;
                    try {
                        // A 409 is only logged specially; it is still reported as an error with
                        // code 409.
                        if (response.code() == 409) {
                            AppLog.logDebug(TAG, "Upload for this file already completed");
                        }
                        // The error body text becomes the message; if reading it fails, the
                        // exception message is sent instead with the same status code.
                        bodyDetails = response.errorBody().string();
                        listener.onUploadError(mediaId, response.code(), bodyDetails);
                    } catch (Exception e) {
                        AppLog.logException(TAG, e.getMessage(), e);
                        listener.onUploadError(mediaId, response.code(), e.getMessage());
                    }

                }
            }

            @Override
            public void onFailure(Call<AttachmentUploadResponse> call, Throwable t) {
                // Network or conversion failures have no HTTP status, so -1001 is reported.
                AppLog.logException(TAG, t.getMessage(), t);
                listener.onUploadError(mediaId, -1001, t.getMessage());
            }
        });

    }

    /**
     * Method that kicks off a new background task that will upload the data
     */
    void startUploadTask(String mediaId, UploadRequest item, AttachmentUploadResponse body) {
        // The task receives this manager as its callback target, so its progress, errors and
        // completion arrive in the listener methods below.
        currentTask =
                new AttachmentUploadTask(mediaId, this, body, item, endpoint.mimeType, context);
        // Tracked by media id through a weak reference; the new task also replaces currentTask.
        taskRefs.put(mediaId, new WeakReference<>(currentTask));
        currentTask.execute();
    }

    public void cancelUpload() {
        // This acts only once a slot request has been executed and a task exists. It interrupts
        // just that task and leaves pending entries and progress as they are.
        if (currentCall != null && currentCall.isExecuted()) {
            if (currentTask != null) {
                AppLog.logDebug(TAG, "XYZ");
                currentTask.cancel(true);
            }
        }
    }

    /**
     * Build a service wrapper class backed by an OkHTTP client
     */
    private void buildService() {
        // The HTTP client comes from the shared factory, so it uses the same client setup as the
        // rest of the app's HTTP traffic.
        OkHttpClient client =
                Utils.newHttpClientBuilder(HttpManager.getInstance().getHttpClientFactory()).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(endpoint.mimeType)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // Gson serializes UploadRequest for the service calls using its SerializedName keys.
        service = retrofit.create(AttachmentService.class);
    }

    // ------------------------------------------------------------------------------------------------
    //  region | Listener Interface Implementation Methods
    // ------------------------------------------------------------------------------------------------

    @Override
    public void onUploadStart(String mediaId) {

    }

    @Override
    public void onUploadComplete(String mediaId, AttachmentRecord record) {
        // Add message to DB if DB is enabled
        IrisApp mApplication = (IrisApp) context.getApplicationContext();
        // The record is saved first, so it is kept even if no pending entry exists for this id.
        DatabaseManager dbManager = mApplication.getDatabase();
        if (dbManager != null) {
            dbManager.saveAttachmentRecord(record);
        }
        // Without any pending table, nothing else is sent for this id.
        if (pendingUploads == null) {
            return;
        }
        PendingUpload pendingItem = pendingUploads.get(mediaId);
        // The same uploaded record serves as both the low-resolution and the original version of
        // the attachment.
        pendingItem.attachment.setLowRes(record);
        pendingItem.attachment.setOriginal(record);
        pendingItem.attachment
                .setState(TransferState.STATE_UPLOAD_COMPLETED.ordinal());
        List<AttachmentBean> files = new ArrayList<>();
        files.add(pendingItem.attachment);
        // The message waiting on this attachment goes out with a single-item file list, then the
        // id's tracking entries are dropped.
        HttpManager.getInstance().sendMessage(pendingItem.request, files);
        pendingUploads.remove(mediaId);
        taskRefs.remove(mediaId);

    }

    @Override
    public void onUploadError(String mediaId, int errorCode, String message) {
        // Mark the attachment as failed if DB is enabled
        IrisApp mApplication = (IrisApp) context.getApplicationContext();
        // All cleanup sits inside this check, so without a database the pending entry, the task
        // reference and the progress entry remain.
        DatabaseManager dbManager = mApplication.getDatabase();
        if (dbManager != null) {
            dbManager.updateAttachmentState(mediaId, TransferState.STATE_UPLOAD_ERROR);
            // A negative value removes the progress entry and broadcasts, so receivers see null
            // progress for this id.
            updateDownloadProgress(mediaId, -1);

            // We need to clear the pending requests
            pendingUploads.remove(mediaId);
            taskRefs.remove(mediaId);
        }
    }

    @Override
    public void onUploadProgress(String mediaId, int progress) {
        // Forwarded into the download table, matching where sendAttachment seeded progress at 0.
        updateDownloadProgress(mediaId, progress);
    }

    // endregion

    public void reset() {
        // The next getInstance builds a fresh manager; this object's pending uploads and task
        // references stay as they are.
        instance = null;
        endpoint = null;
        service = null;
    }

    /**
     * POJO class used to hold pending sent uploads
     */
    public static class PendingUpload {
        /**
         * Pairs the message to send with the attachment bean that onUploadComplete fills in and
         * marks completed before sending.
         */
        private final SendMessageRequest request;
        private final AttachmentBean attachment;

        public PendingUpload(SendMessageRequest request, AttachmentBean attachment) {
            this.request = request;
            this.attachment = attachment;
        }
    }


}
