/*
 * Retrofit endpoint definitions, each returning a raw ResponseBody call for HttpService to run and
 * convert. Paths resolve against the base URL of whichever Retrofit creates the interface. The
 * JSON endpoints take a prebuilt body and a header map.
 */
package com.talvifen.doorapp.http.service;

import java.util.Map;

import okhttp3.*;
import retrofit2.Call;
import retrofit2.http.*;

public interface HttpCommonServiceRx {

	@POST("log/start/{userId}")
	Call<ResponseBody> appStartAddLog(@Path("userId") String userId, @Body Map<String, String> params);

	@GET("h5/update/{appId}")
	Call<ResponseBody> getH5UpdateInfo(@Path("appId") String appId);

	@POST("advertisement")
	Call<ResponseBody> getAPPAdvertisement(@Body RequestBody body, @HeaderMap Map<String, String> headers);

	@POST("login")
	Call<ResponseBody> doLogin(@Body RequestBody body, @HeaderMap Map<String, String> headers);

	@POST("login/wechat")
	Call<ResponseBody> doLoginByWechat(@Body RequestBody body, @HeaderMap Map<String, String> headers);

	@POST("register")
	Call<ResponseBody> doRegister(@Body RequestBody body, @HeaderMap Map<String, String> headers);

	/**
	 * Streaming leaves the body unbuffered so it can be written to disk as it arrives.
	 */
	@Streaming
	@GET
	Call<ResponseBody> download(@Url String url);

	@POST("password/reset")
	Call<ResponseBody> resetPassword(@Body RequestBody body, @HeaderMap Map<String, String> headers);
}
