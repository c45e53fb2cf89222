/*
 * Reuses RegisterActivity's form and validation and swaps only the submit step, which calls the
 * password reset endpoint. Shows a toast with the outcome and closes on success.
 */
package com.talvifen.doorapp.view.homepage;

import com.talvifen.doorapp.http.*;
import com.talvifen.library.util.ViewUtil;

import java.util.Map;

// 忘记密码：与注册同一表单，为账号设置新密码
public class ForgetPassordActivity extends RegisterActivity {

	@Override
	protected void submit(Map<String, String> params) {
		// There is no onDoInBackground override, so a reset stores no login user or token.
		HttpService.getInstance().executeHttp(this,
				getService().resetPassword(HttpService.generateParams(params), HttpService.generateHeaders(params)), new HttpListener<String>() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(String response) {
				ViewUtil.toastMsg(ForgetPassordActivity.this, "密码已重置");
				finish();
			}

			@Override
			public void onError(EbeiErrorCode errorCode) {
				ViewUtil.toastMsg(ForgetPassordActivity.this, errorCode.getErrorMsg());
			}
		}, String.class, false);
	}
}
