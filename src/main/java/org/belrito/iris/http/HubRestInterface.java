package org.belrito.iris.http;

import okhttp3.ResponseBody;

import org.belrito.iris.datamodel.HubHeartbeatRequest;
import org.belrito.iris.datamodel.HubToken;
import org.belrito.iris.datamodel.HubTokenRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The hub: a hub token for the XSI token (posted to the config's token URL) and the daily
 * heartbeat (posted to the hub URL). Each is the Retrofit base URL itself.
 */
public interface HubRestInterface {

    @POST("./")
    Call<HubToken> getToken(@Body HubTokenRequest request);

    @POST("./")
    Call<ResponseBody> postHubHeartbeat(@Body HubHeartbeatRequest request);
}
