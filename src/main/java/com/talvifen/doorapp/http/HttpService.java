/*
 * Runs Retrofit calls that return raw bodies. execute calls onStart on the caller's thread, then a
 * pooled worker runs the call. The worker turns the body into a String, a Gson object or a saved
 * file. It then runs onDoInBackground and posts onSuccess or onError through the main-looper
 * handler. Two lazily built Retrofit instances, one per base URL resource, live here until
 * resetHttp drops them.
 */
package com.talvifen.doorapp.http;

import android.content.Context;
import android.os.*;

import com.google.gson.Gson;
import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.doorapp.util.DownloadUtils;
import com.talvifen.library.util.*;

import org.json.JSONObject;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;

import okhttp3.*;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

// 结果在工作线程处理(onDoInBackground)，回调在主线程
public class HttpService {

	private static HttpService instance;

	private Executor executor = Executors.newCachedThreadPool();
	private Handler handler = new Handler(Looper.getMainLooper());
	private Retrofit retrofit;
	private Retrofit updateRetrofit;

	public static HttpService getInstance() {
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
		// The base URL is read from resources when building, so a changed value only applies after
		// resetHttp.
		return new Retrofit.Builder().baseUrl(EbeiApplication.getContext().getString(baseUrl))
				.addConverterFactory(GsonConverterFactory.create()).build();
	}

	public void resetHttp() {
		retrofit = null;
		updateRetrofit = null;
	}

	public static RequestBody generateParams(Map<String, String> params) {
		// Serializes the map as a flat JSON object, so account and password become two string
		// fields of the body.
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

	public void downloadFile(Context context, HttpListener<String> listener, DownloadUtils.DownloadListener progress, String url, String filePath) {
		// A non-null filePath makes execute stream the body into that file, and the listener's
		// String result is that path.
		execute(context, getRxGsonRetrofit().create(HttpCommonServiceRx.class).download(url), listener, String.class, false, progress, filePath);
	}

	@SuppressWarnings("unchecked")
	private <T> void execute(Context context, Call<ResponseBody> call, HttpListener<T> listener, Class<T> clazz,
							 boolean showErrorToast, DownloadUtils.DownloadListener progress, String filePath) {
		listener.onStart();
		executor.execute(() -> {
			T result = null;
			EbeiErrorCode errorCode = null;
			try {
				Response<ResponseBody> response = call.execute();
				// A non-2xx reply is parsed as JSON and its message field becomes the error. A
				// body that is not JSON throws instead and ends in the catch with an empty
				// message.
				if (!response.isSuccessful()) {
					errorCode = new EbeiErrorCode(new JSONObject(response.errorBody().string()).optString("message"));
				} else if (filePath != null) {
					save(response.body().byteStream(), filePath, progress);
					result = (T) filePath;
				} else {
					String body = response.body().string();
					// A String target gets the raw body, and any other class is parsed with a
					// fresh Gson.
					result = clazz == String.class ? (T) body : new Gson().fromJson(body, clazz);
				}
				// Runs only on success and still on the worker. If it throws, the catch turns the
				// outcome into an empty-message error.
				if (errorCode == null) {
					listener.onDoInBackground(result);
				}
			} catch (Exception e) {
				errorCode = new EbeiErrorCode("");
			}
			// Effectively final copies so the posted lambda can capture them.
			T value = result;
			EbeiErrorCode error = errorCode;
			handler.post(() -> {
				if (error == null) {
					listener.onSuccess(value);
					return;
				}
				if (showErrorToast) {
					ViewUtil.toastMsg(context, error.getErrorMsg());
				}
				listener.onError(error);
			});
		});
	}

	private void save(InputStream in, String filePath, DownloadUtils.DownloadListener progress) throws Exception {
		FileOutputStream out = new FileOutputStream(filePath);
		byte[] buffer = new byte[8192];
		long length = 0;
		for (int count; (count = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, count);
			// currentLength is a fresh copy of the running total, for example 8192 and then 16384.
			// Each posted progress call therefore reports the count at its own moment.
			long currentLength = length += count;
			if (progress != null) {
				handler.post(() -> progress.onProgress(currentLength));
			}
		}
		out.close();
	}
}
