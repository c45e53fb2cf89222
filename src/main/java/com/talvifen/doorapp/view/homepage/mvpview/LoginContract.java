/*
 * Contract between the login screen and its presenter. The view shows progress, errors, success or
 * the login form, and the presenter runs manual and automatic login.
 */
package com.talvifen.doorapp.view.homepage.mvpview;

import android.content.Context;

public interface LoginContract {

	interface View {
		void showProgress(String message);

		void dismissProgress();

		void showLoginResult(String errorMsg);

		void loginSuccess();

		void setIsHomeShowVersionUpdateDialog(boolean isShowDialog);

		void showLoginFrame();

		void showUserAccount(String userAccount, String userPassword);
	}

	interface Presenter {
		void doLogin(String account, String password);

		void autoLogin(Context context);
	}
}
