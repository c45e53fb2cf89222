/*
 * Dagger component built from LoginPresenterModule that injects the presenter into LoginActivity.
 */
package com.talvifen.doorapp.view.homepage.mvpview;

import com.talvifen.doorapp.view.homepage.LoginActivity;
import com.talvifen.doorapp.view.homepage.mvppresenter.LoginPresenterModule;

import dagger.Component;

@Component(modules = LoginPresenterModule.class)
public interface LoginComponent {
	void inject(LoginActivity activity);
}
