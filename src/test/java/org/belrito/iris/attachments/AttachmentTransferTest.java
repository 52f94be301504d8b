package org.belrito.iris.attachments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.belrito.iris.http.AttachmentDownloadInterface;
import org.belrito.iris.server.UmsServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import retrofit2.Retrofit;

/**
 * Upload of an attachment as AttachmentUploadManager and AttachmentUploadTask send it, and its
 * download through AttachmentDownloadInterface as AttachmentDownloadManager asks for it.
 */
public class AttachmentTransferTest {

    private UmsServer server;
    private final OkHttpClient http = new OkHttpClient();

    @Before
    public void startServer() throws IOException {
        server = UmsServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void uploadsAFileThatAnAllowedUserDownloads() throws Exception {
        String base = server.getBaseUrl() + "attachments/";
        UploadRequest request = new UploadRequest("photo.jpg", null, null, "image/jpeg");
        request.userId = UmsServer.DEMO_USER;
        request.setToken("hub-token");
        request.setAllowedUsers(Collections.singletonList(UmsServer.PEER_USER));
        String json = new Gson().toJson(request);
        String answer = http.newCall(new Request.Builder().url(base)
                .post(RequestBody.create(MediaType.get("application/json"), json)).build()).execute().body().string();
        JsonObject upload = new Gson().fromJson(answer, JsonObject.class);
        byte[] content = {1, 2, 3, 4, 5};
        http.newCall(new Request.Builder().url(upload.get("uploadUrl").getAsString())
                .put(RequestBody.create(MediaType.get("image/jpeg"), content)).build()).execute().close();

        String url = server.getBaseUrl() + upload.get("downloadPath").getAsString().substring(1);
        AttachmentDownloadInterface download = new Retrofit.Builder().baseUrl(url.substring(0, url.lastIndexOf('/') + 1))
                .client(http).build().create(AttachmentDownloadInterface.class);
        String file = url.substring(url.lastIndexOf('/') + 1);
        String location = download.getDownloadLocation(file, UmsServer.PEER_USER, UmsServer.PEER_PASSWORD, "hub-token")
                .execute().body().string();
        String downloadUrl = new JSONObject(location).getString("downloadUrl");
        assertArrayEquals(content, http.newCall(new Request.Builder().url(downloadUrl).build()).execute().body().bytes());
        assertEquals(403, download.getDownloadLocation(file, UmsServer.PEER_USER, "wrong", "hub-token").execute().code());
    }
}
