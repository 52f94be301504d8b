/*
 * A Retrofit declaration that posts an UploadRequest as JSON to the service's base URL and parses
 * an AttachmentUploadResponse.
 */
package org.belrito.iris.attachments;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Retrofit interface to start the upload
 */
public interface AttachmentService {

    @POST("./")
    @Headers("Content-Type: application/json")
    Call<AttachmentUploadResponse> startUpload(@Body UploadRequest request);

}
