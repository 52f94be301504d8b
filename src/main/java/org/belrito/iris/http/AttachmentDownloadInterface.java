package org.belrito.iris.http;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

/**
 * Asks the attachment server where a stored file can be downloaded. The answer is JSON with a
 * downloadUrl.
 */
public interface AttachmentDownloadInterface {

    @GET("{file}")
    Call<ResponseBody> getDownloadLocation(@Path(value = "file", encoded = true) String file,
                                           @Header("bwuserid") String user,
                                           @Header("password") String password,
                                           @Header("token") String token);
}
