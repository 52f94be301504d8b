package org.belrito.iris.http;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The device-profile server: config.json, read when the user's config XML is not there.
 */
public interface IHSRestInterface {

    @GET("config.json")
    Call<ConfigDetailsBean> getConfig();
}
