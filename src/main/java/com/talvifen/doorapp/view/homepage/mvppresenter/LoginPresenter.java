/*
 * doLogin posts the account and password to the login endpoint and drives the view's progress and
 * result. autoLogin skips the form only when both a token and a logged-in user exist.
 * saveLoginUser, shared with registration, turns the response's data field into a User. It stores
 * that user in preferences, the in-memory holder and the database.
 */
package com.talvifen.doorapp.view.homepage.mvppresenter;

import android.content.Context;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.domain.dao.UserDao;
import com.talvifen.doorapp.http.*;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.doorapp.view.homepage.mvpview.LoginContract;
import com.talvifen.library.util.*;

import org.json.*;

import java.util.*;

public class LoginPresenter implements LoginContract.Presenter {

	private final LoginContract.View view;

	public LoginPresenter(LoginContract.View view) {
		this.view = view;
	}

	@Override
	public void doLogin(final String account, String password) {
		// Takes EbeiApplication's current context rather than one from the view.
		final Context context = EbeiApplication.getContext();
		Map<String, String> params = new HashMap<String, String>();
		params.put("account", account);
		params.put("password", password);
		HttpService.getInstance().executeHttp(context, HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class)
				.doLogin(HttpService.generateParams(params), HttpService.generateHeaders(params)), new HttpListener<String>() {

			@Override
			public void onStart() {
				view.showProgress(context.getString(R.string.ebei_login_doing));
			}

			@Override
			public void onDoInBackground(String response) {
				// Runs on the worker, so the preference and database writes finish before
				// onSuccess tells the view.
				saveLoginUser(context, account, response);
			}

			@Override
			public void onSuccess(String response) {
				view.dismissProgress();
				view.loginSuccess();
			}

			@Override
			public void onError(EbeiErrorCode errorCode) {
				view.dismissProgress();
				view.showLoginResult(errorCode.getErrorMsg());
			}
		}, String.class, false);
	}

	@Override
	public void autoLogin(Context context) {
		if (!StringUtil.isStringNullOrEmpty(SPManager.getInstance(context).get("token", ""))
				&& EbeiApplication.getUser() != null) {
			view.setIsHomeShowVersionUpdateDialog(true);
			view.loginSuccess();
		} else {
			view.showLoginFrame();
		}
	}

	// 保存登录返回的用户(data)与 token
	public static void saveLoginUser(Context context, String account, String response) {
		User user = new User();
		try {
			// optString yields text whether data is a string or a nested object. A missing data
			// key gives an empty string, which fails to parse and ends as a RuntimeException that
			// HttpService reports as an error.
			user.initWithJson(new JSONObject(response).optString("data"));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		SPManager sp = SPManager.getInstance(context);
		sp.put("token", user.getToken());
		sp.put("isLoginOffline", false);
		sp.put("userAccount", account);
		user.setLoginStatus("1");
		EbeiApplication.setUser(user);
		UserDao.getInstance().insertOrUpdate(user);
	}
}
