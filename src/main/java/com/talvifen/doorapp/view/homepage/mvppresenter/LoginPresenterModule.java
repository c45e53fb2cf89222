/*
 * Dagger module that passes the view given at construction to each LoginPresenter it provides.
 */
package com.talvifen.doorapp.view.homepage.mvppresenter;

import com.talvifen.doorapp.view.homepage.mvpview.LoginContract;

import dagger.*;

@Module
public class LoginPresenterModule {

	private final LoginContract.View view;

	public LoginPresenterModule(LoginContract.View view) {
		this.view = view;
	}

	@Provides
	LoginContract.Presenter providePresenter() {
		return new LoginPresenter(view);
	}
}
