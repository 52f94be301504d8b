/*
 * Uploads one local file or content-provider item to a server-supplied URL with an HTTPS PUT on a
 * background thread. doInBackground streams the data in 100 KB chunks, updates an MD5 digest and
 * publishes percent progress; an I/O failure that is not a cancellation goes to the listener with
 * code -1001. onPostExecute then deletes the local file behind the URI. After a successful run it
 * also loads the attachment record from the app database, fills in length, digest, expiry and
 * download URL, and passes it to onUploadComplete. contentLength and digest are set in the
 * background step and read only on that success path.
 */
package org.belrito.iris.attachments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.AttachmentRecord;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.Utils;
import com.belrito.android.util.AppLog;

public class AttachmentUploadTask extends AsyncTask<Void,Integer,Boolean> {

	private static final String TAG = "AttachmentUploadTask";
	/**
	 * Created just before streaming starts; onPostExecute reads the final hash only when the
	 * upload returned true, so a failed run never touches it.
	 */
	MessageDigest digest = null;
	private String attachmentId;
	private AttachmentListener listener;
	private UploadRequest source;
	private AttachmentUploadResponse uploadRequest;
	private Context context;
	private Uri uri = null;
	/**
	 * The byte count sent as Content-Length, and also the value stored on the record after
	 * success.
	 */
	private long contentLength;
	private String basePath;

	/**
	 * Creates a new Attachment upload task
	 * @param attachmentId Attachment ID to map progress of upload with  record
	 * @param listener Callbacks for status of upload
	 * @param uploadRequest Upload request received from server to upload
	 * @param source Represents a file to upload to the server
	 */
	public AttachmentUploadTask(String attachmentId, AttachmentListener listener, AttachmentUploadResponse uploadRequest, UploadRequest source, String basePath, Context context){
		try{
			this.attachmentId = attachmentId;
			this.uploadRequest = uploadRequest;
			this.source = source;
			this.basePath = basePath;
			this.listener = listener;
			this.context = context;
		}
		catch (Exception ex){
			AppLog.logException(TAG, ex.getMessage(), ex);
		}
	}


