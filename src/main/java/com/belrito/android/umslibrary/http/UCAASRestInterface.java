package com.belrito.android.umslibrary.http;

import com.belrito.android.umslibrary.model.StartMyRoomRequest;
import com.belrito.android.umslibrary.request.AuthenticateSubscriberRequest;
import com.belrito.android.umslibrary.request.SubscriberDetailsRequest;
import com.belrito.android.umslibrary.response.AuthenticateSubscriberResponse;
import com.belrito.android.umslibrary.response.BAMAPIVersion;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.StartMyRoomResponse;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * REST interface of the UCaaS management server found by discovery (stored as BAM_URL). Calls
 * after authentication carry the "Bearer" token in the Authorization header.
 */
public interface UCAASRestInterface {

    /** Branding for an access code; a null version is left out of the query. */
    @GET("branding")
    Observable<DynamicBrandingResponse> getResellerDetailsForSpCode(@Query("spcode") String spCode,
                                                                    @Query("version") String version);

    @POST("authenticate")
    Observable<AuthenticateSubscriberResponse> authenticateSubscriber(@Body AuthenticateSubscriberRequest request);

    /** The client config XML for "mobile" or "tablet". */
    @GET("config/{deviceType}")
    Call<ResponseBody> getClientConfig(@Path("deviceType") String deviceType, @Header("Authorization") String token);

    @POST("myroom/start")
    Call<StartMyRoomResponse> startMyRoom(@Body StartMyRoomRequest request, @Header("Authorization") String token);

    @POST("subscribers")
    Call<List<SubscriberDetailsResponse>> getSubscriberDetails(@Body SubscriberDetailsRequest request,
                                                               @Header("Authorization") String token);

    /** Enterprise directory search; the answer is directory XML. */
    @GET("directory/{user}")
    Call<ResponseBody> searchEnterpriseDirectory(@Path("user") String userAddress,
                                                 @QueryMap Map<String, String> query,
                                                 @Header("Authorization") String token);

    @GET("version")
    Observable<BAMAPIVersion> getUCaaSAPIversion();
}
