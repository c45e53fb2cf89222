/*
 * Carries the message text of a failed request to HttpListener.onError.
 */
package com.talvifen.doorapp.http;

// 请求错误：服务器的 message
public class EbeiErrorCode {

	private String errorMsg;

	public EbeiErrorCode(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
