package org.belrito.iris.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemoServersTest {
    /**
     * Inside the app's host, its default clients reach the demo servers over HTTPS: OkHttp as
     * HttpManager builds it (discovery, UCaaS, UMS) and HttpsURLConnection as AttachmentUploadTask
     * opens it.
     */
    @Test
    public void theAppsClientsTrustTheDemoServers() throws Exception {
        DemoServers demo = DemoServers.start();
        try {
            String discover = demo.getServerAddress() + "discover?spcode=" + DemoServers.ACCESS_CODE;
            String body = new OkHttpClient().newCall(new Request.Builder().url(discover).build()).execute().body().string();
            assertTrue(body, body.contains(demo.getServerAddress() + "bam/"));
            HttpsURLConnection connection = (HttpsURLConnection) new URL(discover).openConnection();
            assertEquals(200, connection.getResponseCode());
        } finally {
            demo.stop();
        }
    }
}