	@Override
	protected Boolean doInBackground(Void... params) {

		OutputStream outputStream = null;
		InputStream inputStream = null;
		HttpsURLConnection connection = null;

		uri = source.getFileUri();
		// Cancellation is checked only here and in the error and completion handlers; once
		// streaming starts, the copy loop does not stop for it.
		if(isCancelled()) return false;
		try {

			if(uri.toString().startsWith("content://")){
				ContentResolver contentResolver = AttachmentUploadManager.getInstance().getContext().getContentResolver();
				inputStream = contentResolver.openInputStream(uri);
			}else{
				inputStream = new FileInputStream(uri.getPath());
			}

			// available() only reports bytes readable without blocking, so it is an estimate of
			// the size rather than a guaranteed total.
			source.setContentLength(inputStream.available());

			URL url = new URL(uploadRequest.getUploadUrl());
			AppLog.logDebug(TAG, "Uploading File to "+uploadRequest.getUploadUrl());

			connection = (HttpsURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("PUT");
			connection.setRequestProperty("Connection", "keep-alive");
			connection.setRequestProperty("Content-Disposition", "inline; filename="+source.getFileName());
			connection.setRequestProperty("Content-Type", source.getMimeType());

			byte[] buf = new byte[1024 * 100];
			int bufferSize = 0;

			// For content URIs the asset descriptor's length replaces the available() estimate
			// whenever the provider reports a known length.
			contentLength = inputStream.available();
			if(uri.toString().startsWith("content://")){
				AssetFileDescriptor afd = AttachmentUploadManager.getInstance().getContext().getContentResolver().openAssetFileDescriptor(uri, "r");
				if(afd != null){
					if(afd.getLength() != AssetFileDescriptor.UNKNOWN_LENGTH){
						contentLength = afd.getLength();
					}
					afd.close();
				}
			}
			connection.setRequestProperty("Content-Length", String.valueOf(contentLength));

			// The long overload of setFixedLengthStreamingMode exists only from KitKat; older
			// releases take an int.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				connection.setFixedLengthStreamingMode(contentLength);
			} else {
				connection.setFixedLengthStreamingMode((int) contentLength);
			}

			// In fixed-length mode the body is streamed without being buffered in full, and the
			// server is told to expect exactly contentLength bytes.
			outputStream = connection.getOutputStream();

			digest = MessageDigest.getInstance("MD5");

			long totalRead = 0;

			while ((bufferSize = inputStream.read(buf)) != -1) {
				outputStream.write(buf,0,bufferSize);
				totalRead += bufferSize;
				int progress = 0;
				if(contentLength > 0){
					// Example: 256000 of 1024000 bytes sent gives 0.25 × 100 = 25. If the length
					// is zero, progress stays 0.
					progress = (int) ( (totalRead/(float)contentLength)*100 );
				}
				// The digest is fed exactly the bytes just written, so it hashes the uploaded
				// body.
				digest.update(buf, 0, bufferSize);
				publishProgress(progress);
			}

			outputStream.close();

			// The status is only logged; an error status makes getInputStream throw, and that
			// lands in the catch below.
			AppLog.logDebug(TAG, "Response Code : " + connection.getResponseCode());

			InputStream responseIn = connection.getInputStream();
			// A single read into the reused buffer is logged as the response.
			responseIn.read(buf);
			AppLog.logDebug(TAG, "Response "+new String(buf));
			responseIn.close();
			return true;

		} catch (NoSuchAlgorithmException | IOException e) {
			// A cancelled task reports nothing to the listener.
			if (!isCancelled()) {
				AppLog.logException(TAG, e.getMessage(), e);
				listener.onUploadError(attachmentId, -1001, e.getMessage());
			}
			return false;
		} finally {
			try {
				if(outputStream != null){
					outputStream.close();
				}
				if(inputStream != null){
					inputStream.close();
				}
				if(connection != null){
					connection.disconnect();
				}
			} catch (Exception e) {
				AppLog.logException(TAG, e.getMessage(), e);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		listener.onUploadProgress(attachmentId, progress[0]);
		AppLog.logDebug(TAG, "Upload Progress" + progress[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		AppLog.logDebug(TAG, "Upload Task Completed : " + result);

		// Deletion happens whether the upload succeeded, failed or was cancelled.
		deleteFile(uri);

		if(isCancelled()) {
			AppLog.logError(TAG, "Upload task was cancelled");
			return;
		}

		if(result){

			AttachmentRecord record = null;
			DatabaseManager databaseManager = ((IrisApp)context.getApplicationContext()).getDatabase();

			if(databaseManager != null){
				record = databaseManager.getAttachmentRecord(attachmentId);
			}

			record.setContentLength(String.valueOf(contentLength));
			record.setDigest(Utils.bytesToHex(digest.digest()));

			// The expiry is parsed as UTC with milliseconds and stored in seconds, for example
			// 1500000 ms becomes "1500".
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

			try
			{
				if (uploadRequest.getExpiryDate() != null) {
					Date date = dateFormatter.parse(uploadRequest.getExpiryDate());
					AppLog.logDebug(TAG, "Expiry date = " + date.toString());
					record.setExpiryTime(String.valueOf(date.getTime() / 1000));
				}

			}
			catch (ParseException ex) {
				// A bad expiry string leaves the expiry unset, but the upload is still reported
				// complete.
				AppLog.logException(TAG, ex.getMessage(), ex);
			}

			// When the download path repeats the path of basePath, the overlap is dropped. For
			// example, a basePath whose path is /api and a download path /api/f/1 give basePath +
			// /f/1 instead of a doubled /api.
			String path = Uri.parse(basePath).getPath();

			if(uploadRequest.getDownloadPath().startsWith(path)){
				record.setUrl(basePath + uploadRequest.getDownloadPath().substring(path.length()));
			}else{
				record.setUrl(basePath + uploadRequest.getDownloadPath());
			}

			listener.onUploadComplete(attachmentId,record);
		}
	}

	/**
	 * Treats the URI's path as a filesystem path, which matches the file: URIs written by
	 * saveAttachmentImage.
	 */
	private void deleteFile(Uri uri) {
		File file = new File(uri.getPath());
		if(file.exists()){
			file.delete();
			AppLog.logDebug(TAG,"Resized image deleted");
		}else{
			AppLog.logDebug(TAG,"Resized image does not exist");
		}
	}
}
