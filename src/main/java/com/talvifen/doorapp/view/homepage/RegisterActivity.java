/*
 * Account form where onClick checks both fields, builds an account and password map and hands it
 * to submit, which subclasses override. The default submit registers the account and can link the
 * WeChat user passed in the intent. It saves the returned login on the worker thread, then opens
 * the web home page and finishes with RESULT_OK.
 */
package com.talvifen.doorapp.view.homepage;

import android.os.Bundle;
import android.widget.EditText;

import butterknife.*;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.http.*;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.doorapp.util.H5Util;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.doorapp.view.homepage.mvppresenter.LoginPresenter;
import com.talvifen.library.util.*;

import java.util.*;

// 注册；action 为 ACTION_WX_BIND 时绑定微信用户(extra "user")
public class RegisterActivity extends BaseActivity {

	@BindView(R.id.etUserName)
	EditText etUserName;
	@BindView(R.id.etPassword)
	EditText etPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ebei_activity_account);
		ButterKnife.bind(this);
	}

	@OnClick(R.id.btnSubmit)
	void onClick() {
		// Empty fields stop here with a toast, so submit receives two non-empty values.
		if (StringUtil.isStringNullOrEmpty(etUserName.getText().toString())) {
			ViewUtil.toastMsg(this, R.string.ebei_login_account_null);
			return;
		}
		if (StringUtil.isStringNullOrEmpty(etPassword.getText().toString())) {
			ViewUtil.toastMsg(this, R.string.ebei_login_password_null);
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("account", etUserName.getText().toString());
		params.put("password", etPassword.getText().toString());
		submit(params);
	}

	/**
	 * Builds the service on the shared main Retrofit; it is protected so the reset screen can use
	 * it.
	 */
	protected HttpCommonServiceRx getService() {
		return HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class);
	}

	protected void submit(final Map<String, String> params) {
		if ("ACTION_WX_BIND".equals(getIntent().getAction())) {
			// The bind action needs a User extra under user, and that user's id is sent as
			// wxUserId.
			params.put("wxUserId", ((User) getIntent().getSerializableExtra("user")).getUserId());
		}
		HttpService.getInstance().executeHttp(this,
				getService().doRegister(HttpService.generateParams(params), HttpService.generateHeaders(params)), new HttpListener<String>() {

			@Override
			public void onStart() {
			}

			@Override
			public void onDoInBackground(String response) {
				// Runs before onSuccess, so the web page opened next already finds the token and
				// user stored.
				LoginPresenter.saveLoginUser(RegisterActivity.this, params.get("account"), response);
			}

			@Override
			public void onSuccess(String response) {
				new H5Util(RegisterActivity.this).skipToCordovaView(null, new Bundle(), false);
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onError(EbeiErrorCode errorCode) {
				ViewUtil.toastMsg(RegisterActivity.this, errorCode.getErrorMsg());
			}
		}, String.class, false);
	}
}
