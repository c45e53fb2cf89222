package com.talvifen.doorapp.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.doorapp.util.DownloadUtils;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.ViewUtil;

import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 网络请求：结果在工作线程处理(onDoInBackground)，回调在主线程
 */
public class HttpService {

    private static HttpService instance;

    private ExecutorService executor = Executors.newCachedThreadPool();
    private Handler handler = new Handler(Looper.getMainLooper());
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
        return new Retrofit.Builder().baseUrl(EbeiApplication.getContext().getString(baseUrl))
                .addConverterFactory(GsonConverterFactory.create()).build();
    }

    public void resetHttp() {
        retrofit = null;
        updateRetrofit = null;
    }

    public static RequestBody generateParams(Map<String, String> params) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new JSONObject(params).toString());
    }

    public static Map<String, String> generateHeaders(Map<String, String> params) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("token", SPManager.getInstance(EbeiApplication.getContext()).get("token", ""));
        return headers;
    }

    public <T> void executeHttp(Context context, Call<ResponseBody> call, HttpListener<T> listener, Class<T> clazz, boolean showErrorToast) {
        execute(context, call, listener, clazz, showErrorToast, null, null);
    }

    /**
     * 下载到 filePath，progress 可为空
     */
    public void downloadFile(Context context, HttpListener<String> listener, DownloadUtils.DownloadListener progress, String url, String filePath) {
        execute(context, getRxGsonRetrofit().create(HttpCommonServiceRx.class).download(url), listener, String.class, false, progress, filePath);
    }

    @SuppressWarnings("unchecked")
    private <T> void execute(final Context context, final Call<ResponseBody> call, final HttpListener<T> listener, final Class<T> clazz,
                             final boolean showErrorToast, final DownloadUtils.DownloadListener progress, final String filePath) {
        listener.onStart();
        executor.execute(new Runnable() {

            @Override
            public void run() {
                T result = null;
                EbeiErrorCode errorCode = null;
                try {
                    Response<ResponseBody> response = call.execute();
                    if (!response.isSuccessful()) {
                        String message = new JSONObject(response.errorBody().string()).optString("message");
                        errorCode = new EbeiErrorCode(response.code(), message);
                    } else if (filePath != null) {
                        save(response.body().byteStream(), filePath, progress);
                        result = (T) filePath;
                    } else {
                        String body = response.body().string();
                        result = clazz == String.class ? (T) body : new Gson().fromJson(body, clazz);
                    }
                    if (errorCode == null) {
                        listener.onDoInBackground(result);
                    }
                } catch (Exception e) {
                    errorCode = new EbeiErrorCode(-1, "");
                }
                deliver(context, listener, result, errorCode, showErrorToast);
            }
        });
    }

    private void save(InputStream in, String filePath, final DownloadUtils.DownloadListener progress) throws Exception {
        OutputStream out = new FileOutputStream(filePath);
        byte[] buffer = new byte[8192];
        long length = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            length += count;
            final long currentLength = length;
            if (progress != null) {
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
    }

    private <T> void deliver(final Context context, final HttpListener<T> listener, final T result, final EbeiErrorCode errorCode,
                             final boolean showErrorToast) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (errorCode == null) {
                    listener.onSuccess(result);
                    return;
                }
                if (showErrorToast) {
                    ViewUtil.toastMsg(context, errorCode.getErrorMsg());
                }
                listener.onError(errorCode);
            }
        });
    }
}
