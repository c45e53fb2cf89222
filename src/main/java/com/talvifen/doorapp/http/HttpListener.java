/*
 * Request callbacks driven by HttpService: onStart comes first, then either onSuccess or onError.
 */
package com.talvifen.doorapp.http;

public abstract class HttpListener<T> {

	public abstract void onStart();

	public abstract void onSuccess(T response);

	public abstract void onError(EbeiErrorCode errorCode);

	// 在工作线程中处理结果，先于 onSuccess
	public void onDoInBackground(T response) {
	}
}
