package com.talvifen.doorapp.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.util.DownloadUtils;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 网络请求：结果在工作线程处理，回调在主线程
 */
public class HttpService {

    private static HttpService instance;

    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Retrofit retrofit;
    private Retrofit updateRetrofit;

    public static synchronized HttpService getInstance() {
        if (instance == null) {
            instance = new HttpService();
        }
        return instance;
    }

    public Retrofit getRxGsonRetrofit() {
        if (retrofit == null) {
            retrofit = buildRetrofit(R.string.ebei_server_url);
        }
        return retrofit;
    }

    public Retrofit getRxUpdateGsonRetrofit() {
        if (updateRetrofit == null) {
            updateRetrofit = buildRetrofit(R.string.ebei_update_url);
        }
        return updateRetrofit;
    }

    private Retrofit buildRetrofit(int baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(EbeiApplication.getContext().getString(baseUrl))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public void resetHttp() {
        retrofit = null;
        updateRetrofit = null;
    }

    public static RequestBody generateParams(Map<String, String> params) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new JSONObject(params).toString());
    }

    public static Map<String, String> generateHeaders(Map<String, String> params) {
        Map<String, String> headers = new HashMap<>();
        headers.put("token", SPManager.getInstance(EbeiApplication.getContext()).get("token", ""));
        return headers;
    }

    @SuppressWarnings("unchecked")
    public <T> void executeHttp(final Context context, final Call<ResponseBody> call, final HttpListener<T> listener,
                                final Class<T> clazz, final boolean showErrorToast) {
        listener.onStart();
        executor.execute(new Runnable() {

            @Override
            public void run() {
                EbeiErrorCode errorCode;
                try {
                    Response<ResponseBody> response = call.execute();
                    if (response.isSuccessful()) {
                        String body = response.body().string();
                        T result = clazz == String.class ? (T) body : new Gson().fromJson(body, clazz);
                        listener.onDoInBackground(result);
                        deliver(listener, result, null);
                        return;
                    }
                    String message = new JSONObject(response.errorBody().string()).optString("message");
                    errorCode = new EbeiErrorCode(response.code(), message);
                } catch (Exception e) {
                    errorCode = new EbeiErrorCode(-1, "");
                }
                if (showErrorToast && !StringUtil.isStringNullOrEmpty(errorCode.getErrorMsg())) {
                    final String message = errorCode.getErrorMsg();
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            ViewUtil.toastMsg(context, message);
                        }
                    });
                }
                deliver(listener, null, errorCode);
            }
        });
    }

    /**
     * 下载文件到 filePath，progress 可为空
     */
    public void downloadFile(Context context, final HttpListener<String> listener, final DownloadUtils.DownloadListener progress,
                             final String url, final String filePath) {
        listener.onStart();
        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    okhttp3.Response response = client.newCall(new Request.Builder().url(url).build()).execute();
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    InputStream in = response.body().byteStream();
                    OutputStream out = new FileOutputStream(new File(filePath));
                    byte[] buffer = new byte[8192];
                    long length = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        length += count;
                        if (progress != null) {
                            final long currentLength = length;
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    progress.onProgress(currentLength);
                                }
                            });
                        }
                    }
                    out.close();
                    in.close();
                    listener.onDoInBackground(filePath);
                    deliver(listener, filePath, null);
                } catch (Exception e) {
                    deliver(listener, null, new EbeiErrorCode(-1, ""));
                }
            }
        });
    }

    private <T> void deliver(final HttpListener<T> listener, final T result, final EbeiErrorCode errorCode) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (errorCode == null) {
                    listener.onSuccess(result);
                } else {
                    listener.onError(errorCode);
                }
            }
        });
    }
}
