/*
 * Holds process-wide state for the app on the single App instance: the logged-in user, the most
 * recently created or resumed activity, and a map of named dialogs. Static methods read and write
 * that state. App stores itself in the static field during onCreate and tracks activities through
 * lifecycle callbacks, so every static method needs App.onCreate to have run first.
 */
package com.talvifen.doorapp.application;

import android.app.*;
import android.content.Context;
import android.os.Bundle;

import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.domain.dao.UserDao;

import java.util.*;

// Application 是内部类 App：ContextWrapper 的 getUser() 与静态 getUser() 不能同在一类
public class EbeiApplication {

	/**
	 * Set once in App.onCreate; each static method dereferences it.
	 */
	private static App app;

	// 内存中没有时取已登录用户
	public static User getUser() {
		if (app.user == null) {
			app.user = UserDao.getInstance().getLoginUser();
		}
		return app.user;
	}

	public static void setUser(User user) {
		app.user = user;
	}

	public static Context getContext() {
		// Prefers the tracked activity so callers get an activity context, and falls back to the
		// application once that activity is destroyed.
		return app.topActivity != null ? app.topActivity : app;
	}

	public static Activity getTopActivity() {
		return app.topActivity;
	}

	public static DialogFragment getDialog(String name) {
		return app.dialogMap.get(name);
	}

	public static void removeAllDialog() {
		for (DialogFragment dialog : app.dialogMap.values()) {
			dialog.dismissAllowingStateLoss();
		}
		app.dialogMap.clear();
	}

	public static class App extends Application implements Application.ActivityLifecycleCallbacks {

		private User user;
		private Activity topActivity;
		private Map<String, DialogFragment> dialogMap = new HashMap<>();

		@Override
		public void onCreate() {
			super.onCreate();
			app = this;
			registerActivityLifecycleCallbacks(this);
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			topActivity = activity;
		}

		@Override
		public void onActivityResumed(Activity activity) {
			topActivity = activity;
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			// Clears only when the destroyed activity is the tracked one, so destroying a
			// background activity keeps the current one.
			if (topActivity == activity) {
				topActivity = null;
			}
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}
	}
}
