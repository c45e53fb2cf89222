package com.talvifen.doorapp.http.service;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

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

    @Streaming
    @GET
    Call<ResponseBody> download(@Url String url);

    @POST("password/reset")
    Call<ResponseBody> resetPassword(@Body RequestBody body, @HeaderMap Map<String, String> headers);
}
